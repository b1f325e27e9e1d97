/*
 * Stand-in for the TCG IF-IMC Java binding: one network connection as an IMC sees it.
 */
package org.trustedcomputinggroup.tnc.ifimc;

import org.trustedcomputinggroup.tnc.TNCException;

public interface IMCConnection {
    void sendMessage(long messageType, byte[] message) throws TNCException;

    void requestHandshakeRetry(long reason) throws TNCException;
}
