package com.ixrato.clupdate.exception;

/**
 * Raise an exception if an item is missing from the CSV file.
 * 
 * @see RuntimeException
 */
public class MissingCsvEntryException
extends RuntimeException {
    
    /**
     * Fixed so that serialized instances stay compatible when the class changes. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = 2916190546511729076L;
    
    /**
     * Creates a MissingCsvEntryException with no detail message.
     * 
     * @see RuntimeException
     */
    public MissingCsvEntryException() {
        // With no message, getMessage returns null unless a cause is set later with initCause.
        super();
    }
    
    /**
     * Creates a MissingCsvEntryException with a detail message.
     * 
     * @param message the detail message
     * 
     * @see RuntimeException#RuntimeException(String)
     */
    public MissingCsvEntryException(String message) {
        super(message);
    }
    
    /**
     * Creates a MissingCsvEntryException with a detail message and a cause.
     * 
     * @param message the detail message
     * @param cause the cause
     * 
     * @see RuntimeException#RuntimeException(String, Throwable)
     */
    public MissingCsvEntryException(String message,
                                    Throwable cause) {
        super(message,
              cause);
    }
    
    /**
     * Creates a MissingCsvEntryException with a cause.
     * 
     * @param cause the cause
     * 
     * @see RuntimeException#RuntimeException(Throwable)
     */
    public MissingCsvEntryException(Throwable cause) {
        // The detail message becomes cause.toString(), or null when cause is null.
        super(cause);
    }
    
    /**
     * Lets subclasses turn off suppressed exceptions or the writable stack trace, as the matching
     * RuntimeException constructor allows.
     */
    protected MissingCsvEntryException(String message,
                                       Throwable cause,
                                       boolean enableSuppression,
                                       boolean writableStackTrace) {
        super(message,
              cause,
              enableSuppression,
              writableStackTrace);
    }
    
}
