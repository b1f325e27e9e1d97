/*
 * Decodes one channel's incoming data from framed chunks. Each chunk is a two-byte little-endian
 * length followed by that many data bytes, and a zero length is followed by one code byte that
 * ends the channel. The read methods share the remaining count across calls, so one chunk may be
 * consumed over several reads. Each read updates the byte counter and activity flag on the owning
 * ZaldatixSocket, and closing this stream, whether at end of data or on request, closes that
 * socket.
 */
package com.zaldatix;

import java.io.IOException;
import java.io.InputStream;

public class ZaldatixInputStream extends InputStream {
    ZaldatixSocket socket;
    InputStream stream;
    /**
     * Data bytes left in the current chunk; 0 means the next read must first fetch a chunk length.
     */
    int remaining;

    public ZaldatixInputStream(ZaldatixSocket socket, 
                               InputStream stream) {
        this.socket = socket;
        this.stream = stream;
        remaining = 0;
    }

    /**
     * Returns one data byte as 0–255, or -1 after a zero-length chunk or at end of stream; in both
     * -1 cases the socket is closed first.
     */
    public int read() throws IOException {
        int b=0;
        if (remaining == 0) {
            remaining = readChunkLength();
            if (remaining == 0) {
                /* get channel close or session timeout; 8 means the session expired */
                short code = (short)stream.read();
                // Any code other than 8 closes the channel without changing the status.
                if (code == 8) {
                    if (Logger.isLogging()) { 
                        Logger.log("src/ZaldatixInputStream.java", 36, Logger.Info, "User Session Expired");
                    }
                    ZaldatixConst.setStatus("Expired");
                }
                close();
                return -1;
            }
        }

        b = stream.read();
        if (b == -1) {
            close();
            return -1;
        } else {
            remaining--;
            
            if (Logger.isLogging()) { 
                Logger.log("src/ZaldatixInputStream.java", 52, Logger.Info, "read " + b + " bytes, left " + remaining + "  on channel: " +socket.channelNumber);
            }
            socket.bytesReceived++;
            socket.dataTransferred = true;
            return b;
        }
    }

    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    /** Reads at most the rest of the current chunk, fetching the next 
     * chunk length once the previous chunk is used up. A zero length 
     * marks a closed channel or an expired session.
     */
    public int read(byte[] buf, int off, int len) throws IOException {
        int bytesRead = 0;
        
        if (len == 0) { 
            return 0;
        }

        if (remaining == 0) {
            remaining = readChunkLength();
            if (remaining == 0) {
                /* get channel close code or session timeout; 8 means the session expired */
                short code = (short)stream.read();

                if (code == 8) {
                    if (Logger.isLogging()) { 
                        Logger.log("src/ZaldatixInputStream.java", 75, Logger.Info, "User Session Expired");
                    }
                    ZaldatixConst.setStatus("Expired");
                }
                close();

                return -1;
            }
        }
		
        // Capping the read at remaining keeps it from running into the next chunk's length bytes:
        // with 100 bytes left and len 4096, only 100 are requested.
        int n = len;
        if (remaining < len)
            n = remaining;

        // The underlying read may return fewer than n bytes; remaining then keeps the rest of the
        // chunk for the next call.
        bytesRead = stream.read(buf, off, n);

        if (bytesRead == -1) {
            close();
            return -1;
        } else {
            remaining -= bytesRead;
            
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixInputStream.java", 95, Logger.Info, "read " + bytesRead + " bytes, left " + remaining + "  on channel: " + socket.channelNumber);
            }
            
            socket.bytesReceived += bytesRead;

            socket.dataTransferred = true;

            return bytesRead;
        }
    }

    public int available() 
        throws IOException {

        // Holds the socket's monitor while it asks. The count comes from the raw framed stream, so
        // length prefixes are included.
        synchronized (socket) {
            int a = stream.available();
            if (Logger.isLogging()) { 
                Logger.log("src/ZaldatixInputStream.java", 106, Logger.Info, "available " + a + " bytes on channel: " + socket.channelNumber);
            }
            return a;
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    // Read the next chunk length (little-endian, two bytes, unsigned); the end of the stream reads
    // as a zero length
    private int readChunkLength() throws IOException {
        int b1 = stream.read();
        int b2 = stream.read();
        // If either byte is -1 the OR is negative and the length becomes 0, which the callers
        // handle like a closing frame. For example, the bytes 0x10 then 0x01 give 16 + 256 = 272.
        int sz = (b1 | b2) < 0 ? 0 : b1 + (b2 << 8);
        if (Logger.isLogging()) {
            Logger.log("src/ZaldatixInputStream.java", 122, Logger.Info, "chunk sz = " + sz + " bytes on channel: " + socket.channelNumber);
        }
        return sz;
    }
}
