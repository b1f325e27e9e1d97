/*
 * Installs itself as the JVM-wide default Authenticator when constructed. When credentials are
 * requested, it opens an AuthDialog and blocks on mutex until the dialog notifies it. It then
 * returns the stored username and password, using empty strings in place of nulls.
 */
import com.zaldatix.Logger;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class ProxyAuth extends Authenticator{
 
   String m_username;
   String m_password;
   String m_lan;
   Object mutex = new Object();

   public ProxyAuth(String username, String password, String lan){
     m_username = username;
     m_password = password;
     m_lan = lan;
     Authenticator.setDefault(this);
   }

   public void setUsername(String name){
     m_username = name;
   }

   public void setPassword(String password){
     m_password = password;
   }

   public String getUsername(){
     return m_username;
   }
   
   public String getPassword(){
     return m_password;
   }

   public String getLanguage(){
     return m_lan;
   }

   protected PasswordAuthentication getPasswordAuthentication(){

     AuthDialog dialog = new AuthDialog(this);
     dialog.show();   

     try{
    	synchronized(mutex){
		    // wait releases mutex while blocked, which lets AuthDialog enter the same monitor and
		    // call notify.
		    mutex.wait();
	    }
     }catch(Exception e){
		Logger.log("../../common/ProxyAuth.java", 56, e);      
     }

    // PasswordAuthentication needs a non-null password array, so missing values become empty
    // strings.
    if(m_username == null) m_username = "";
    if(m_password == null) m_password = "";

    return new PasswordAuthentication(m_username, m_password.toCharArray());
   }

   public static void main(String[] args){
	   ProxyAuth obj  = new ProxyAuth(null, null, "ja");
	   obj.getPasswordAuthentication();
   }
}
