package com.ixrato.clupdate.exception;

/**
 * Raise an exception if a board type is unknown.
 * 
 * @see RuntimeException
 */
public class InvalidBoardException
extends RuntimeException {
    
    /**
     * Fixed so that serialized instances stay compatible when the class changes. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = -8471620905304823988L;
    
    /**
     * Creates an InvalidBoardException with no detail message.
     */
    public InvalidBoardException() {
        // With no message, getMessage returns null unless a cause is set later with initCause.
        super();
    }
    
    /**
     * Creates an InvalidBoardException with a detail message.
     * 
     * @param message the detail message
     * 
     * @see RuntimeException#RuntimeException(String)
     */
    public InvalidBoardException(String message) {
        super(message);
    }
    
    /**
     * Creates an InvalidBoardException with a detail message and a cause.
     * 
     * @param message the detail message
     * @param cause the cause
     * 
     * @see RuntimeException#RuntimeException(String, Throwable)
     */
    public InvalidBoardException(String message,
                                 Throwable cause) {
        super(message,
              cause);
    }
    
    /**
     * Creates an InvalidBoardException with a cause.
     * 
     * @param cause the cause
     * 
     * @see RuntimeException#RuntimeException(Throwable)
     */
    public InvalidBoardException(Throwable cause) {
        // The detail message becomes cause.toString(), or null when cause is null.
        super(cause);
    }
    
    /**
     * Lets subclasses turn off suppressed exceptions or the writable stack trace, as the matching
     * RuntimeException constructor allows.
     */
    protected InvalidBoardException(String message,
                                    Throwable cause,
                                    boolean enableSuppression,
                                    boolean writableStackTrace) {
        super(message,
              cause,
              enableSuppression,
              writableStackTrace);
    }
    
}
