/*
 * The gateway stand-in's tunnel route (POST /dana/js?prot=1&svc=N): one channel a connection.
 * After "200 OK" and a blank line, both ways carry chunks of a 2-byte little-endian length and
 * the bytes. The first chunk from the client is the open request: a type byte (0 connect to
 * name:port, 8 look the name up), a big-endian int service type, a 2-byte little-endian name
 * length, the name, and for a connect a 2-byte little-endian port and four zero bytes. The answer
 * is a status byte (0 done, 1 failed); a lookup then sends a 2-byte little-endian byte count and
 * the IPv4 addresses; a connect relays the bytes of a real TCP connection to the target both
 * ways. The target's end is sent as the close marker: length 00 00 and close code 0.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class Tunnel {

    static void serve(Gateway gateway, Gateway.Request request) throws Exception {
        OutputStream out = request.out;
        out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes("ISO-8859-1"));
        out.flush();
        byte[] chunk = readChunk(request.in);
        if (chunk == null) {
            return;
        }
        ByteBuffer open = ByteBuffer.wrap(chunk);
        int type = open.get();
        open.getInt(); // service type
        open.order(ByteOrder.LITTLE_ENDIAN);
        byte[] name = new byte[open.getShort() & 0xFFFF];
        open.get(name);
        String host = new String(name, "ISO-8859-1");
        if (type == 8) {
            lookup(out, host);
        } else if (type == 0) {
            connect(request.in, out, host, open.getShort() & 0xFFFF);
        } else {
            writeChunk(out, new byte[] {1}, 1);
        }
    }

    private static void lookup(OutputStream out, String host) throws IOException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            ByteArrayOutputStream addresses = new ByteArrayOutputStream();
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet4Address) {
                    addresses.write(address.getAddress());
                }
            }
            answer.write(0);
            answer.write(addresses.size());
            answer.write(addresses.size() >> 8);
            addresses.writeTo(answer);
        } catch (IOException e) {
            answer.reset();
            answer.write(1);
        }
        writeChunk(out, answer.toByteArray(), answer.size());
        closeMarker(out);
    }

    private static void connect(InputStream in, OutputStream out, String host, int port) throws IOException {
        Socket target;
        try {
            target = new Socket(host, port);
        } catch (IOException e) {
            writeChunk(out, new byte[] {1}, 1);
            return;
        }
        try (Socket t = target) {
            writeChunk(out, new byte[] {0}, 1);
            Thread upstream = new Thread(() -> {
                try {
                    OutputStream toTarget = t.getOutputStream();
                    for (byte[] data; (data = readChunk(in)) != null; ) {
                        toTarget.write(data);
                        toTarget.flush();
                    }
                    t.shutdownOutput();
                } catch (IOException e) {
                    // the client or the target went away
                }
            }, "gateway-tunnel");
            upstream.setDaemon(true);
            upstream.start();
            InputStream fromTarget = t.getInputStream();
            byte[] buffer = new byte[0xFFFF]; // a chunk length is two bytes
            for (int n; (n = fromTarget.read(buffer)) > 0; ) {
                writeChunk(out, buffer, n);
            }
            closeMarker(out);
        } catch (IOException e) {
            // the client went away
        }
    }

    /** The next chunk's bytes, or null at the end of the stream or a zero length. */
    private static byte[] readChunk(InputStream in) throws IOException {
        int low = in.read();
        int high = in.read();
        if (high < 0) {
            return null;
        }
        int length = low | high << 8;
        byte[] data = in.readNBytes(length);
        return length == 0 || data.length < length ? null : data;
    }

    private static void writeChunk(OutputStream out, byte[] data, int length) throws IOException {
        out.write(length);
        out.write(length >> 8);
        out.write(data, 0, length);
        out.flush();
    }

    private static void closeMarker(OutputStream out) throws IOException {
        out.write(new byte[] {0, 0, 0});
        out.flush();
    }
}
