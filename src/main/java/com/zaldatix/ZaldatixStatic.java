/*
 * Static helpers that the rest of the program calls in place of standard library operations. They
 * read and write little-endian integers on streams, and they open and translate URLs through
 * ZaldatixURL after a host check. They route JSObject calls through page-side functions for cookie
 * access, stripping ",CT=txt" markers from the strings involved. Reflective Method.invoke calls on
 * three JSObject methods are diverted into these wrappers, and sockets and datagram packets are
 * built from ZaldatixInetAddress host names. Resources, classes and bundles are first looked up
 * normally, then through Util.resolveResource plus translateURL; the only mutable state read here
 * is loaderCache, which getBundle fills with one wrapper per class loader.
 */
package com.zaldatix;

import java.applet.Applet;
import java.applet.AppletContext;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

public class ZaldatixStatic
{
    private static String fallbackHosts[] = null;
    private static String remoteHostName = null;
    private static String cachedDsid = null;
    private static boolean sunJvmChecked = false;
    /**
     * Maps each original ClassLoader to the ZaldatixClassLoader built for it; only the Sun-JVM
     * branch of getBundle(String, Locale, ClassLoader) reads or writes it.
     */
    private static Hashtable loaderCache = new Hashtable();

    /**
     * Reads four bytes least-significant first and throws EOFException as soon as any read returns
     * -1, so a partial value is never returned.
     */
    public static int readInt(InputStream in)
	throws IOException
    {
        int b[] = new int[4];
        for(int i = 0; i < 4; i++)
        {
            b[i] = in.read();
            if(b[i] < 0)
                throw new EOFException("EOF");
        }

        // Example: bytes 0x01, 0x02, 0x00, 0x00 in that order give 0x0201 = 513; a last byte of
        // 0x80 or more makes the result negative through the shift into the sign bit.
        return (b[3] << 24) + (b[2] << 16) + (b[1] << 8) + b[0];
    }

    /**
     * Unlike the other readers, end of stream here raises a plain IOException rather than
     * EOFException, so callers catching EOFException alone will not see it.
     */
    public static byte readByte(InputStream in)
	throws IOException
    {
        int b = in.read();
        if(b < 0)
            throw new IOException("Read byte error");
        else
            return (byte)b;
    }

    /**
     * Two bytes, low byte first; the cast to short keeps only 16 bits, so bytes 0xFF, 0xFF give -1
     * and 0x34, 0x12 give 0x1234.
     */
    public static short readShort(InputStream in)
	throws IOException
    {
        int b[] = new int[2];
        b[0] = in.read();
        if(b[0] < 0)
            throw new EOFException("EOF");
        b[1] = in.read();
        if(b[1] < 0)
            throw new EOFException("EOF");
        else
            return (short)((b[1] << 8) + b[0]);
    }

    /**
     * Keeps calling read until exactly len bytes sit in p starting at off, advancing by whatever
     * each call delivers; end of stream before that throws EOFException and leaves p partly
     * filled.
     */
    public static void readn(InputStream in, byte p[], int off, int len)
	throws IOException
    {
        for(int total = 0; total < len;)
        {
            int got = in.read(p, off + total, len - total);
            if(got < 0)
                throw new EOFException("EOF");
            // A zero-byte read is only logged; the loop retries with the same offset and count.
            if(got == 0 && Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 92, Logger.Info, "readn: got a zero-length read  after reading " + total + " bytes of " + len + ", trying again...");
            total += got;
        }

    }

    public static void writeByte(int c, OutputStream out)
	throws IOException
    {
        out.write(c);
    }

    /**
     * OutputStream.write keeps only the low 8 bits of its argument, so this writes the low byte
     * and then the next one; 0x1234 goes out as 0x34, 0x12, matching readShort.
     */
    public static void writeShort(int s, OutputStream out)
	throws IOException
    {
        out.write(s);
        s >>= 8;
        out.write(s);
    }

    /**
     * Writes the four bytes least-significant first, the inverse of readInt; the sign-extending
     * shift does not matter because only the low 8 bits of each write reach the stream.
     */
    public static void writeInt(int i, OutputStream out)
	throws IOException
    {
        out.write(i);
        i >>= 8;
        out.write(i);
        i >>= 8;
        out.write(i);
        i >>= 8;
        out.write(i);
    }

    public static void writeBytes(byte p[], OutputStream out)
	throws IOException
    {
        out.write(p, 0, p.length);
    }

    public static void writeBytes(byte p[], int off, int len, OutputStream out)
	throws IOException
    {
        out.write(p, off, len);
    }


    /**
     * Wraps the URL in ZaldatixURL, checks the destination host, and only then opens the URL that
     * ZaldatixURL produces, so a SecurityException stops the call before any connection.
     */
    public static InputStream openStream(URL url)
	throws IOException
    {
        if(Logger.isLogging())
            Logger.log("src/ZaldatixStatic.java", 136, Logger.Info, "openStream: " + url);
        ZaldatixURL zaldatixURL = new ZaldatixURL(url);
        checkDestination(zaldatixURL);
        return zaldatixURL.getURL().openStream();
    }

    /**
     * Same order as openStream: translate, check the host, then return the unopened connection of
     * the translated URL.
     */
    public static URLConnection openConnection(URL url)
	throws IOException
    {
        if(Logger.isLogging())
            Logger.log("src/ZaldatixStatic.java", 143, Logger.Info, "openConnection: " + url);
        ZaldatixURL zaldatixURL = new ZaldatixURL(url);
        checkDestination(zaldatixURL);
        return zaldatixURL.getURL().openConnection();
    }

