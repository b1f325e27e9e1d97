/*
 * A client-side ZaldatixSocket whose constructors pass their arguments unchanged to the matching
 * superclass constructor; the only thing it adds is a connection check.
 */
package com.zaldatix;

import java.io.IOException;

public class ZaldatixSocketClient extends ZaldatixSocket {
  public ZaldatixSocketClient() {
      super();
  }

  public ZaldatixSocketClient(String host, int port) 
      throws IOException {
      super(host, port);
  }

  public ZaldatixSocketClient(String host, 
			   int port, 
			   ZaldatixInetAddress localAdd, 
			   int localport) 
      throws IOException {
      super(host, port, localAdd, localport);
  }

  public ZaldatixSocketClient(ZaldatixInetAddress host, int port) 
      throws IOException {
      super(host, port);
  }

  /**
   * True only while _state is 2, the same state ZaldatixOutputStream requires before writing.
   */
  public boolean isConnected() {
      return (_state == 2);
    }
}
