package com.ixrato.clupdate.exception;

/**
 * Raise an exception if an EPROM size is invalid.
 * 
 * @see RuntimeException
 */
public class InvalidEpromSizeException
extends RuntimeException {
    
    /**
     * Fixed so that serialized instances stay compatible when the class changes. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = 2352706252902061659L;
    
    /**
     * Creates an InvalidEpromSizeException with no detail message.
     * 
     * @see RuntimeException
     */
    public InvalidEpromSizeException() {
        // With no message, getMessage returns null unless a cause is set later with initCause.
        super();
    }
    
    /**
     * Creates an InvalidEpromSizeException with a detail message.
     * 
     * @param message the detail message
     * 
     * @see RuntimeException#RuntimeException(String)
     */
    public InvalidEpromSizeException(String message) {
        super(message);
    }
    
    /**
     * Creates an InvalidEpromSizeException with a detail message and a cause.
     * 
     * @param message the detail message
     * @param cause the cause
     * 
     * @see RuntimeException#RuntimeException(String, Throwable)
     */
    public InvalidEpromSizeException(String message,
                                     Throwable cause) {
        super(message,
              cause);
    }
    
    /**
     * Creates an InvalidEpromSizeException with a cause.
     * 
     * @param cause the cause
     * 
     * @see RuntimeException#RuntimeException(Throwable)
     */
    public InvalidEpromSizeException(Throwable cause) {
        // The detail message becomes cause.toString(), or null when cause is null.
        super(cause);
    }
    
    /**
     * Lets subclasses turn off suppressed exceptions or the writable stack trace, as the matching
     * RuntimeException constructor allows.
     */
    protected InvalidEpromSizeException(String message,
                                        Throwable cause,
                                        boolean enableSuppression,
                                        boolean writableStackTrace) {
        super(message,
              cause,
              enableSuppression,
              writableStackTrace);
    }
    
}
