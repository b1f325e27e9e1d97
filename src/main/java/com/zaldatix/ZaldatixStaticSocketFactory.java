/*
 * Creates client sockets for a given factory and routes each one through Zaldatix classes. A
 * non-SSL factory gets a ZaldatixSocket built for the same target. An SSLSocketFactory gets a
 * ZaldatixSocketClient with SSL layered over it. autoClose is on, so closing the SSL socket also
 * closes the client. Each overload taking a plain SocketFactory only checks the factory type and
 * hands off to its SSL twin.
 */
package com.zaldatix;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Builds sockets that travel through the Zaldatix tunnel. SSL factories get an SSL layer over a
 * ZaldatixSocketClient; other factories get a ZaldatixSocket.
 */
public class ZaldatixStaticSocketFactory 
{
  public static Socket createSocket(SocketFactory socketFactory) throws IOException
  {
    // A null factory is not an SSLSocketFactory, so it gets a plain ZaldatixSocket.
    if(socketFactory instanceof SSLSocketFactory)
      return createSocket((SSLSocketFactory)socketFactory);
    else return new ZaldatixSocket();
  }

  public static Socket createSocket(SSLSocketFactory socketFactory) throws IOException
  {
    Socket socket;
    if (Logger.isLogging())
    {  
      Logger.log("src/ZaldatixStaticSocketFactory.java", 35, Logger.Info,
       "Creating an unconnected SSL socket on top of an " +
       "unconnected Zaldatix socket...");
    }
    // The unconnected client reports itself connected only while the factory wraps it, since the
    // JDK SSL factory refuses to layer over an unconnected socket. The flag is cleared at once so
    // a later connect still happens.
    ZaldatixSocketClient nc = new ZaldatixSocketClient();
    nc.masqueradeAsConnected(true);
    // A null host and port 0 are passed because no target is known yet.
    socket = socketFactory.createSocket(nc, null, 0, true);
    nc.masqueradeAsConnected(false);
    if (socket != null) 
    {
      // Lets ZaldatixSocket.getSocketWithParent find this client when doSocketConnect is later
      // called with the SSL socket.
      nc.setParent(socket);
    }
   return socket;
  }

  public static Socket createSocket(SocketFactory socketFactory, ZaldatixInetAddress host, int port) throws IOException
  {
    if(socketFactory instanceof SSLSocketFactory)
      return createSocket((SSLSocketFactory)socketFactory, host, port);
    else return new ZaldatixSocket(host, port); 
  
  } 

  public static Socket createSocket(SSLSocketFactory socketFactory, ZaldatixInetAddress host, int port) throws IOException
  {
    // The host name also goes to the SSL layer as the peer host, while the client gets the target
    // itself.
    return socketFactory.createSocket(new ZaldatixSocketClient(host, port), 
           host.getHostName(), port, true);
  }

  /**
   * Only the host name is passed on, so the target is given as text while the client-side address
   * stays a ZaldatixInetAddress.
   */
  public static Socket createSocket(SocketFactory socketFactory, ZaldatixInetAddress host, int port, ZaldatixInetAddress clientHost, int clientPort) throws IOException
  {
    if(socketFactory instanceof SSLSocketFactory)
      return createSocket((SSLSocketFactory)socketFactory, host, port, clientHost, clientPort);
    else return new ZaldatixSocket(host.getHostName(), port, clientHost, clientPort);
  }

  public static Socket createSocket(SSLSocketFactory socketFactory, ZaldatixInetAddress host, int port, ZaldatixInetAddress clientHost, int clientPort) throws IOException
  {
    return socketFactory.createSocket(new ZaldatixSocketClient(host.getHostName(), port, clientHost, clientPort),host.getHostName(), port, true);
  }

  public static Socket createSocket(SocketFactory socketFactory, String host, int port) throws IOException
  {
    if(socketFactory instanceof SSLSocketFactory)
      return createSocket((SSLSocketFactory)socketFactory, host, port);
    else return new ZaldatixSocket(host, port); 
  
  }

  public static Socket createSocket(SSLSocketFactory socketFactory, String host, int port) throws IOException, UnknownHostException
  {
    return socketFactory.createSocket(new ZaldatixSocketClient(host, port), host, port, true);
  }

  public static Socket createSocket(SocketFactory socketFactory, String host, int port, ZaldatixInetAddress clientHost, int clientPort) throws IOException, UnknownHostException
  {
   if(socketFactory instanceof SSLSocketFactory)
      return createSocket((SSLSocketFactory)socketFactory, host, port, clientHost, clientPort);
    else return new ZaldatixSocket(host, port, clientHost, clientPort); 
  
  }


  public static Socket createSocket(SSLSocketFactory socketFactory, String host, int port, ZaldatixInetAddress clientHost, int clientPort) throws IOException
  {
    return socketFactory.createSocket(new ZaldatixSocketClient(host, port, clientHost, clientPort),host, port, true);
  }

  /**
   * Layers over a socket supplied by the caller; no Zaldatix client is created here.
   */
  public static Socket createSocket(SSLSocketFactory socketFactory, Socket socket, String host, int port, boolean autoclose) throws IOException
  {
    // autoclose is passed through, so the caller decides whether closing the SSL socket closes the
    // given one.
    return socketFactory.createSocket(socket, host, port, autoclose); 
  }
}
