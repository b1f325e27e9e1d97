/*
 * Datagram socket whose constructors do what the DatagramSocket constructors do and then write an
 * info log line.
 */
package com.zaldatix;

import java.net.DatagramSocket;
import java.net.SocketException;

public class ZaldatixDatagramSocket extends DatagramSocket {
    public ZaldatixDatagramSocket() throws SocketException {
        super();
        if (Logger.isLogging())
            Logger.log("src/ZaldatixDatagramSocket.java", 16, Logger.Info, "ZaldatixDatagramSocket()");
    }

    public ZaldatixDatagramSocket(int port) throws SocketException {
        super(port);
        if (Logger.isLogging())
            Logger.log("src/ZaldatixDatagramSocket.java", 22, Logger.Info, "ZaldatixDatagramSocket() " + port);
    }

    public ZaldatixDatagramSocket(int port,
                                   ZaldatixInetAddress laddr) throws SocketException {
        // laddr is only logged: the socket binds to port on the superclass's default local
        // address.
        super(port);
        if (Logger.isLogging())
            Logger.log("src/ZaldatixDatagramSocket.java", 28, Logger.Info, "ZaldatixDatagramSocket() " + port + ", " + laddr);
    }
}