    /**
     * These accessors report parts of ZaldatixURL's plain URL rather than the translated one; any
     * exception in building it yields "" here and in getHost, or -1 in getPort, without logging.
     */
    public static String getFile(URL url)
    {
        try
        {
            return (new ZaldatixURL(url)).getPlainURL().getFile();
        }
        catch (Exception exc)
        {
            return "";
        }

    }

    public static String getHost(URL url)
    {
        try
        {
            return (new ZaldatixURL(url)).getPlainURL().getHost();
        }
        catch (Exception exc)
        {
            return "";
        }

    }

    public static int getPort(URL url)
    {
        try
        {
            return (new ZaldatixURL(url)).getPlainURL().getPort();
        }
        catch (Exception exc)
        {
            return -1;
        }

    }

    /**
     * Same pattern as getFile, except that the exception is logged before "" is returned;
     * urlToString and urlToExternalForm behave the same way.
     */
    public static String getProtocol(URL url)
    {
        try
        {
            return (new ZaldatixURL(url)).getPlainURL().getProtocol();
        }
        catch(Exception e)
        {
            Logger.log("src/ZaldatixStatic.java", 181, e);
        }
        return "";
    }

    public static String urlToString(URL url)
    {
        try
        {
            return (new ZaldatixURL(url)).getPlainURL().toString();
        }
        catch (Exception exc)
        {
            Logger.log("src/ZaldatixStatic.java", 191, exc);
        }
        return "";
    }

    public static String urlToExternalForm(URL url)
    {
        try {
            return (new ZaldatixURL(url)).getPlainURL().toExternalForm();
        }
        catch (Exception exc)
        {
            Logger.log("src/ZaldatixStatic.java", 201, exc);
        }
        return "";
    }

    /**
     * Converts to ZaldatixURL so both overloads apply the same rules.
     */
    public static void checkDestination(URL url)
        throws SecurityException
    {
        checkDestination(new ZaldatixURL(url));
    }

    /**
     * Throws SecurityException when the URL's effective host, after decodeHostname, differs from
     * ZaldatixConst.getRemoteHost() ignoring case; signed code and file: URLs are exempt.
     */
    public static void checkDestination(ZaldatixURL nurl)
        throws SecurityException
    {
	// Signed code skips every check below.
	if (ZaldatixConst.isSigned()) {
	    return;
	}
        String hostname;
        String urlHost;
        hostname = nurl.getEffectiveHost();
        String file;
        try
        {
            // A URL whose string starts with "file:" is accepted at once; a MalformedURLException
            // from getURL is swallowed and the host check still runs.
            if(nurl.getURL() != null)
            {
                file = nurl.getURL().toString();
                if(file.indexOf("file:") == 0)
                    return;
            }
        }
        catch(MalformedURLException mue) { }
        // Encoded host names must be decoded before comparing, or every encoded host would
        // mismatch the plain remote host.
        urlHost = decodeHostname(hostname);
        String remoteUrlHost = ZaldatixConst.getRemoteHost();
        // When no remote host is known the method returns without throwing, so all hosts pass.
        if(remoteUrlHost != null && !remoteUrlHost.equalsIgnoreCase(urlHost))
        {
            file = "Security Exception, url host : " + urlHost + ", downloaded from : " + remoteUrlHost + " url: " + nurl.toString();
            if(Logger.isLogging());
            Logger.log("src/ZaldatixStatic.java", 236, Logger.Error, file);
            throw new SecurityException(file);
        }
    }

    // Hostnames starting with '.' are encoded: ".b" means base64, otherwise a position-shifted alphabet
    public static String decodeHostname(String hostName)
    {
        // Names not starting with '.' return unchanged; encoded names must have at least two
        // characters because charAt(1) selects the scheme, and the decoded text starts after those
        // two.
        String list = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-.";
        if(hostName.charAt(0) != '.')
            return hostName;
        char b = hostName.charAt(1);
        String decodedHost = "";
        if(b == 'b')
        {
            // Maps the host-safe characters back to base64 ones ('.' to '=', '-' to '+', '_' to
            // '/') before decoding.
            String str = hostName.substring(2);
            str = str.replace('.', '=');
            str = str.replace('-', '+');
            str = str.replace('_', '/');
            decodedHost = decodeBase64(str);
        } else
        {
            // Each character's index in list is shifted down by its position after the prefix,
            // wrapping below zero; for ".aBC", 'B' (index 1) shifts by 0 and stays 'B', while 'C'
            // (index 2) shifts by 1 to 'B'. Characters not in list are copied as they are.
            for(int i = 2; i < hostName.length(); i++)
            {
                char c = hostName.charAt(i);
                int n = list.indexOf(c);
                if(n < 0)
                    decodedHost = decodedHost + String.valueOf(c);
                else
                {
                    n -= i - 2;
                    if(n < 0)
                        n += list.length();
                    decodedHost = decodedHost + list.charAt(n);
                }
            }

        }
        return decodedHost;
    }
    /**
     * Decodes base64 into a String, skipping any character outside A-Z, a-z, 0-9, '+' and '/',
     * which also drops '=' padding; each full group of four symbols yields three characters.
     */
    public static String decodeBase64(String str)
    {
        int cntByte = -1;
        int j = 0;
        String decodedStr = "";
        String hexset = "0123456789ABCDEF";
        for(int i = 0; i < str.length(); i++)
        {
            char char1 = str.charAt(i);
            int decodedByte = 0;
            int curByte;
            if(Character.isUpperCase(char1))
                curByte = char1 - 65;
            else
            if(Character.isLowerCase(char1))
                curByte = char1 - 97 + 26;
            else
            if(Character.isDigit(char1))
                curByte = (char1 - 48) + 26 + 26;
            else
            if(char1 == '+')
                curByte = 62;
            else
            if(char1 == '/')
                curByte = 63;
            else
                continue;
            // cntByte counts accepted symbols only; the first of each four is held in j, and the
            // next three each combine j's leftover bits with the new symbol's top bits. For
            // "TWFu", T=19 and W=22 give 19<<2|22>>4 = 77, which is 'M'.
            cntByte++;
            switch(cntByte % 4)
            {
            case 0:
                j = curByte;
                continue;

            case 1:
                decodedByte = j << 2 | curByte >> 4;
                j = curByte & 0xf;
                break;

            case 2:
                decodedByte = j << 4 | curByte >> 2;
                j = curByte & 3;
                break;

            case 3:
                decodedByte = j << 6 | curByte >> 0;
                j = curByte & 0;
                break;

            default:
                break;
            }
            // Bytes outside printable ASCII, except CR and LF, are written as two uppercase hex
            // digits in angle brackets, so byte 0 becomes "<00>" and 200 becomes "<C8>".
            if((decodedByte < 32 || decodedByte > 126) && decodedByte != 13 && decodedByte != 10)
            {
                decodedStr = decodedStr + "<";
                decodedStr = decodedStr + hexset.charAt((decodedByte / 16) & 0xf);
                decodedStr = decodedStr + hexset.charAt((decodedByte / 1) & 0xf);
                decodedStr = decodedStr + ">";
            }
            else
		decodedStr = decodedStr + String.valueOf((char)decodedByte);
        }

        return decodedStr;
    }

