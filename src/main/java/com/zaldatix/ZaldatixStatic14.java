/*
 * Adapts standard socket, address, SAX and URL calls so they go through the Zaldatix classes.
 * Addresses are rebuilt from a ZaldatixInetAddress's host name and raw bytes. A connect is routed
 * to the ZaldatixSocket behind a socket, found directly or through its parent link, and falls back
 * to a plain connect when none exists. SAX system ids are rewritten by ZaldatixURL first. Several
 * failures are logged and become null, -1 or an unset value, while connect and bind errors reach
 * the caller.
 */
package com.zaldatix;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Static helpers that map standard socket, address, SAX and URL calls onto their Zaldatix
 * counterparts.
 */
public class  ZaldatixStatic14
{
  public static InetSocketAddress translateInetSocketAddress(ZaldatixInetAddress zaldatixAddress, int port)
  {
    InetSocketAddress socketAddress = null;
    try
    {
      // A null address gives the wildcard address, so only the port is set.
      if (null == zaldatixAddress)
      {
        if (Logger.isLogging())
          Logger.log("src/ZaldatixStatic14.java", 24, Logger.Info, "null inet address");
        socketAddress = new InetSocketAddress(port);
      }
      else
      {
	InetAddress inetAddress = InetAddress.getByAddress(zaldatixAddress.
							   getHostName(),
							   zaldatixAddress.
							   getAddress());
	socketAddress = new InetSocketAddress(inetAddress, port);
      }
    }
    catch(UnknownHostException e)
    {
      // getByAddress fails when the raw address has an illegal length; that failure surfaces as an
      // unchecked IllegalArgumentException naming the host.
      throw new IllegalArgumentException("translateInetSocketAddress couldn't "+
					 "get remote address for "+
					 zaldatixAddress.getHostName());
    }
    return socketAddress;
  }

  public static InetSocketAddress translateInetSocketAddress(int port)
  {
    return new InetSocketAddress(port);
  }

  public static InetSocketAddress translateInetSocketAddress(String hostName, int port)
  {
    // The host name is wrapped as a ZaldatixInetAddress and goes through the address overload
    // above.
    return translateInetSocketAddress(new ZaldatixInetAddress(hostName), port);
  }

  public static void doSocketConnect(Socket s, SocketAddress sockaddr)
    throws IOException
  {
    // A timeout of 0 means no time limit, as for Socket.connect.
    doSocketConnect(s, sockaddr, 0);
  }

  public static void doSocketConnect(Socket s, SocketAddress sockaddr, int timeout)
    throws IOException
  {
    // Any SocketAddress other than an InetSocketAddress makes this cast throw ClassCastException.
    InetSocketAddress socketAddress = (InetSocketAddress)sockaddr;
    ZaldatixSocket ns = null;

    if (! (s instanceof ZaldatixSocket))
    {
      if (Logger.isLogging())
        Logger.log("src/ZaldatixStatic14.java", 63, Logger.Info, "Socket passed to doSocketConnect is not a ZaldatixSocket, looking for a ZaldatixSocket which has this socket as its parent");
      // An SSL socket from ZaldatixStaticSocketFactory is not itself a ZaldatixSocket; its tunnel
      // is found through the parent link set there.
      ns = ZaldatixSocket.getSocketWithParent(s);
      if (ns == null)
      {
        if (Logger.isLogging())
          Logger.log("src/ZaldatixStatic14.java", 66, Logger.Info, "Failed to find a ZaldatixSocket which has socket " + s + " as its parent");
        // With no Zaldatix socket behind it, the socket connects directly.
        s.connect(sockaddr, timeout);
        return;
      }
    }
    else
    {
      ns = (ZaldatixSocket) s;
    }

    // The target's InetAddress is wrapped as a ZaldatixInetAddress and passed on with the port and
    // timeout.
    ns.connectWithHostPort(new ZaldatixInetAddress(socketAddress.getAddress()),
                           socketAddress.getPort(), timeout);
  }

