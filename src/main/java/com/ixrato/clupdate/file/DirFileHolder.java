package com.ixrato.clupdate.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;

/**
 * This utility provides methods to provide access to the files within a directory.
 */
public final class DirFileHolder
implements FileHolder {

    private final String name;

    /**
     * Constructs an instance of this class using the current working directory as the directory.
     */
    public DirFileHolder() {
        super();
        // Resolved once here. A later change of working directory does not move this holder.
        this.name = Paths.get(".").toAbsolutePath().normalize().toString();
    }//constructor DirFileHolder
    
    /**
     * Constructs an instance of this class using the specified directory.
     * @param name the directory
     */
    public DirFileHolder(String name) {
        super();
        // Stored as given. A relative name resolves against the working directory at each access.
        this.name = name;
    }//constructor DirFileHolder
    
    @Override
    public String getName() {
        return this.name;
    }//getName
    
    @Override
    public String getType() {
        return "DIR";
    }//getType
    
    @Override
    public boolean isExist(String filename)
    throws Exception {
        // Paths are joined with "/", which java.io.File also accepts on Windows.
        return new File(this.name + "/" + filename).exists();
    }//isExist
    
    @Override
    public InputStream getInputStream(String filename)
    throws Exception {
        return new FileInputStream(this.name + "/" + filename);
    }//getInputStream
    
    @Override
    public long getTime(String filename)
    throws Exception {
        // File.lastModified returns 0 when the file does not exist or cannot be read.
        return new File(this.name + "/" + filename).lastModified();
    }//getTime
    
    @Override
    public void close()
    throws Exception {
        // Each stream is opened by getInputStream; the directory itself holds nothing open.
    }//close
    
}//class DirFileHolder
