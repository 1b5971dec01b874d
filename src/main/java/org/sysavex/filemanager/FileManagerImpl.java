package org.sysavex.filemanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Singleton implementation of file manager; relies on java.io API 
 */

public final class FileManagerImpl implements FileManager {

	private static final IbiLoggerInterface LOG = Log.getLog(FileManagerImpl.class.getName());

	/**
	 * Both roots are absolute, end with "/", and are set once in the constructor. Every public
	 * path is taken relative to one of them.
	 */
	private String systemRoot = null;
	private String userRoot = null;	
	private static final String SYSTEM_DIR = "AppData";
	private static final String USER_DIR = "UserContent";
	private static final String SYSAVEX_DIR = "Sysavex";
	private static final String FILE_SEPARATOR = "/";
	
	
	final private static String 	 MSG_INVALID_PARAMS 		= "Invalid parameters";
	final private static String 	 MSG_FAILED_ACCESS_PATH		= "Failed to access path"; 
	final private static String 	 MSG_PATH_NOT_EXIST 		= "Path doesn't exist";
	final private static String 	 MSG_PATH_NOT_DIR			= "Path is not a directory";
	final private static String 	 MSG_PATH_NOT_FILE			= "Path is not a file";

	
	private static FileManagerImpl singleton;
	
	/**
	 * Returns the singleton instance, creating it on first use
	 */
	public static synchronized FileManager getInstance(){
		// The instance is created on first use. After terminateInstance, the next call builds a
		// new one, which reads the home and working directories again.
		if (singleton == null){
			singleton = new FileManagerImpl();
		}
		return singleton;
	}
	
	/**
	 * Private constructor to ensure the singleton
	 */
	private FileManagerImpl() {
			
		// AppData lives under the working directory, UserContent under the user's home directory
		String homeDir = System.getProperty("user.home");

		// The absolute path of "." keeps the trailing dot. A working directory of "/opt/app" gives
		// "/opt/app/.", so systemRoot becomes "/opt/app/./Sysavex/AppData/". That exact text is
		// what listing results are cut against.
		File internalStorageRoot = new File(".");
		String pathInternalStorage = internalStorageRoot.getAbsolutePath();
		
		File externalStorageRoot = new File(homeDir);
		String pathExternalStorage = externalStorageRoot.getAbsolutePath();		
		
		// The order matters. The private createDirectory uses mkdir, which creates only the last
		// segment, so Sysavex has to exist before AppData and UserContent can be made beneath it.
		createDirectory(pathInternalStorage+ FILE_SEPARATOR + SYSAVEX_DIR);
		createDirectory(pathExternalStorage+ FILE_SEPARATOR + SYSAVEX_DIR);
		createDirectory(pathInternalStorage+ FILE_SEPARATOR + SYSAVEX_DIR + FILE_SEPARATOR + SYSTEM_DIR);
		createDirectory(pathExternalStorage+ FILE_SEPARATOR + SYSAVEX_DIR + FILE_SEPARATOR + USER_DIR + FILE_SEPARATOR);
		
		// Both roots end with the separator so that caller paths like "docs/a.txt" can be appended
		// as they stand.
		systemRoot = pathInternalStorage+ FILE_SEPARATOR + SYSAVEX_DIR + FILE_SEPARATOR + SYSTEM_DIR + FILE_SEPARATOR ;
		userRoot = pathExternalStorage+ FILE_SEPARATOR + SYSAVEX_DIR + FILE_SEPARATOR + USER_DIR + FILE_SEPARATOR ;

	}
	
	public String getSystemRoot(){
		return this.systemRoot;
	}
	
