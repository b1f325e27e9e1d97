/*
 * Hosts an Applet outside a browser by serving as its AppletStub, with parameters kept in one
 * Hashtable. The constructor fills the table from alternating name/value entries and can start a
 * StdInPropertyParser thread that adds more pairs read from standard input. getParameter reads the
 * table and logs each lookup, printing only the value's length for names in the hidden list.
 * getCodeBase builds a file URL from the "host" parameter or the local host name, and
 * getDocumentBase returns that same URL.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Hashtable;

public class AppletLoader implements AppletStub {
	
	private Hashtable _properties;
	private Applet _applet;
	private String[] _hiddenParamsNames;

    public AppletLoader(String[] kv, Applet applet, String[] hiddenParamNames,boolean startStdIn) {
	  System.out.println("AppletLoader.java:AppletLoader > constructor");
      _applet = applet;
      _properties = new Hashtable();
	  _hiddenParamsNames = hiddenParamNames; 

	  if(startStdIn == true){
		  // The parser thread writes into the same table while this constructor and later
		  // getParameter calls use it, which Hashtable's synchronized methods allow.
		  StdInPropertyParser stdInParser = new StdInPropertyParser(_properties);
		  stdInParser.start();
	  }

	  String emptyStr = " *** null *** ";
	  String tempStr = emptyStr;
	  // binarySearch needs a sorted array; this sorts the caller's array in place.
	  Arrays.sort(_hiddenParamsNames);
      // With an odd length, for example {"a","1","b"}, reading kv[3] throws, so "a" is stored and
      // "b" is skipped.
      for (int i = 0; i < kv.length; i += 2) {
		  try{
			  if(Arrays.binarySearch(_hiddenParamsNames, kv[i]) >= 0){
				  // Hidden values are logged as their length only, for example "secret" prints as
				  // 6.
				  tempStr = String.valueOf(kv[i+1].length());
			  }else{
				  tempStr = kv[i + 1];
			  }              
			  System.out.println("AppletLoader.java:AppletLoader - <" + kv[i] + ">=<" + tempStr + ">");
			  setProperty(kv[i], kv[i + 1]);
		  }
		  catch(ArrayIndexOutOfBoundsException aiobe){
			  // Continue processing other parameters
			  aiobe.printStackTrace();
		  }
      }
      System.out.println("AppletLoader.java:AppletLoader < (constructor)");
    }

    public void appletResize(int width, int height) {
		_applet.resize(width, height);
    }


    public AppletContext getAppletContext() {
		return null;
    }


    public URL getCodeBase() {
		URL codeBase = null;
		String host = null;
		try {
			// An explicit "host" parameter takes precedence over the machine's own host name.
			if ((host = getParameter("host")) == null) {
				host = InetAddress.getLocalHost().getHostName();
			}
		} catch (UnknownHostException e) {
			codeBase = null;
			e.printStackTrace();
		}
		try {
			// If the URL constructor throws, the exception is swallowed and null is returned.
			codeBase = new URL("file://" + host);
		} catch (Exception e) {
		}
		return codeBase;
    }


    public URL getDocumentBase() {
		return getCodeBase();
    }


    public String getParameter(String name) {
	
		String value = (String)_properties.get(name);
		String emptyStr = " *** null *** ";
		String tempStr = emptyStr;

		if (value != null) {
			Arrays.sort(_hiddenParamsNames);

			if(Arrays.binarySearch(_hiddenParamsNames, name) >= 0){
				tempStr = String.valueOf(value.length());
			}else{
				tempStr = value;
			}

		}

		System.out.println("AppletLoader.java:getParameter - name=value <" + name + ">=<" + tempStr + ">");
		return value;
    }


    public boolean isActive() {
		return true;
    }


    protected void setProperty(String name, String value) {
		_properties.put(name, value);
    }
	
}