    /**
     * Overload resolution is static, so this runtime check is what routes HTTP connections to the
     * cookie-aware overload below; other connections get the header unchanged.
     */
    public static void setRequestProperty(URLConnection connection, String p1, String p2)
    {
        if(connection instanceof HttpURLConnection)
        {
            setRequestProperty((HttpURLConnection)connection, p1, p2);
        } 
        else
        {
            connection.setRequestProperty(p1, p2);
        }
    }

    public static void setRequestProperty(HttpURLConnection connection, String p1, String p2)
    {
	// Only a Cookie header with a non-null value that lacks "DSID=" is rewritten; everything else
	// passes straight through.
	if(connection instanceof HttpURLConnection && "Cookie".equalsIgnoreCase(p1) && p2 != null && p2.indexOf("DSID=") < 0)
        {

            String newCookie = Util.getZaldatixDSID(true);
            if(newCookie != null)
            {
                // The value from Util.getZaldatixDSID(true) is placed before the caller's cookies,
                // which follow "; DSCK:"; with "X" and "a=1" the header becomes "X; DSCK:a=1". If
                // it returns null, the original value is set unchanged.
                p2 = newCookie + "; DSCK:" + p2;
                if(Logger.isLogging())
                    Logger.log("src/ZaldatixStatic.java", 354, Logger.Info, "setRequestProperty - dsid cookie found  ");
            } else
            if(Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 356, Logger.Info, "setRequestProperty - dsid cookie not found  ");
            connection.setRequestProperty(p1, p2);
        } else
        {
            connection.setRequestProperty(p1, p2);
        }
    }

    /**
     * Evaluates s in the page by wrapping it as eval(DanaEvalStrange('...')); any exception from
     * the bridge is logged and turned into a null result.
     */
    public static Object jsEval(JSObject jso, String s)
    {
        // Original tabs become spaces first, so after CR and LF are turned into tabs every tab in
        // s1 stands for a line break and the single-quoted literal holds no raw newline.
        String s1 = s.replace('\t', ' ');
        s1 = s1.replace('\n', '\t');
        s1 = s1.replace('\r', '\t');
        // Only when ",DanaInfo=" appears past index 0, the first ",CT=txt+" loses its
        // seven-character ",CT=txt" and keeps the '+': "a,DanaInfo=x,CT=txt+y" becomes
        // "a,DanaInfo=x+y".
        if(s1.indexOf(",DanaInfo=") > 0)
        {
            int idx = s1.indexOf(",CT=txt+");
            if(idx > 0)
                s1 = s1.substring(0, idx) + s1.substring(idx + 7, s1.length());
        }
        try
        {
            // Quotes and backslashes are escaped so s1 stays one literal inside the generated
            // expression.
            String exp = "eval(DanaEvalStrange('" + escapeJsString(s1) + "'))";
            if(Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 376, Logger.Info, "[JavaScript] jsEval: " + exp);
            return jso.eval(exp);
        }
        catch(Exception exc)
        {
            if(Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 380, Logger.Info, "jsEval exception: " + exc.getMessage());
            return null;
        }
    }