	public String getUserRoot(){
		return this.userRoot;
	}

	
	private void copyfile(File f1, File f2) throws IOException{
        InputStream in = new FileInputStream(f1);
        // FileOutputStream truncates an existing file, so a file of the same name in the
        // destination is overwritten.
        OutputStream out = new FileOutputStream(f2);

        final int bufferSize = 1024;
        byte[] buf = new byte[bufferSize];
        int len;
        // For a non-empty buffer, FileInputStream.read blocks until at least one byte is available
        // or returns -1 at end of stream. So "> 0" ends the loop exactly at end of file.
        while ((len = in.read(buf)) > 0){
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
	}
	
	private void copyfile(String srFile, String dtFile) throws IOException{
	  File f1 = new File(srFile);
	  File f2 = new File(dtFile);
	  copyfile(f1, f2);
		}


	
	private boolean copyDirectory(File source, File destination, boolean includeSubDirsAndFiles){
		boolean ok = true;
		File[] subFiles = source.listFiles();

		for(File file:subFiles){			
			if(file.isFile()){
				File destFile = new File(destination.getPath() + FILE_SEPARATOR + file.getName());
				try {
					copyfile(file, destFile);
				} catch (IOException e) {
					// The first file that fails stops the copy. Files and directories already
					// copied stay in place.
					return false;
				}
			}else if(includeSubDirsAndFiles){				
				String newDirName = destination.getPath() + FILE_SEPARATOR + file.getName();						
				String oldDirName = source.getPath() + FILE_SEPARATOR + file.getName();				
				
				File destDir = new File(newDirName);
				File srcDir = new File(oldDirName);

				// mkdir fails when the directory already exists, so copying into a destination
				// that already has a subdirectory of the same name returns false.
				ok = destDir.mkdir();
				if(!ok)
					return false;

				ok &= copyDirectory(srcDir, destDir, includeSubDirsAndFiles);				
			}
		}
		return ok;
	}
	
	
	/**
	 * This is generic function to copy a folder to a folder where
	 * root can be systemRoot or userRoot.
	 * See the public function copyDirectoryAppData bellow.
	 * @param root where to root access point: systemRoot or userRoot
	 * @param originalPath original path
	 * @param destinationPath destination path
	 * @param includeSubDirsAndFiles if true, any subdirectories in the substree are copied, false otherwise
	 * @return Boolean true on success, false on failure
	 * @throws IOException
	 */
	private boolean copyDirectory(String root, String originalPath, String destinationPath, boolean includeSubDirsAndFiles)throws IOException{		
		if( (originalPath == null) || (destinationPath == null) ||(originalPath.equals("") ) || (destinationPath.equals("")) )throw new IOException(MSG_INVALID_PARAMS);
		
		if( (root == null) || (root.equals("") ) ) throw new IOException("System root "+ root +" is undefined");

		
		File fcOriginal = null;
		fcOriginal = resolve(root, originalPath);

		if(fcOriginal == null)throw new IOException("Failed to access original path");
		// This also catches a missing origin, since isDirectory is false for a path that does not
		// exist.
		if(!fcOriginal.isDirectory())throw new IOException("Original path is not a directory");
		
		File fcDestination = null;
		fcDestination = resolve(root, destinationPath);
		if(fcDestination == null)throw new IOException("Failed to access destination path");
		
		// mkdir creates only the last segment and reports failure only through its result. A
		// missing parent is caught by the isDirectory check below, which throws.
		if(!fcDestination.exists()) fcDestination.mkdir();
		
		if(!fcDestination.isDirectory())throw new IOException("Destination path is not a directory");

		return copyDirectory(fcOriginal, fcDestination, includeSubDirsAndFiles);		
			
	}
	
	/**
	 * Copies any file and directory contained within a sub-tree in the AppData persistent storage area into another location within 
	 * the same file system
	 * 
	 * Parameter origin is the path for a directory 
	 * 
	 * Parameter destination is the path for a directory including the directory into which the sub-tree is copied. If parameter destination does not exist then it is created
	 * 
	 * If parameter includeSubDirsAndFiles is true then any subdirectories in the substree are copied
	 * 
	 * Returns true if and only if copy operation succeeds
	 */	
	@Override
	public boolean copyDirectoryAppData(String originalPath, String destinationPath, boolean includeSubDirsAndFiles)throws IOException{
		return copyDirectory(systemRoot, originalPath, destinationPath, includeSubDirsAndFiles);
	}
	
	/**
	 * Copies any file and directory contained within a sub-tree in the UserContent persistent storage area into another location within 
	 * the same file system
	 * 
	 * Parameter origin is the path for a directory 
	 * 
	 * Parameter destination is the path for a directory including the directory into which the sub-tree is copied. If parameter destination does not exist then it is created
	 * 
	 * If parameter includeSubDirsAndFiles is true then any subdirectories in the substree are copied
	 * 
	 * Returns true if and only if copy operation succeeds
	 */	
	@Override
	public boolean copyDirectoryUserContent(String originalPath, String destinationPath, boolean includeSubDirsAndFiles)throws IOException{
		return copyDirectory(userRoot, originalPath, destinationPath, includeSubDirsAndFiles);
	}
	
	
	/**
	 * This is a generic function to copy a file. root can be systemRoot or userRoot.
	 * 
	 * @param root where to root access point: systemRoot or userRoot
	 * @param originalPath original path
	 * @param destinationPath destination path
	 * @return Boolean true on success, false on failure
	 * @throws IOException
	 */
	private boolean copyFile(String root, String originalPath, String destinationPath)throws IOException{
		if( (originalPath == null) || (destinationPath == null) ||(originalPath.equals("") ) || (destinationPath.equals("")) )throw new IOException(MSG_INVALID_PARAMS);
		
		if( (root == null) || (root.equals("") ) ) throw new IOException("System root "+ root +" is undefined");

		// The whole source file is loaded into memory before the destination is touched.
		byte[] data = this.read(root,originalPath);
		if (data == null) throw new IOException("Failed to read original file");
		// Creation is checked before writing because write appends. Copying onto an existing file
		// would otherwise place the data after its old contents, so an existing destination
		// returns false with nothing written.
		if(!this.createFile(root,destinationPath)) return false;
		if(!this.write(root,destinationPath,data)) throw new IOException("Failed to write data to destination file");

		return true;
		
	}
	
	
	/**
	 * Copies a file within AppData to another location within the same file system
	 * Parameter originalPath is the path for a file
	 * Parameter destinationPath is the path for the new file; it must not exist yet.
	 * Returns true if and only if copy operation succeeds
	 */
	@Override
	public boolean copyFileAppData(String originalPath, String destinationPath)throws IOException{
		return copyFile(systemRoot, originalPath, destinationPath);

	}
	
	/**
	 * Copies a file within UserContent to another location within the same file system
	 * Parameter originalPath is the path for a file
	 * Parameter destinationPath is the path for the new file; it must not exist yet.
	 * Returns true if and only if copy operation succeeds
	 */
	@Override
	public boolean copyFileUserContent(String originalPath, String destinationPath)throws IOException{
		return copyFile(userRoot, originalPath, destinationPath);
	}
	
	
	/**
	 * This is generic function to create a directory in either AppData or 
	 * UserContent. Root parameter specifies which one to use: systemRoot or userRoot.
	 * Refer to publicc function createDirectoryAppData for further details.
	 * @param root where to root access point: systemRoot or userRoot
	 * @param path_new_directory Path for the directory to be created.
	 * @return  Boolean true on success, false on failure
	 * @throws IOException
	 */
	 private boolean createDirectory(String root, String path_new_directory)throws IOException{
		if( (path_new_directory == null) ||(path_new_directory.equals("") ) )throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("System root "+ root +" is undefined");

		File fc = null;
		fc = resolve(root, path_new_directory);

		if(fc == null)throw new IOException("Failed to access path");
		
		if(!fc.exists()){
			// Only the last segment is created. "a/b" returns false when "a" does not exist.
			return fc.mkdir();
		}		

		// An existing directory counts as success; an existing regular file at the path gives
		// false.
		if(fc.isDirectory()) return true;

		return false;
		
	}
	
	 /**
	  * Creates a directory (sub directory) within AppData based on a given file path. 
	  * Returns true if the directory was created or already exists as a directory; false otherwise.
	  */
	 @Override public boolean createDirectoryAppData(String path)throws IOException{
		 return createDirectory(systemRoot, path);	
		 						
	}
	
	 /**
	  * Creates a directory (sub directory) within UserContent based on a given file path. 
	  * Returns true if the directory was created or already exists as a directory; false otherwise.
	  */
	 @Override public boolean createDirectoryUserContent(String path)throws IOException{
		 return createDirectory(userRoot, path);	
		 						
	}
	
	 
	/**
	 * This is a generic function to create a new file in the persistent storage area. 
	 * Root specifies which partition to be used: systemRoot or userRoot.
	 * Refer to the public function createFileAppData for further details.
	 *  
	 * @param root where to root access point: systemRoot or userRoot
	 * @param path Path for the new file
	 * @return Boolean true on success, false on failure
	 * @throws IOException
	 */
	 private boolean createFile(String root, String path)throws IOException{
		if( (path == null) ||(path.equals("") ) )throw new IOException("path is undefined");
		if( (root == null) || (root.equals("") ) ) throw new IOException("root is undefined");

		File fc = null;
		fc = resolve(root, path);

		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		
		// Any existing entry, file or directory, makes this return false and leaves the entry
		// untouched.
		if(!fc.exists() ){			
			fc.createNewFile();
			return true;
		}
		
		return false;

		
	}
	/**
	 * Creates an empty file based on a given file path. 
	 * Returns true if the file did not exist before, false otherwise.
	 */
	 @Override
	 public boolean createFileAppData(String path)throws IOException{
		 return createFile(systemRoot, path);

	}
	
	/**
	 * Creates an empty file based on a given file path. 
	 * Returns true if the file did not exist before, false otherwise.
	 */
	 @Override
	 public boolean createFileUserContent(String path)throws IOException{
		 return createFile(userRoot, path);
	}
	 
	 
	private boolean delete(File fc)throws IOException{
		// Children are removed before their parent because File.delete refuses a non-empty
		// directory.
		if(fc.isFile())
				return fc.delete() ;
			
			File subFiles[] = fc.listFiles();
			for(File file:subFiles){
				boolean ok = this.delete(file);
				// Deletion stops at the first entry that cannot be removed. Entries already
				// deleted stay deleted.
				if(!ok)return false;
			}
			
			return fc.delete() ;

	}
	
	/**
	 * This is a generic function to delete a file or a path from persistent storage area.
	 * Root specifies which area to be used: systemRoot or userRoot. See public function 
	 * deleteAppData bellow for more details on the other parameters.
	 * @param root where to root access point: systemRoot or userRoot
	 * @param path Path for the file or the directory that is to be deleted
	 * @return Boolean true on success, false on failure
	 * @throws IOException
	 */
	private boolean delete(String root, String path)throws IOException{
		if( (path == null) ||(path.equals("") ) )throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("System root "+ root +" is undefined");
		
		File fc = null;
		fc = resolve(root, path);
		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		// A missing path throws instead of returning false.
		if(!fc.exists())throw new IOException(MSG_PATH_NOT_EXIST);
		
		return this.delete(fc) ;

	}
	/**
	 * Deletes a file or a path from the AppData storage area
	 * Returns value true if and only if delete operation is successful
	 * Throws an IOException if no file or path exists, where path is a parameter to the function
	 */	 
	 @Override
	 public boolean deleteAppData(String path)throws IOException{	
		 return delete(systemRoot,path);
	}
	
	/**
	 * Deletes a file or a path from the UserConent storage area
	 * Returns value true if and only if delete operation is successful
	 * Throws an IOException if no file or path exists, where path is a parameter to the function
	 */	 
	 @Override
	 public boolean deleteUserContent(String path)throws IOException{	
		 return delete(userRoot,path);
	}
	
	
	 /**
	  * This is generic function to check whether a file or directory exists where root specifies the access point to the persistent storage 
	  * area.root can be systemRoot or userRoot. For further details, 
	  * refer to public function existAppData. 
	  * @param root where to root access point: systemRoot or userRoot
	  * @param path Path for file or directory
	  * @return Boolean true if and only if the path exists
			*/
	 private boolean exists(String root, String path)throws IOException{
		if( (path == null) ||(path.equals("") ) )throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("System root "+ root +" is undefined");

		File fc = null;
		fc = resolve(root, path);

		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		
		// A path that leads outside the root throws from resolve instead of returning false.
		if(!fc.exists()) return false;
		
		return true;		
		
	}
	 
	/**
	Checks whether there is a file and/or path contained under the given path in the AppData persistent storage area. 
	Returns value true if and only if there is such a path and false otherwise.
 	*/
	@Override
	public boolean existsAppData(String path)throws IOException{
		return this.exists(systemRoot,path);	
		
	}
	
	/**
	Checks whether there is a file and/or path contained under the given path in the UserContent persistent storage area. 
	Returns value true if and only if there is such a path and false otherwise.
 	*/
	@Override
	public boolean existsUserContent(String path)throws IOException{
		return this.exists(userRoot,path);	
		
	}
	
	private long getAvailableSize(String root)throws IOException{
		// The root is checked before the unsupported error, so an undefined root is reported by
		// that message instead.
		if( (root == null) || (root.equals("") ) ) throw new IOException("Root " + root + " is undefined");
		throw new IOException("Unsupported");
	}
	/**
	Not supported; always throws an IOException.
	*/
	@Override
	public long getAvailableSizeAppData()throws IOException{
		return this.getAvailableSize(systemRoot);
		
	}
	/**
	Not supported; always throws an IOException.
	*/
	@Override
	public long getAvailableSizeUserContent()throws IOException{
		return this.getAvailableSize(userRoot);
		
	}
	
	private long getDirectorySize(String root, String path, 
			boolean includeSubDirs)throws IOException{
		
		long directorySize = 0 ;
		if( (path == null) ||(path.equals("") ) )throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) ||(root.equals("") ) )throw new IOException("System root " + root + " is undefined");
		
