/*
 * Shared setup for the gateway tests. start builds the argument list, starts the server and then
 * sets the global state the library and the JVM read, and certMd5 computes the fingerprint that
 * start hands to Util.
 */
package com.zaldatix;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;

import gateway.Gateway;

/**
 * Starts the gateway stand-in on 127.0.0.1:443 with the build's certificate and points the
 * library at it: host "localhost", the certificate trusted by its MD5 (the tunnel) and through
 * javax.net.ssl.trustStore (the URL calls).
 */
class GatewayFixture {

    /**
     * Can be overridden with the gateway.keystore property. The same file is the server's key
     * store and the client's trust store, and both are opened with the same password.
     */
    static final String KEYSTORE = System.getProperty("gateway.keystore", "target/gateway.p12");

    static Gateway start(String... options) throws Exception {
        // The key store option comes first and the caller's options follow, so a caller may pass a
        // second "--keystore".
        String[] args = new String[options.length + 2];
        args[0] = "--keystore";
        args[1] = KEYSTORE;
        System.arraycopy(options, 0, args, 2, options.length);
        Gateway gateway = new Gateway(args);
        // These are JVM-wide settings, set after the server starts and before any connection the
        // tests make.
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        ZaldatixConst.setHost("localhost");
        Util.setCertHash(certMd5());
        return gateway;
    }

    static String certMd5() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, "changeit".toCharArray());
        }
        // MD5 over the encoded certificate under the alias "gateway", written as lowercase hex.
        // Its 16 bytes give 32 characters, because %02x keeps the leading zero of each byte.
        byte[] digest = MessageDigest.getInstance("MD5").digest(keys.getCertificate("gateway").getEncoded());
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
