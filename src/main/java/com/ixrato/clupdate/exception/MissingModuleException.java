package com.ixrato.clupdate.exception;

/**
 * Raise an exception if a module is missing.
 * 
 * @see RuntimeException
 */
public class MissingModuleException
extends RuntimeException {
    
    /**
     * Fixed so that serialized instances stay compatible when the class changes. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = 4533002545711774806L;
    
    /**
     * Creates a MissingModuleException with no detail message.
     * 
     * @see RuntimeException
     */
    public MissingModuleException() {
        // With no message, getMessage returns null unless a cause is set later with initCause.
        super();
    }
    
    /**
     * Creates a MissingModuleException with a detail message.
     * 
     * @param message the detail message
     * 
     * @see RuntimeException#RuntimeException(String)
     */
    public MissingModuleException(String message) {
        super(message);
    }
    
    /**
     * Creates a MissingModuleException with a detail message and a cause.
     * 
     * @param message the detail message
     * @param cause the cause
     * 
     * @see RuntimeException#RuntimeException(String, Throwable)
     */
    public MissingModuleException(String message,
                                  Throwable cause) {
        super(message,
              cause);
    }
    
    /**
     * Creates a MissingModuleException with a cause.
     * 
     * @param cause the cause
     * 
     * @see RuntimeException#RuntimeException(Throwable)
     */
    public MissingModuleException(Throwable cause) {
        // The detail message becomes cause.toString(), or null when cause is null.
        super(cause);
    }
    
    /**
     * Lets subclasses turn off suppressed exceptions or the writable stack trace, as the matching
     * RuntimeException constructor allows.
     */
    protected MissingModuleException(String message,
                                     Throwable cause,
                                     boolean enableSuppression,
                                     boolean writableStackTrace) {
        super(message,
              cause,
              enableSuppression,
              writableStackTrace);
    }
    
}
