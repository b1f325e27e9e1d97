/*
 * Stands in for an NTLM proxy with an in-process ServerSocket. Each accepted connection gets its
 * own thread running serve, which answers 407 until it receives a valid NTLM answer and then
 * relays bytes to the gateway on port 443. serve keeps the challenge it last sent in a local
 * variable, so each connection performs its own handshake. The test answers the credential dialog
 * once, then checks that a second socket gets through without another dialog.
 */
package com.zaldatix;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import gateway.Gateway;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/** The tunnel through an NTLM proxy on this machine, with the credentials typed into ProxyAuthDialog. */
public class ProxyNtlmTest {

    static Gateway gateway;
    static ServerSocket proxy;

    @BeforeClass
    public static void start() throws Exception {
        gateway = GatewayFixture.start();
        Logger.setConfigurationLevel(0);
        // Loopback only, on a port chosen by the system; that port is published as the https proxy
        // below.
        proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The acceptor loops until proxy.close() in stop() makes accept throw.
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = proxy.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + proxy.getLocalPort());
    }

    @AfterClass
    public static void stop() throws Exception {
        proxy.close();
        gateway.close();
    }

    /**
     * One connection of the test proxy: 407 with an NTLM challenge and a page until an NTLM answer
     * of user alice, domain CORP, host my_host and password secret, then the CONNECT to the gateway.
     */
    @SuppressWarnings("deprecation")
    static void serve(Socket client) {
        try (Socket c = client) {
            // DataInputStream.readLine reads byte by byte rather than through a buffer, so after
            // the CONNECT headers the same stream can pass the client's remaining bytes to the
            // gateway.
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            Type2Message challenge = null;
            // Each outer pass handles one request: its request line, then the headers up to the
            // blank line.
            for (String line; (line = in.readLine()) != null; ) {
                byte[] auth = null;
                for (; !line.isEmpty(); line = in.readLine()) {
                    if (line.startsWith("Proxy-Authorization: NTLM ")) {
                        // 26 is the length of the "Proxy-Authorization: NTLM " prefix; the rest of
                        // the line is the Base64 token.
                        auth = Base64.getDecoder().decode(line.substring(26));
                    }
                }
                // Byte 8 is where the NTLM message type follows the 8-byte signature, so 3 marks
                // an answer to a challenge. A type 1 token falls through and gets a challenge.
                if (auth != null && auth[8] == 3) {
                    Type3Message answer = new Type3Message(auth);
                    byte[] lm = answer.getLMResponse();
                    // The LMv2 response is recomputed from the stored challenge and the expected
                    // domain, user and password. Bytes 16 to 24 of the received response serve as
                    // the client challenge. Any mismatch gets 403, and the connection closes.
                    if (!answer.getUser().equals("alice") || !answer.getDomain().equals("CORP")
                            || !answer.getWorkstation().equals("my_host") || !Arrays.equals(lm,
                            Type3Message.getLMv2Response(challenge, "CORP", "alice", "secret", Arrays.copyOfRange(lm, 16, 24)))) {
                        out.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes());
                        return;
                    }
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    // Relays both ways: a second thread copies client to gateway, while this
                    // thread copies gateway to client until the gateway closes.
                    try (Socket g = new Socket("127.0.0.1", 443)) {
                        new Thread(() -> {
                            try {
                                in.transferTo(g.getOutputStream());
                            } catch (IOException e) {
                            }
                        }).start();
                        g.getInputStream().transferTo(out);
                    }
                    return;
                }
                // A request without a token gets the bare scheme name, asking for a type 1
                // message. A type 1 token gets a type 2 challenge built with a fixed server
                // challenge and domain CORP.
                String header = "Proxy-Authenticate: NTLM";
                if (auth != null) {
                    challenge = new Type2Message(new Type1Message(auth), "12345678".getBytes(), "CORP");
                    header += " " + Base64.getEncoder().encodeToString(challenge.toByteArray());
                }
                // a page follows the headers a little later, as a separate packet
                byte[] page = "<html>Authentication required</html>\n".getBytes();
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\n" + header + "\r\nContent-Length: " + page.length + "\r\n\r\n").getBytes());
                // The pause separates the body from the headers in time. The loop then reads the
                // client's next request on the same connection.
                Thread.sleep(300);
                out.write(page);
            }
        } catch (IOException | InterruptedException e) {
        }
    }

    @Test(timeout = 60000)
    public void tunnelGoesThroughTheProxyWithTheNtlmAnswer() throws Exception {
        // The user is typed as CORP\alice, and serve requires the answer to carry domain CORP and
        // user alice separately.
        Thread dialog = ProxyBasicTest.answerDialog("CORP\\alice", "secret");
        int echo = ProxyBasicTest.echo();
        assertEquals("echo:a\n", TunnelTest.exchange(new ZaldatixSocket("127.0.0.1", echo), "a"));
        dialog.join(10000);
        assertFalse(dialog.isAlive());
        // The next connection answers the challenge with the credentials typed before, without a dialog.
        assertEquals("echo:b\n", TunnelTest.exchange(new ZaldatixSocket("127.0.0.1", echo), "b"));
    }
}
