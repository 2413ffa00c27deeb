package com.ixrato.clupdate.exception;

/**
 * Raise an exception if a protocol frame is unexpected.
 * 
 * @see RuntimeException
 */
public class ProtocolException
extends RuntimeException {
    
    /**
     * Fixed so that serialized instances stay compatible when the class changes. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = 1873290546011389668L;
    
    /**
     * Creates a ProtocolException with a detail message.
     * 
     * @param message the detail message
     * 
     * @see RuntimeException#RuntimeException(String)
     */
    public ProtocolException(String message) {
        super(message);
    }
    
}
