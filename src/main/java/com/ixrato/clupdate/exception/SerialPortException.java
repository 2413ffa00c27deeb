package com.ixrato.clupdate.exception;

/**
 * Raise an exception if a serial port operation failed.
 * 
 * @see RuntimeException
 */
public class SerialPortException
extends RuntimeException {
    
    /**
     * Fixed so that serialized instances stay compatible when the class changes. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = -2326851308875110807L;
    
    /**
     * Creates a SerialPortException with a detail message.
     * 
     * @param message the detail message
     * 
     * @see RuntimeException#RuntimeException(String)
     */
    public SerialPortException(String message) {
        super(message);
    }
    
}
