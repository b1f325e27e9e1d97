/*
 * Tunnels connections through the gateway fixture to plain and TLS echo servers on loopback. The
 * tests cover the ways the code opens such a connection: socket constructors, the static factory
 * helpers, connect and bind helpers, name lookup, failure on a refused target, reconnecting a
 * closed socket, and the per-socket channel limit. serve and exchange are also used by the proxy
 * tests. The echo and tls ports are set once before the tests, and their servers run until the JVM
 * exits.
 */
package com.zaldatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class TunnelTest {

    static int echo, tls;

    @BeforeClass
    public static void start() throws Exception {
        GatewayFixture.start();
        Logger.setConfigurationLevel(0);
        // The TLS echo server takes its certificate from the fixture's keystore through these
        // default properties, so they must be set before SSLServerSocketFactory.getDefault() first
        // runs.
        System.setProperty("javax.net.ssl.keyStore", GatewayFixture.KEYSTORE);
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        InetAddress lo = InetAddress.getLoopbackAddress();
        echo = serve(new ServerSocket(0, 50, lo));
        tls = serve(SSLServerSocketFactory.getDefault().createServerSocket(0, 50, lo));
    }

    /** A target on this machine: answers a connection's first line with "echo:" and the line, then closes. */
    static int serve(ServerSocket server) {
        // Each connection is answered on its own thread, so a slow client does not block accepts.
        // The acceptor ends when accept throws, for example once the server socket is closed.
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (Socket c = s) {
                            // Only one line is read; a client that closes its output without
                            // sending a line gets "echo:null".
                            String line = new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
                            c.getOutputStream().write(("echo:" + line + "\n").getBytes());
                        } catch (IOException e) {
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        // Daemon, so the accept loop does not keep the JVM alive after the tests.
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    /**
     * Sends one line, then reads until the peer closes, which works because the echo target closes
     * after answering. The socket is closed here too, so each call uses up its socket.
     */
    static String exchange(Socket s, String line) throws IOException {
        s.getOutputStream().write((line + "\n").getBytes());
        String answer = new String(s.getInputStream().readAllBytes());
        s.close();
        return answer;
    }

    @Test(timeout = 60000)
    public void tunnelsConnectionsToATarget() throws Exception {
        assertEquals("echo:a\n", exchange(new ZaldatixSocket("127.0.0.1", echo), "a"));
        assertEquals("echo:b\n", exchange(new ZaldatixSocketClient("localhost", echo), "b"));
        assertEquals("echo:c\n", exchange(new ZaldatixTermSocket("127.0.0.1", echo), "c"));
        assertEquals("echo:d\n", exchange(ZaldatixStaticSocketFactory.createSocket(SocketFactory.getDefault(), "localhost", echo), "d"));
        assertEquals("echo:e\n", exchange(ZaldatixStaticSocketFactory.createSocket(
                (SSLSocketFactory) SSLSocketFactory.getDefault(), "localhost", tls), "e"));
        // The factory returns an unconnected socket, and doSocketConnect connects it afterwards
        // through the tunnel.
        Socket s = ZaldatixStaticSocketFactory.createSocket(SocketFactory.getDefault());
        ZaldatixStatic14.doSocketConnect(s, new InetSocketAddress("127.0.0.1", echo));
        assertEquals("echo:f\n", exchange(s, "f"));
    }

    @Test(timeout = 60000)
    public void layersTlsOverATunnelledSocketTheCallerMade() throws Exception {
        // The factory layers TLS over a ZaldatixSocket that is already connected to the TLS echo
        // port, with localhost passed as the host.
        Socket s = ZaldatixStaticSocketFactory.createSocket((SSLSocketFactory) SSLSocketFactory.getDefault(),
                new ZaldatixSocket("127.0.0.1", tls), "localhost", tls, true);
        assertEquals("echo:g\n", exchange(s, "g"));
    }

    @Test(timeout = 60000)
    public void connectsAnUnconnectedTlsSocketThroughTheTunnel() throws Exception {
        Socket s = ZaldatixStaticSocketFactory.createSocket(SSLSocketFactory.getDefault());
        ZaldatixStatic14.doSocketConnect(s, new InetSocketAddress("127.0.0.1", tls));
        assertEquals("echo:h\n", exchange(s, "h"));
    }

    @Test(timeout = 60000)
    public void refusedTargetFailsTheOpen() throws Exception {
        // Binding and closing at once yields a loopback port that normally has no listener, so
        // connecting to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        try {
            new ZaldatixSocket("127.0.0.1", closed.getLocalPort());
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("resp 1"));
        }
        // A failed open must not leave its channel counted as open.
        assertFalse(ZaldatixSocket.hasOpenChannels());
        ZaldatixSocket s = new ZaldatixSocket();
        try {
            s.connectWithHostPort(new ZaldatixInetAddress("127.0.0.1"), closed.getLocalPort(), 0);
            fail();
        } catch (IOException e) {
            // After a failed connect the socket stays unconnected, and its ncpSocket is closed.
            assertTrue(!s.isConnected() && s.ncpSocket.isClosed());
        }
        try {
            // A null host must fail with an IOException; any other exception type would escape and
            // fail the test.
            new ZaldatixSocket((String) null, echo);
            fail();
        } catch (IOException e) {
        }
    }

    @Test(timeout = 60000)
    public void reconnectsAClosedSocket() throws Exception {
        ZaldatixSocket s = new ZaldatixSocket();
        s.connectWithHostPort(new ZaldatixInetAddress("127.0.0.1"), echo, 0);
        s.getOutputStream().write("i\n".getBytes());
        // Reading one byte shows the channel carried data before the socket is closed and
        // connected again.
        assertEquals('e', s.getInputStream().read());
        s.close();
        // The same object connects again after close and must work like a new socket.
        s.connectWithHostPort(new ZaldatixInetAddress("127.0.0.1"), echo, 0);
        assertEquals("echo:j\n", exchange(s, "j"));
    }

    @Test(timeout = 60000)
    public void bindsAndAnswersLocalAddresses() throws Exception {
        try (Socket s = new Socket(); ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Binds to an ephemeral loopback port through the helper, then reads the bound address
            // back through ZaldatixSocket.getLocalAddress.
            ZaldatixStatic14.doBind(s, new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            assertEquals("127.0.0.1", ZaldatixSocket.getLocalAddress(s).getHostAddress());
            try {
                // Binding to a port another socket already holds must throw.
                ZaldatixStatic14.doBind(new Socket(), taken.getLocalSocketAddress());
                fail();
            } catch (IOException e) {
            }
        }
    }

    @Test(timeout = 60000)
    public void looksNamesUpThroughTheGateway() throws Exception {
        // The lookup goes through the gateway. The returned address must equal, and hash like, one
        // built from the literal 127.0.0.1.
        ZaldatixInetAddress[] all = ZaldatixInetAddress.getAllByName("localhost");
        assertEquals("127.0.0.1", all[0].getHostAddress());
        assertEquals(new ZaldatixInetAddress("127.0.0.1"), all[0]);
        assertEquals(new ZaldatixInetAddress("127.0.0.1").hashCode(), all[0].hashCode());
        assertArrayEquals(new byte[] {127, 0, 0, 1}, ZaldatixSocket.getAllHostAddresses("localhost")[0]);
        try {
            // The .invalid top-level domain is reserved and never resolves, so the lookup must
            // throw UnknownHostException.
            ZaldatixInetAddress.getAllByName("no-such-host.invalid");
            fail();
        } catch (UnknownHostException e) {
        }
    }

    @Test(timeout = 60000)
    public void eachSocketHasItsOwnChannel() throws Exception {
        // Three sockets open at once must get distinct channel ids. Closing them in the order c,
        // a, b checks that the channels are independent and that hasOpenChannels turns false only
        // after the last one closes.
        ZaldatixSocket a = new ZaldatixSocket("127.0.0.1", echo), b = new ZaldatixSocket("127.0.0.1", echo);
        ZaldatixSocket c = new ZaldatixSocket("127.0.0.1", echo);
        assertTrue(a.channelId() != b.channelId() && b.channelId() != c.channelId() && a.channelId() != c.channelId());
        assertEquals("echo:c\n", exchange(c, "c"));
        assertEquals("echo:a\n", exchange(a, "a"));
        assertTrue(ZaldatixSocket.hasOpenChannels());
        assertEquals("echo:b\n", exchange(b, "b"));
        assertFalse(ZaldatixSocket.hasOpenChannels());
        // 32 channels are opened. The 33rd must be refused both through the constructor and
        // through connectWithHostPort, and the refused connect must also close its ncpSocket.
        ZaldatixSocket[] all = new ZaldatixSocket[32];
        for (int i = 0; i < all.length; i++) {
            all[i] = new ZaldatixSocket("127.0.0.1", echo);
        }
        try {
            new ZaldatixSocket("127.0.0.1", echo);
            fail();
        } catch (IOException e) {
            assertEquals("Too many open connections", e.getMessage());
        }
        ZaldatixSocket extra = new ZaldatixSocket();
        try {
            extra.connectWithHostPort(new ZaldatixInetAddress("127.0.0.1"), echo, 0);
            fail();
        } catch (IOException e) {
            assertTrue(extra.ncpSocket.isClosed());
        }
        // resetAll must close every open socket and leave each in _state 5. A new socket must then
        // work again.
        ZaldatixSocket.resetAll();
        for (ZaldatixSocket s : all) {
            assertTrue(s.isClosed() && s._state == 5);
        }
        assertFalse(ZaldatixSocket.hasOpenChannels());
        assertEquals("echo:d\n", exchange(new ZaldatixSocket("127.0.0.1", echo), "d"));
    }
}
