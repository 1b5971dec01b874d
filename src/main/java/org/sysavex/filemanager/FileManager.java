package org.sysavex.filemanager;

import java.io.IOException;
import java.util.Vector;

/**
 * File manager: file operations on the AppData (application data) and
 * UserContent (user content) storage areas. Every path is relative to the
 * root of its area.
 */
public interface FileManager {

	/**
	 * Copies a directory to another location within the AppData area
	 * 
	 * @param originalPath path of the directory to copy
	 * @param destinationPath path of the directory to copy into
	 * @param includeSubDirsAndFiles true to copy the sub directories and files too
	 * @return true if the copy succeeded
	 * @throws IOException
	 */
	public boolean copyDirectoryAppData(String originalPath, String destinationPath, boolean includeSubDirsAndFiles) throws IOException;

	/**
	 * Copies a directory to another location within the UserContent area
	 * 
	 * @param originalPath path of the directory to copy
	 * @param destinationPath path of the directory to copy into
	 * @param includeSubDirsAndFiles true to copy the sub directories and files too
	 * @return true if the copy succeeded
	 * @throws IOException
	 */
	public boolean copyDirectoryUserContent(String originalPath, String destinationPath, boolean includeSubDirsAndFiles) throws IOException;

	/**
	 * Copies a file to another location within the AppData area
	 * 
	 * @param originalPath path of the file to copy
	 * @param destinationPath path of the new file
	 * @return true if the copy succeeded
	 * @throws IOException
	 */
	public boolean copyFileAppData(String originalPath, String destinationPath) throws IOException;

	/**
	 * Copies a file to another location within the UserContent area
	 * 
	 * @param originalPath path of the file to copy
	 * @param destinationPath path of the new file
	 * @return true if the copy succeeded
	 * @throws IOException
	 */
	public boolean copyFileUserContent(String originalPath, String destinationPath) throws IOException;

	/**
	 * Creates a directory in the AppData area
	 * 
	 * @param path path of the directory
	 * @return true if the directory was created or already exists
	 * @throws IOException
	 */
	public boolean createDirectoryAppData(String path) throws IOException;

	/**
	 * Creates a directory in the UserContent area
	 * 
	 * @param path path of the directory
	 * @return true if the directory was created or already exists
	 * @throws IOException
	 */
	public boolean createDirectoryUserContent(String path) throws IOException;

	/**
	 * Creates an empty file in the AppData area
	 * 
	 * @param path path of the file
	 * @return true if the file did not exist before
	 * @throws IOException
	 */
	public boolean createFileAppData(String path) throws IOException;

	/**
	 * Creates an empty file in the UserContent area
	 * 
	 * @param path path of the file
	 * @return true if the file did not exist before
	 * @throws IOException
	 */
	public boolean createFileUserContent(String path) throws IOException;

	/**
	 * Deletes a file or a directory from the AppData area
	 * 
	 * @param path path to delete
	 * @return true if the deletion succeeded
	 * @throws IOException
	 */
	public boolean deleteAppData(String path) throws IOException;

	/**
	 * Deletes a file or a directory from the UserContent area
	 * 
	 * @param path path to delete
	 * @return true if the deletion succeeded
	 * @throws IOException
	 */
	public boolean deleteUserContent(String path) throws IOException;

	/**
	 * Checks whether a file or a directory exists in the AppData area
	 * 
	 * @param path path to check
	 * @return true if the path exists
	 * @throws IOException
	 */
	public boolean existsAppData(String path) throws IOException;

	/**
	 * Checks whether a file or a directory exists in the UserContent area
	 * 
	 * @param path path to check
	 * @return true if the path exists
	 * @throws IOException
	 */
	public boolean existsUserContent(String path) throws IOException;

	/**
	 * Returns the available size of the AppData area
	 * 
	 * @return available size in bytes
	 * @throws IOException
	 */
	public long getAvailableSizeAppData() throws IOException;

	/**
	 * Returns the available size of the UserContent area
	 * 
	 * @return available size in bytes
	 * @throws IOException
	 */
	public long getAvailableSizeUserContent() throws IOException;

	/**
	 * Returns the total size of the files under a directory of the AppData area
	 * 
	 * @param path path of the directory
	 * @param includeSubDirs true to count the sub directories too
	 * @return size in bytes
	 * @throws IOException
	 */
	public long getDirectorySizeAppData(String path, boolean includeSubDirs) throws IOException;

