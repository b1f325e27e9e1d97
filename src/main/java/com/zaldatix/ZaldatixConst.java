/*
 * Holds connection settings as static state shared by the whole process: protocol, host, port,
 * loader id, socket support and name. Once setDelegate has been given an object, getProtocol,
 * getLoaderId, hasSocket and getName forward to it, and setStatus passes the status on to it;
 * otherwise these methods return fixed values. isSigned probes permissions on its first call and
 * caches the answer.
 */
package com.zaldatix;

import java.net.URLConnection;

public class ZaldatixConst
{
    /**
     * -1 means not yet probed; isSigned sets it to 1 for signed or 0 for unsigned, and never
     * probes again.
     */
    private static int signedState = -1;
    private static ZaldatixConstInf delegate = null;
    private static String status = " ";
    private static String host = null;

    private static String protocol = "https";

    public static String getProtocol() {
        if (delegate != null)
            return delegate.getProtocol();
        return protocol;
    }

    static String getHost() {
        // Returns the host given to setHost, or a fixed literal when none has been set.
        if (host != null)
            return host;
        else
            return "_iveHost_";
    }

    public static boolean isFromArchive() {
        return "_isFromArchive_".charAt(0) == 'Y';
    }


    public static String getRemoteHost() {
        return "_remoteHost_";
    }

    public static int getPort() {
        return 443;
    }


    public static int getLoaderId() {
        if (delegate != null)
            return delegate.getLoaderId();
        return 196607;
    }


    public static boolean isSigned() {
        // A denied property read throws a SecurityException, which the catch turns into the
        // unsigned state.
        if (signedState < 0) {
            try {
                // Reading a protected property succeeds only with granted permissions
                System.getProperty("user.home");
                System.out.println("Applet is signed and trusted");
                signedState = 1;
            }
            catch(Exception ex) {
                System.out.println("Applet is unsigned or untrusted");
                signedState = 0;
            }
        }
        return (signedState > 0);
    }


    public static boolean hasSocket() {
        if (delegate != null)
            return delegate.hasSocket();
        // True only when the first character of this fixed literal is 'Y'.
        return "_hasSocket_".charAt(0) == 'Y';
    }


    public static void setCookie(String cookie) {
        Util.setCookie(cookie);
    }

    public static void setHost(String host1) {
        host = host1;
    }

    public static void setStatus(String status1) {
        // The value is kept in the field even when no delegate is set, but nothing shown here
        // reads it back.
        status = status1;
        if (delegate != null)
            delegate.setStatus(status);
    }


    public static void setDelegate(ZaldatixConstInf delegate_) {
        delegate = delegate_;
    }


    public static ZaldatixConstInf getDelegate() {
        return delegate;
    }


    public static String getName() {

        if (delegate != null)
            return delegate.getName();
        return "jcp";
    }

    public static URLConnection openURL(final String url, boolean out, boolean in) {
        return Util.openURL(url, in, out);
    }

}
