package com.ixrato.clupdate.file;

import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * ZipFileHolder
 *
 */
public final class ZipFileHolder implements FileHolder {

	private final String name;
	private final ZipFile zipFile;
	
	/**
	 * @param name the ZIP file name
	 * @throws Exception when an error occurs
	 */
	public ZipFileHolder(String name) throws Exception {
		this.name	 = name;
		// The ZIP file stays open until close() is called.
		this.zipFile = new ZipFile(name);
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getType() {
		return "ZIP";
	}

	@Override
	public boolean isExist(String filename) throws Exception {
		return zipFile.getEntry(filename) != null;
	}

	@Override
	public InputStream getInputStream(String filename) throws Exception {
		// getEntry returns null for an unknown name, so the caller checks isExist first.
		return zipFile.getInputStream(zipFile.getEntry(filename));
	}

	@Override
	public long getTime(String filename) throws Exception {
		// An unknown name gives a NullPointerException. An entry without a stored time gives -1.
		return zipFile.getEntry(filename).getTime();
	}

	@Override
	public void close() throws Exception {
		zipFile.close();
	}
}
