/*
 * Acts as the JVM-wide default Authenticator: each constructor installs the new instance, so Java
 * networking calls getPasswordAuthentication when a server or proxy asks for credentials. That
 * method opens an AuthDialog, blocks on mutex until the dialog's button handler notifies it, and
 * returns whatever the dialog stored through the setters.
 */
package net.jalnero.tnc.NARPlatform.linux;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import net.jalnero.tnc.HttpNAR.IProxyAuth;
import net.jalnero.tnc.HttpNAR.NARUtil;

class ProxyAuth extends Authenticator implements IProxyAuth {
  String  m_username;
  String  m_password;
  String  m_lan;
  /**
   * Lock shared with AuthDialog, which notifies it after handling a button press.
   */
  Object  mutex = new Object();

  public ProxyAuth() {
    super();
    Authenticator.setDefault(this);
  }

  public ProxyAuth(String username, String password, String lan) {
    m_username = username;
    m_password = password;
    m_lan      = lan;
    Authenticator.setDefault(this);
  }

  /* (non-Javadoc)
   * @see net.jalnero.tnc.HttpNAR.IProxyAuth#Initialize(java.lang.String, java.lang.String, java.lang.String)
   */
  public void Initialize(String title_label, String username_label,
      String password_label) {
  }

  public void setUsername(String new_username) {
    m_username = new_username;
  }

  public void setPassword(String new_password) {
    m_password = new_password;
  }

  public String getUsername() {
    return m_username;
  }

  public String getPassword() {
    return m_password;
  }

  public String getLanguage() {
    return m_lan;
  }

  protected PasswordAuthentication getPasswordAuthentication() {
    AuthDialog showDialog = new AuthDialog(this);

    //Now show dialog
    showDialog.show();
    try {
      synchronized(mutex) {
        mutex.wait();
      }
    } catch(Exception e) {
      NARUtil.logException(e);
    }

    // Nulls become empty strings so toCharArray below never runs on a null password.
    if (m_username==null) {
      m_username = "";
    }

    if (m_password==null) {
      m_password = "";
    }

    return new PasswordAuthentication(m_username, m_password.toCharArray());
  }

  public static void main(String[] args) {
    ProxyAuth auth = new ProxyAuth(null, null, "ja");
    auth.getPasswordAuthentication();
  }
}
