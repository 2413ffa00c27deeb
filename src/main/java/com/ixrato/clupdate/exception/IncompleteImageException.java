package com.ixrato.clupdate.exception;

/**
 * Raise an exception if a module image file is incomplete.
 * 
 * @see RuntimeException
 */
public class IncompleteImageException
extends RuntimeException {
    
    /**
     * Fixed so that serialized instances stay compatible when the class changes. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = 6282150241593916002L;
    
    /**
     * Creates an IncompleteImageException with no detail message.
     * 
     * @see RuntimeException
     */
    public IncompleteImageException() {
        // With no message, getMessage returns null unless a cause is set later with initCause.
        super();
    }
    
    /**
     * Creates an IncompleteImageException with a detail message.
     * 
     * @param message the detail message
     * 
     * @see RuntimeException#RuntimeException(String)
     */
    public IncompleteImageException(String message) {
        super(message);
    }
    
    /**
     * Creates an IncompleteImageException with a detail message and a cause.
     * 
     * @param message the detail message
     * @param cause the cause
     * 
     * @see RuntimeException#RuntimeException(String, Throwable)
     */
    public IncompleteImageException(String message,
                                    Throwable cause) {
        super(message,
              cause);
    }
    
    /**
     * Creates an IncompleteImageException with a cause.
     * 
     * @param cause the cause
     * 
     * @see RuntimeException#RuntimeException(Throwable)
     */
    public IncompleteImageException(Throwable cause) {
        // The detail message becomes cause.toString(), or null when cause is null.
        super(cause);
    }
    
    /**
     * Lets subclasses turn off suppressed exceptions or the writable stack trace, as the matching
     * RuntimeException constructor allows.
     */
    protected IncompleteImageException(String message,
                                       Throwable cause,
                                       boolean enableSuppression,
                                       boolean writableStackTrace) {
        super(message,
              cause,
              enableSuppression,
              writableStackTrace);
    }
    
}