  public static SocketAddress getRemoteSocketAddress(Socket socket)
  {
    SocketAddress socketAddress = null;
    // Gives null when the socket is not connected or the address cannot be built; such errors are
    // logged, not thrown.
    if (isSocketConnected(socket))
    {
      try
      {
	ZaldatixInetAddress zaldatixAddress =
	  ZaldatixSocket.getInetAddress(socket);
	InetAddress inetAddress = InetAddress.getByAddress(zaldatixAddress.
							   getHostName(),
							   zaldatixAddress.
							   getAddress());
	// The port comes from the socket itself, not from the Zaldatix address.
	socketAddress = new InetSocketAddress(inetAddress, socket.getPort());
      }
      catch(Exception e)
      {
	Logger.log("src/ZaldatixStatic14.java", 91, Logger.Error,
		   "Exception while creating SocketAddress: "+e);
      }
    }
    return socketAddress;
  }

  public static boolean isSocketConnected(Socket socket)
  {
    boolean isConnected = false;

    // A ZaldatixSocket answers with its own connection state, any other socket with the standard
    // one.
    if (socket instanceof ZaldatixSocket)
    {
      isConnected = ((ZaldatixSocket)socket).isSocketConnected();
    }
    else
    {
      isConnected = socket.isConnected();
    }

    return isConnected;
  }

  public static InputSource translateInputSource()
  {
    return new InputSource();
  }

  public static InputSource translateInputSource(InputStream i)
  {
    return new InputSource(i);
  }

  public static InputSource translateInputSource(Reader r)
  {
    return new InputSource(r);
  }

  public static InputSource translateInputSource(String systemId)
  {
    // Only this system id form is rewritten; stream and reader sources are wrapped unchanged.
    InputSource is = new InputSource();
    setSystemId(is, systemId);
    return is;
  }

  /**
   * The system id is the rewritten form from ZaldatixURL.getURL. On a malformed URL it is left
   * unset and no exception reaches the caller.
   */
  public static void setSystemId(InputSource is, String systemId)
  {
    try
    {
      URL url = new ZaldatixURL(systemId).getURL();
      is.setSystemId(url.toExternalForm());
    }
    catch(MalformedURLException e)
    {
      if (Logger.isLogging())
	Logger.log("src/ZaldatixStatic14.java", 135, Logger.Info,
		   "Exception while translating InputSource: "+e);
    }
  }

  public static void parse(Parser p, String systemId)
    throws SAXException, IOException
  {
    // A system id string is rewritten first, while a ready InputSource is passed through as given.
    p.parse(translateInputSource(systemId));
  }

  public static void parse(Parser p, InputSource source)
    throws SAXException, IOException
  {
    p.parse(source);
  }

  public static void parse(XMLReader xmlReader, String systemId)
    throws SAXException, IOException
  {
    xmlReader.parse(translateInputSource(systemId));
  }

  public static void parse(XMLReader xmlReader, InputSource is)
    throws SAXException, IOException
  {
    xmlReader.parse(is);
  }

  public static NetworkInterface translateGetByInetAddress(ZaldatixInetAddress zaldatixInetAddress)
    throws SocketException, NullPointerException
  {
    NetworkInterface networkInterface = null;
    InetAddress inetAddress;
    try
    {
      // A raw address of illegal length makes getByAddress fail, which is logged and gives null;
      // getByInetAddress also gives null when no local interface has the address.
      inetAddress=
	InetAddress.getByAddress(zaldatixInetAddress.getAddress());
    }
    catch(Exception e)
    {
      Logger.log("src/ZaldatixStatic14.java", 173, Logger.Error,
		 "Exception while getting address from "+
		 "ZaldatixInetAddress: "+e);
      return null;
    }
    networkInterface = NetworkInterface.getByInetAddress(inetAddress);
    return networkInterface;
  }

  public static int getDefaultPort(URL url)
  {
    try
    {
      // Gives the default port of the URL the Zaldatix form stands for, or -1 when that can't be
      // worked out.
      return new ZaldatixURL(url).getPlainURL().getDefaultPort();
    }
    catch(Exception e)
    {
      return -1;
    }
  }

  public static void doBind(Socket socket, SocketAddress bindAddress)
    throws IOException
  {
    try
    {
      // A bind failure is logged and then rethrown unchanged.
      socket.bind(bindAddress);
    }
    catch(Exception e)
    {
      if (Logger.isLogging())
	Logger.log("src/ZaldatixStatic14.java", 195, Logger.Info,
		   "Cannot bind a socket to a local address:"+
		   e);
      throw e;
    }
  }
}
