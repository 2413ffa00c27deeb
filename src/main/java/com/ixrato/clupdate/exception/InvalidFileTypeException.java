package com.ixrato.clupdate.exception;

/**
 * Raise an exception if a file type is invalid.
 * 
 * @see RuntimeException
 */
public class InvalidFileTypeException
extends RuntimeException {
    
    /**
     * Fixed so that serialized instances stay compatible when the class changes. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = 9220819400664550399L;
    
    /**
     * Creates an InvalidFileTypeException with a detail message.
     * 
     * @param message the detail message
     * 
     * @see RuntimeException#RuntimeException(String)
     */
    public InvalidFileTypeException(String message) {
        super(message);
    }
    
}
