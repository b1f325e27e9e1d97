/*
 * Tests HostCheckerIMC through receiveMessage, with Sent standing in for the connection so each
 * message the IMC sends can be read back as a string. One test sends a deflated policy framed as
 * COMPRESSED:<length>: and expects one status reply when the declared length matches, and a
 * TNCException with no reply when it is one too short or too long. The other test sends a
 * REMEDIATE message and expects the named file to be deleted and nothing to be sent.
 */
package net.jalnero.tnc.hostcheckerimc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;

public class HostCheckerIMCTest {

    /** Keeps what the IMC sends. */
    static class Sent extends Vector<String> implements IMCConnection {
        public void sendMessage(long messageType, byte[] message) {
            // The message type is dropped, and the bytes are decoded with the platform charset and
            // kept in send order.
            add(new String(message));
        }

        public void requestHandshakeRetry(long reason) {
        }
    }

    /**
     * The length is written as given rather than measured, so a test can declare a wrong one.
     * Closing the deflater stream finishes the deflated data before toByteArray reads it.
     */
    static byte[] compressed(String text, int length) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("COMPRESSED:" + length + ":").getBytes());
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(out)) {
            deflate.write(text.getBytes());
        }
        return out.toByteArray();
    }

    @Test
    public void compressedPolicyWhoseLengthDoesNotMatchIsRefused() throws Exception {
        File file = File.createTempFile("hcimc", ".txt");
        file.deleteOnExit();
        String policy = "<param name=\"p\" value=\"policy=P; object_number=1; provider=file; ruleid1=R; rulename1=r; file1="
                + file + "\">\n";
        Sent sent = new Sent();
        HostCheckerIMC imc = new HostCheckerIMC();
        // policy.length() counts chars, which equals the byte count only while the temporary path
        // is ASCII.
        imc.receiveMessage(sent, HostCheckerIMC.FUNK_MESSAGE_TYPE_0, compressed(policy, policy.length()));
        assertEquals("\npolicy:P\nstatus:OK\n", sent.get(0));
        for (int length : new int[] { policy.length() - 1, policy.length() + 1 }) {
            try {
                imc.receiveMessage(sent, HostCheckerIMC.FUNK_MESSAGE_TYPE_0, compressed(policy, length));
                fail("length " + length + " accepted");
            } catch (TNCException expected) {
            }
        }
        assertEquals(1, sent.size());
    }

    @Test
    public void remediationAskedByTheServerWithCustomInstructions() throws Exception {
        // There is no deleteOnExit here because the IMC is expected to remove the file.
        File file = File.createTempFile("hcimc", ".tmp");
        Sent sent = new Sent();
        new HostCheckerIMC().receiveMessage(sent, HostCheckerIMC.FUNK_MESSAGE_TYPE_0,
                ("REMEDIATE:DELETE=" + file + "|CUSTINSTR=1").getBytes());
        assertFalse(file.exists());
        assertTrue(sent.isEmpty());
    }
}