		File fc = resolve(root, path);
		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		if(!fc.isDirectory())throw new IOException(MSG_PATH_NOT_DIR);
		

		// includeSubDirs is not passed on, and getDirSize always descends.
		directorySize = this.getDirSize(fc);
		

		return directorySize;
	}
	
	/**
	Returns the total byte size of the files under the given directory in the AppData persistent storage area.
	Files in subdirectories are always counted, whatever the value of includeSubDirs.
	*/
	@Override
	public long getDirectorySizeAppData(String path, 
			boolean includeSubDirs)throws IOException{
		
		return this.getDirectorySize(systemRoot,path,includeSubDirs);
			
	}
	/**
	Returns the total byte size of the files under the given directory in the UserContent persistent storage area.
	Files in subdirectories are always counted, whatever the value of includeSubDirs.
	*/
	@Override
	public long getDirectorySizeUserContent(String path, 
			boolean includeSubDirs)throws IOException{
		
		return this.getDirectorySize(userRoot,path,includeSubDirs);
			
	}
	
	private long getFileSize(String root, String path)throws IOException{
		long fileSize = 0;
		if( (path == null) ||(path.equals("") ) )throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("System root "+ root +" is undefined");

		File fc = null;
		fc = resolve(root, path);
		
		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		if(!fc.exists())throw new IOException(MSG_PATH_NOT_EXIST);
		// Only directories are refused here. Existence is checked above because File.length
		// returns 0 for a missing path, which would look like an empty file.
		if(fc.isDirectory())throw new IOException(MSG_PATH_NOT_FILE);
		
		fileSize = fc.length();
		
		return fileSize;
	}
	
	@Override
	public long getFileSizeAppData(String path)throws IOException{
		return this.getFileSize(systemRoot, path);
				
	}
	
	@Override
	public long getFileSizeUserContent(String path)throws IOException{
		return this.getFileSize(userRoot, path);
				
	}
	private long getLastModified(String root, String path)throws IOException{
		long lastModified = 0;
		if( (path == null) ||(path.equals("") ) )throw new IOException("Invalid parameter");
		if( (root == null) || (root.equals("") ) ) throw new IOException("Root " + root + " is undefined");

		File fc = null;
		fc = resolve(root, path);

		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		
		// File.lastModified returns 0 for a missing path, so existence is checked first to keep 0
		// from being taken as a time.
		if(!fc.exists())throw new IOException(MSG_PATH_NOT_EXIST);
		
		lastModified = fc.lastModified();
		
		return lastModified;
	}
	/**
	 * Returns a long value representing the time the file was last modified, measured in milliseconds since the epoch 
	 * (00:00:00 GMT, January 1, 1970)
	 * Throws an IOException if the file does not exist
	 */
	@Override
	public long getLastModifiedAppData(String path)throws IOException{
		return this.getLastModified(systemRoot, path);
	}
	
	/**
	 * Returns a long value representing the time the file was last modified, measured in milliseconds since the epoch 
	 * (00:00:00 GMT, January 1, 1970)
	 * Throws an IOException if the file does not exist
	 */
	@Override
	public long getLastModifiedUserContent(String path)throws IOException{
		return this.getLastModified(userRoot, path);
	}

	private String getName(String root, String path)throws IOException{
		if( (path == null) ||(path.equals("") ) )throw new IOException("Invalid parameter");
		if( (root == null) || (root.equals("") ) ) throw new IOException("Root " + root + " is undefined");

		File fc = null;
		fc = resolve(root, path);

		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		
		if(!fc.exists())throw new IOException(MSG_PATH_NOT_EXIST);
		
		// Returns the last path segment only; for example, "docs/a.txt" gives "a.txt".
		return fc.getName();
	}
	
	@Override
	public String getNameAppData(String path)throws IOException{
		return this.getName(systemRoot, path);
			
	}
	
	@Override
	public String getNameUserContent(String path)throws IOException{
		return this.getName(userRoot, path);
			
	}


	@Override
	public String getPathAppData(String path)throws IOException{
		return this.getPath(systemRoot, path);	
			
	}

	@Override
	public String getSystemPathAppData(String path) throws IOException {
		// not supported; always returns null
		return null;
	}
	
	@Override
	public String getPathUserContent(String path)throws IOException{
		return this.getPath(userRoot, path);
			
	}

	@Override
	public String getSystemPathUserContent(String path) throws IOException {
		// not supported; always returns null
		return null;
	}

	private Vector getSubDirs(String root, String path, long timestamp, 
			boolean isRecursive)throws IOException{
		if( (path == null) ||(path.equals("") ) )throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("Root " + root + " is undefined");

		File fc = null;
		fc = resolve(root, path);

		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		if(!fc.isDirectory())throw new IOException(MSG_PATH_NOT_DIR);
		
		// listFiles gives entries in no guaranteed order, so the order of the result follows the
		// platform. A directory's own entry, when listed, comes before its descendants.
		File[] subFiles = fc.listFiles();		
		Vector result = new Vector();
		for(File file:subFiles){
			
			if(file.isDirectory()){
				long modifiedDir = file.lastModified();
				// The comparison is strict, so entries whose time equals timestamp are left out.
				// Recursion at the next step enters every subdirectory whatever its time, so a
				// recent directory below an old one is still found.
				if(modifiedDir > timestamp){
					String resultStr = file.getAbsolutePath();
					resultStr = resultStr.substring(root.length());
					result.add(resultStr);
				}
			}
			
			if(isRecursive && file.isDirectory()){
				// The child is passed again as a path relative to root, so each level goes back
				// through resolve and its root check.
				Vector tempresult = this.getSubDirs(root,file.getAbsolutePath().substring(root.length()),timestamp,isRecursive);
				if(tempresult != null){
					Enumeration tempem = tempresult.elements();
					while(tempem.hasMoreElements())
						result.addElement(tempem.nextElement());
				}					
			}		
		}

		return result;
	}
	
	@Override
	public Vector getSubDirsAppData(String path, long timestamp, 
			boolean isRecursive)throws IOException{
		return this.getSubDirs(systemRoot, path, timestamp, isRecursive);
			
	}
	
	@Override
	public Vector getSubDirsUserContent(String path, long timestamp, 
			boolean isRecursive)throws IOException{
		return this.getSubDirs(userRoot, path, timestamp, isRecursive);
			
	}
	
	private Vector getSubFiles(String root, String path, long timestamp, 
			boolean isRecursive)throws IOException{
		
		if( (path == null) ||(path.equals("") ) )throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("Root " + root + " is undefined");

		File fc = null;
		fc = resolve(root, path);

		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		if(!fc.isDirectory())throw new IOException(MSG_PATH_NOT_DIR);
		
		File[] subFiles = fc.listFiles();		
		Vector result = new Vector();
		for(File file:subFiles){
	
			if(file.isFile() && file.lastModified() > timestamp){
				String resultStr = file.getAbsolutePath();
				resultStr = resultStr.substring(root.length());
				result.add(resultStr);
			}
			
			if(isRecursive && file.isDirectory()){
				Vector tempresult = this.getSubFiles(root,file.getAbsolutePath().substring(root.length()),timestamp,isRecursive);
				if(tempresult != null){
					Enumeration tempem = tempresult.elements();
					while(tempem.hasMoreElements())
						result.addElement(tempem.nextElement());
				}					
			}		
		}

		return result;		
		
	}
	
	@Override
	public Vector getSubFilesAppData(String path, long timestamp, 
			boolean isRecursive)throws IOException{
		return this.getSubFiles(systemRoot, path, timestamp, isRecursive);
		
	}
	
	@Override
	public Vector getSubFilesUserContent(String path, long timestamp, 
			boolean isRecursive)throws IOException{
		return this.getSubFiles(userRoot, path, timestamp, isRecursive);
		
	}
	
	
	private Vector getSubFiles(String root, String path, String filter, long timestamp, 
			boolean isRecursive)throws IOException{
		
		if(filter == null) throw new IOException(MSG_INVALID_PARAMS);
		MyFilenameFilter ffilter = new MyFilenameFilter(filter);
		
		if( (path == null) ||(path.equals("") ) )throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("Root " + root + " is undefined");

		File fc = null;
		fc = resolve(root, path);

		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		if(!fc.isDirectory())throw new IOException(MSG_PATH_NOT_DIR);
		
		// The filter applies only here, to the names of the files listed at this level. Recursion
		// is driven by the second, unfiltered listing below, so subdirectories are searched
		// whatever their names.
		File[] subFiles = fc.listFiles(ffilter);	
		Vector result = new Vector();
		for(File file:subFiles){
	
			if(file.isFile() && file.lastModified() > timestamp){
				String resultStr = file.getAbsolutePath();
				resultStr = resultStr.substring(root.length());
				
				result.add(resultStr);
			}
			
		}
		
		subFiles = fc.listFiles();		
		for(File file:subFiles){
			
			if(isRecursive && file.isDirectory()){
				Vector tempresult = this.getSubFiles(root,file.getAbsolutePath().substring(root.length()),filter,timestamp,isRecursive);
				if(tempresult != null){
					Enumeration tempem = tempresult.elements();
					while(tempem.hasMoreElements())
						result.addElement(tempem.nextElement());
				}					
			}		
		}

		return result;	
		
	}
	/**
	Returns the paths for the files selected by the filter contained under the given directory path in the argument. 
	Only files whose last modified value exceeds the value of parameter timestamp are returned.
	If isRecursive is true, all subdirectories are searched as well.
	 */
	@Override
	public Vector getSubFilesAppData(String path, String filter, long timestamp, 
			boolean isRecursive)throws IOException{
		return this.getSubFiles(systemRoot, path, filter, timestamp, isRecursive);
		
	}
	
	@Override
	public Vector getSubFilesUserContent(String path, String filter, long timestamp, 
			boolean isRecursive)throws IOException{
		return this.getSubFiles(userRoot, path, filter, timestamp, isRecursive);
		
	}
	
	
	private Vector getSubDirs(String root, String path, boolean isRecursive)throws IOException{
		if( (path == null) ||(path.equals("") ) )throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("Root " + root + " is undefined");

		File fc = null;
		fc = resolve(root, path);

		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		if(!fc.isDirectory())throw new IOException(MSG_PATH_NOT_DIR);
		
		File[] subFiles = fc.listFiles();		
		Vector result = new Vector();
		for(File file:subFiles){
			
			// Anything that is not a regular file is treated as a directory here: it is listed
			// and, when recursive, searched.
			if(!file.isFile()){
				String resultStr = file.getAbsolutePath();
				resultStr = resultStr.substring(root.length());
				
				result.add(resultStr);
				
				if(isRecursive){
					Vector tempresult = this.getSubDirs(root,file.getAbsolutePath().substring(root.length()),isRecursive);
					if(tempresult != null){
						Enumeration tempem = tempresult.elements();
						while(tempem.hasMoreElements())
							result.addElement(tempem.nextElement());
					}					
				}
			}		
		}

		return result;
		
	}

	@Override
	public Vector getSubDirsAppData(String path, 
			boolean isRecursive)throws IOException{
		return this.getSubDirs(systemRoot, path, isRecursive);
	}
	
	@Override
	public Vector getSubDirsUserContent(String path, 
			boolean isRecursive)throws IOException{
		return this.getSubDirs(userRoot, path, isRecursive);
	}

	private Vector getSubFilesAndDirs(String root, String path, 
			boolean isRecursive)throws IOException{
		if( (path == null) ||(path.equals("") ) )throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("Root " + root + " is undefined");

		File fc = null;
		fc = resolve(root, path);

		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		if(!fc.isDirectory())throw new IOException(MSG_PATH_NOT_DIR);
		
		File[] subFiles = fc.listFiles();		
		Vector result = new Vector();
		for(File file:subFiles){
			
			String resultStr = file.getAbsolutePath();
			resultStr = resultStr.substring(root.length());
			
			result.add(resultStr);

			if(isRecursive && file.isDirectory()){
				Vector tempresult = this.getSubFilesAndDirs(root,file.getAbsolutePath().substring(root.length()),isRecursive);
				if(tempresult != null){
					Enumeration tempem = tempresult.elements();
					while(tempem.hasMoreElements())
						result.addElement(tempem.nextElement());
				}					
			}		
			
		}

		return result;

	}
	
	
	@Override
	public Vector getSubFilesAndDirsAppData(String path, 
			boolean isRecursive)throws IOException{
		return this.getSubFilesAndDirs(systemRoot, path, isRecursive);
			
	}
	
	@Override
	public Vector getSubFilesAndDirsUserContent(String path, 
			boolean isRecursive)throws IOException{
		return this.getSubFilesAndDirs(userRoot, path, isRecursive);
			
	}

	private Vector getSubFilesAndDirs(String root, String path, String filter, boolean isRecursive)throws IOException{
		if(filter == null) throw new IOException(MSG_INVALID_PARAMS);
		MyFilenameFilter ffilter = new MyFilenameFilter(filter);

		if( (path == null) ||(path.equals("") ) )throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("Root " + root + " is undefined");

		File fc = null;
		fc = resolve(root, path);

		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		if(!fc.isDirectory())throw new IOException(MSG_PATH_NOT_DIR);
		
		// Files and directories are listed only when their names match, and recursion goes only
		// into directories that match.
		File[] subFiles = fc.listFiles(ffilter);	
		Vector result = new Vector();
		for(File file:subFiles){

				String resultStr = file.getAbsolutePath();
				resultStr = resultStr.substring(root.length());
				
				result.add(resultStr);

				
			if(isRecursive && file.isDirectory()){
				Vector tempresult = this.getSubFilesAndDirs(root,file.getAbsolutePath().substring(root.length()),filter,isRecursive);
				if(tempresult != null){
					Enumeration tempem = tempresult.elements();
					while(tempem.hasMoreElements())
						result.addElement(tempem.nextElement());
				}					
			}		
		}


		return result;
	}
	
	public Vector getSubFilesAndDirsAppData(String path, String filter,
			boolean isRecursive)throws IOException{
		return this.getSubFilesAndDirs(systemRoot, path, filter, isRecursive);
			
	}
	
	public Vector getSubFilesAndDirsUserContent(String path, String filter,
			boolean isRecursive)throws IOException{
		return this.getSubFilesAndDirs(userRoot, path, filter, isRecursive);
			
	}
	
	private Vector getSubFilesAndDirs(String root, String path, long timestamp, 
			boolean isRecursive)throws IOException{
		if( (path == null) ||(path.equals("") ) )throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("Root " + root + " is undefined");

		File fc = null;
		fc = resolve(root, path);

		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		if(!fc.isDirectory())throw new IOException(MSG_PATH_NOT_DIR);
		
		File[] subFiles = fc.listFiles();		
		Vector result = new Vector();
		for(File file:subFiles){
			
			// A directory's own time changes when entries in it are added, removed or renamed, not
			// when a file inside it is rewritten. Recursion only enters directories that pass this
			// test, so a recently rewritten file under an unchanged directory is not reported.
			if(file.lastModified() > timestamp){
				String resultStr = file.getAbsolutePath();
				resultStr = resultStr.substring(root.length());
				
				result.add(resultStr);

				
				if(isRecursive && file.isDirectory()){
					Vector tempresult = this.getSubFilesAndDirs(root,file.getAbsolutePath().substring(root.length()),timestamp, isRecursive);
					if(tempresult != null){
						Enumeration tempem = tempresult.elements();
						while(tempem.hasMoreElements())
							result.addElement(tempem.nextElement());
					}					
				}
			}		
		}

		return result;	
	}
	/**
	 * Returns the paths for the files and directories contained under the given directory path in the argument 
	 * whose last modified value exceeds the value of parameter timestamp.
	 * If isRecursive is true, only subdirectories modified after timestamp are searched.
	 */
	@Override
	public Vector getSubFilesAndDirsAppData(String path, long timestamp, 
			boolean isRecursive)throws IOException{
		return this.getSubFilesAndDirs(systemRoot, path, timestamp, isRecursive);
		
	}
	@Override
	public Vector getSubFilesAndDirsUserContent(String path, long timestamp, 
			boolean isRecursive)throws IOException{
		return this.getSubFilesAndDirs(userRoot, path, timestamp, isRecursive);
		
	}
	
	private Vector getSubFiles(String root, String path, 
			boolean isRecursive)throws IOException{
		if( (path == null) ||(path.equals("") ) )throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("Root " + root + " is undefined");

		File fc = null;
		fc = resolve(root, path);

		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		if(!fc.isDirectory())throw new IOException(MSG_PATH_NOT_DIR);
		
		File[] subFiles = fc.listFiles();		
		Vector result = new Vector();
		for(File file:subFiles){
			
			if(file.isFile()){
				String resultStr = file.getAbsolutePath();
				resultStr = resultStr.substring(root.length());
				
				result.add(resultStr);

			}else if(isRecursive){
				Vector tempresult = this.getSubFiles(root,file.getAbsolutePath().substring(root.length()),isRecursive);
				if(tempresult != null){
					Enumeration tempem = tempresult.elements();
					while(tempem.hasMoreElements())
						result.addElement(tempem.nextElement());
				}					
			}		
		}

		return result;		
	}
	
	/**
	Returns the paths of the files within the given directory path.
	If isRecursive is true, files in subdirectories are included as well.
	 */	
	@Override
	public Vector getSubFilesAppData(String path, 
			boolean isRecursive)throws IOException{
		return this.getSubFiles(systemRoot, path, isRecursive);
			
	}	
	/**
	Returns the paths of the files within the given directory path.
	If isRecursive is true, files in subdirectories are included as well.
	 */	
	@Override
	public Vector getSubFilesUserContent(String path, 
			boolean isRecursive)throws IOException{
		return this.getSubFiles(userRoot, path, isRecursive);
			
	}	

	private Vector getSubFiles(String root, String path, String filter, 
			boolean isRecursive)throws IOException{

		if(filter == null) throw new IOException(MSG_INVALID_PARAMS);
		MyFilenameFilter ffilter = new MyFilenameFilter(filter);

		if( (path == null) ||(path.equals("") ) )throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("Root " + root + " is undefined");

		File fc = null;
		fc = resolve(root, path);

		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		if(!fc.isDirectory())throw new IOException(MSG_PATH_NOT_DIR);
		
		// Here the filtered listing also drives recursion, so only subdirectories whose names
		// match are entered. With "*.txt", a folder named "docs" is never searched.
		File[] subFiles = fc.listFiles(ffilter);	
		Vector result = new Vector();
		for(File file:subFiles){
	
			if(file.isFile()){
				String resultStr = file.getAbsolutePath();
				resultStr = resultStr.substring(root.length());
				
				result.add(resultStr);

			}else if(isRecursive){
				Vector tempresult = this.getSubFiles(root,file.getAbsolutePath().substring(root.length()),filter,isRecursive);
				if(tempresult != null){
					Enumeration tempem = tempresult.elements();
					while(tempem.hasMoreElements())
						result.addElement(tempem.nextElement());
				}					
			}		
		}

		
		return result;

	}
	
	/**
	 * Returns the paths for the files contained under the given directory path in the argument that match the 
	 * filter criterion
	 * If isRecursive is true, subdirectories matching the filter are searched as well.
	 * An empty vector is returned when nothing matches; an invalid path throws an IOException.
	 */
	@Override
	public Vector getSubFilesAppData(String path, String filter, boolean isRecursive)throws IOException{
		return this.getSubFiles(systemRoot, path, filter, isRecursive);

	}	

	@Override
	public Vector getSubFilesUserContent(String path, String filter, boolean isRecursive)throws IOException{
		return this.getSubFiles(userRoot, path, filter, isRecursive);

	}	
	
	private long getTotalSize(String root)throws IOException{
		if( (root == null) || (root.equals("") ) ) throw new IOException("Root " + root + " is undefined");
		throw new IOException("Unsupported");
		
	}
	/**
	Not supported; always throws an IOException.
	*/
	@Override
	public long getTotalSizeAppData()throws IOException{
		return this.getTotalSize(systemRoot);
		
	}
	/**
	Not supported; always throws an IOException.
	*/
	@Override
	public long getTotalSizeUserContent()throws IOException{
		return this.getTotalSize(userRoot);
		
	}
	

	private long getUsedSize(String root)throws IOException{
		if( (root == null) || (root.equals("") ) ) throw new IOException("Root " + root + " is undefined");
		throw new IOException("Unsupported");
	}
	/**
	Not supported; always throws an IOException.
	*/
	@Override
	public long getUsedSizeAppData()throws IOException{
		return this.getUsedSize(systemRoot);
		
	}
	/**
	Not supported; always throws an IOException.
	*/
	@Override
	public long getUsedSizeUserContent()throws IOException{
		return this.getUsedSize(userRoot);
		
	}
	
	private boolean isDirectory(String root, String path)throws IOException{
		if( (path == null) ||(path.equals("") ) )throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("Root " + root + " is undefined");

		File fc = null;
		fc = resolve(root, path);
		// A path that does not exist gives false. Any existing entry that is not a regular file
		// gives true.
		if(!fc.exists())return false;
		if(fc.isFile())return false;			
		return true;
		
	}
	
	/**
	 * Checks whether there is a directory in the persistent storage area contained under the given path.
	 * Returns the value true if and only if a directory can be found; false otherwise.
	 */
	@Override
	public boolean isDirectoryAppData(String path)throws IOException{
		return isDirectory(systemRoot, path);
		
	}
	
	/**
	 * Checks whether there is a directory in the persistent storage area contained under the given path.
	 * Returns the value true if and only if a directory can be found; false otherwise.
	 */
	@Override
	public boolean isDirectoryUserContent(String path)throws IOException{
		return isDirectory(userRoot, path);
		
	}
	

	private byte[] read(String root, String path)throws IOException{		
		
		File fc = null;
		if( (path == null) || (path.equals("") ) ) throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("System root "+root+ "is undefined");
		
		fc = resolve(root, path);
		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		if(fc.isDirectory())throw new IOException(MSG_PATH_NOT_FILE);
		
		// Opening in "r" mode throws a FileNotFoundException, which is an IOException, when the
		// file is missing. This is how the missing-file case reaches callers.
		RandomAccessFile fis = new RandomAccessFile(fc, "r");		

		if(fis == null)throw new IOException("Failed to open inputstream");
		
		byte[] data = new byte[(int)fc.length()]; //TODO convert long to int
		
		fis.read(data);
		fis.close();		
		if(data == null)throw new IOException("Failed to read data");
		
		return data;
		

	}

	/**
	 * Returns a Byte array containing the complete file contained under the given path using the persistent storage
	 * Throws an IOException if the file does not exist, where path is a parameter to the function
	 */	
	@Override
	public byte[] readAppData(String path)throws IOException{
		return this.read(systemRoot,path);
	}
	/**
	 * Returns a Byte array containing the complete file contained under the given path using the persistent storage
	 * Throws an IOException if the file does not exist, where path is a parameter to the function
	 */	
	@Override
	public byte[] readUserContent(String path)throws IOException{
		return this.read(userRoot,path);
	}	
	
	private byte[] read(String root, String path , int offset, int length)throws IOException{		
		
		File fc = null;
		if( (path == null) || (path.equals("") ) ) throw new IOException(MSG_INVALID_PARAMS);
		if( offset < 0 || length < 0 ) throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("System root "+root+ "is undefined");
		
		fc = resolve(root, path);
		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		if(fc.isDirectory())throw new IOException(MSG_PATH_NOT_FILE);
		
		RandomAccessFile fis = new RandomAccessFile(fc, "r");		

		if(fis == null)throw new IOException("Failed to open inputstream");
		
		// offset counts bytes from the start of the file. Seeking past the end is allowed.
		fis.seek(offset);
		
		// The result always has length bytes. Positions the read does not fill, such as those past
		// the end of the file, stay 0.
		byte[] data = new byte[length]; 
		
		fis.read(data, 0, length);
		fis.close();
		if(data == null)throw new IOException("Failed to read data");
		
		return data;
		

	}

	/**
	 * Returns length bytes of a persistent file, starting at offset, as a Byte array
	 */
	@Override
	public byte[] readAppData(String path, int offset, int length)throws IOException{
		return this.read(systemRoot,path,offset,length);
		}
	/**
	 * Returns length bytes of a persistent file, starting at offset, as a Byte array
	 */
	@Override
	public byte[] readUserContent(String path, int offset, int length)throws IOException{
		return this.read(userRoot,path,offset,length);
		}

	private boolean rename(String root, String oldPath,String newPath)throws IOException{

		if( (oldPath == null) || (oldPath.equals("") ) ) throw new IOException(MSG_INVALID_PARAMS);
		if( (newPath == null) || (newPath.equals("") ) ) throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("Root " + root + " is undefined");

		File fcOld = null;
		fcOld = resolve(root, oldPath);

		if(fcOld == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		if(!fcOld.exists())throw new IOException("Original path doesn't exist");

		File fcNew = null;
		fcNew = resolve(root, newPath);
		
		// An existing target is refused before renaming, because File.renameTo behaves differently
		// across platforms when the destination exists. Both paths go through resolve, so an entry
		// cannot be moved out of its area.
		if(fcNew.exists())throw new IOException("New path exist");
		
		fcOld.renameTo(fcNew);
		
		return true;
		
	}
	
	/**
	 * Renames a file or a path from the AppData storage area using new path
	 * Returns true once the rename has been attempted
	 * Throws an IOException if the old path doesn't exist or the new path already exists
	 */	 
	@Override
	 public boolean renameAppData(String oldPath, String newPath)throws IOException{

		 return this.rename(systemRoot,oldPath,newPath);
		 
	}
	
	/**
	 * Renames a file or a path from the UserContent storage area using new path
	 * Returns true once the rename has been attempted
	 * Throws an IOException if the old path doesn't exist or the new path already exists
	 */	 
	@Override
	 public boolean renameUserContent(String oldPath, String newPath)throws IOException{

		 return this.rename(userRoot,oldPath,newPath);
		 
	}
	
	
	private boolean write(String root, String path, byte[] data)throws IOException{		
		
		if( (path == null) || (path.equals("") ) ) throw new IOException("Invalid parameters");
		if( data == null) throw new IOException("Invalid parameters");
		if( (root == null) || (root.equals("") ) ) throw new IOException("System root "+ root +" is undefined");

		File fc = null;
		fc = resolve(root, path);
		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		if(fc.isDirectory())throw new IOException("Path is not a file");
		
		// Parent directories are not created here; createNewFile throws an IOException when the
		// parent is missing.
		if(!fc.exists() ){
			boolean ok = fc.createNewFile();
			if(!ok) throw new IOException("Cannot create file");
			
		}
		
		
		RandomAccessFile fos = new RandomAccessFile(fc, "rw");		
		if(fos == null)throw new IOException("Failed to open output stream to file");
		// Seeking to the current length makes every call append. For example, writing 4 bytes to a
		// 10-byte file puts them at positions 10 to 13, and the file grows to 14 bytes.
		fos.seek(fc.length());
		fos.write(data, 0, data.length);
		fos.close();
		
		return true;

		

	}

	/**
	 * Appends the parameter supplied data to the file under the given path in the 
	 * persistent storage area, creating the file if needed.
	 * Returns value true if and only if write operation is successful.
	 * Throws an IOException for data equal to null.
	 */	
	@Override
	public boolean writeAppData(String path, byte[] data)throws IOException{
		return this.write(systemRoot,path,data);
		
	}
	/**
	 * Appends the parameter supplied data to the file under the given path in the 
	 * persistent storage area, creating the file if needed.
	 * Returns value true if and only if write operation is successful.
	 * Throws an IOException for data equal to null.
	 */	
	@Override
	public boolean writeUserContent(String path, byte[] data)throws IOException{
		return this.write(userRoot,path,data);
		
	}

	private boolean write(String root, String path, byte[] data, int offset, int length)throws IOException{		
		
		if( (path == null) || (path.equals("") ) ) throw new IOException(MSG_INVALID_PARAMS);
		if( offset < 0 || length < 0 ) throw new IOException(MSG_INVALID_PARAMS);
		if( data == null) throw new IOException(MSG_INVALID_PARAMS);
		// Together with the sign checks, this keeps data[0..length) within the array. A length of
		// 0 passes, writes nothing, but still creates a missing file.
		if( (length > data.length) ) throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("System root "+ root +" is undefined");

		File fc = null;
		fc = resolve(root, path);
		if(fc == null)throw new IOException(MSG_FAILED_ACCESS_PATH);
		if(fc.isDirectory())throw new IOException(MSG_PATH_NOT_FILE);
		
		if(!fc.exists() ){
			boolean ok = fc.createNewFile();
			if(!ok) throw new IOException("Cannot create file");
			
		}
		
		RandomAccessFile fos = new RandomAccessFile(fc, "rw");		
		if(fos == null)throw new IOException("Failed to open output stream to file");
		// offset is a position in the file, not in data, and data is always taken from index 0.
		// Bytes beyond offset+length are kept as they were. Writing past the end grows the file: a
		// 5-byte file written at offset 8 with length 3 becomes 11 bytes long.
		fos.seek(offset);
		fos.write(data, 0, length);
		fos.close();
		
		return true;

		

	}

	/**
	 * Writes the first length bytes of parameter supplied data at position offset
	 * of the file under the given path in the 
	 * persistent storage area, creating the file if needed.
	 * Returns value true if and only if write operation is successful.
	 * Throws an IOException for data equal to null or invalid offset or length.
	 */	
	@Override
	public boolean writeAppData(String path, byte[] data, int offset, int length)throws IOException{
		return this.write(systemRoot,path,data,offset,length);
		
	}

	/**
	 * Writes the first length bytes of parameter supplied data at position offset
	 * of the file under the given path in the 
	 * persistent storage area, creating the file if needed.
	 * Returns value true if and only if write operation is successful.
	 * Throws an IOException for data equal to null or invalid offset or length.
	 */	
	@Override
	public boolean writeUserContent(String path, byte[] data, int offset, int length)throws IOException{
		return this.write(userRoot,path,data,offset,length);
		
	}
	
	private class MyFilenameFilter implements FilenameFilter{

		private String regexp;
		
		public MyFilenameFilter(String regexp) {
			this.regexp = this.wildcardToRegex(regexp);
		}
		
		@Override
		public boolean accept(File file, String filename){
			// The directory argument is ignored; only the entry name is tested.
			return 	filename.matches(regexp);    		
		}   

		/**
		 * Converts a wildcard pattern using * and ? into an anchored regular expression.
		 */
		public String wildcardToRegex(String wildcard){
			if(wildcard == null) return null;
		    // Converts a wildcard into a regular expression. For example, "*.tx?" becomes
		    // "^.*\.tx.$". Matching is case-sensitive and has to cover the whole name.
		    StringBuffer s = new StringBuffer(wildcard.length());
		    s.append('^');
		    for (int i = 0, is = wildcard.length(); i < is; i++) {
		        char c = wildcard.charAt(i);
		        switch(c) {
		        case '*':
		            s.append(".*");
		            break;
		        case '?':
		            s.append(".");
		            break;
		            // escape special regexp-characters
		        case '(': case ')': case '[': case ']': case '$':
		        case '^': case '.': case '{': case '}': case '|': case '+':
		        case '\\':
		            s.append("\\");
		            s.append(c);
		            break;
		        default:
		            s.append(c);
		            break;
		        }
		    }
		    s.append('$');
		    return(s.toString());
		}
		
	}
	
	private String checkFileSeparatorAtStart(String path){

		// Only one separator is stripped: "/docs" becomes "docs", and "//docs" becomes "/docs".
		if(path.startsWith(FILE_SEPARATOR))
			path = path.substring(1, path.length());

		return path;
	}
	
	private String getPath(String root, String path)throws IOException{
		if( (path == null) || (path.equals("") ) ) throw new IOException(MSG_INVALID_PARAMS);
		if( (root == null) || (root.equals("") ) ) throw new IOException("Root " + root + " is undefined");

		// Only one leading separator is removed, because root already ends with one. File
		// collapses a doubled "//", which would make the absolute parent path one character
		// shorter than the root.length() cut below assumes.
		path = this.checkFileSeparatorAtStart(path);
		
		File tempFile = null;
		tempFile = resolve(root, path);
		if(tempFile == null) throw new IOException(MSG_FAILED_ACCESS_PATH);
		if( !tempFile.exists())throw new IOException(MSG_PATH_NOT_EXIST );
		
		// This is the parent relative to root. For example, "docs/a.txt" has the parent
		// ".../AppData/docs", which becomes "docs". An entry directly under root has the root
		// itself, without its trailing separator, as parent, which gives "/".
		String result = tempFile.getParent();
		if(result == null || result.length() < root.length()) result = "/";
		else result = result.substring(root.length(), result.length());
		

		return result;
		
	}
	
	public String getMimeType(String root, String path) throws IOException{
		
		MimeMap fileNameMap = new MimeMap();
		return fileNameMap.getContentTypeFor(root+path);
	}
	
	/**
	 * Returns the MIME type of the specified file.
	 */
	@Override
	public String getMimeTypeAppData(String path) throws IOException{
		return this.getMimeType(systemRoot, path);
		
	}

	/**
	 * Returns the MIME type of the specified file.
	 */
	@Override
	public String getMimeTypeUserContent(String path) throws IOException{
		return this.getMimeType(userRoot, path);
		
	}	



	private boolean createDirectory(String path){
		if( (path == null) ||(path.equals("") ) )return false;

		File fc = null;
		fc = new File( path);				

		if(fc == null)return false;
		
		// Returns false for anything already present, so building the singleton again leaves
		// existing directories as they are.
		if(fc.exists())return false;
		
		fc.mkdir();
		
		return true;
		
	}	
	

	/**
	 * Builds the file for a path under root and makes sure it does not lead outside of root.
	 */
	private File resolve(String root, String path) throws IOException{
		// Root and path are joined as plain strings, so root has to end with a separator and path
		// should not start with one. The File returned keeps this non-canonical form, and the
		// listing methods depend on it when they cut root.length() characters from absolute paths.
		File file = new File(root + path);
		// Both sides are made canonical so that ".." segments and symbolic links are resolved
		// before comparing. For example, "docs/../../x" under "/a/Sysavex/AppData/" becomes
		// "/a/Sysavex/x", which is refused with an IOException instead of being reported as
		// missing.
		String base = new File(root).getCanonicalPath();
		// The trailing separator keeps out siblings that share a prefix. With base "/a/AppData", a
		// target of "/a/AppDataOld" does not count as inside.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		String target = file.getCanonicalPath();
		// The root itself is accepted, so a path such as "." resolves to the area's own directory,
		// and any operation can act on it.
		if(!target.equals(base) && !target.startsWith(prefix)) throw new IOException(MSG_INVALID_PARAMS);
		return file;
	}

	/**
	 * Sums file lengths in bytes over the whole tree; directory entries add nothing. For example,
	 * a directory holding a 100-byte file and a subdirectory with a 50-byte file gives 150.
	 */
	private long getDirSize(File dir){
		long size = 0;

		// A regular file passed in counts with its own length.
		if(dir.isFile()){
			size = dir.length();
		}else{
			File[] subFiles = dir.listFiles();
			for(File file:subFiles){
				if(file.isFile())
					size += file.length();
				else 
					size += this.getDirSize(file);
			}
		}

		return size;
	}
	
	/**
	Singleton should be destroyed when the client have finished to use it
	 */
	public synchronized static void terminateInstance(){
		// This only drops the static reference. Callers still holding the old instance can keep
		// using it with its original roots.
		if(singleton == null) return;
		singleton = null;
	}
	
	
}
