package com.ixrato.clupdate.exception;

/**
 * Raise an exception if an image size is invalid.
 * 
 * @see RuntimeException
 */
public class InvalidImageSizeException
extends RuntimeException {
    
    /**
     * Fixed so that serialized instances stay compatible when the class changes. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = -1826666761253465637L;
    
    /**
     * Creates an InvalidImageSizeException with a detail message.
     * 
     * @param message the detail message
     * 
     * @see RuntimeException#RuntimeException(String)
     */
    public InvalidImageSizeException(String message) {
        super(message);
    }
    
}
