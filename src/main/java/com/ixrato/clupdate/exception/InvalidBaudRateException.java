package com.ixrato.clupdate.exception;

/**
 * Raise an exception if a baud rate is invalid.
 * 
 * @see RuntimeException
 */
public class InvalidBaudRateException
extends RuntimeException {
    
    /**
     * Fixed so that serialized instances stay compatible when the class changes. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = -2250920106954732808L;
    
    /**
     * Creates an InvalidBaudRateException with no detail message.
     * 
     * @see RuntimeException
     */
    public InvalidBaudRateException() {
        // With no message, getMessage returns null unless a cause is set later with initCause.
        super();
    }
    
    /**
     * Creates an InvalidBaudRateException with a detail message.
     * 
     * @param message the detail message
     * 
     * @see RuntimeException#RuntimeException(String)
     */
    public InvalidBaudRateException(String message) {
        super(message);
    }
    
    /**
     * Creates an InvalidBaudRateException with a detail message and a cause.
     * 
     * @param message the detail message
     * @param cause the cause
     * 
     * @see RuntimeException#RuntimeException(String, Throwable)
     */
    public InvalidBaudRateException(String message,
                                    Throwable cause) {
        super(message,
              cause);
    }
    
    /**
     * Creates an InvalidBaudRateException with a cause.
     * 
     * @param cause the cause
     * 
     * @see RuntimeException#RuntimeException(Throwable)
     */
    public InvalidBaudRateException(Throwable cause) {
        // The detail message becomes cause.toString(), or null when cause is null.
        super(cause);
    }
    
    /**
     * Lets subclasses turn off suppressed exceptions or the writable stack trace, as the matching
     * RuntimeException constructor allows.
     */
    protected InvalidBaudRateException(String message,
                                       Throwable cause,
                                       boolean enableSuppression,
                                       boolean writableStackTrace) {
        super(message,
              cause,
              enableSuppression,
              writableStackTrace);
    }
    
}
