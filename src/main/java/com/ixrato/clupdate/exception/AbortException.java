package com.ixrato.clupdate.exception;

/**
 * Raise an exception if the user requested an abort.
 * 
 * @see RuntimeException
 */
public class AbortException
extends RuntimeException {
    
    /**
     * Fixed so that serialized instances stay compatible when the class changes. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = -3445527938240423100L;
    
    /**
     * Creates an AbortException with no detail message.
     * 
     * @see RuntimeException
     */
    public AbortException() {
        super();
    }
    
}