    /**
     * Returns null for a null jso; otherwise each String argument has its CT markers stripped, in
     * three spellings (plain, uppercase and lowercase percent-encoded), before jso.call runs with
     * the same array.
     */
    public static Object jsCall(JSObject jso, String s, Object objs[])
    {
        if(Logger.isLogging())
            Logger.log("src/ZaldatixStatic.java", 387, Logger.Info, "[JavaScript] jso: " + jso + " jsCall: " + s + ": " + (objs != null ? objs.length : 0));
        if(jso == null)
            return null;
        if(objs != null)
        {
            for(int i = 0; i < objs.length; i++)
            {
                Object obj = objs[i];
                if(obj instanceof String)
                {
                    // Each pair is a DanaInfo marker and the CT text removed after it, in one
                    // spelling: plain, uppercase percent-encoded and lowercase percent-encoded.
                    String strReplace[][] = {
                        {
                            ",DanaInfo=", ",CT=txt"
                        }, {
                            "%2CDanaInfo%3D", "%2CCT%3Dtxt"
                        }, {
                            "%2cDanaInfo%3d", "%2cCT%3dtxt"
                        }
                    };
                    String sDec = (String)obj;
                    boolean replaced = false;
                    int startIdx = 0;
                    if (Logger.isLogging())
                        Logger.log("src/ZaldatixStatic.java", 404, Logger.Info, "objs[" + i + "]: " + sDec);

                    // Each pass finds the first pair whose marker occurs at or after startIdx; it
                    // removes the following CT text, or skips past the marker if there is none,
                    // then starts again. The loop ends when no marker is left, so
                    // "p,DanaInfo=h,CT=txt/q" becomes "p,DanaInfo=h/q".
                    do
                    {
                        replaced = false;
                        for(int j = 0; j < strReplace.length; j++)
                        {
                            int tmpIdx = sDec.indexOf(strReplace[j][0], startIdx);
                            // A marker at index 0 is ignored, as is a missing one.
                            if(tmpIdx <= 0)
                                continue;
                            int tmpIdx2 = sDec.indexOf(strReplace[j][1], tmpIdx);
                            if(tmpIdx2 > 0)
                            {
                                sDec = sDec.substring(0, tmpIdx2) + sDec.substring(tmpIdx2 + strReplace[j][1].length(), sDec.length());
                                startIdx = tmpIdx2;
                            } else
                            {
                                startIdx = tmpIdx + strReplace[j][0].length();
                            }
                            replaced = true;
                            break;
                        }

                    } while(replaced);
                    // The stripped string replaces the caller's array element, so the caller sees
                    // the rewritten arguments after the call.
                    objs[i] = sDec;
                }
            }

        }
        return jso.call(s, objs);
    }

    /**
     * Logs and then delegates directly to the JSObject, as jsSetSlot does; neither rewrites its
     * arguments.
     */
    public static void jsRemoveMember(JSObject jso, String s)
    {
        if(Logger.isLogging())
            Logger.log("src/ZaldatixStatic.java", 442, Logger.Info, "[JavaScript] jsRemoveMember: " + s);
        jso.removeMember(s);
    }

    public static void jsSetSlot(JSObject jso, int slot, JSObject val)
    {
        if(Logger.isLogging())
            Logger.log("src/ZaldatixStatic.java", 447, Logger.Info, "[JavaScript] jsSetSlot: " + slot + ": " + val);
        jso.setSlot(slot, val);
    }

    /**
     * Reads of "cookie" are answered by the page's DanaGetCookie function in the window of the
     * first applet; any other member, or any failure along that path, falls through to a plain
     * getMember.
     */
    public static Object jsGetMember(JSObject jso, String s)
    {
        if(jso != null && s != null && s.equals("cookie"))
        {
            Applet applet = null;
            JSObject window = null;
            if(Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 456, Logger.Info, "[JavaScript] jsGetMember called with \"cookie\" member");
            try
            {
                applet = Util.getFirstApplet();
                if(applet == null)
                {
                    if(Logger.isLogging())
                    {}
                    Logger.log("src/ZaldatixStatic.java", 460, Logger.Error, "Failed to get the applet");
                }
                else
                {
                    window = JSObject.getWindow(applet);
                    if(window != null)
                    {
                        // Outside the Sun JVM the call is made by evaluating a fixed expression on
                        // window.document; on the Sun JVM jso itself is passed as the argument.
                        if(!Util.isSunJVM())
                        {
                            String exp = "DanaGetCookie(window.document);";
                            if(Logger.isLogging())
                                Logger.log("src/ZaldatixStatic.java", 472, Logger.Info, "Calling eval with: " + exp);
                            return window.eval(exp);
                        }
                        Object objs[] = new Object[1];
                        objs[0] = jso;
                        if(Logger.isLogging())
                            Logger.log("src/ZaldatixStatic.java", 476, Logger.Info, "Calling DanaGetCookie");
                        return window.call("DanaGetCookie", objs);
                    }
                    if(Logger.isLogging())
                    {}
                    Logger.log("src/ZaldatixStatic.java", 466, Logger.Error, "Failed to get the window");
                }
            }
            catch(Exception e)
            {
                if(Logger.isLogging())
                {}
                Logger.log("src/ZaldatixStatic.java", 481, Logger.Error, "[JavaScript] jsGetMember exception while calling DanaGetCookie: " + e);
            }
        }
        if(jso != null && s != null && Logger.isLogging())
            Logger.log("src/ZaldatixStatic.java", 489, Logger.Info, "[JavaScript] jsGetMember: get member " + s + " on object " + jso.toString());
        // jso must be non-null here; the null checks above only guard the logging.
        return jso.getMember(s);
    }

