package com.ixrato.clupdate.file;

import java.io.InputStream;

/**
 * This interface provides methods to access files.
 */
public interface FileHolder {
    
    /**
     * Filenames passed to the methods below are resolved inside the location that getName names.
     */
    public String getName();
    
    /**
     * DirFileHolder reports "DIR".
     */
    public String getType();
    
    public boolean isExist(String filename)
    throws Exception;
    
    public InputStream getInputStream(String filename)
    throws Exception;
    
    public long getTime(String filename)
    throws Exception;
    
    /**
     * Releases what the holder keeps open; ZipFileHolder closes its archive.
     */
    public void close()
    throws Exception;
    
}//interface FileHolder
