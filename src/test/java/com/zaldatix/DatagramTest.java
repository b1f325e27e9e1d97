/*
 * Checks ZaldatixDatagramSocket and the ZaldatixStatic packet helpers against a plain
 * DatagramSocket on the loopback interface that answers each packet with "re:" in front. Packets
 * are built with translateDatagramPacket, with or without an address and port, and can be
 * addressed afterwards through setPort and setAddress; getAddress reads the sender back. A second
 * test shows that setAddress keeps the old address when the new one does not resolve, while
 * building a packet with such an address throws a SocketException.
 */
package com.zaldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.junit.BeforeClass;
import org.junit.Test;

public class DatagramTest {

    @BeforeClass
    public static void quiet() {
        Logger.setConfigurationLevel(0);
    }

    @Test
    public void exchangesDatagramsWithALocalPeer() throws Exception {
        // Port 0 lets the system pick a free port, which getLocalPort reads later.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
             ZaldatixDatagramSocket socket = new ZaldatixDatagramSocket()) {
            // The 5 s timeouts make a lost packet fail the test instead of hanging it.
            peer.setSoTimeout(5000);
            socket.setSoTimeout(5000);
            Thread echo = new Thread(() -> {
                try {
                    // Answers exactly two packets, one for each send below; any exception, the
                    // timeout included, just ends the thread.
                    for (int i = 0; i < 2; i++) {
                        DatagramPacket p = new DatagramPacket(new byte[100], 100);
                        peer.receive(p);
                        // The reply reuses the received packet, so it goes back to the sender's
                        // address and port. setData swaps the 100-byte buffer for the reply bytes.
                        p.setData(("re:" + new String(p.getData(), 0, p.getLength())).getBytes());
                        peer.send(p);
                    }
                } catch (Exception e) {
                }
            });
            echo.start();
            byte[] ping = "ping".getBytes();
            socket.send(ZaldatixStatic.translateDatagramPacket(ping, 4, new ZaldatixInetAddress("127.0.0.1"), peer.getLocalPort()));
            // This 100-byte buffer is reused for the second reply. receive sets the length to the
            // bytes read: 7 for "re:ping".
            DatagramPacket answer = ZaldatixStatic.translateDatagramPacket(new byte[100], 100);
            socket.receive(answer);
            assertEquals("re:ping", new String(answer.getData(), 0, answer.getLength()));
            assertEquals("127.0.0.1", ZaldatixStatic.getAddress(answer).getHostAddress());

            DatagramPacket again = ZaldatixStatic.translateDatagramPacket("pong".getBytes(), 4);
            again.setPort(peer.getLocalPort());
            // This time the address is resolved from a host name rather than given as a number.
            ZaldatixStatic.setAddress(again, new ZaldatixInetAddress("localhost"));
            socket.send(again);
            socket.receive(answer);
            assertEquals("re:pong", new String(answer.getData(), 0, answer.getLength()));
            echo.join(5000);
        }
    }

    @Test
    public void keepsOrRefusesAnAddressThatDoesNotResolve() throws Exception {
        DatagramPacket p = ZaldatixStatic.translateDatagramPacket(new byte[1], 1, new ZaldatixInetAddress("127.0.0.1"), 9);
        // An address that does not resolve leaves the packet's earlier address in place and throws
        // nothing.
        ZaldatixStatic.setAddress(p, new ZaldatixInetAddress("[bad"));
        assertEquals("127.0.0.1", p.getAddress().getHostAddress());
        try {
            ZaldatixStatic.translateDatagramPacket(new byte[1], 1, new ZaldatixInetAddress("[bad"), 9);
            fail();
        } catch (SocketException e) {
            assertEquals("DatagramPacket UnknownHost", e.getMessage());
        }
    }
}