    /**
     * Writes to "cookie" go through the page's DanaPutCookie function with a third argument of 0;
     * failure to find the applet or window, or an exception, falls back to a plain setMember.
     */
    public static void jsSetMember(JSObject jso, String s, Object obj)
    {
        if(jso != null && s != null && s.equals("cookie"))
        {
            Applet applet = null;
            JSObject window = null;
            if(Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 500, Logger.Info, "[JavaScript] jsSetMember called with \"cookie\" member");
            try
            {
                applet = Util.getFirstApplet();
                if(applet == null)
                {
                    if(Logger.isLogging())
                    {}
                    Logger.log("src/ZaldatixStatic.java", 504, Logger.Error, "Failed to get the applet");
                }
                else
                {
                    window = JSObject.getWindow(applet);
                    if(window != null)
                    {
                        if(!Util.isSunJVM())
                        {
                            // The cast makes a non-String value throw ClassCastException, which
                            // the catch turns into the plain setMember fallback; a null value
                            // becomes the text "null". The log line hides the cookie value.
                            String exp = "DanaPutCookie(window.document, '" + escapeJsString(String.valueOf((String)obj)) + "', 0);";
                            if(Logger.isLogging())
                                Logger.log("src/ZaldatixStatic.java", 517, Logger.Info, "Calling eval with: DanaPutCookie(window.document, <cookie>, 0);");
                            window.eval(exp);
                        } else
                        {
                            Object objs[] = new Object[3];
                            objs[0] = jso;
                            objs[1] = obj;
                            objs[2] = new Integer(0);
                            if(Logger.isLogging())
                                Logger.log("src/ZaldatixStatic.java", 522, Logger.Info, "Calling DanaPutCookie with cookie <hidden>");
                            // On the Sun JVM the original value is passed unconverted with jso and
                            // Integer 0.
                            window.call("DanaPutCookie", objs);
                        }
                        // Returning here keeps the plain setMember below from also writing the
                        // cookie.
                        return;
                    }
                    if(Logger.isLogging())
                    {}
                    Logger.log("src/ZaldatixStatic.java", 510, Logger.Error, "Failed to get the window");
                }
            }
            catch(Exception e)
            {
                if(Logger.isLogging())
                {}
                Logger.log("src/ZaldatixStatic.java", 528, Logger.Error, "[JavaScript] jsSetMember exception while calling DanaPutCookie: " + e);
            }
        }
        if(jso != null && s != null && obj != null && Logger.isLogging())
            Logger.log("src/ZaldatixStatic.java", 536, Logger.Info, "[JavaScript] jsSetMember: set member " + s + " to value " + obj + " on object " + jso.toString());
        jso.setMember(s, obj);
    }

    /**
     * Reports whether invokeMethod would divert m; it matches the same three JSObject signatures
     * in Method.toString(), where indexOf must be above 0 because the text starts with modifiers
     * and the return type.
     */
    public static boolean isInvokeOverridden(Method m)
    {
        if(m.toString().indexOf("netscape.javascript.JSObject.eval(java.lang.String)") > 0 || m.toString().indexOf("netscape.javascript.JSObject.getMember(java.lang.String)") > 0 || m.toString().indexOf("netscape.javascript.JSObject.getWindow") > 0)
        {
            if(Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 552, Logger.Info, "isInvokeOverridden: will override call to " + m.toString());
            return true;
        } else
        {
            if(Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 557, Logger.Info, "isInvokeOverridden: not overriding call to " + m.toString());
            return false;
        }
    }

    /**
     * Stands in for Method.invoke: JSObject.eval and getMember go to jsEval and jsGetMember,
     * getWindow may swap its applet argument, and every other method is invoked unchanged.
     */
    public static Object invokeMethod(Method m, Object obj, Object args[])
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
    {
        if(Logger.isLogging())
            try
            {
		if(Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 570, Logger.Info, "invokeMethod: " + m + " : " + obj + " : " + (args != null ? args.length : 0));
            }
            catch(Exception exc)
            {
		if(Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 573, Logger.Info, "invokeMethod: " + m + " : (null) : " + (args != null ? args.length : 0));
            }
        // Matching uses the method's string form, so any class whose method text contains these
        // signatures is treated the same way.
        String s = m.toString();
        if(s.indexOf("netscape.javascript.JSObject.eval(java.lang.String)") > 0)
            return jsEval((JSObject)obj, (String)args[0]);
        if(s.indexOf("netscape.javascript.JSObject.getMember(java.lang.String)") > 0)
            return jsGetMember((JSObject)obj, (String)args[0]);
        // When the argument is neither applet subclass, control falls through to the plain invoke
        // below.
        if(s.indexOf("netscape.javascript.JSObject.getWindow") > 0)
        {
            Applet firstApplet = Util.getFirstApplet();
            // The getParameter probe tests whether the applet can answer; if it throws
            // NullPointerException, the first applet from Util.getFirstApplet is passed instead.
            // This overwrites the caller's args[0].
            if(args[0] instanceof ZaldatixApplet)
            {
                try
                {
                    ((Applet)args[0]).getParameter("zaldatix-code-base");
                }
                catch(NullPointerException e)
                {
                    args[0] = firstApplet;
                }
                return m.invoke(obj, (Applet)args[0]);
            }
            if(args[0] instanceof ZaldatixJApplet)
            {
                try
                {
                    ((JApplet)args[0]).getParameter("zaldatix-code-base");
                }
                catch(NullPointerException e)
                {
                    args[0] = firstApplet;
                }
                return m.invoke(obj, (Applet)args[0]);
            }
        }
        // args is passed as the whole varargs array, so the call keeps the caller's argument list.
        return m.invoke(obj, args);
    }

    /**
     * Splits on quote and backslash while keeping them as tokens, then prefixes each with a
     * backslash: it's becomes it\'s, and a\b becomes a\\b.
     */
    private static String escapeJsString(String in)
    {
        StringTokenizer tokenizer = new StringTokenizer(in, "\\'", true);
        StringBuffer out = new StringBuffer();
        while(tokenizer.hasMoreTokens()) 
        {
            String token = tokenizer.nextToken();
            if(token.compareTo("'") == 0)
                out.append("\\'");
            else
            if(token.compareTo("\\") == 0)
                out.append("\\\\");
            else
                out.append(token);
        }
        return out.toString();
    }

    /**
     * Every translateURL overload ends here; the handler argument is not used, and the result is
     * whatever ZaldatixURL.getURL() gives for the input.
     */
    public static URL translateURL(URL url, URLStreamHandler urlsh)
	throws MalformedURLException
    {
        if(Logger.isLogging())
            Logger.log("src/ZaldatixStatic.java", 627, Logger.Info, "translateURL:" + url.toString());
        ZaldatixURL nurl = new ZaldatixURL(url);
        return nurl.getURL();
    }
    
