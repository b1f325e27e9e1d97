/*
 * Reports start and stop events to a server script. Each method opens a connection through
 * Util.openURL, posts a form body with action and type, and reads only the response content type.
 * Failures are passed to Logger.
 */
package com.zaldatix;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class Accounting {
    public static void sendStart(String urid) {
	System.out.println("Accounting.sendStart( String type \"" +
			   urid + "\" )");

	URLConnection uc = Util.openURL("/home/norefr.cgi",
					true , true);
	// A null connection ends the call quietly, without the final sent message.
	if (uc == null) {
	    return;
	}
	try {
	    OutputStream os = uc.getOutputStream();
	    // Example: urid vpn gives the body action=start&type=vpn; the value is sent as given.
	    byte[] data = ("action=start" + "&type=" + urid).getBytes();
	    os.write(data);
	    os.close();
	    // Fetching the input stream makes the connection deliver the response; its body is never
	    // read.
	    InputStream is = uc.getInputStream();
	    String ct = uc.getContentType();
	    System.out.println("Get ct: " + ct);
	    is.close();
	} catch (Exception e) {
	    Logger.log("src/Accounting.java", 26, e);
	}
	System.out.println("Sent accounting start");
    }

    public static void sendStop(String urid) {
	System.out.println("Accounting.sendStop( String type \"" +
			   urid + "\" )");

	URLConnection uc = Util.openURL("/home/norefr.cgi",
					true , true);
	if (uc == null) {
	    return;
	}
	try {
	    OutputStream os = uc.getOutputStream();
	    byte[] data = ("action=stop" +"&type=" + urid ).getBytes();
	    os.write(data);
	    os.close();
	    InputStream is = uc.getInputStream();
	    String ct = uc.getContentType();
	    System.out.println("Get ct: " + ct);
	    is.close();
	} catch (Exception e) {
	    Logger.log("src/Accounting.java", 46, e);
	}
	System.out.println("Sent accounting stop");
    }
}
