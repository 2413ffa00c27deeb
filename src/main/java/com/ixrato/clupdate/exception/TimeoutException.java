package com.ixrato.clupdate.exception;

/**
 * Raise an exception if a wait timed out.
 * 
 * @see RuntimeException
 */
public class TimeoutException
extends RuntimeException {
    
    /**
     * Fixed so that serialized instances stay compatible when the class changes. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = 1431854751746681299L;
    
    /**
     * Creates a TimeoutException with a detail message.
     * 
     * @param message the detail message
     * 
     * @see RuntimeException#RuntimeException(String)
     */
    public TimeoutException(String message) {
        super(message);
    }
    
}
