/*
 * Reads a file kept by a FileManager as a byte stream, using its user-content calls or its
 * app-data calls depending on a flag set at construction. The only state is a read offset. Each
 * read first asks the FileManager for the current file size, then fetches bytes from the offset
 * onward, so nothing is buffered. The constructor throws IOException when the file does not exist,
 * and reset rewinds the offset to the start.
 */
package org.sysavex.filemanager;

import java.io.IOException;
import java.io.InputStream;

/*
 *	Stream for reading user content or app data files through the FileManager
 **/

public class IbiInputStream extends InputStream{
	private FileManager fm;
	private int offset;
	private String filename;
	private boolean isUserContent;
	
	/**
	 * Defaults to user content.
	 */
	public IbiInputStream(FileManager fm, String filename) throws IOException{
		this(fm, filename, true);
	}
	
	public IbiInputStream(FileManager fm, String filename, boolean isUserContent) throws IOException{
		this.filename=filename;
		this.fm = fm;
		this.isUserContent = isUserContent;
		
		if (this.isUserContent){
			if (!fm.existsUserContent(filename)) throw new IOException();
		} else {
			if (!fm.existsAppData(filename)) throw new IOException();
		}
			
		offset = 0;
	}
	
	
	@Override
	public int read() throws IOException  {
		long size;
		if (this.isUserContent)
			size = fm.getFileSizeUserContent(filename);
		else
			size = fm.getFileSizeAppData(filename);
		
		
		// An offset at or past the size means end of stream, so -1 is returned.
		if (offset >= size)  return -1;
		byte[] data;
		if (this.isUserContent)
			data = fm.readUserContent(filename, offset, 1);
		else
			data = fm.readAppData(filename, offset, 1);
		
		offset++;
		// Masking maps the signed byte into 0..255, so a stored byte -1 comes back as 255 rather
		// than as the -1 end-of-stream value.
		return data[0] & 0xFF;
	}
	
	public int available() throws IOException {
		long size;
		if (this.isUserContent)
			size = fm.getFileSizeUserContent(filename);
		else
			size = fm.getFileSizeAppData(filename);
		if (offset >= size)  return 0;
		
		return (int) (size - offset);
	}
	
	public void close() throws IOException{
		offset = 0;
		filename = "";
	}
	
	public void mark(int readlimit){
		
	}
	
	public boolean markSupported(){
		return false;
	}
	
	public int read(byte[] b) throws IOException{
		long size;
		if (this.isUserContent)
			size = fm.getFileSizeUserContent(filename);
		else
			size = fm.getFileSizeAppData(filename);
		
		
		// The read length is the bytes left, clamped to the array length; with size 10, offset 6
		// and b.length 8, 4 bytes are read.
		int remaining = (int) (size - offset);
		if (remaining <= 0) return -1;
		
		if (remaining > b.length)
			remaining = b.length;
		
		byte[] data;
		if (this.isUserContent)
			data = fm.readUserContent(filename, offset, remaining);
		else
			data = fm.readAppData(filename, offset, remaining);
		
		System.arraycopy(data, 0, b, 0, remaining);
		offset += remaining;
		return remaining;
	}
	
	public int read(byte[] b, int off, int len) throws IOException{
		long size;
		if (this.isUserContent)
			size = fm.getFileSizeUserContent(filename);
		else
			size = fm.getFileSizeAppData(filename);
		
		
		// Same as read(byte[]), but clamped to len and copied into b starting at off.
		int remaining = (int) (size - offset);
		if (remaining <= 0) return -1;
		
		if (remaining > len)
			remaining = len;
		
		byte[] data;
		if (this.isUserContent)
			data = fm.readUserContent(filename, offset, remaining);
		else
			data = fm.readAppData(filename, offset, remaining);
		
		System.arraycopy(data, 0, b, off, remaining);
		offset += remaining;
		return remaining;
	}
	
	/**
	 * No mark is kept, so this always rewinds to the start of the file.
	 */
	public synchronized void reset() throws IOException {
		offset = 0;
		
	}
	
	
	public long skip(long n) throws IOException {
		// Stops at the end of the file, so the count returned is what was skipped.
		int left = available();
		if (n > left) n = left;
		offset = (int)(offset + n);
		return n;
	}
}
