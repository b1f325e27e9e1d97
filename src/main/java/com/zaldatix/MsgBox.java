/*
 * Shows a modal AWT dialog that lists a message one label per line above a row of buttons, and
 * records the action command of whichever button closes it. ask builds, sizes and centers the
 * dialog, then shows it on a separate thread, because setVisible on a modal dialog blocks until
 * the dialog is hidden. The static popup helpers join that thread, so they return only after the
 * dialog closes. Choices must be added before ask, because the button panel is placed into the
 * dialog at that point. Closing the window or pressing Escape reports closeCommand as the choice.
 */
package com.zaldatix;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class MsgBox implements ActionListener, KeyListener, WindowListener, Runnable {

    /**
     * For a code with no message text, such as MsgOK (4), ask never runs and thread stays null, so
     * this returns null at once.
     */
    public static String popup(int which) {
        MsgBox m = new MsgBox();
        m.addChoice("OK", "ok");
        m.askMessage(which);
        try {
            if (m.thread != null)
                m.thread.join();
        } catch (InterruptedException e) {
        }
        return m.userInput();
    }

    /**
     * ask always runs here, so thread is set before the join.
     */
    public static String popup(String msg) {
        MsgBox m = new MsgBox();
        m.addChoice("OK", "ok");
        m.ask(msg);
        try {
            m.thread.join();
        } catch (InterruptedException e) {
        }
        return m.userInput();
    }

    public void finalize() {
        if (thread != null) {
            thread.stop();
            thread = null;
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Blocks until actionPerformed hides the dialog, which ends this thread and releases the join
     * in popup.
     */
    public void run() {
        dialog.setVisible(true);
    }

    public String userInput() {
        return choice;
    }

    /**
     * Hiding the dialog unblocks run; the owner frame is disposed as well because it exists only
     * to parent the dialog.
     */
    public void actionPerformed(ActionEvent e) {
        choice = e.getActionCommand();
        dialog.setVisible(false);
        dialog.dispose();
        frame.dispose();
    }

    public void windowClosing(WindowEvent e) {
        fireClose();
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Both the dialog and every button register this listener, so Escape works whichever of them
     * has focus.
     */
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
            fireClose();
    }

    public void keyReleased(KeyEvent e) {
    }

    /**
     * Routes a window close or Escape through the same path as a button, with "CloseRequested" as
     * the default choice.
     */
    private void fireClose() {
        actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, closeCommand));
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCloseWindowCommand(String command) {
        closeCommand = command;
    }

    /**
     * Each button reports its command on click and gets the key listener so Escape works while it
     * has focus.
     */
    public void addChoice(String label, String command) {
        Button b = new Button(label);
        b.setActionCommand(command);
        b.addActionListener(this);
        b.addKeyListener(this);
        buttonPanel.add(b);
    }

    /**
     * The label doubles as the command, so askYesNo yields "Yes" or "No".
     */
    public void addChoice(String choice) {
        addChoice(choice, choice);
    }

    public void askMessage(int which) {
        if (which == MsgReachLimit)
            ask("The browser has reached the maximum number of concurrent IVE connections\n" +
                    "allowed for Java applets. Please load this page again after closing another\n" +
                    "Java applet page.");
        else if (which == MsgTimeout)
            ask("Your session has been timed out by IVE server. Please sign in again.");
        else if (which == MsgCannotConnect) {
            ask("This Java applet cannot connect to the server. Your session may have expired,\n" +
                    "or you may have signed in using another browser window. Try signing in again.\n" +
                    "If the problem persists please contact your administrator.");
        } else if (which == MsgPleaseDownloadJVM) {
            ask("This Java applet requires either Microsoft Java Virtual Machine (JVM)\n" +
                    "for Internet Explorer, or Sun Microsystems Java plugin (www.java.com) or Apple Computer\n" +
                    "Java plugin (www.apple.com/java) version 1.4.1_02 or later. Please download and install the\n" +
                    "appropriate Java plugin for the web browser.");
        }
    }

    /**
     * The frame is reused across calls, but each call builds a new dialog. The title is null
     * unless setTitle ran first. Packing comes before the 200x120 minimum and centering, so
     * centering uses the final size.
     */
    public void ask(String msg) {
        if (frame == null)
            frame = new Frame();
        dialog = new Dialog(frame, true);
        dialog.addWindowListener(this);
        dialog.addKeyListener(this);
        dialog.setTitle(title);
        dialog.setLayout(new BorderLayout(5, 5));

        Panel messagePanel = buildMessagePanel(msg);
        dialog.add("Center", messagePanel);
        dialog.add("South", buttonPanel);
        dialog.pack();
        ensureMinSize(dialog, 200, 120);
        centerWindow(dialog);

        thread = new Thread(this);
        thread.start();
    }

    public void askOkay(String msg) {
        addChoice("Okay");
        ask(msg);
    }

    public void askYesNo(String msg) {
        addChoice("Yes");
        addChoice("No");
        ask(msg);
    }

    private Panel buildMessagePanel(String msg) {
        Panel p = new Panel();
        p.setLayout(new GridBagLayout());
        addMessageLabels(msg, p);
        return p;
    }

    /**
     * Each line gets its own row because gridwidth is REMAINDER. "a\n\nb" yields three labels with
     * an empty middle one, "a\n" yields one label, and an empty message yields none.
     */
    private void addMessageLabels(String msg, Container container) {
        GridBagConstraints constraints = createConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(0, 0, 0, 0);
        GridBagLayout gridbag = (GridBagLayout) container.getLayout();

        while (msg.length() > 0) {
            int pos = msg.indexOf('\n');
            String line;
            if (pos >= 0) {
                line = msg.substring(0, pos);
                msg = msg.substring(pos + 1);
            } else {
                line = msg;
                msg = "";
            }

            Label messageLabel = new Label(line);
            gridbag.setConstraints(messageLabel, constraints);
            container.add(messageLabel);
        }
    }

    private GridBagConstraints createConstraints() {
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridheight = 1;
        c.insets = new Insets(4, 4, 4, 4);
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        return c;
    }

    /**
     * Shrinks the window to fit the screen, then centers it; a 300x120 dialog on a 1024x768 screen
     * is placed at (362, 324).
     */
    private void centerWindow(Window window) {
        Dimension availableScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (availableScreenSize.width < window.getSize().width)
            window.setSize(availableScreenSize.width, window.getSize().height);
        if (availableScreenSize.height < window.getSize().height)
            window.setSize(window.getSize().width, availableScreenSize.height);
        window.setLocation((availableScreenSize.width - window.getSize().width) / 2,
                (availableScreenSize.height - window.getSize().height) / 2);
    }

    private void ensureMinSize(Component component, int width, int height) {
        if (component.getSize().width < width)
            component.setSize(width, component.getSize().height);
        if (component.getSize().height < height)
            component.setSize(component.getSize().width, height);
    }

    private Dialog dialog;
    private String closeCommand = "CloseRequested";
    private String title;
    private Frame frame;
    private Panel buttonPanel = new Panel();

    private Thread thread = null;
    private String choice;

    /**
     * Codes accepted by popup(int) and askMessage; MsgOK has no message text.
     */
    static public final int MsgReachLimit = 1;
    static public final int MsgTimeout = 2;
    static public final int MsgCannotConnect = 3;
    static public final int MsgOK = 4;
    static public final int MsgPleaseDownloadJVM = 5;
}
