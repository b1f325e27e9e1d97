/*
 * Checks how the tunnel reacts to session state. The gateway fixture is started with a session id,
 * a ZaldatixConst delegate records every status string in the static status field, and sockets are
 * opened under different cookies. The other two tests feed hand-built byte frames straight into
 * ZaldatixInputStream and ZaldatixOutputStream, without a gateway connection.
 */
package com.zaldatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class TunnelSessionTest {

    /**
     * Written by the delegate's setStatus; callers reset it to null before each action so a stale
     * value cannot satisfy an assertion.
     */
    static String status;

    @BeforeClass
    public static void start() throws Exception {
        GatewayFixture.start("--dsid", "s1");
        Logger.setConfigurationLevel(0);
        ZaldatixConst.setDelegate(new ZaldatixConstInf() {
            public String getProtocol() { return "https"; }
            public int getLoaderId() { return 0; }
            public boolean hasSocket() { return true; }
            public void setStatus(String s) { status = s; }
            public String getName() { return "jcp"; }
        });
    }

    /**
     * expected is either OK, meaning the open must succeed, or a status that a failed open must
     * leave. In both cases status must equal expected afterwards, so a successful open must also
     * report "OK".
     */
    static void open(int port, String cookie, String expected) throws IOException {
        Util.setCookie(cookie);
        status = null;
        try {
            new ZaldatixSocket("127.0.0.1", port).close();
            if (!expected.equals("OK")) {
                fail();
            }
        } catch (IOException e) {
            if (expected.equals("OK")) {
                throw e;
            }
        }
        assertEquals(expected, status);
    }

    @Test(timeout = 60000)
    public void onlyTheSessionCookieOpensAChannel() throws Exception {
        try (ServerSocket target = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            open(target.getLocalPort(), "DSID=s1", "OK");
            // A cookie with another session id and no cookie at all must both fail with status
            // Expired.
            open(target.getLocalPort(), "DSID=s2", "Expired");
            open(target.getLocalPort(), null, "Expired");
        }
    }

    @Test
    public void closeCodeEightEndsTheSession() throws Exception {
        ZaldatixSocket s = new ZaldatixSocket();
        ZaldatixInputStream in = new ZaldatixInputStream(s,
                new ByteArrayInputStream(new byte[] {2, 0, 'h', 'i', 1, 0, '!', 0, 0, 8}));
        byte[] buf = new byte[8];
        status = null;
        // The read stops at the end of the first frame and returns 2, although buf has room for 8.
        assertEquals(2, in.read(buf));
        assertEquals('!', in.read());
        assertEquals(-1, in.read(buf));
        assertEquals("Expired", status);
        assertTrue(s.isClosed());
    }

    @Test
    public void longWritesKeepTheirFraming() throws Exception {
        ZaldatixSocket s = new ZaldatixSocket();
        s.masqueradeAsConnected(true);
        // 70000 bytes is more than 65535, the largest value 16 bits can hold, so the write has to
        // span several frames.
        byte[] data = new byte[70000];
        Arrays.fill(data, (byte) 'x');
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        new ZaldatixOutputStream(s, framed).write(data);
        // Same shape as the close in the test above, with code 0, so readAllBytes reaches end of
        // stream.
        framed.write(new byte[] {0, 0, 0});
        ZaldatixInputStream in = new ZaldatixInputStream(s, new ByteArrayInputStream(framed.toByteArray()));
        assertArrayEquals(data, in.readAllBytes());
        in = new ZaldatixInputStream(new ZaldatixSocket(), new ByteArrayInputStream(new byte[] {5}));
        assertEquals(-1, in.read(new byte[8]));
    }
}
