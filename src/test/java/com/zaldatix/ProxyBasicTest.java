/*
 * Runs a real tinyproxy child process with Basic authentication in front of the gateway fixture.
 * The test checks that a ZaldatixSocket reaches an echo target through the proxy once a helper
 * thread types the credentials into the proxy auth dialog. Setup order matters: the gateway
 * starts, a free port is picked, the proxy is launched and polled until it accepts, and only then
 * are https.proxyHost and https.proxyPort set. answerDialog, collect, confirm and echo are also
 * used by ProxyNtlmTest.
 */
package com.zaldatix;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import gateway.Gateway;

/** The tunnel through Debian's tinyproxy on this machine, with Basic credentials typed into ProxyAuthDialog. */
public class ProxyBasicTest {

    /**
     * Holds the generated configuration and the proxy's log; JUnit deletes the folder after the
     * class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static Gateway gateway;
    static Process tinyproxy;

    @BeforeClass
    public static void start() throws Exception {
        gateway = GatewayFixture.start();
        Logger.setConfigurationLevel(0);
        int port;
        // Binding to port 0 gets a free port from the system; the socket is closed again so the
        // proxy can take the port, though another process could grab it in between.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File conf = tmp.newFile("tinyproxy.conf");
        Files.write(conf.toPath(), ("Port " + port + "\nListen 127.0.0.1\nTimeout 60\nAllow 127.0.0.1\n"
                + "BasicAuth alice secret\n").getBytes());
        // -d keeps tinyproxy in the foreground, so the Process stays tied to it and destroy() in
        // stop() ends it. Its combined output goes to the log file.
        tinyproxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(tmp.newFile("tinyproxy.log")).start();
        // Waits for the proxy to accept, with up to 101 attempts 100 ms apart (about ten seconds),
        // and rethrows the last connect failure.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // These are set only after the proxy accepts, so connections made later in this JVM that
        // use them go to a live proxy.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + port);
    }

    @AfterClass
    public static void stop() throws Exception {
        tinyproxy.destroy();
        gateway.close();
    }

    /** TunnelTest's echo target, on 127.0.0.1. */
    static int echo() throws IOException {
        return TunnelTest.serve(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
    }

    /** Fills the credential dialog, once it shows, with the user and password and confirms it; the thread ends then. */
    static Thread answerDialog(String user, String password) {
        // Polls up to 300 times, 100 ms apart, for a showing JDialog with exactly this title. It
        // returns after the first match, so only one dialog is answered per thread.
        Thread t = new Thread(() -> {
            for (int tries = 0; tries < 300; tries++) {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof JDialog && "Proxy Auth Credentials".equals(((JDialog) w).getTitle())) {
                        try {
                            // Swing components are changed on the event dispatch thread.
                            // invokeAndWait returns only after confirm has run, so the thread ends
                            // after the click. An exception is swallowed, and the thread still
                            // ends.
                            SwingUtilities.invokeAndWait(() -> confirm(w, user, password));
                        } catch (Exception e) {
                        }
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Depth-first, adding each component before its children, so fields inside nested panels are
     * found.
     */
    static void collect(Container container, List<Component> all) {
        for (Component c : container.getComponents()) {
            all.add(c);
            if (c instanceof Container) {
                collect((Container) c, all);
            }
        }
    }

    static void confirm(Container dialog, String user, String password) {
        List<Component> all = new ArrayList<>();
        collect(dialog, all);
        for (Component c : all) {
            // JPasswordField extends JTextField, so it must be tested first; otherwise the
            // password field would receive the user name. Every other text field gets the user
            // name.
            if (c instanceof JPasswordField) {
                ((JPasswordField) c).setText(password);
            } else if (c instanceof JTextField) {
                ((JTextField) c).setText(user);
            }
        }
        // Both fields are filled in the first pass, so the Login click sees both values.
        for (Component c : all) {
            if (c instanceof JButton && ((JButton) c).getText().equals("Login")) {
                ((JButton) c).doClick();
            }
        }
    }

    @Test(timeout = 60000)
    public void tunnelGoesThroughTheProxyWithTheTypedCredentials() throws Exception {
        // The helper starts before the socket because opening the socket waits on the dialog.
        Thread dialog = answerDialog("alice", "secret");
        assertEquals("echo:a\n", TunnelTest.exchange(new ZaldatixSocket("127.0.0.1", echo()), "a"));
        // The thread must have ended, which shows the dialog appeared and was answered within the
        // wait.
        dialog.join(10000);
        assertFalse(dialog.isAlive());
    }
}
