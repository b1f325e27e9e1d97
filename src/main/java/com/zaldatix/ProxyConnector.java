/*
 * Opens a TCP socket to an HTTP proxy and sends CONNECT requests asking it to tunnel to a remote
 * host, making at most three attempts. A 407 reply that carries no NTLM challenge token makes it
 * prompt the user through ProxyAuthDialog and reconnect. Later requests carry a Basic header or,
 * when the proxy offered NTLM, an NTLM header built from the token in the previous reply.
 * readResponseHeaders, parseStatusCode, hasNtlmChallenge and extractNonce turn each reply into a
 * status and choose the next attempt's auth mode. The credentials and the NTLM flag are static, so
 * they carry over into later connect calls.
 */
package com.zaldatix;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import sun.net.www.protocol.http.HttpURLConnection;

class ProxyConnector {

    /**
     * Set from the latest reply inside connect, and still holds the last call's value when the
     * next call starts.
     */
    private static boolean useNtlm = false;
    /**
     * Static, so once entered the credentials go out on the first attempt of every later connect
     * call without a new prompt.
     */
    private static String proxyUser = null;
    private static String proxyPassword = null;
   
/**
 * Returns the socket once the proxy answers 200, positioned just after the reply headers so the
 * tunnelled bytes follow. Returns null after three attempts without a 200. Any status other than
 * 200 or 407 throws IOException from parseStatusCode.
 */
public static Socket connect(String proxyName,
                             int proxyPort,
                             String remoteHostName,
                             int remotePort)
 throws IOException
	{
	    Socket sock = null;
        // The post-decrement in the loop test allows exactly three passes: the values 3, 2 and 1
        // enter the loop, and 0 stops it.
        int maxAttemptsLeft = 3;
        String nonce = null;
        int statusCode = -1;
        sock = new Socket(proxyName, proxyPort);
        OutputStream os = sock.getOutputStream();

        while ((statusCode != 200) && (maxAttemptsLeft-- > 0))
        {
            String request = "CONNECT " + remoteHostName + ":" + remotePort + " HTTP/1.1\r\n" +
                "User-Agent: " + HttpURLConnection.userAgent + "\r\n" +
                "Host: " + remoteHostName;

            // Only a 407 that brought no NTLM token leads to a prompt. Once a nonce is held, the
            // next request goes out on the same socket, so the NTLM exchange stays on one
            // connection.
            if ((statusCode == 407) && (nonce == null))
            {

                ProxyAuthDialog pad = new ProxyAuthDialog();
                pad.promptCredentials();
                proxyUser = pad.username;
                proxyPassword = pad.password;

                // open a fresh connection for the attempt with credentials
                sock.close();
                sock = new Socket(proxyName, proxyPort);
                os		  = sock.getOutputStream();

            }

            // With no user, or an empty one, the request is sent without a Proxy-Authorization
            // header.
            if ((proxyUser != null) && (proxyUser.length() > 0))
            {

                // Ends the Host line so that the auth header follows on its own line.
                request += "\r\n";

                String proxyAuthHeader = null;
                if (useNtlm)
                {
                    if (Logger.isLogging()) { 
                        Logger.log("src/ProxyConn.java", 56, Logger.Info, "sending proxy auth: NTLM");
                    }
                    proxyAuthHeader = buildAuthHeader(proxyUser, proxyPassword, nonce, false);
                }
                else
                {
                    if (Logger.isLogging()) { 
                        Logger.log("src/ProxyConn.java", 61, Logger.Info, "sending proxy auth: BASIC");
                    }
                    proxyAuthHeader = buildAuthHeader(proxyUser, proxyPassword, null, true);
                }

                request += proxyAuthHeader;
            }

            // Ends the last header line and adds the blank line that ends the request.
            request += "\r\n\r\n";

            byte[] requestBytes;
            try
            {
                // If the JVM does not support this charset name, the platform default encoding is
                // used instead.
                requestBytes = request.getBytes("ASCII7");
            }
            catch(UnsupportedEncodingException e)
            {
                requestBytes = request.getBytes();
            }

            os.write(requestBytes);
            os.flush();

            // Reads up to the blank line; for a 407 it also drains the body so this socket can
            // carry the next request.
            List response = readResponseHeaders(sock);
            statusCode = parseStatusCode(response);
            if (statusCode == 200)
            {
                return sock;
            }

            // Recomputed on every non-200 reply, so a reply without an NTLM challenge switches the
            // next attempt back to Basic.
            useNtlm = hasNtlmChallenge(response);
            if (useNtlm)
            {
                // take the NTLM challenge from the response for the next attempt
                nonce = extractNonce(response);
            }

        } // loop

        return null; // all attempts failed
    }

