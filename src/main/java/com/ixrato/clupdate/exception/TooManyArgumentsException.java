package com.ixrato.clupdate.exception;

/**
 * Raise an exception if a command has too many arguments.
 * 
 * @see RuntimeException
 */
public class TooManyArgumentsException
extends RuntimeException {
    
    /**
     * Fixed so that serialized instances stay compatible when the class changes. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = 1532957721981525262L;
    
    /**
     * Creates a TooManyArgumentsException with a detail message.
     * 
     * @param message the detail message
     * 
     * @see RuntimeException#RuntimeException(String)
     */
    public TooManyArgumentsException(String message) {
        super(message);
    }
    
}
