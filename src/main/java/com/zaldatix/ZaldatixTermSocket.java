/*
 * Both constructors pass ZaldatixSocket the host as text and as a ZaldatixInetAddress; the String
 * form builds the address from that text.
 */
package com.zaldatix;

import java.io.IOException;

// A ZaldatixSocket created with termination type 2.

public class ZaldatixTermSocket extends ZaldatixSocket {

  public ZaldatixTermSocket(ZaldatixInetAddress address, int port)
    throws IOException
  {
    super(address.getHostAddress(), port, address, (byte) 2);
  }

  public ZaldatixTermSocket(String address, int port)
    throws IOException
  {
    super(address, port, new ZaldatixInetAddress(address), (byte) 2);
  }
}
