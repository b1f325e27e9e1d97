/*
 * Drives MsgBox dialogs from a background thread and inspects them through AWT. shown() polls for
 * the visible Dialog and renders its labels and buttons as text. press() and post() queue events
 * on the system event queue to close the dialog, and the tests compare the rendering and the
 * returned choice. The static dialog field is state shared between these helpers: shown() sets it
 * and press() reads it, so press must follow shown.
 */
package com.zaldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;

public class MsgBoxTest {

    /**
     * Set by shown() and read by press() and by the tests' event lambdas; it is null until a
     * dialog has been found.
     */
    static Dialog dialog;

    /** Waits for the showing dialog, returns it as "line|line| [button,button,]". */
    static String shown() throws Exception {
        // Cleared first so a dialog from an earlier call is not reused. The loop waits up to 100 ×
        // 50 ms, about five seconds; if no dialog appears, dialog stays null and the getComponent
        // call below throws.
        dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            // When several dialogs are showing, the last one in Window.getWindows() order wins.
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing()) {
                    dialog = (Dialog) w;
                }
            }
        }
        StringBuilder text = new StringBuilder();
        // Expects component 0 to hold only Labels, one per message line, and component 1 to hold
        // only Buttons; any other layout makes a cast fail. For the lines "a", "" and "b" the text
        // so far is "a||b| [".
        for (Component c : ((Container) dialog.getComponent(0)).getComponents()) {
            text.append(((Label) c).getText()).append('|');
        }
        text.append(" [");
        for (Component c : ((Container) dialog.getComponent(1)).getComponents()) {
            // A button that is not showing or has zero width is marked, as in "[OK,Cancel
            // hidden,]", so the expected strings also check the layout.
            text.append(((Button) c).getLabel()).append(c.isShowing() && c.getWidth() > 0 ? "," : " hidden,");
        }
        return text + "]";
    }

    static void post(AWTEvent e) {
        // Posting delivers the event on the event dispatch thread, as a real click or key press
        // would be, instead of calling listeners from this thread.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
    }

    static void press(int button) {
        // button is an index into the dialog's button panel, 0 for the first button.
        Button b = (Button) ((Container) dialog.getComponent(1)).getComponent(button);
        post(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
    }

    @Test
    public void popupShowsEachMessageAndReturnsOk() throws Exception {
        // Integer cases pair a message code with the expected opening words. The String case pairs
        // raw text with the full expected rendering: the blank line becomes an empty label, and
        // the trailing newline adds no label.
        Object[][] cases = { { 1, "The browser has reached" }, { 2, "Your session has been timed out" },
                { 3, "This Java applet cannot connect" }, { 5, "This Java applet requires" },
                { "first\n\nthird\n", "first||third| [OK,]" } };
        for (Object[] c : cases) {
            // popup blocks until the dialog closes, so it runs in a FutureTask on its own thread
            // while this thread inspects the dialog and presses its button.
            FutureTask<String> popup = new FutureTask<>(() -> c[0] instanceof Integer
                    ? MsgBox.popup((Integer) c[0]) : MsgBox.popup((String) c[0]));
            new Thread(popup).start();
            String text = shown();
            assertTrue(text, text.startsWith((String) c[1]) && text.endsWith("| [OK,]"));
            press(0);
            // The bounded wait makes a dialog that does not close fail the test instead of hanging
            // it.
            assertEquals("ok", popup.get(5, TimeUnit.SECONDS));
        }
    }

    @Test(timeout = 10000)
    public void popupOfACodeWithoutAMessageReturnsNoChoice() {
        // No helper thread presses anything here, so this only passes if popup returns without
        // waiting on a dialog; the timeout fails it otherwise.
        assertNull(MsgBox.popup(MsgBox.MsgOK));
    }

    /** Runs ask on a new MsgBox, lets act close the dialog, returns "shown -> command". */
    static String answer(Consumer<MsgBox> ask, Runnable act) throws Exception {
        // ask runs on this thread, so the ask methods must return before the user answers.
        // Afterwards the command is polled for up to about five seconds and may still be null.
        MsgBox box = new MsgBox();
        ask.accept(box);
        String text = shown();
        act.run();
        for (int i = 0; i < 100 && box.userInput() == null; i++) {
            Thread.sleep(50);
        }
        return text + " -> " + box.userInput();
    }

    @Test
    public void askButtonsEscapeAndClosingGiveTheirCommands() throws Exception {
        // Escape and the window-closing event must both yield CloseRequested rather than the
        // command of any button.
        assertEquals("Shall we?| [Yes,No,] -> No", answer(b -> b.askYesNo("Shall we?"), () -> press(1)));
        assertEquals("Fine.| [Okay,] -> Okay", answer(b -> b.askOkay("Fine."), () -> press(0)));
        assertEquals("Fine.| [Okay,] -> CloseRequested", answer(b -> b.askOkay("Fine."), () -> post(new KeyEvent(dialog, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED))));
        assertEquals("Sure?| [Yes,No,] -> CloseRequested", answer(b -> b.askYesNo("Sure?"), () -> post(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING))));
    }
}
