/*
 * Builds a Swing window that asks for a user name and password on behalf of a ProxyAuth and writes
 * the answer back into it. The constructor reads the language and any stored credentials from the
 * ProxyAuth, stacks five rows and listens to both buttons. When a button is pressed,
 * actionPerformed may store the fields, then closes the window and notifies the ProxyAuth's mutex,
 * which releases the thread waiting in ProxyAuth.getPasswordAuthentication.
 */
package net.jalnero.tnc.NARPlatform.linux;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.jalnero.tnc.HttpNAR.PAResLCText;

class AuthDialog extends JFrame implements ActionListener {

  public AuthDialog(ProxyAuth p_auth) {
    m_proxy_auth = p_auth;
    PAResLCText           pa_text = new PAResLCText();
    // The language index is passed to every PA_get_localized_text call below, so it must be set
    // before any label text is fetched.
    m_lan = setLanguage(m_proxy_auth.getLanguage());
    getContentPane().setLayout(new BorderLayout());
    // Five rows, one for each sub-panel added in order: header, user name, password, buttons,
    // footer.
    panel.setLayout(new GridLayout(5, 1));

    headerPanel.setLayout(new FlowLayout());
    headerLabel.setFont(new Font("Header", Font.BOLD, 11));
    // The trailing asterisk pairs with the one placed before the footer text, marking the footer
    // as a note on the header.
    headerLabel.setText(pa_text.PA_get_localized_text(m_lan, 2) + "*");
    headerPanel.add(headerLabel);
    panel.add(headerPanel);

    usernamePanel.setLayout(new FlowLayout());
    usernameLabel.setFont(new Font("Username", Font.BOLD, 11));
    usernameLabel.setText(pa_text.PA_get_localized_text(m_lan, 0));
    usernamePanel.add(usernameLabel);
    usernameField.setColumns(16);
    // Pre-fills the field when the ProxyAuth already holds a user name; with null the field stays
    // empty.
    if (m_proxy_auth.getUsername() != null) {
      usernameField.setText(m_proxy_auth.getUsername());
    }
    usernamePanel.add(usernameField);
    panel.add(usernamePanel);

    passwordPanel.setLayout(new FlowLayout());
    passwordLabel.setFont(new Font("Password", Font.BOLD, 11));
    passwordLabel.setText(pa_text.PA_get_localized_text(m_lan, 1));
    passwordPanel.add(passwordLabel);
    passwordField.setColumns(16);
    if (m_proxy_auth.getPassword() != null) {
      passwordField.setText(m_proxy_auth.getPassword());
    }
    passwordPanel.add(passwordField);
    panel.add(passwordPanel);

    buttonPanel.setLayout(new FlowLayout());
    okButton     = new JButton(pa_text.PA_get_localized_text(m_lan, 4));
    cancelButton = new JButton(pa_text.PA_get_localized_text(m_lan, 5));
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    panel.add(buttonPanel);

    footerPanel.setLayout(new FlowLayout());
    footerLabel.setFont(new Font("Footer", Font.BOLD, 8));
    footerLabel.setText("*" + pa_text.PA_get_localized_text(m_lan, 3));
    footerPanel.add(footerLabel);
    panel.add(footerPanel);

    // Empty panels on the four sides pad the centred grid.
    getContentPane().add(new JPanel(), "North");
    getContentPane().add(new JPanel(), "South");
    getContentPane().add(new JPanel(), "East");
    getContentPane().add(new JPanel(), "West");
    getContentPane().add(panel, "Center");

    pack();
  }

  public void actionPerformed(ActionEvent e) {
    // Only an event whose action command equals "OK" copies the fields into the ProxyAuth; any
    // other, such as one from the cancel button, leaves the stored values unchanged.
    if (e.getActionCommand().equals("OK")) {
      String    username = usernameField.getText();
      m_proxy_auth.setUsername(username);

      char      password[] = passwordField.getPassword();
      String    password_str = new String(password);
      m_proxy_auth.setPassword(password_str);
    }
    this.dispose();
    // Notifying under the mutex wakes the thread blocked in ProxyAuth.getPasswordAuthentication
    // after the window has been disposed.
    synchronized (m_proxy_auth.mutex) {
      m_proxy_auth.mutex.notify();
    }
  }

  /**
   * Maps a language code to a text index: for example "zh-cn" gives 6 and "zh" gives 7. Null and
   * any unlisted code give 0, and matching is exact, so "DE" also gives 0.
   */
  public int setLanguage(String lan) {
    if (lan == null) {
      return 0;
    }

    if (lan.equals("de")) {
      return 1;
    }else if (lan.equals("es")) {
      return 2;
    }else if (lan.equals("fr")) {
      return 3;
    }else if (lan.equals("ja")) {
      return 4;
    }else if (lan.equals("ko")) {
      return 5;
    }else if (lan.equals("zh")) {
      return 7;
    }else if (lan.equals("zh-cn")) {
      return 6;
    }
    return 0;
  }

  public   ProxyAuth         m_proxy_auth;
  public   int               m_lan;
  public   JPanel            panel = new JPanel();
  public   JPanel            headerPanel = new JPanel();
  public   JLabel            headerLabel = new JLabel();
  public   JPanel            usernamePanel = new JPanel();
  public   JLabel            usernameLabel = new JLabel();
  public   JTextField        usernameField = new JTextField();
  public   JPanel            passwordPanel = new JPanel();
  public   JLabel            passwordLabel = new JLabel();
  public   JPasswordField    passwordField = new JPasswordField();
  public   JPanel            buttonPanel = new JPanel();
  public   JButton           okButton;
  public   JButton           cancelButton;
  public   JPanel            footerPanel = new JPanel();
  public   JLabel            footerLabel = new JLabel();
}
