/*
 * Stand-in for the TCG IF-IMC Java binding's exception: a message and a TNC result code.
 */
package org.trustedcomputinggroup.tnc;

public class TNCException extends Exception {
    /**
     * The result code survives only inside the message text, since this stub has no getResultCode
     * as the binding has.
     */
    public TNCException(String message, long resultCode) {
        super(message + " (result code " + resultCode + ")");
    }
}
