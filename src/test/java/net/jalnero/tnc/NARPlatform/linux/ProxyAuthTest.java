/*
 * ProxyAuth.getPasswordAuthentication shows an AuthDialog and blocks in wait() until OK or Cancel
 * is pressed. answer finds that blocked thread, fills the dialog on the Swing event thread and
 * clicks a button. fetchThroughProxy puts a local tinyproxy that demands Basic auth in front of a
 * backend that answers once, so an installed authenticator meets a real 407 challenge.
 * programEndsAfterOk runs main in a child JVM to see whether the program exits after OK. The last
 * test maps each language code to a PAResLCText text set.
 */
package net.jalnero.tnc.NARPlatform.linux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import net.jalnero.tnc.HttpNAR.PAResLCText;

import org.junit.Test;

public class ProxyAuthTest {

    /** True once t sits in the mutex.wait() of getPasswordAuthentication (an earlier notify is lost). */
    public static boolean waitsForDialog(Thread t) {
        // Trace: a stack [wait, wait, getPasswordAuthentication, ...] gives true.
        // [getPasswordAuthentication, ...] gives false because i is 0, and a stack with no frames,
        // or only wait frames, gives false.
        StackTraceElement[] stack = t.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            if (!stack[i].getMethodName().equals("wait")) {
                return i > 0 && stack[i].getMethodName().equals("getPasswordAuthentication");
            }
        }
        return false;
    }

    /**
     * Fetches a one-answer back end through tinyproxy (Basic auth alice/s3cret) on a new thread,
     * hands that thread to answer (which fills the dialog), returns "status body".
     */
    public static String fetchThroughProxy(Consumer<Thread> answer) throws Exception {
        File conf = File.createTempFile("tinyproxy", ".conf");
        conf.deleteOnExit();
        int port;
        // Finds a free loopback port by binding and closing a socket; tinyproxy then listens on
        // it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Files.write(conf.toPath(), ("Port " + port + "\nListen 127.0.0.1\nBasicAuth alice s3cret\n").getBytes());
        // Runs tinyproxy with -d, so the started process is the proxy itself and destroy ends it.
        // Its output is discarded.
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try (ServerSocket back = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // The backend takes one connection, reads request lines up to the blank line,
                // answers 200 with body "hello" and closes. Its errors are ignored.
                try (Socket s = back.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!in.readLine().isEmpty()) {
                    }
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nhello".getBytes());
                } catch (Exception e) {
                }
            }).start();
            // Probes up to 5 s (50 × 100 ms) until the proxy accepts connections.
            for (int i = 0; i < 50; i++) {
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            // The request goes to the backend through the proxy. The proxy's 407 makes the
            // authenticator run on this client thread, which is why that thread is handed to
            // answer.
            FutureTask<String> get = new FutureTask<>(() -> {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + back.getLocalPort() + "/")
                        .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
                return c.getResponseCode() + " " + new String(c.getInputStream().readAllBytes());
            });
            Thread client = new Thread(get);
            client.start();
            answer.accept(client);
            // Waits at most 20 s for the fetch; an unanswered dialog ends in TimeoutException.
            return get.get(20, TimeUnit.SECONDS);
        } finally {
            // The proxy is stopped whether the fetch succeeds or throws.
            proxy.destroy();
        }
    }

    /** Waits for waiting to block on the shown dialog, types user and password, presses a button. */
    static AuthDialog answer(Thread waiting, String user, String password, boolean ok) {
        try {
            // Polls up to 10 s for the thread to block on the dialog before the dialog is touched.
            for (int i = 0; i < 100 && !waitsForDialog(waiting); i++) {
                Thread.sleep(100);
            }
            AuthDialog d = null;
            // AuthDialog is a Frame, so the showing one is found among all frames; if several are
            // showing, the last one wins.
            for (Frame f : Frame.getFrames()) {
                if (f instanceof AuthDialog && f.isShowing()) {
                    d = (AuthDialog) f;
                }
            }
            AuthDialog dialog = d;
            // Swing fields are set and the button clicked on the event thread. invokeAndWait
            // returns once the click has been handled.
            SwingUtilities.invokeAndWait(() -> {
                dialog.usernameField.setText(user);
                dialog.passwordField.setText(password);
                (ok ? dialog.okButton : dialog.cancelButton).doClick();
            });
            return dialog;
        } catch (Exception e) {
            // Rethrown as AssertionError, so callers such as the Consumer lambda need not declare
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** Runs test's main (the README's ProxyAuth program, answered with OK) in a JVM of its own; true if it ends. */
    public static boolean programEndsAfterOk(Class<?> test) throws Exception {
        // A child JVM with the same classpath runs test's main, with its output shown. The test
        // allows it 20 s and ends it forcibly either way.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), test.getName()).inheritIO().start();
        boolean ended = p.waitFor(20, TimeUnit.SECONDS);
        p.destroyForcibly();
        return ended;
    }

    /**
     * A helper thread answers the dialog for the main thread with OK while ProxyAuth.main runs.
     * The child JVM exits only if nothing keeps it alive after that.
     */
    public static void main(String[] args) {
        Thread main = Thread.currentThread();
        new Thread(() -> answer(main, "taro", "pw", true)).start();
        ProxyAuth.main(args);
    }

    @Test(timeout = 30000)
    public void programEndsAfterOk() throws Exception {
        assertTrue(programEndsAfterOk(ProxyAuthTest.class));
    }

    @Test
    public void mainShowsJapaneseDialogAndOkWakesIt() throws Exception {
        // With no arguments, the header must be text 2 of language set 4, which is the "ja" set in
        // the table below, plus a trailing "*".
        Thread main = new Thread(() -> ProxyAuth.main(new String[0]));
        main.start();
        AuthDialog d = answer(main, "taro", "pw", true);
        main.join(5000);
        assertFalse(main.isAlive());
        assertEquals(new PAResLCText().PA_get_localized_text(4, 2) + "*", d.headerLabel.getText());
        // After OK, m_proxy_auth holds the typed user and password.
        assertEquals("taro", d.m_proxy_auth.getUsername());
        assertEquals("pw", d.m_proxy_auth.getPassword());
    }

    @Test
    public void narAuthenticatorAnswersProxy407FromDialog() throws Exception {
        // The test relies on getProxyAuth having put an authenticator in place that answers the
        // proxy's 407 through the dialog.
        new LinuxNARPlatform().getProxyAuth();
        assertEquals("200 hello", fetchThroughProxy(t -> answer(t, "alice", "s3cret", true)));
    }

    @Test
    public void cancelKeepsStoredCredentials() throws Exception {
        // Cancel gives back the credentials the ProxyAuth was built with, not the ones typed into
        // the dialog.
        ProxyAuth auth = new ProxyAuth("bob", "old", "fr");
        FutureTask<PasswordAuthentication> ask = new FutureTask<>(auth::getPasswordAuthentication);
        Thread t = new Thread(ask);
        t.start();
        answer(t, "eve", "new", false);
        PasswordAuthentication pa = ask.get(10, TimeUnit.SECONDS);
        assertEquals("bob:old", pa.getUserName() + ":" + new String(pa.getPassword()));
    }

    @Test
    public void eachLanguageCodeShowsItsTextsUnknownEnglish() {
        // Trace: codes map in order to sets 0 to 7. null, the unknown "xx" and the upper-case "DE"
        // fall back to set 0, so matching is case-sensitive. "zh-cn" and "zh" get different sets,
        // 6 and 7.
        String[] codes = { null, "de", "es", "fr", "ja", "ko", "zh-cn", "zh", "xx", "DE" };
        int[] lang = { 0, 1, 2, 3, 4, 5, 6, 7, 0, 0 };
        PAResLCText text = new PAResLCText();
        for (int i = 0; i < codes.length; i++) {
            AuthDialog d = new AuthDialog(new ProxyAuth(null, null, codes[i]));
            String[] shown = { d.usernameLabel.getText(), d.passwordLabel.getText(), d.headerLabel.getText(),
                    d.footerLabel.getText(), d.okButton.getText(), d.cancelButton.getText() };
            String[] want = new String[6];
            for (int k = 0; k < 6; k++) {
                want[k] = text.PA_get_localized_text(lang[i], k);
            }
            // The header text gets a trailing "*" and the footer text a leading one.
            want[2] += "*";
            want[3] = "*" + want[3];
            assertEquals(String.join("|", want), String.join("|", shown));
        }
    }
}
