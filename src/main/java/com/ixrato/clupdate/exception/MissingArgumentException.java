package com.ixrato.clupdate.exception;

/**
 * Raise an exception if a command argument is missing.
 * 
 * @see RuntimeException
 */
public class MissingArgumentException
extends RuntimeException {
    
    /**
     * Fixed so that serialized instances stay compatible when the class changes. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = 4129770110246701325L;
    
    /**
     * Creates a MissingArgumentException with a detail message.
     * 
     * @param message the detail message
     * 
     * @see RuntimeException#RuntimeException(String)
     */
    public MissingArgumentException(String message) {
        super(message);
    }
    
}
