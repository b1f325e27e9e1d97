/*
 * TNC server stand-in, served by the gateway stand-in at POST /tnc.
 */
package gateway;

import java.io.IOException;

public class TncServer {

    public TncServer(String policyFile, boolean compressed, String remediation) {
    }

    /** The body of the answer to one handshake round. */
    public byte[] handle(byte[] request) throws IOException {
        throw new IOException("not written yet");
    }
}
