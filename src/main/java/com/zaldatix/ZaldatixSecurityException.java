package com.zaldatix;

import java.security.GeneralSecurityException;

/**
 * <code>ZaldatixSecurityException</code> extends the
 * <code>GeneralSecurityException</code> and can keep a reference to the
 * <code>Throwable</code> that caused it.
 */

class ZaldatixSecurityException extends GeneralSecurityException {

    /**
     * The Throwable that caused this exception.
     */

    private Throwable cause;

    /**
     * Default constructor, without message and cause.
     */

    public ZaldatixSecurityException ( ) {
    }

    /**
     * This constructor takes a String parameter to create a new 
     * <code>ZaldatixSecurityException</code> object. It passes a 
     * String to the superclass's constructor. 
     * @param msg The String parameter. 
     */

    public ZaldatixSecurityException (String msg) {

        super(msg);
    }

    /**
     * Constructs a <code>ZaldatixSecurityException</code> object with a message and 
     * saves a reference to the Throwable object. It passes a String to the 
     * superclass's constructor and saves a reference to the 
     * <code>Throwable</code> object.
     * @param msg The detail message specified when the exception 
     * is constructed. 
     * @param cause The cause specified when the exception is constructed.
     */

    public ZaldatixSecurityException (String msg, Throwable cause) { 
       
        super(msg, cause);
        this.cause = cause;
    }
}