    /**
     * The string and component overloads only build a java.net.URL, so its MalformedURLException
     * reaches the caller before any translation.
     */
    public static URL translateURL(URL url)
	throws MalformedURLException 
    {
        return translateURL(url, (URLStreamHandler)null);
    }

    public static URL translateURL(String s)
	throws MalformedURLException
    {
        if(Logger.isLogging())
            Logger.log("src/ZaldatixStatic.java", 640, Logger.Info, "translateURL string: " + s);
        ZaldatixURL url = new ZaldatixURL(s);
        return url.getURL();
    }

    public static URL translateURL(String proto, String host, int port, String file)
	throws MalformedURLException
    {
        URL url = new URL(proto, host, port, file);
        return translateURL(url, (URLStreamHandler)null);
    }

    public static URL translateURL(String proto, String host, int port, String file, URLStreamHandler hdl)
	throws MalformedURLException
    {
        URL url = new URL(proto, host, port, file);
        return translateURL(url, hdl);
    }

    public static URL translateURL(String proto, String host, String file)
	throws MalformedURLException
    {
        URL url = new URL(proto, host, file);
        return translateURL(url, (URLStreamHandler)null);
    }

    public static URL translateURL(URL context, String spec)
	throws MalformedURLException
    {
        return translateURL(context, spec, (URLStreamHandler)null);
    }

    /**
     * With a null context, spec must be an absolute URL on its own; otherwise it is resolved
     * against the context's plain URL, not its translated form, and the result is then translated.
     */
    public static URL translateURL(URL context, String spec, URLStreamHandler hdl)
	throws MalformedURLException
    {
        if(Logger.isLogging())
            Logger.log("src/ZaldatixStatic.java", 668, Logger.Info, "translateURL u, s: " + context + ":" + spec);
        if(context == null)
        {
            URL url = new URL(spec);
            return translateURL(url, hdl);
        }
        ZaldatixURL nurl = new ZaldatixURL(context);
        if(spec==null){
        	throw new MalformedURLException("URL spec is null");
        }
        // A null spec is rejected above because new URL(URL, String) cannot resolve it.
        URL _url = new URL(nurl.getPlainURL(),spec);
        return translateURL(_url,hdl);
    }

    /**
     * Receive-side packets need no address, so the buffer is wrapped as given.
     */
    public static DatagramPacket translateDatagramPacket(byte p[], int len)
    {
        return new DatagramPacket(p, len);
    }

    /**
     * The address is looked up again by host name; an UnknownHostException becomes SocketException
     * so callers see the usual socket error type.
     */
    public static DatagramPacket translateDatagramPacket(byte p[], int len, ZaldatixInetAddress na, int port)
	throws SocketException
    {
        try {
            return new DatagramPacket(p, len, InetAddress.getByName(na.getHostName()), port);
        }
        catch (UnknownHostException e) {
            throw new SocketException("DatagramPacket UnknownHost");
        }
    }

    /**
     * A failed host lookup is logged and the packet's address is left unchanged.
     */
    public static void setAddress(DatagramPacket dp, ZaldatixInetAddress na)
    {
      try {
        dp.setAddress(InetAddress.getByName(na.getHostName()));
      }
      catch (UnknownHostException e) {
        if(Logger.isLogging())
          {}
        Logger.log("src/ZaldatixStatic.java", 706, Logger.Error, "UnknownHostException for host " + na.getHostName() + " while setting " + "DatagramPacket address");

      }
    }

    /**
     * These two overloads add nothing to ServerSocket; the third resolves the bind address by host
     * name and reports failure as IOException.
     */
    public static ServerSocket translateServerSocket(int port)
        throws IOException
    {
        return new ServerSocket(port);
    }

    public static ServerSocket translateServerSocket(int port, int backlog)
        throws IOException
    {
        return new ServerSocket(port,backlog);
    }

    public static ServerSocket translateServerSocket(int port, int backlog, ZaldatixInetAddress na)
		throws IOException
    {
    	try {
        	return new ServerSocket(port,backlog, InetAddress.getByName(na.getHostName()));
    	}
        catch (UnknownHostException e) {
        	throw new IOException("ServerSocket UnknownHost");
        }
    }

    /**
     * Wraps the packet's source address for callers that work with ZaldatixInetAddress.
     */
    public static ZaldatixInetAddress getAddress(DatagramPacket dp)
    {
        return new ZaldatixInetAddress(dp.getAddress());
    }

    /**
     * Resolves through the class, then translates the result unless it already contains
     * "DanaInfo"; a translation failure is logged and null is returned.
     */
    public static URL getResource(Class aClass, String resource)
    {


        URL url = aClass.getResource(resource);

        if (url != null && url.toString().indexOf("DanaInfo") < 0) 
        {
            try 
            {
                url = translateURL(url);
            }
            catch (MalformedURLException e) {
                if (Logger.isLogging())
                {

                }
                Logger.log("src/ZaldatixStatic.java", 746, Logger.Error, "Malformed url in getResource: " + e);
                url = null;
            }

        }
        return url;
    }

    public static InputStream getResourceAsStream(ClassLoader cl, String resource)
    {
        return getResourceAsStreamImpl(cl, resource, true);
    }

