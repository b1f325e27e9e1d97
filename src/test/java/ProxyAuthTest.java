/*
 * Drives ProxyAuth's credentials dialog from a second thread. answer waits until the asking thread
 * is blocked on the shown AuthDialog, then fills in its fields and clicks OK or Cancel on the
 * Swing event thread. The tests check four things: OK wakes the waiting main and hands back the
 * typed pair; Cancel keeps the pair given to the constructor; a proxy's 407 is answered from the
 * dialog; and each language code picks its texts from PAResLCText, with unknown codes falling back
 * to table 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.net.PasswordAuthentication;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import net.jalnero.tnc.HttpNAR.PAResLCText;

import org.junit.Test;

public class ProxyAuthTest {

    /** Waits for waiting to block on the shown dialog, types user and password, presses a button. */
    static AuthDialog answer(Thread waiting, String user, String password, boolean ok) {
        try {
            // Polls up to 100 times, 100 ms apart (about 10 s), until the helper reports the
            // thread waiting, then goes on whether or not it did.
            for (int i = 0; i < 100 && !net.jalnero.tnc.NARPlatform.linux.ProxyAuthTest.waitsForDialog(waiting); i++) {
                Thread.sleep(100);
            }
            AuthDialog d = null;
            // If several AuthDialogs are showing, the last one in Frame.getFrames() order is used.
            for (Frame f : Frame.getFrames()) {
                if (f instanceof AuthDialog && f.isShowing()) {
                    d = (AuthDialog) f;
                }
            }
            // The lambda cannot capture d because the loop reassigns it, so the result is copied
            // into a variable that is effectively final.
            AuthDialog dialog = d;
            // The text changes and the click run on the event dispatch thread, and invokeAndWait
            // returns only after the click's listeners have run.
            SwingUtilities.invokeAndWait(() -> {
                dialog.usernameField.setText(user);
                dialog.passwordField.setText(password);
                (ok ? dialog.okButton : dialog.cancelButton).doClick();
            });
            return dialog;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void main(String[] args) {
        Thread main = Thread.currentThread();
        // The answering thread watches the current thread, because ProxyAuth.main blocks this
        // thread on the dialog.
        new Thread(() -> answer(main, "taro", "pw", true)).start();
        ProxyAuth.main(args);
    }

    @Test(timeout = 30000)
    public void programEndsAfterOk() throws Exception {
        assertTrue(net.jalnero.tnc.NARPlatform.linux.ProxyAuthTest.programEndsAfterOk(ProxyAuthTest.class));
    }

    @Test
    public void mainShowsJapaneseDialogAndOkWakesIt() throws Exception {
        Thread main = new Thread(() -> ProxyAuth.main(new String[0]));
        main.start();
        AuthDialog d = answer(main, "taro", "pw", true);
        // Gives main up to 5 s to return after OK; if it is still alive, the click did not wake
        // it.
        main.join(5000);
        assertFalse(main.isAlive());
        // The header is entry 2 of text table 4 with "*" appended; the table below maps "ja" to 4,
        // so main without arguments uses that language.
        assertEquals(new PAResLCText().PA_get_localized_text(4, 2) + "*", d.headerLabel.getText());
        assertEquals("taro", d.m_proxy_auth.getUsername());
        assertEquals("pw", d.m_proxy_auth.getPassword());
    }

    @Test
    public void authenticatorAnswersProxy407FromDialog() throws Exception {
        new ProxyAuth(null, null, "de");
        assertEquals("200 hello", net.jalnero.tnc.NARPlatform.linux.ProxyAuthTest
                .fetchThroughProxy(t -> answer(t, "alice", "s3cret", true)));
    }

    @Test
    public void cancelKeepsStoredCredentials() throws Exception {
        ProxyAuth auth = new ProxyAuth("bob", "old", "es");
        // getPasswordAuthentication blocks until the dialog is answered, so it runs on its own
        // thread inside a FutureTask. The FutureTask's get returns the result or rethrows the
        // failure.
        FutureTask<PasswordAuthentication> ask = new FutureTask<>(auth::getPasswordAuthentication);
        Thread t = new Thread(ask);
        t.start();
        answer(t, "eve", "new", false);
        PasswordAuthentication pa = ask.get(10, TimeUnit.SECONDS);
        // After Cancel the typed pair is dropped and the constructor's pair is returned.
        assertEquals("bob:old", pa.getUserName() + ":" + new String(pa.getPassword()));
    }

    @Test
    public void eachLanguageCodeShowsItsTextsUnknownEnglish() {
        String[] codes = { null, "de", "es", "fr", "ja", "ko", "zh-cn", "zh", "xx", "DE" };
        // lang[i] is the expected table index for codes[i]. null, "xx" and "DE" all give 0, which
        // shows that matching is exact and case-sensitive.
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
            // The dialog shows the header with a trailing "*" and the footer with a leading one;
            // the other four texts are unchanged. Joining with "|" puts every field into a single
            // failure message.
            want[2] += "*";
            want[3] = "*" + want[3];
            assertEquals(String.join("|", want), String.join("|", shown));
        }
    }
}
