/*
 * Checks that an IMC's requestHandshakeRetry runs a new handshake with the last server, both when
 * called after a handshake and when called inside one. The Imc class is loaded by name into the
 * NAR's TNCClient. It records "begin", "asked" and "batch" events in a shared list and keeps the
 * last connection, so the test can ask for a retry itself and compare the order of events.
 */
package net.jalnero.tnc.HttpNAR;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;
import org.trustedcomputinggroup.tnc.ifimc.TNCC;

import gateway.Gateway;
import net.jalnero.tnc.client.TNCClient;

public class HandshakeRetryTest {

    /** An IMC that notes the handshakes it sees and asks for a retry during one when told. */
    public static class Imc implements IMC {
        /**
         * Statics, because the test only passes the class name to loadbundledIMC and never holds
         * the instance. A Vector, so appends from the NAR's threads and reads by the test are
         * synchronized.
         */
        static final Vector<String> events = new Vector<String>();
        static IMCConnection connection;
        /**
         * Volatile because it is set by the test thread and read in beginHandshake on whatever
         * thread runs the handshake.
         */
        static volatile boolean askDuringHandshake;

        public void beginHandshake(IMCConnection c) throws TNCException {
            connection = c;
            events.add("begin");
            if (askDuringHandshake) {
                // Cleared before asking, so the retried handshake's own beginHandshake does not
                // ask again and loop.
                askDuringHandshake = false;
                c.requestHandshakeRetry(1);
                events.add("asked");
            }
        }

        public void batchEnding(IMCConnection c) {
            events.add("batch");
        }

        public void initialize(TNCC tncc) {
        }

        public void notifyConnectionChange(IMCConnection c, long state) {
        }

        public void receiveMessage(IMCConnection c, long type, byte[] message) {
        }

        public void terminate() {
        }
    }

    @Test
    public void retryRunsANewHandshakeWithTheLastServer() throws Exception {
        NarRunner nar = new NarRunner("log_level=0");
        Gateway gateway = nar.gateway();
        ((TNCClient) nar.nar.mTncClient).loadbundledIMC("test", null, Imc.class.getName(), 2);
        String policy = "policy=P; object_number=1; provider=file; ruleid1=R; rulename1=r; file1=" + nar.policy;
        assertEquals("result=allow\n", nar.handshake(gateway, policy));
        // The events are checked right after this call, so a retry asked outside a handshake must
        // finish its whole second handshake before returning.
        Imc.connection.requestHandshakeRetry(1);
        assertEquals("[begin, batch, begin, batch]", Imc.events.toString());

        Imc.events.clear();
        Imc.askDuringHandshake = true;
        assertEquals("result=allow\n", nar.handshake(gateway, policy));
        // A retry asked during a handshake finishes later than the start command, so this polls up
        // to 15 s (150 × 100 ms) for the fifth event.
        for (int i = 0; i < 150 && Imc.events.size() < 5; i++) {
            Thread.sleep(100);
        }
        assertEquals("[begin, asked, batch, begin, batch]", Imc.events.toString());
    }
}
