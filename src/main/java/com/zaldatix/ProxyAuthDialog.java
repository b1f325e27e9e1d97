/*
 * Shows a modal Swing dialog with a column of labels beside a column of input fields and
 * Login/Cancel buttons, then copies the typed user name and password into the instance fields. Any
 * choice other than Login ends the whole JVM, so a caller only gets control back with both fields
 * set.
 */
package com.zaldatix;

import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class ProxyAuthDialog {

    /**
     * Null until promptCredentials returns after Login; after that it holds the text from the name
     * field, which may be empty.
     */
    String username;
    String password;

    static String[] buttonLabels = { "Login", "Cancel" };
    static String dialogTitle = "Proxy Auth Credentials";

    void promptCredentials() {

        // Input fields
        JLabel labelUsername = new JLabel("Username:   ", SwingConstants.RIGHT);
        JTextField nameField = new JTextField("", 20);
        JLabel labelPassword = new JLabel("Password:   ", SwingConstants.RIGHT);
        JTextField pwField = new JPasswordField("", 20);

        // The false argument turns off double buffering for each panel.
        JPanel mainPanel = new JPanel(false);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        JPanel leftPanel = new JPanel(false);
        leftPanel.setLayout(new GridLayout(0,1));
        leftPanel.add(labelUsername);
        leftPanel.add(labelPassword);
        JPanel rightPanel = new JPanel(false);
        rightPanel.setLayout(new GridLayout(0,1));
        rightPanel.add(nameField);
        rightPanel.add(pwField);

        mainPanel.add(leftPanel);
        mainPanel.add(rightPanel);

        // The result is the index of the pressed button in buttonLabels, or -1
        // (JOptionPane.CLOSED_OPTION) when the window is closed.
        int selection = JOptionPane.showOptionDialog(null, mainPanel, dialogTitle,
                                                     JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE,
                                                     null, buttonLabels, buttonLabels[0]);

        // Cancel (1) and a closed window (-1) both exit the process with status 0.
        if (selection != 0) {
            System.exit(0);
        }

        username = nameField.getText();
        password = pwField.getText();
    }
}