    /**
     * Tries the translated resource URL first and opens it directly; if no URL is found or opening
     * fails, the loader's own getResourceAsStream is used only when delegateToJvm is true,
     * otherwise null is returned.
     */
    public static InputStream getResourceAsStreamImpl(ClassLoader cl, String resource, boolean delegateToJvm)
    {
        InputStream stream = null;
        // Passing false returns the translated URL itself instead of asking cl to look up its file
        // part.
        URL resourceUrl = getResource(cl, resource, false);

        if (resourceUrl != null)
        {
            if (Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 764, Logger.Info, "Getting resource stream from " + resourceUrl.toString());
            try {
                stream = resourceUrl.openStream();
                if (Logger.isLogging())
                    Logger.log("src/ZaldatixStatic.java", 767, Logger.Info, "Got stream: " + stream);
                return stream;
            }
            catch (Exception e) {
                if (Logger.isLogging())
                    Logger.log("src/ZaldatixStatic.java", 771, Logger.Info, "Failed to open a stream to " + resourceUrl.toString() + ": " + e);
            }
        }
        if (delegateToJvm)
        {
            stream = cl.getResourceAsStream(resource);
        }
        return stream;
    }

    public static URL getResource(ClassLoader cl, String resource)
    {
        return getResource(cl, resource, true);
    }

    /**
     * Relative names are tried on cl first; absolute names, or relative ones cl cannot find, are
     * resolved by Util.resolveResource and translated. With tryGetResource the translated URL's
     * file part is looked up on cl again, and that lookup can return null.
     */
    public static URL getResource(ClassLoader cl, String resource, boolean tryGetResource)
    {
        URL url = null;
        if (isRelativeUrl(resource))
        {
            url = cl.getResource(resource);
            if (url != null)
            {
                return url;
            }
        }
        if (Logger.isLogging())
            Logger.log("src/ZaldatixStatic.java", 801, Logger.Info, "getResource Resolving resource: " + resource);
        // escape resource if we are on sun jvm
        if (Util.isSunJVM()) 
        {
           // On the Sun JVM the name is passed to Util.uriEscape with "?=" before resolving.
           resource = Util.uriEscape(resource,"?=");
        }

        url = Util.resolveResource(resource);
        if (url != null)
        {
            if (Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 809, Logger.Info, "Resolved resource URL: " + url.toString());
            try
            {
                url = ZaldatixStatic.translateURL(url);
                if (!tryGetResource)
                {
                    return url;
                }
                String file = url.getFile();
                // Only the path and query of the translated URL reach the loader, not the host.
                return cl.getResource(file);
            }
            catch (MalformedURLException e)
            {
                return null;
            }

        }
        else
        {
            if (Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 819, Logger.Info, "Failed to resolve resource: " + resource);
        }
        return url;
    }

    /**
     * Relative names are tried on cl first and a miss is only logged; then the name is resolved
     * and translated, and the translated URL's file part is passed to cl.loadClass as the class
     * name. Any path that finds nothing ends in ClassNotFoundException.
     */
    public static Class loadClass(ClassLoader cl, String cls) throws ClassNotFoundException
    {
        if (ZaldatixStatic.isRelativeUrl(cls))
        {
            try
            {
                return cl.loadClass(cls);
            }
            catch (ClassNotFoundException e)
            {
                if (Logger.isLogging())
                    Logger.log("src/ZaldatixStatic.java", 833, Logger.Info, "Class not found for " + cls);
            }
        }

        if (Logger.isLogging())
            Logger.log("src/ZaldatixStatic.java", 841, Logger.Info, "loadClass resolving resource: " + cls);

        URL url = Util.resolveResource(cls);
        if (url != null)
        {
            if (Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 846, Logger.Info, "Resolved class name to URL: " + url.toString());
            String file;
            try
            {
                url = ZaldatixStatic.translateURL(url);
                file = url.getFile();
                // A ClassNotFoundException from this call reaches the caller directly instead of
                // the generic one below.
                return cl.loadClass(file);
            }
            catch (MalformedURLException e)
            {
                url = null;
            }
        }
        else
        {
            if (Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 855, Logger.Info, "Failed to resolve class name: " + cls);
        }
        throw new ClassNotFoundException("Failed to find class: " + cls);
    }

    /**
     * A name counts as relative unless it starts with '/', "../", "http:", "https:" or "jar:";
     * resource must be non-empty, since charAt(0) is read first.
     */
    private static boolean isRelativeUrl(String resource)
    {
        if ((resource.charAt(0) != '/') && 
            (!resource.startsWith("../")) && 
            (!resource.startsWith("http:")) && 
            (!resource.startsWith("https:")) &&
            (!resource.startsWith("jar:")))
        {
            return true;
        }
        return false;
    }

