package com.ixrato.clupdate.exception;

/**
 * Raise an exception if a page number is invalid.
 * 
 * @see RuntimeException
 */
public class InvalidPageNumberException
extends RuntimeException {
    
    /**
     * Fixed so that serialized instances stay compatible when the class changes. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = -6156682534897379126L;
    
    /**
     * Creates an InvalidPageNumberException with a detail message.
     * 
     * @param message the detail message
     * 
     * @see RuntimeException#RuntimeException(String)
     */
    public InvalidPageNumberException(String message) {
        super(message);
    }
    
}
