/*
 * Models an IPv4 address that can exist as just a name. Factories build instances from a name,
 * from four bytes, or from ZaldatixSocket.getAllHostAddresses. getAddress and getHostAddress look
 * up bytes through ZaldatixSocket.getHostAddress only when needed, and cache them in addressBytes.
 * equals and hashCode both work on the dotted address string, so two names that resolve to the
 * same bytes count as equal. Every local host call goes to InetAddress again.
 */
package com.zaldatix;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * Address that may hold only a host name, with bytes resolved lazily through ZaldatixSocket. A
 * null hostName stands for the local host, which is looked up on every call.
 */
public class ZaldatixInetAddress {
    String hostName = null;
    /**
     * Cached four address bytes; null until they are supplied or resolveAddressBytes fills them.
     */
    byte [] addressBytes = null;

    public ZaldatixInetAddress(String hostName) {
        this.hostName = hostName;
    }

    public ZaldatixInetAddress(InetAddress address) {
        this.hostName = address.getHostName();
        this.addressBytes = address.getAddress();
    }

    public ZaldatixInetAddress(ZaldatixInetAddress address) {
        // The byte array is shared with the source, not cloned.
        this.hostName = address.hostName;
        this.addressBytes = address.addressBytes;
    }

    private ZaldatixInetAddress(byte [] addressBytes) {
        this.addressBytes = addressBytes;
        hostName = formatAddress(addressBytes);
    }

    private ZaldatixInetAddress(String hostName, byte [] addressBytes) {
        this.addressBytes = addressBytes;
        this.hostName = hostName;
    }

    public static ZaldatixInetAddress getByName(String host)
         {
        return new ZaldatixInetAddress(host);
    }

    public static ZaldatixInetAddress getByAddress(byte [] addr)
            throws UnknownHostException {
        // Only 4-byte arrays are accepted; a 16-byte IPv6 array throws UnknownHostException.
        if ((addr.length != 4))
            throw new UnknownHostException("Incorrect address length: " + addr.length);
        return new ZaldatixInetAddress(addr);
    }

    public static ZaldatixInetAddress getByAddress(String host, byte [] addr)
            throws UnknownHostException {
        if ((addr.length != 4))
            throw new UnknownHostException("Incorrect address length: " + addr.length);
        return new ZaldatixInetAddress(host, addr);
    }

    public static ZaldatixInetAddress[] getAllByName(String host)
            throws UnknownHostException {
        byte [][] addresses = ZaldatixSocket.getAllHostAddresses(host);
        ZaldatixInetAddress [] addressList = new ZaldatixInetAddress[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            // Each result keeps the queried name, so getHostName returns host rather than the
            // dotted form.
            addressList[i] = new ZaldatixInetAddress(host, addresses[i]);
            if (Logger.isLogging())
                Logger.log("src/ZaldatixInetAddress.java", 79, Logger.Info, "Resolved " + host + " to " + addressList[i].formatAddress(addresses[i]));
        }
        return addressList;
    }

    public static ZaldatixInetAddress getLocalHost()
         {
        return new ZaldatixInetAddress((String) null);
    }



    public String getHostAddress()
            throws UnknownHostException {
        if (hostName == null)
            return resolveLocalHost().getHostAddress();
        // Check if hostName is in the IP 4 address format
        if (hostName.indexOf('-') < 0) {
            boolean isIp = true;
            StringTokenizer st = new StringTokenizer(hostName, ".");
            int tcount = st.countTokens();
            if (tcount == 4) {
                while (st.hasMoreTokens())
                    try {
                        Integer.parseInt(st.nextToken());
                    }
                    catch(Exception ex) {
                        isIp = false;
                        break;
                    }
                if (isIp)
                    return hostName;
            }
        }
        // Resolves once, caches the bytes, then formats them as a dotted string.
        return formatAddress(resolveAddressBytes());
    }

    public String getHostName()  {
        if (hostName == null)
            return resolveLocalHost().getHostName();
        return hostName;
    }

    public int hashCode() {
        // Hashes the dotted address that equals compares; an address that cannot be looked up
        // equals nothing.
        try {
            return getHostAddress().hashCode();
        }
        catch(Exception ex) {
            return 0;
        }
    }

    public String toString() {
        if (hostName == null)
            return resolveLocalHost().toString();
        return hostName;
    }

    public boolean isMulticastAddress() {
        // Always false, whatever the address.
        return false;
    }

    public byte [] getAddress()
            throws UnknownHostException {
        if (hostName == null)
            return resolveLocalHost().getAddress();
        if (addressBytes != null)
            return addressBytes;
        return resolveAddressBytes();
    }

    public boolean equals(Object obj) {
        if (obj instanceof ZaldatixInetAddress) {
            ZaldatixInetAddress address = (ZaldatixInetAddress) obj;
            try {
                // A lookup failure on either side is logged and gives false.
                return address.getHostAddress().compareTo(getHostAddress()) == 0;
            }
            catch(Exception ex) {
                Logger.log("src/ZaldatixInetAddress.java", 158, ex);
            }
        }
        return false;
    }

    private String formatAddress(byte [] bytes) {
        // & 0xFF maps signed bytes to 0..255, e.g. byte -64 becomes 192; the array needs at least
        // four elements.
        return Integer.toString(bytes[0] & 0xFF) + "." +
               Integer.toString(bytes[1] & 0xFF) + "." +
               Integer.toString(bytes[2] & 0xFF) + "." +
               Integer.toString(bytes[3] & 0xFF);
    }

    private InetAddress resolveLocalHost() {
        // When the local host lookup fails, falls back to loopback, and returns null if that fails
        // too.
        try {
            return InetAddress.getLocalHost();
        }
        catch(Exception ex) {
            if (Logger.isLogging())
                Logger.log("src/ZaldatixInetAddress.java", 176, Logger.Info, "Cannot get local host: " + ex);
            try {
                return InetAddress.getByName("127.0.0.1");
            }
            catch(Exception e) {
                return null;
            }
        }
    }

    private byte [] resolveAddressBytes()
            throws UnknownHostException {
        // After a successful lookup the cached bytes are reused, so each instance looks up its
        // name at most once.
        if (addressBytes == null) {
            addressBytes = ZaldatixSocket.getHostAddress(hostName);
            if (Logger.isLogging())
                Logger.log("src/ZaldatixInetAddress.java", 189, Logger.Info, "Resolved " + hostName + " to " + formatAddress(addressBytes));

        }
        return addressBytes;
    }

    public static byte [] stringToIP(String host) {
        byte [] addr = new byte[4];
        StringTokenizer st = new StringTokenizer(host, ".");

        try {
            // Reads only the first four tokens, so "10.0.0.1.5" gives {10,0,0,1}. Fewer tokens or
            // a non-number gives null. The cast wraps values: 256 becomes 0, and 200 is stored as
            // -56 but formats back to 200.
            for (int i = 0; i < 4; i++) {
                addr[i] = (byte) Integer.parseInt(st.nextToken());
            }
            return addr;
        }
        catch(Exception ex) {
            if (Logger.isLogging())
                Logger.log("src/ZaldatixInetAddress.java", 206, Logger.Info, "Not IP string: " + host);
            return null;
        }
    }
}