    /**
     * Replaces each '.' with the three characters "%2f"; "a.b" becomes "a%2fb".
     */
    private static String encodeDots(String s)
    {
        StringBuffer out = new StringBuffer("");
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '.')
            {
                out.append("%2f");
            }
            else 
            {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String insertDanaInfo(String file)
    {
        // no slashes - nothing to insert
        if (file.indexOf("/") < 0)
        {
            return file;
        }
        // already has zaldatix info - we're done
        if (file.indexOf(",DanaInfo=") >= 0)
        {
            return file;
        }
        // The remote host from ZaldatixConst must be non-null here, because encodeDots reads its
        // length.
        String curDS = ZaldatixConst.getRemoteHost();
        String encodedDS = encodeDots(curDS);
        String neoSubstr = ",DanaInfo=" + encodedDS + ",CT=java+";
        // The marker goes before the last slash; with remote host "a.b", "com/x/Msgs" becomes
        // "com/x,DanaInfo=a%2fb,CT=java+/Msgs".
        int slashIdx = file.lastIndexOf('/');
        return file.substring(0, slashIdx) + neoSubstr + file.substring(slashIdx);
    }

    /**
     * Outside the Sun JVM the lookup skips class loaders; otherwise it uses the applet class
     * loader from Util. The overload below with a locale differs only in not using
     * Locale.getDefault().
     */
    public static ResourceBundle getBundle(String name)
        throws MissingResourceException
    {
        if (!isSunJvm())
        {
            return getBundleNoClassLoader(name, Locale.getDefault());
        }

        return getBundle(name, Locale.getDefault(), Util.getAppletClassLoader());
    }

    public static ResourceBundle getBundle(String name, Locale locale)
        throws MissingResourceException
    {
        if (!isSunJvm())
        {
            return getBundleNoClassLoader(name, locale);
        }

        return getBundle(name, locale, Util.getAppletClassLoader());
    }

    /**
     * On the isSunJVM path, each loader is wrapped once in a ZaldatixClassLoader and cached by
     * identity. Hashtable rejects a null key, so loader must be non-null there. Entries are never
     * removed, which keeps every cached loader referenced.
     */
    public static ResourceBundle getBundle(String name, Locale locale, ClassLoader loader)
        throws MissingResourceException
    {
        ResourceBundle ret = null;
        ZaldatixClassLoader nloader = null;
        // The wrapper is created only on a cache miss; if its constructor throws, nothing is
        // cached and this call takes the plain-loader path below.
        if (isSunJvm())
        {
            nloader = (ZaldatixClassLoader)loaderCache.get(loader);
            if (nloader == null)
            {
                if (Logger.isLogging())
                    Logger.log("src/ZaldatixStatic.java", 943, Logger.Info, "Creating a new ZaldatixClassLoader");
                try 
                {
                    nloader = new ZaldatixClassLoader(loader);
                    loaderCache.put(loader, nloader);
                }
                catch (Exception e)
                {
                    if (Logger.isLogging())
                        Logger.log("src/ZaldatixStatic.java", 949, Logger.Info, "Failed to create a ZaldatixClassLoader: " + e);
                    nloader = null;
                }
            }
            else
            {
                if (Logger.isLogging())
                    Logger.log("src/ZaldatixStatic.java", 953, Logger.Info, "Using existing loader");
            }
        }

        // Without a wrapper the name is tried as given when relative, and then with the DanaInfo
        // marker inserted, which lets MissingResourceException reach the caller if both fail.
        if (nloader == null)
        {
            if (isRelativeUrl(name))
            {
                try
                {
                    ret = ResourceBundle.getBundle(name, locale, loader);
                }
                catch (MissingResourceException e)
                {
                    ret = null;
                }
            }
            if (ret == null)
            {
                name = insertDanaInfo(name);
                ret = ResourceBundle.getBundle(name, locale, loader);
            }
            return ret;
        }
        ResourceBundle bundle = ResourceBundle.getBundle(name, locale, nloader);
        if (bundle != null)
        {
            if (Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 976, Logger.Info, "getBundle succeeded for " + name);
        }
        else
        {
            if (Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 978, Logger.Info, "getBundle returned null for " + name);
        }
        return bundle;
    }

    private static boolean isSunJvm()
    {
        return Util.isSunJVM();
    }

    /**
     * Same two-step lookup as the plain-loader path of getBundle, using the caller's class loader
     * context: the name as given when relative, then the marker-inserted name, whose failure
     * propagates.
     */
    public static ResourceBundle getBundleNoClassLoader(String name, Locale locale)
        throws MissingResourceException
    {
        ResourceBundle ret = null;
        if (isRelativeUrl(name))
        {
            try
            {
                ret = ResourceBundle.getBundle(name, locale);
            }
            catch (MissingResourceException e)
            {
                ret = null;
            }
        }
        if (ret == null)
        {
            name = insertDanaInfo(name);
            ret = ResourceBundle.getBundle(name, locale);
        }
        return ret;
    }


    /**
     * MAYSCRIPT is matched ignoring case, but the "zaldatix-" prefix is case-sensitive.
     */
    public static boolean isDSParam(String name)
    {
        if (name.equalsIgnoreCase("MAYSCRIPT"))
            return true;
        else if (name.startsWith("zaldatix-"))
            return true;
        else
            return false;
    }

    /**
     * Delegates with a null target, which makes the call below use the single-argument
     * showDocument.
     */
    public static void showDocument(AppletContext appCtx, URL url)
    {
        showDocument(appCtx, url, null);
        return;
    }

    public static void showDocument(AppletContext appCtx, URL url, String target)
    {
        try
        {
            if (Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 1040, Logger.Info, "Show document " + url + " : " + target);
            String strUrl = url.toString();
            // URLs that already carry ",DanaInfo=" are not translated again.
            if (strUrl.indexOf(",DanaInfo=") < 0)
            {
                url = ZaldatixStatic.translateURL(url);
                strUrl = url.toString();
            }
            if (Logger.isLogging())
                Logger.log("src/ZaldatixStatic.java", 1047, Logger.Info, "URL is: " + url);
            // The seven characters ",CT=txt" are cut out at their first occurrence past index 0,
            // so the browser gets the URL without that marker.
            int idx = strUrl.indexOf(",CT=txt");
            if (idx > 0)
            {
                String str = strUrl.substring(0, idx) + strUrl.substring(idx + 7, strUrl.length());
                url = new URL(str);
            }
            if (target != null)
                appCtx.showDocument(url, target);
            else
                appCtx.showDocument(url);
        }
        catch (Exception e)
        {
            // Any failure, including a malformed URL after the cut, is only logged and no document
            // is shown.
            Logger.log("src/ZaldatixStatic.java", 1058, e);
        }
    }
}
