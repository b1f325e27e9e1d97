/*
 * Encodes one channel's outgoing data in the framing ZaldatixInputStream reads: a two-byte
 * little-endian length, then that many bytes. Each write is first checked against the owning
 * socket's output shutdown and its state, and the socket's sent-byte count and activity flag are
 * updated. flush and close never act on the underlying stream directly.
 */
package com.zaldatix;

import java.io.IOException;
import java.io.OutputStream;

public class ZaldatixOutputStream extends OutputStream {
    ZaldatixSocket socket;  
    OutputStream out;

  public ZaldatixOutputStream(ZaldatixSocket socket, 
                              OutputStream out) {
    this.socket = socket;
    this.out = out;
  }

  public void close() throws IOException {
      socket.close();
  }

  /**
   * Does nothing, because write already sends each frame straight to out.
   */
  public void flush() {
      /* NOOP */
  }

  public void write(int b) throws IOException {
      byte[] bytes = new byte[1];
      bytes[0] = (byte)b;

      write(bytes, 0, 1);
  }

  public void write(byte[] bytes) throws IOException  {
      write(bytes, 0, bytes.length);
  }

  public void write(byte[] bytes, 
		    int start, 
		    int length) throws IOException {
      if(length == 0) {
          return;
      }

      if(socket.isOutputShutdown()) {
          throw new IOException("Output is shutdown");
      }

      if (Logger.isLogging()) { 
          Logger.log("src/ZaldatixOutputStream.java", 45, Logger.Info, "Calling write with len " + length + " on channel: " + socket.channelNumber);
      }

      // 2 is the state that ZaldatixSocketClient.isConnected treats as connected; a write in any
      // other state fails.
      if (socket._state != 2) {
          Logger.log("src/ZaldatixOutputStream.java", 48, Logger.Error, "Socket write failed. _socket._state = " + socket._state);
          throw new IOException("socket closed");
      }

      /* two-byte little-endian length prefix, then the data; longer data goes as several chunks */
      for (int n; length > 0; start += n, length -= n) {
          // Caps each chunk at the largest two-byte length, so 70000 bytes go out as 65535 and
          // then 4465. out.write(int) keeps only the low 8 bits, so the two writes send the low
          // byte and then the high byte.
          n = Math.min(length, 0xFFFF);
          out.write(n);
          out.write(n >> 8);
          out.write(bytes, start, n);
          socket.bytesSent += n;
      }
      socket.dataTransferred = true;
  }
}
