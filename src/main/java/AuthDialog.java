/*
 * Shows a Swing window that asks for proxy credentials, with labels taken from PAResLCText using
 * the language index from setLanguage. The fields start with the username and password already
 * held by the ProxyAuth. When either button is pressed, actionPerformed copies the fields into the
 * ProxyAuth on the OK path, closes the window and notifies ProxyAuth.mutex. That notification
 * releases the thread blocked in ProxyAuth.getPasswordAuthentication.
 */
import net.jalnero.tnc.HttpNAR.PAResLCText;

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

class AuthDialog extends JFrame implements ActionListener {

    public JPanel                panel = new JPanel();  
    
    public JPanel                headerPanel = new JPanel();  
    public JLabel                headerLabel = new JLabel();
  
    public JPanel                usernamePanel = new JPanel();  
    public JLabel                usernameLabel = new JLabel();
    public JTextField            usernameField = new JTextField();
    
  
    public JPanel                passwordPanel = new JPanel();
    public JLabel                passwordLabel = new JLabel(); 
    public JPasswordField        passwordField   = new JPasswordField(); 
    
    public JPanel                buttonPanel = new JPanel();
    public JButton               okButton; 
    public JButton               cancelButton;
 
    public JPanel                footerPanel = new JPanel(); 
    public JLabel                footerLabel = new JLabel();
  
    public ProxyAuth m_proxy_auth;
    public int m_lan;

    public AuthDialog(ProxyAuth proxy_auth) {
        
        m_proxy_auth =  proxy_auth;
        PAResLCText lctext = new PAResLCText();
        // setLanguage must run before any text lookup, because every label below passes m_lan as
        // the language index.
        m_lan = setLanguage(m_proxy_auth.getLanguage());
    
        getContentPane().setLayout(new BorderLayout());
        // The five rows are, in order, the header, username, password, buttons and footer panels
        // added below.
        panel.setLayout(new GridLayout(5,1));
        headerPanel.setLayout(new FlowLayout());

        headerLabel.setFont(new Font("Header", Font.BOLD, 11));
        // The trailing asterisk on the header pairs with the asterisk that starts the footer note
        // at index 3.
        headerLabel.setText(lctext.PA_get_localized_text(m_lan, 2)+"*");
        headerPanel.add(headerLabel);
        panel.add(headerPanel);
    

        usernamePanel.setLayout(new FlowLayout());
        usernameLabel.setFont(new Font("Username", Font.BOLD, 11));
        usernameLabel.setText(lctext.PA_get_localized_text(m_lan, 0));
        usernamePanel.add(usernameLabel);

        usernameField.setColumns(16);
        // Only non-null values are copied in, so an unset username leaves the field empty.
        if(m_proxy_auth.getUsername()!=null) usernameField.setText(m_proxy_auth.getUsername());
        usernamePanel.add(usernameField);

        panel.add(usernamePanel);
        

        passwordPanel.setLayout(new FlowLayout());
        passwordLabel.setFont(new Font("Password", Font.BOLD, 11));
        passwordLabel.setText(lctext.PA_get_localized_text(m_lan, 1));
        passwordPanel.add(passwordLabel);

        passwordField.setColumns(16);
        if(m_proxy_auth.getPassword()!=null) passwordField.setText(m_proxy_auth.getPassword());
        passwordPanel.add(passwordField);
    
        panel.add(passwordPanel);


        buttonPanel.setLayout(new FlowLayout());
        okButton = new JButton(lctext.PA_get_localized_text(m_lan, 4));
        cancelButton = new JButton(lctext.PA_get_localized_text(m_lan, 5));
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        panel.add(buttonPanel);

        footerPanel.setLayout(new FlowLayout());
        footerLabel.setFont(new Font("Footer", Font.BOLD, 8));
        footerLabel.setText("*"+lctext.PA_get_localized_text(m_lan, 3));
        footerPanel.add(footerLabel);
        panel.add(footerPanel);

        // The empty panels on the four border sides pad the centered form.
        getContentPane().add(new JPanel(), "North");
        getContentPane().add(new JPanel(), "South");
        getContentPane().add(new JPanel(), "East");
        getContentPane().add(new JPanel(), "West");
        getContentPane().add(panel, "Center");

        // pack sizes the frame to the preferred sizes of the panels built above, so it must come
        // after they are all added.
        pack();

		}


		public void actionPerformed(ActionEvent evt) {
        
		// Begin OK action
		if (evt.getActionCommand().equals("OK")) {
    		String inputText = usernameField.getText();
    		m_proxy_auth.setUsername(inputText);
    
    		// getPassword returns a char array, which is turned into a String because ProxyAuth
    		// stores the password as one.
    		inputText = new String(passwordField.getPassword());
    		m_proxy_auth.setPassword(inputText);
		}
		// End OK action

		dispose();
			
		// Wake up the thread waiting for the credentials.
  		synchronized(m_proxy_auth.mutex) {
  			m_proxy_auth.mutex.notify();
  		}
  
		}


        // Maps a locale string to a language index of PAResLCText.
        public int setLanguage(String locale) {

        // A null locale falls back to index 0, the same as an unknown one.
        if(locale == null)
          return 0;

        if (locale.equals("de"))
          return 1;

        if (locale.equals("es"))
          return 2;

        if (locale.equals("fr"))
          return 3;

        if (locale.equals("ja"))
          return 4;

        if (locale.equals("ko"))
          return 5;
    
        // Matching is exact and case-sensitive, so "zh-cn" gives 6 and "zh-CN" gives 0.
        if (locale.equals("zh-cn"))
          return 6;
    
        if (locale.equals("zh"))
          return 7;
    
        return 0;
    
        }

}
