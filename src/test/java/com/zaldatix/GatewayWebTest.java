/*
 * Starts the Gateway once for the class with a log level, a read timeout, and files where it
 * records uploaded log text and accounting lines, then checks the library's side of each. Tests
 * that need other settings close the gateway and start it again. They restart it with the shared
 * options in a finally block so later tests see the usual setup. The output files are written by
 * the gateway rather than by the test thread, so holds polls them instead of reading once.
 */
package com.zaldatix;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import gateway.Gateway;

/** Log settings, log upload, accounting and ZaldatixConst.openURL against the gateway stand-in. */
public class GatewayWebTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static Gateway gateway;
    static File uploads, accounting;
    static String[] options;

    @BeforeClass
    public static void start() throws Exception {
        // Log files go under user.home, so it must be moved before anything logs.
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        uploads = new File(tmp.getRoot(), "uploads");
        accounting = new File(tmp.getRoot(), "accounting");
        // The library reads these values back as settings: the assertions below expect 65539 and
        // 4321.
        options = new String[] {"--log-level", "65539", "--read-timeout", "4321",
                "--upload-file", uploads.getPath(), "--accounting-file", accounting.getPath()};
        gateway = GatewayFixture.start(options);
    }

    @AfterClass
    public static void stop() throws Exception {
        gateway.close();
    }

    /** Waits up to 30 s for the file to hold the text. */
    static boolean holds(File file, String text) throws Exception {
        // 300 tries 100 ms apart; the file may not exist yet.
        for (int i = 0; i < 300; i++) {
            if (file.exists() && new String(Files.readAllBytes(file.toPath())).contains(text)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void logSettingsComeFromTheGateway() throws Exception {
        Logger.setConfigurationLevel(-1);
        // After level -1 the log level and read timeout match the values the gateway was started
        // with.
        assertEquals(65539, Util.getLogLevel());
        assertEquals(4321, Util.getReadTimeout());
        assertTrue(Logger.isLogging());
        Logger.log("src/GatewayWebTest.java", 1, Logger.Info, "local entry");
        assertTrue(holds(new File(System.getProperty("user.home"),
                ".juniper_networks/Java Secure Application Manager/dsJava_linux1.log"), "local entry"));

        // With the gateway closed, the same call leaves logging off and the level at 0 instead of
        // keeping the earlier values.
        gateway.close();
        try {
            Logger.setConfigurationLevel(-1);
            assertFalse(Logger.isLogging());
            assertEquals(0, Util.getLogLevel());
        } finally {
            gateway = GatewayFixture.start(options);
        }
    }

    @Test
    public void aReadTimeoutOfZeroGivesTheDefault() throws Exception {
        gateway.close();
        try {
            gateway = GatewayFixture.start("--log-level", "65539", "--read-timeout", "0");
            Util.setReadTimeout(-1);
            // The gateway reports 0, and reading again after -1 gives 90000, so a zero timeout is
            // replaced by that default.
            assertEquals(90000, Util.getReadTimeout());
        } finally {
            // Resetting again makes later tests read the value afresh.
            Util.setReadTimeout(-1);
            gateway.close();
            gateway = GatewayFixture.start(options);
        }
    }

    @Test
    public void withoutACertHashTheTunnelChecksTheHostName() throws Exception {
        // With no hash the connection is checked against the trust store and the host name, and
        // the build's certificate passes.
        Util.setCertHash(null);
        Util.openNCPConn((byte) 0).close();
        // a trusted certificate, made for another host
        File other = new File(tmp.getRoot(), "other.p12");
        // keytool creates a new store holding a self-signed key pair for another host name; exit
        // code 0 means the store exists.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=other.example", "-keystore", other.getPath(), "-storepass", "changeit").start().waitFor());
        gateway.close();
        try {
            gateway = GatewayFixture.start("--keystore", other.getPath());
            // The new store is trusted too, so only the host name mismatch can fail the
            // connection, and that must surface as IOException. fail() throws AssertionError,
            // which the catch does not take.
            System.setProperty("javax.net.ssl.trustStore", other.getPath());
            Util.setCertHash(null);
            Util.openNCPConn((byte) 0).close();
            fail();
        } catch (IOException e) {
        } finally {
            gateway.close();
            gateway = GatewayFixture.start(options);
        }
    }

    @Test
    public void logEntriesAreUploadedToTheGateway() throws Exception {
        // The delegate reports an https loader with a socket and a name. With it in place, a
        // logged entry has to reach the gateway's upload file.
        ZaldatixConst.setDelegate(new ZaldatixConstInf() {
            public String getProtocol() {
                return "https";
            }

            public int getLoaderId() {
                return 1;
            }

            public boolean hasSocket() {
                return true;
            }

            public void setStatus(String status) {
            }

            public String getName() {
                return "jcp";
            }
        });
        Logger.setConfigurationLevel(-1);
        Logger.log("src/GatewayWebTest.java", 2, Logger.Info, "uploaded entry");
        assertTrue(holds(uploads, "uploaded entry"));
    }

    @Test
    public void accountingReachesTheGateway() throws Exception {
        Accounting.sendStart("vpn");
        Accounting.sendStop("vpn");
        // Two calls give two lines, in call order.
        assertTrue(holds(accounting, "action=start&type=vpn\naction=stop&type=vpn\n"));
    }

    @Test
    public void openURLForOutputOnlyPostsToTheGateway() throws Exception {
        // The two flags give doOutput true and doInput false, as asserted, so the body below is
        // sent and no response is read.
        HttpURLConnection c = (HttpURLConnection) ZaldatixConst.openURL("/home/norefr.cgi", true, false);
        assertTrue(c.getDoOutput());
        assertFalse(c.getDoInput());
        byte[] data = "action=start&type=openurl".getBytes();
        // A fixed length sends the body with a Content-Length instead of buffering it; holds then
        // waits for the gateway's record.
        c.setFixedLengthStreamingMode(data.length);
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        assertTrue(holds(accounting, "action=start&type=openurl\n"));
    }
}