    /**
     * Builds one header line without a trailing CRLF. For Basic, user "bob" and password "pw" give
     * the Base64 of the bytes of "bob:pw" in the platform default charset. For NTLM, a user
     * written as DOM\bob is split into domain "DOM" and name "bob"; without a backslash the domain
     * stays null. If the NTLM response cannot be computed, the error is logged and the header goes
     * out with an empty token.
     */
    private static String buildAuthHeader(String pUser, String pPassword, String nonce, boolean isBasic)
    {
        String header;
        if (isBasic)
        {
            final String PADB64 = "Proxy-Authorization: Basic ";
            header = (new StringBuilder(PADB64).append(java.util.Base64.getEncoder().encodeToString((pUser + ":" + pPassword).getBytes()))).toString();
        }
        else
        {
            String userName = pUser;
            String domain = null;

            // user may be given as DOMAIN\\user
            int idx = pUser.indexOf("\\");
            if (idx != -1)
            {
                userName = pUser.substring(idx+1, pUser.length());
                domain = pUser.substring(0, idx);
                if (Logger.isLogging()) { 
                    Logger.log("src/ProxyConn.java", 113, Logger.Info, "user = " + userName + " domain = " + domain);
                }
            }

            String ntlmDigest = "";
            try{
                // The fixed string "my_host" is passed as the host argument.
                ntlmDigest = NtlmAuthenticator.createAuthResponse(nonce, userName, pPassword, "my_host", domain);
            }catch(GeneralSecurityException ex){
                Logger.log("src/ProxyConn.java", 122, Logger.Error, "NTLM authentication exception: " + ex);
            }
            header = (new StringBuilder("Proxy-Authorization: NTLM ")).append(ntlmDigest).toString();
        }
        return header;

    }

	/**
	 * Returns the reply's header lines, status line first, without the empty line that ends them.
	 * The list is empty if the stream ends before any line. Only Content-Length is parsed,
	 * case-insensitively; without it the length stays 0 and nothing is drained. A non-numeric
	 * value makes Integer.parseInt throw NumberFormatException.
	 */
	private static List readResponseHeaders(Socket sock)
		throws IOException
	{
		List response = new ArrayList();
		InputStream is = sock.getInputStream();
		// read unbuffered, so nothing after the reply is taken from the socket
		DataInputStream rd = new DataInputStream(is);

		String responseHeader;
		int length = 0;
		while((responseHeader = rd.readLine()) != null)
		{
		    if (responseHeader.length() == 0) break;
		    response.add(responseHeader);
		    if (responseHeader.regionMatches(true, 0, "Content-Length:", 0, 15))
		        length = Integer.parseInt(responseHeader.substring(15).trim());
		}
		// skip the body of a 407, so the next reply on this socket starts at its status line
		if ((response.size() > 0) && (((String) response.get(0)).indexOf(" 407") > 0))
		    rd.readFully(new byte[length]);
		return response;
	}
    
	/**
	 * Takes the three characters after the first space: "HTTP/1.1 407 Proxy Authentication
	 * Required" gives idx 8 and the code "407". A reply that does not start with "HTTP/1.", and
	 * every code other than 200 and 407, becomes an IOException, so connect only loops again on
	 * 407.
	 */
	private static int parseStatusCode(List response)
		throws IOException
	{
        int statusCode;
        String firstResponseHeader = (String) response.get(0);

        if (Logger.isLogging()) { 
            Logger.log("src/ProxyConn.java", 154, Logger.Info, "Proxy reply = " + firstResponseHeader);
        }

        final String expHttp = "HTTP/1.";
        if (!firstResponseHeader.startsWith(expHttp))
        {
            throw new IOException("Unexpected proxy response: " + firstResponseHeader);
        }

        int idx = firstResponseHeader.indexOf(" ");
        statusCode = Integer.valueOf(firstResponseHeader.substring(idx + 1, idx + 4));

        // 200 (connected) and 407 (proxy auth required) are handled by the caller
        if ((statusCode == 200) || (statusCode == 407))
            return statusCode;

        throw new IOException("Unable to connect to proxy. Proxy returns \"" + firstResponseHeader + "\"");
	}

    /**
     * Matches by prefix, so a bare "Proxy-Authenticate: NTLM" line counts, and so does one
     * followed by a token. The match is case-sensitive.
     */
    private static boolean hasNtlmChallenge(List response)
    {
        final String AUTH_MARKER = "Proxy-Authenticate: NTLM";
        for (int i = 0; i < response.size(); ++i)
        {
            if (((String)response.get(i)).startsWith(AUTH_MARKER))
                return true;
        }
        return false;
    }

	/**
	 * Returns the text after "Proxy-Authenticate: NTLM " on the first line that has it. A bare
	 * NTLM line without the space and token does not match; in that case the miss is logged and
	 * null is returned.
	 */
	private static String extractNonce(List response) {
	    final String NONCE_MARKER = "Proxy-Authenticate: NTLM ";
        int i = 0;
        for (; i < response.size(); ++i)
        {
            if (((String)response.get(i)).startsWith(NONCE_MARKER))
            {
                break;
            }
        }

        if (i == response.size())
        {
            Logger.log("src/ProxyConn.java", 200, Logger.Error, "Found no nonce!...");
            return null;
        }
        return ((String)response.get(i)).substring(NONCE_MARKER.length());
	}
}
