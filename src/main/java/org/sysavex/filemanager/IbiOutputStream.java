/*
 * Writes a file through a FileManager, to user content or app data depending on a flag. The
 * constructor deletes any existing file, ignoring failures such as the file being absent, and then
 * creates it, so every stream starts from an empty file. Each write appends: it reads the current
 * file size and passes it as the write position, so nothing is buffered.
 */
package org.sysavex.filemanager;

import java.io.IOException;
import java.io.OutputStream;

/*
 *	Stream for writing user content or app data files through the FileManager
 **/

public class IbiOutputStream  extends OutputStream{
	/**
	 * Reused one-element array, so write(int) can use the array-based FileManager calls.
	 */
	private byte[] onebyte = new byte[1];
	private FileManager fm;
	private boolean isUserContent;
	private String filename;
	
	public IbiOutputStream(FileManager fm, String filename) throws IOException{
		this(fm, filename, true);
	}
	
	public IbiOutputStream(FileManager fm, String filename, boolean isUserContent) throws IOException{
		this.filename = filename;
		this.fm = fm;
		this.isUserContent = isUserContent;
		try{
			if (isUserContent)
				fm.deleteUserContent(filename);
			else
				fm.deleteAppData(filename);
		} catch (Exception e){
			
		}
		if (isUserContent)
			fm.createFileUserContent(filename);
		else
			fm.createFileAppData(filename);
	}

	public void write(int bt) throws IOException {
		onebyte[0] = (byte)bt;
		// The current size is used as the position, which makes the write an append.
		long size = isUserContent ? fm.getFileSizeUserContent(filename) : fm.getFileSizeAppData(filename);
		
		if (isUserContent)
			fm.writeUserContent(filename, onebyte, (int)size, 1);
		else
			fm.writeAppData(filename, onebyte, (int)size, 1);
	}
	
	public void write(byte[] buffer) throws IOException{
		long size = isUserContent ? fm.getFileSizeUserContent(filename) : fm.getFileSizeAppData(filename);
		if (isUserContent)
			fm.writeUserContent(filename, buffer, (int)size, buffer.length);
		else
			fm.writeAppData(filename, buffer, (int)size, buffer.length);
	}
	
	
	public void write(byte[] buffer, int offset, int count) throws IOException{
			long size = isUserContent ? fm.getFileSizeUserContent(filename) : fm.getFileSizeAppData(filename);
			
			// The FileManager calls take no source offset, so a slice starting past index 0 is
			// first copied into a new array.
			if (offset!=0){
				byte[] newbuffer = new byte[count];
				System.arraycopy(buffer, offset, newbuffer, 0, count);
				if (isUserContent)
					fm.writeUserContent(filename, newbuffer, (int)size, count);
				else
					fm.writeAppData(filename, newbuffer, (int)size, count);
			} else {
				if (isUserContent)
					fm.writeUserContent(filename, buffer, (int)size, count);
				else
					fm.writeAppData(filename, buffer, (int)size, count);
			}
	}
}
