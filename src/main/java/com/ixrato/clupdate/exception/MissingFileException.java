package com.ixrato.clupdate.exception;

/**
 * Raise an exception if a file is missing.
 * 
 * @see RuntimeException
 */
public class MissingFileException
extends RuntimeException {
    
    /**
     * Fixed so that serialized instances stay compatible when the class changes. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = 7410165237611419785L;
    
    /**
     * Creates a MissingFileException with a detail message.
     * 
     * @param message the detail message
     * 
     * @see RuntimeException#RuntimeException(String)
     */
    public MissingFileException(String message) {
        super(message);
    }
    
}
