package com.ixrato.clupdate.exception;

/**
 * Raise an exception if a command is unknown.
 * 
 * @see RuntimeException
 */
public class UnknownCommandException
extends RuntimeException {
    
    /**
     * Fixed so that serialized instances stay compatible when the class changes. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = 6849120814967054237L;
    
    /**
     * Creates an UnknownCommandException with a detail message.
     * 
     * @param message the detail message
     * 
     * @see RuntimeException#RuntimeException(String)
     */
    public UnknownCommandException(String message) {
        super(message);
    }
    
}