	/**
	 * Returns the total size of the files under a directory of the UserContent area
	 * 
	 * @param path path of the directory
	 * @param includeSubDirs true to count the sub directories too
	 * @return size in bytes
	 * @throws IOException
	 */
	public long getDirectorySizeUserContent(String path, boolean includeSubDirs) throws IOException;

	/**
	 * Returns the size of a file of the AppData area
	 * 
	 * @param path path of the file
	 * @return size in bytes
	 * @throws IOException
	 */
	public long getFileSizeAppData(String path) throws IOException;

	/**
	 * Returns the size of a file of the UserContent area
	 * 
	 * @param path path of the file
	 * @return size in bytes
	 * @throws IOException
	 */
	public long getFileSizeUserContent(String path) throws IOException;

	/**
	 * Returns the last modification time of a file of the AppData area
	 * 
	 * @param path path of the file
	 * @return time in ms since the epoch
	 * @throws IOException
	 */
	public long getLastModifiedAppData(String path) throws IOException;

	/**
	 * Returns the last modification time of a file of the UserContent area
	 * 
	 * @param path path of the file
	 * @return time in ms since the epoch
	 * @throws IOException
	 */
	public long getLastModifiedUserContent(String path) throws IOException;

	/**
	 * Returns the MIME type of a file of the AppData area
	 * 
	 * @param path path of the file
	 * @return MIME type, null if unknown
	 * @throws IOException
	 */
	public String getMimeTypeAppData(String path) throws IOException;

	/**
	 * Returns the MIME type of a file of the UserContent area
	 * 
	 * @param path path of the file
	 * @return MIME type, null if unknown
	 * @throws IOException
	 */
	public String getMimeTypeUserContent(String path) throws IOException;

	/**
	 * Returns the name of a file or directory of the AppData area
	 * 
	 * @param path path of the file or directory
	 * @return last segment of the path
	 * @throws IOException
	 */
	public String getNameAppData(String path) throws IOException;

	/**
	 * Returns the name of a file or directory of the UserContent area
	 * 
	 * @param path path of the file or directory
	 * @return last segment of the path
	 * @throws IOException
	 */
	public String getNameUserContent(String path) throws IOException;

	/**
	 * Returns the parent path of a file or directory of the AppData area
	 * 
	 * @param path path of the file or directory
	 * @return parent path, relative to the AppData root
	 * @throws IOException
	 */
	public String getPathAppData(String path) throws IOException;

	/**
	 * Returns the parent path of a file or directory of the UserContent area
	 * 
	 * @param path path of the file or directory
	 * @return parent path, relative to the UserContent root
	 * @throws IOException
	 */
	public String getPathUserContent(String path) throws IOException;

	/**
	 * Returns the absolute system path of a path of the AppData area
	 * 
	 * @param path path relative to the AppData root
	 * @return absolute path
	 * @throws IOException
	 */
	public String getSystemPathAppData(String path) throws IOException;

	/**
	 * Returns the absolute system path of a path of the UserContent area
	 * 
	 * @param path path relative to the UserContent root
	 * @return absolute path
	 * @throws IOException
	 */
	public String getSystemPathUserContent(String path) throws IOException;

	/**
	 * Returns the sub directories of a directory of the AppData area
	 * 
	 * @param path path of the directory
	 * @param isRecursive true to search the sub directories too
	 * @return vector of paths
	 * @throws IOException
	 */
	public Vector getSubDirsAppData(String path, boolean isRecursive) throws IOException;

	/**
	 * Returns the sub directories of a directory of the UserContent area
	 * 
	 * @param path path of the directory
	 * @param isRecursive true to search the sub directories too
	 * @return vector of paths
	 * @throws IOException
	 */
	public Vector getSubDirsUserContent(String path, boolean isRecursive) throws IOException;

	/**
	 * Returns the sub directories of a directory of the AppData area modified after timestamp
	 * 
	 * @param path path of the directory
	 * @param timestamp time in ms
	 * @param isRecursive true to search the sub directories too
	 * @return vector of paths
	 * @throws IOException
	 */
	public Vector getSubDirsAppData(String path, long timestamp, boolean isRecursive) throws IOException;

