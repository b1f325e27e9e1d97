package com.zaldatix;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Base64;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * NTLM messages for proxy authentication, in the base64 form of a Proxy-Authorization header.
 */
public class NtlmAuthenticator
{
    /**
     * @param nonce the base64 type 2 challenge of the proxy, or null to start the exchange
     * @return the base64 type 1 message when nonce is null, else the type 3 answer to nonce
     */
    public static String createAuthResponse(String nonce, String user, String password, String host, String domain)
            throws GeneralSecurityException
    {
        if (nonce == null) {
            return Base64.getEncoder().encodeToString(new Type1Message(Type1Message.getDefaultFlags(), domain, host).toByteArray());
        }
        try {
            Type2Message challenge = new Type2Message(Base64.getDecoder().decode(nonce.trim()));
            Type3Message answer = new Type3Message(challenge, password, domain, user, host, Type3Message.getDefaultFlags(challenge));
            return Base64.getEncoder().encodeToString(answer.toByteArray());
        } catch (IOException | IllegalArgumentException e) {
            throw new GeneralSecurityException("Invalid NTLM challenge: " + e.getMessage(), e);
        }
    }
}