	/**
	 * Returns the sub directories of a directory of the UserContent area modified after timestamp
	 * 
	 * @param path path of the directory
	 * @param timestamp time in ms
	 * @param isRecursive true to search the sub directories too
	 * @return vector of paths
	 * @throws IOException
	 */
	public Vector getSubDirsUserContent(String path, long timestamp, boolean isRecursive) throws IOException;

	/**
	 * Returns the files of a directory of the AppData area
	 * 
	 * @param path path of the directory
	 * @param isRecursive true to search the sub directories too
	 * @return vector of paths
	 * @throws IOException
	 */
	public Vector getSubFilesAppData(String path, boolean isRecursive) throws IOException;

	/**
	 * Returns the files of a directory of the UserContent area
	 * 
	 * @param path path of the directory
	 * @param isRecursive true to search the sub directories too
	 * @return vector of paths
	 * @throws IOException
	 */
	public Vector getSubFilesUserContent(String path, boolean isRecursive) throws IOException;

	/**
	 * Returns the files of a directory of the AppData area modified after timestamp
	 * 
	 * @param path path of the directory
	 * @param timestamp time in ms
	 * @param isRecursive true to search the sub directories too
	 * @return vector of paths
	 * @throws IOException
	 */
	public Vector getSubFilesAppData(String path, long timestamp, boolean isRecursive) throws IOException;

	/**
	 * Returns the files of a directory of the UserContent area modified after timestamp
	 * 
	 * @param path path of the directory
	 * @param timestamp time in ms
	 * @param isRecursive true to search the sub directories too
	 * @return vector of paths
	 * @throws IOException
	 */
	public Vector getSubFilesUserContent(String path, long timestamp, boolean isRecursive) throws IOException;

	/**
	 * Returns the files of a directory of the AppData area matching the filter
	 * 
	 * @param path path of the directory
	 * @param filter file name filter
	 * @param isRecursive true to search the sub directories too
	 * @return vector of paths
	 * @throws IOException
	 */
	public Vector getSubFilesAppData(String path, String filter, boolean isRecursive) throws IOException;

	/**
	 * Returns the files of a directory of the UserContent area matching the filter
	 * 
	 * @param path path of the directory
	 * @param filter file name filter
	 * @param isRecursive true to search the sub directories too
	 * @return vector of paths
	 * @throws IOException
	 */
	public Vector getSubFilesUserContent(String path, String filter, boolean isRecursive) throws IOException;

	/**
	 * Returns the files of a directory of the AppData area matching the filter and modified after timestamp
	 * 
	 * @param path path of the directory
	 * @param filter file name filter
	 * @param timestamp time in ms
	 * @param isRecursive true to search the sub directories too
	 * @return vector of paths
	 * @throws IOException
	 */
	public Vector getSubFilesAppData(String path, String filter, long timestamp, boolean isRecursive) throws IOException;

	/**
	 * Returns the files of a directory of the UserContent area matching the filter and modified after timestamp
	 * 
	 * @param path path of the directory
	 * @param filter file name filter
	 * @param timestamp time in ms
	 * @param isRecursive true to search the sub directories too
	 * @return vector of paths
	 * @throws IOException
	 */
	public Vector getSubFilesUserContent(String path, String filter, long timestamp, boolean isRecursive) throws IOException;

	/**
	 * Returns the files and sub directories of a directory of the AppData area
	 * 
	 * @param path path of the directory
	 * @param isRecursive true to search the sub directories too
	 * @return vector of paths
	 * @throws IOException
	 */
	public Vector getSubFilesAndDirsAppData(String path, boolean isRecursive) throws IOException;

	/**
	 * Returns the files and sub directories of a directory of the UserContent area
	 * 
	 * @param path path of the directory
	 * @param isRecursive true to search the sub directories too
	 * @return vector of paths
	 * @throws IOException
	 */
	public Vector getSubFilesAndDirsUserContent(String path, boolean isRecursive) throws IOException;

	/**
	 * Returns the files and sub directories of a directory of the AppData area modified after timestamp
	 * 
	 * @param path path of the directory
	 * @param timestamp time in ms
	 * @param isRecursive true to search the sub directories too
	 * @return vector of paths
	 * @throws IOException
	 */
	public Vector getSubFilesAndDirsAppData(String path, long timestamp, boolean isRecursive) throws IOException;

	/**
	 * Returns the files and sub directories of a directory of the UserContent area modified after timestamp
	 * 
	 * @param path path of the directory
	 * @param timestamp time in ms
	 * @param isRecursive true to search the sub directories too
	 * @return vector of paths
	 * @throws IOException
	 */
	public Vector getSubFilesAndDirsUserContent(String path, long timestamp, boolean isRecursive) throws IOException;

	/**
	 * Returns the total size of the AppData area
	 * 
	 * @return total size in bytes
	 * @throws IOException
	 */
	public long getTotalSizeAppData() throws IOException;

	/**
	 * Returns the total size of the UserContent area
	 * 
	 * @return total size in bytes
	 * @throws IOException
	 */
	public long getTotalSizeUserContent() throws IOException;

	/**
	 * Returns the used size of the AppData area
	 * 
	 * @return used size in bytes
	 * @throws IOException
	 */
	public long getUsedSizeAppData() throws IOException;

	/**
	 * Returns the used size of the UserContent area
	 * 
	 * @return used size in bytes
	 * @throws IOException
	 */
	public long getUsedSizeUserContent() throws IOException;

	/**
	 * Checks whether a path of the AppData area is a directory
	 * 
	 * @param path path to check
	 * @return true if the path is a directory
	 * @throws IOException
	 */
	public boolean isDirectoryAppData(String path) throws IOException;

	/**
	 * Checks whether a path of the UserContent area is a directory
	 * 
	 * @param path path to check
	 * @return true if the path is a directory
	 * @throws IOException
	 */
	public boolean isDirectoryUserContent(String path) throws IOException;

	/**
	 * Reads a whole file of the AppData area
	 * 
	 * @param path path of the file
	 * @return file content
	 * @throws IOException
	 */
	public byte[] readAppData(String path) throws IOException;

	/**
	 * Reads a whole file of the UserContent area
	 * 
	 * @param path path of the file
	 * @return file content
	 * @throws IOException
	 */
	public byte[] readUserContent(String path) throws IOException;

	/**
	 * Reads part of a file of the AppData area
	 * 
	 * @param path path of the file
	 * @param offset position of the first byte to read
	 * @param length number of bytes to read
	 * @return bytes read
	 * @throws IOException
	 */
	public byte[] readAppData(String path, int offset, int length) throws IOException;

	/**
	 * Reads part of a file of the UserContent area
	 * 
	 * @param path path of the file
	 * @param offset position of the first byte to read
	 * @param length number of bytes to read
	 * @return bytes read
	 * @throws IOException
	 */
	public byte[] readUserContent(String path, int offset, int length) throws IOException;

	/**
	 * Renames a file or a directory of the AppData area
	 * 
	 * @param oldPath current path
	 * @param newPath new path
	 * @return true if the rename succeeded
	 * @throws IOException
	 */
	public boolean renameAppData(String oldPath, String newPath) throws IOException;

	/**
	 * Renames a file or a directory of the UserContent area
	 * 
	 * @param oldPath current path
	 * @param newPath new path
	 * @return true if the rename succeeded
	 * @throws IOException
	 */
	public boolean renameUserContent(String oldPath, String newPath) throws IOException;

	/**
	 * Appends data to a file of the AppData area, creating it if needed
	 * 
	 * @param path path of the file
	 * @param data bytes to write
	 * @return true if the write succeeded
	 * @throws IOException
	 */
	public boolean writeAppData(String path, byte[] data) throws IOException;

	/**
	 * Appends data to a file of the UserContent area, creating it if needed
	 * 
	 * @param path path of the file
	 * @param data bytes to write
	 * @return true if the write succeeded
	 * @throws IOException
	 */
	public boolean writeUserContent(String path, byte[] data) throws IOException;

	/**
	 * Writes length bytes of data at position offset of a file of the AppData area, creating it if needed
	 * 
	 * @param path path of the file
	 * @param data bytes to write
	 * @param offset position in the file
	 * @param length number of bytes to write
	 * @return true if the write succeeded
	 * @throws IOException
	 */
	public boolean writeAppData(String path, byte[] data, int offset, int length) throws IOException;

	/**
	 * Writes length bytes of data at position offset of a file of the UserContent area, creating it if needed
	 * 
	 * @param path path of the file
	 * @param data bytes to write
	 * @param offset position in the file
	 * @param length number of bytes to write
	 * @return true if the write succeeded
	 * @throws IOException
	 */
	public boolean writeUserContent(String path, byte[] data, int offset, int length) throws IOException;
}
