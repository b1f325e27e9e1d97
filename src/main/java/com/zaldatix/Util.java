/*
 * Process-wide static helpers for an applet-hosted client. They keep a synchronized registry of
 * running applets, and they cache facts about the environment on first use: OS, JVM, browser type,
 * proxy, server host, log settings and certificate hash. Cookies come from applet parameters or
 * from the page through the JavaScript bridge. Most getters read the first registered applet, so
 * addApplet must run before them or they fall back to other sources or return null. openURL and
 * openNCPConn combine the host, cookie, proxy and trust pieces into server connections, and
 * resolveResource uses the path-normalizing helpers.
 */
package com.zaldatix;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import netscape.javascript.JSObject;

/**
 * All state is static, and only g_applets is accessed under a lock, so two threads making a first
 * call together can both compute a cached value, and the last write is kept.
 */
public class Util {
  /**
   * Registered applets in the order they were added. Index 0 is the applet every parameter or
   * JavaScript lookup uses. Access is guarded by synchronizing on this vector.
   */
  private static Vector g_applets = new Vector();
  /**
   * Holds a single "DSID=..." cookie. It is set by setCookie or getZaldatixDSID and cleared by
   * reset. While non-null, openURL sends only this value as its Cookie header.
   */
  private static String g_dsidCookie = null;
  /**
   * Whole cookie string, captured when getCookie is called with a null name. An empty string
   * counts as missing in getCookies.
   */
  private static String g_allCookies = null;
  /**
   * Starts as an empty string. getUserAgent replaces it with the parameter or navigator value, or
   * with null when lookup fails.
   */
  private static String g_userAgent = "";
  /**
   * Zero means not yet classified. Each browser check re-runs detection while it stays zero,
   * including when the user agent matched none of the tokens.
   */
  private static int g_browserType = 0; /* 1:Safari, 2:Mozilla, 3:IE */

  private static String g_osName  = null;
  private static String g_osVersion  = null;
  /**
   * Zero means getOSName has not run yet. Every OS predicate calls getOSName lazily on that value.
   */
  private static int    g_osType    = 0; /* 1:Win32, 2:Linux, 3:MacOSX, 4:Solaris  5:Others*/
  private static String g_javaVersion = null;
  private static String g_javaVendor  = null;
  /**
   * -1 until getLogSettingFromServer stores a level. Any outcome of that fetch, failure included,
   * leaves it at zero or above, so the fetch runs at most once per reset of this field.
   */
  private static int    g_logLevel    = -1;
  /**
   * -1 means unknown, and reading it triggers the server fetch. setReadTimeout can set it
   * beforehand; a successful fetch with a non-positive timeout keeps that value.
   */
  private static int    g_readTimeOut = -1;
  /**
   * getIVEHost reuses this cached host only when it is non-null and differs from the literal
   * compared against there. loadIveHostFromProperties can also assign it.
   */
  private static String g_iveHost = null;
  /**
   * Filled either from the first applet's codebase or from the properties file. A null result is
   * not remembered, so later calls retry.
   */
  private static URL    g_origCodebase = null;
  /**
   * Expected hex MD5 of the server certificate. When null, server trust falls back to the platform
   * trust store plus host name checking.
   */
  private static String g_certHash = null;
  /**
   * Null means proxy detection has not run. "DIRECT" means it ran and found no proxy; any other
   * value is the proxy address.
   */
  private static String g_proxyHost = null;
  private static int    g_proxyPort = -1;

  /**
   * Protocol name passed to SSLContext.getInstance in openNCPConn, fixed once when the class
   * loads.
   */
  private static String g_tlsProtocol;

  static
  {
    // Version strings beginning "1.6." select TLSv1; every other version selects TLSv1.2.
    String ver = System.getProperty("java.version");
    // use TLSv1 for JVM 1.6.*
    if (ver.startsWith("1.6."))
      g_tlsProtocol = "TLSv1";
    else
      g_tlsProtocol = "TLSv1.2";
  }

  //registry of the running applets
  public static int  addApplet(Applet applet) 
  { 
    // Duplicates are not checked, so the same applet can be registered twice. The returned size is
    // read after the lock is released; for example, it is 1 for the first applet.
    synchronized (g_applets) {
      g_applets.addElement(applet); 
    }
    return g_applets.size();
  }

  /**
   * Matches by equal toString output rather than by reference, and removes only the first match.
   * When nothing matches, the registry is unchanged and its current size is returned.
   */
  public static int  removeApplet(Applet applet) 
  { 
    synchronized (g_applets) {
      for (int i = 0; i < g_applets.size(); i++) {
        Applet a = (Applet) g_applets.elementAt(i);
        //compare the applets by their string form
        if (applet.toString().compareTo(a.toString()) == 0) {
          g_applets.removeElementAt(i);
          break;
        }
      }
      return g_applets.size();
    }
  }

  public static boolean hasApplets() 
  {  synchronized (g_applets) { return g_applets.size() > 0; }}

  /**
   * Calls getParameter on the first applet as a probe. If that call throws, null is returned, but
   * the entry stays in the registry, so later calls probe it again.
   */
  public static Applet getFirstApplet()
  {
    synchronized (g_applets) {
      if (g_applets.size() == 0) {
        return null;
      }
      Applet first = (Applet) g_applets.elementAt(0);
      if (first != null) {

        try {
          first.getParameter("zaldatix-code-base"); //to see if exception happened
        } catch (Exception e) {
          return null;
        }
      }
      return first;
    } //sync
  }


  /**
   * Only the two applet subclasses tested here can supply a codebase; any other applet type, or
   * any exception, yields null.
   */
  public static URL getOriginalCodeBase()
  {
    synchronized (g_applets) {
      if (g_applets.size() == 0) {
        return null;
      }
      URL codebase = null;
      try {
        Applet first = (Applet) g_applets.elementAt(0);
        if (first instanceof ZaldatixApplet) {
          codebase = ((ZaldatixApplet)first).getOrigCodeBase();
        } else if (first instanceof ZaldatixJApplet) {
          codebase = ((ZaldatixJApplet)first).getOrigCodeBase();
        }
      } catch (Exception e) {
        if (Logger.isLogging()) Logger.log("src/Util.java", 146, Logger.Info, "Util:getCodeBase:Unable to retrieve the rewritten-codebase.");
        codebase = null;
      }

      return codebase;

    } //sync
  }
  /**
   * With no usable applet, falls back to the loader that defines ZaldatixApplet. It returns null
   * only if that class cannot be loaded.
   */
  public static ClassLoader getAppletClassLoader() {
    Applet applet = getFirstApplet();
    if (applet == null) {
      //no applet registered, fall back to the class loader of ZaldatixApplet
      try {
        Class clazz = Class.forName("com.zaldatix.ZaldatixApplet");
        return clazz.getClassLoader();
      } catch (Exception e) {
        System.out.println("Exception while getting classloader for com.zaldatix.ZaldatixApplet");
      }

      return null;
    }
    return applet.getClass().getClassLoader();
  }
  /**
   * If reading user.home throws, for example under a security manager, an OS-dependent temp
   * directory is returned instead. A property that is merely absent is returned as null.
   */
  public static String getUserHome() {
    String userHome;

    try { 
      userHome = System.getProperty("user.home"); 
    } catch(Throwable e) { 
      System.out.println("Cannot get user.home: " + e);
      if (Util.isWin32())
        userHome = "C:\\temp";
      else      
        userHome = "/tmp";
    }

    return userHome;
  }

  /**
   * Reads the proxy settings from the https proxy system properties or
   * from the default ProxySelector.
   */
  private static void initProxySettings() {
    // g_proxyHost becomes "DIRECT" before any lookup. Every later call therefore returns at once,
    // even when detection below fails, and a failed first attempt is never retried.
    if (g_proxyHost != null) {
      //settings already done once. Just return here.
      return;
    }
    /* default proxy setting is DIRECT */
     g_proxyHost =  "DIRECT";
    
    try {
      /* 
       * First check the https proxy system properties; they are used
       * only when both host and port are set.
       */
      String host = System.getProperty("https.proxyHost");
      // The system properties win only when both host and port are set. A non-numeric port makes
      // Integer.getInteger return null; unboxing it throws, the catch logs it, and the
      // ProxySelector step still runs with the host left at "DIRECT".
      if (host != null) {
        if (System.getProperty("https.proxyPort") != null) {
          g_proxyPort = Integer.getInteger("https.proxyPort");
          g_proxyHost = host;
          if (Logger.isLogging()) Logger.log("src/Util.java", 199, Logger.Info, "Proxy settings from System Properties: proxyHost: "+ g_proxyHost+ " proxyPort: "+ g_proxyPort);
          return;
        }
        else { 
          Logger.log("src/Util.java",202,Logger.Error,"https.proxyPort not configured!");
        }
      }
    } catch (Exception e) {
        Logger.log("src/Util.java",206,Logger.Error,"Failed to get System Property proxy settings: "+e);
    }
    // ProxySelector and Proxy are reached by reflection. The selector is asked about an https URI
    // built from getIVEHost, so host detection can run as a side effect of proxy detection.
    try {
      /* 
       * Ask the default ProxySelector for the proxy of the IVE host.
       */
      URI origCodeBaseURI = new URI("https://" + getIVEHost());
      Class psClass = Class.forName("java.net.ProxySelector");
      Method gdMethod = psClass.getDeclaredMethod("getDefault", null);
      Object proxySelector = gdMethod.invoke(null, null);
      Method sMethod = psClass.getDeclaredMethod("select", URI.class);
      List lProxies = (List)sMethod.invoke(proxySelector, origCodeBaseURI);

      // An empty proxy list leaves the host at "DIRECT" and the port at -1.
      if ( lProxies.size() == 0) {
        if (Logger.isLogging()) Logger.log("src/Util.java",225,Logger.Info,"No proxies configured... ");
        return;
      }
      
      Class prClass = Class.forName("java.net.Proxy");
      Method aMethod = prClass.getDeclaredMethod("address", null);
      // Only the first proxy in the list is considered. A null address, which the selector gives
      // for a direct entry, leaves the "DIRECT" setting in place.
      Object proxy = lProxies.get(0);
      Object socketAddress = aMethod.invoke(proxy, null);
      if (socketAddress == null) {
        Logger.log("src/Util.java",236,Logger.Error,"Failed to get first proxy from the list!");
        return;
      }

      Class iaClass = Class.forName("java.net.InetSocketAddress");
      Method getAddressMethod = iaClass.getDeclaredMethod("getAddress", null);
      Method getPortMethod = iaClass.getDeclaredMethod("getPort", null);

      // The host is stored as the numeric text of the resolved address. An unresolved address
      // makes getAddress return null, and the resulting exception is logged by the catch below.
      InetAddress  ia = (InetAddress) getAddressMethod.invoke(socketAddress, null);
      g_proxyHost = ia.getHostAddress();
      if (g_proxyHost.equalsIgnoreCase("DIRECT") ) {
        /*
         * DIRECT means no proxy, the port is left unset.
         */
        return;
      }

      Integer port = (Integer) getPortMethod.invoke(socketAddress, null);
      g_proxyPort = port.intValue();
      if (Logger.isLogging()) Logger.log("src/Util.java", 255, Logger.Info, "Proxy settings from proxySelector: proxyHost: "+ g_proxyHost+ " proxyPort: "+ g_proxyPort);

    } catch (Exception e) {
        Logger.log("src/Util.java",258,Logger.Error,"Sun Plugin ProxySelector class not found, e: "+e);
    }
  }

  /** returns the https proxy host
   * 
   * @return proxy value or null
   */
  public static String getProxyHost() {
    // Callers see either a real proxy host or null: both "not detected" and "DIRECT" map to null.
    try {
      initProxySettings();

    } catch(Throwable e) {
        Logger.log("src/Util.java",267,Logger.Error,"Cannot get https.proxyHost: "+e);
      return null;
    }
    if (g_proxyHost == null) {
      return null;
    } else if (g_proxyHost.equalsIgnoreCase("DIRECT")) {
      return null;
    }

    return g_proxyHost;
  }
 
  /**
   * Returns -1 unless detection found a port. openNCPConn tunnels only when the host is non-null
   * and the port is not -1.
   */
  public static int getProxyPort() {
    try {
      initProxySettings();
    } catch(Throwable e) {
        Logger.log("src/Util.java",280,Logger.Error,"Cannot get https.proxyPort: "+e);
      return -1;
    }

    return g_proxyPort;

  }

  /**
   * The vendor string is cached after the first read; it becomes an empty string if reading the
   * property throws.
   */
  public static String getJavaVendor() {
    if (g_javaVendor != null)
      return g_javaVendor;

    try { 
      g_javaVendor = System.getProperty("java.vendor"); 
    } catch(Exception e) { 
      System.out.println("Cannot get java.vendor: " + e);
      g_javaVendor = "";
    }

    return g_javaVendor;
  }
  public static String getJavaVersion()
  {
    if (g_javaVersion != null)
      return g_javaVersion;

    try { 
      g_javaVersion = System.getProperty("java.version"); 
    } catch(Exception e) { 
      System.out.println("Cannot get java.version: " + e);
      g_javaVersion = "";
    }

    return g_javaVersion;
  }
  /**
   * Returns true when the vendor string contains any of the three vendor substrings tested below,
   * and false otherwise.
   */
  public static boolean isSunJVM() {
    getJavaVendor();
    if (g_javaVendor.indexOf("Sun Micro") < 0) {
       if (g_javaVendor.indexOf("Oracle") < 0) {
           if (g_javaVendor.indexOf("Apple") >= 0)
               return true;
           return false;
       }
    }    
    return true;
  }
  /**
   * The zaldatix-useragent parameter is preferred; otherwise navigator.userAgent is read through
   * JSObject. The tests are ordered: IE markers give type 3, then the Safari token gives 1, then
   * the Mozilla token gives 2. A string containing both the Safari and Mozilla tokens is therefore
   * type 1. Any exception yields null and leaves the type unchanged.
   */
  public static String getUserAgent(Applet applet) { 
    if (g_userAgent == null)
      return g_userAgent;
    
    try {
      g_userAgent = applet.getParameter("zaldatix-useragent");
      if (g_userAgent == null) {
        JSObject win = JSObject.getWindow(applet);
        if (win == null) {
          System.out.println("Cannot get JS");
          g_userAgent = null;
          return null;
        }
        JSObject navigator = (JSObject)win.getMember("navigator");
        if (navigator == null) {
          System.out.println("Cannot get navigator");
          g_userAgent = null;
          return null;
        }
        g_userAgent = (String)navigator.getMember("userAgent");
      }

      if (g_userAgent == null)
        return null;
      if (g_userAgent.indexOf("MSIE ") >= 0 || g_userAgent.indexOf("Trident") >= 0)
         Util.g_browserType = 3;
      else if (g_userAgent.indexOf("Safari") >= 0)
         Util.g_browserType = 1;
      else if (g_userAgent.indexOf("Mozilla") >= 0)
         Util.g_browserType = 2;
       
      return g_userAgent;
    } catch (Exception e) {
      g_userAgent = null;
      return g_userAgent;
    }
  }
  /**
   * A non-Win32 OS answers false without touching the browser. Otherwise the user agent is fetched
   * through the first applet only while the type is still 0.
   */
  public static boolean isIE() { 
    if (!isWin32())
      return false;
    if (g_browserType == 0){
      Applet applet = getFirstApplet();
      if (applet == null)
        return false;
      getUserAgent(applet);
    }
    return (g_browserType == 3);
  }
  public static boolean isMozilla() { 
    if (g_browserType == 0){
      Applet applet = getFirstApplet();
      if (applet == null)
        return false;
      getUserAgent(applet);
    }
    return (g_browserType == 2);
  }
  public static boolean isSafari() { 
    if (g_browserType == 0){
      Applet applet = getFirstApplet();
      if (applet == null)
        return false;
      getUserAgent(applet);
    }
    return (g_browserType == 1);
  }

  /**
   * True for browser types 2 and 1. Each check may trigger user-agent detection through the first
   * applet.
   */
  public static boolean needToAddDSIDToURL()
  { return (isMozilla() || isSafari()); }
  /**
   * The OS type is chosen by the first substring that matches, in order: Linux, Mac OS X, any
   * Windows-like token, SunOS. For example, "Windows 10" contains "Windows" and becomes type 1. A
   * missing name or version, an unmatched name, or any throwable all give "Other" with type 5. The
   * version is kept for the XP and Windows 8 checks.
   */
  public static String getOSName() {
    if (g_osName != null)
      return g_osName;
    try {
      g_osName = System.getProperty("os.name");
      g_osVersion = System.getProperty("os.version");
      if (g_osName == null || g_osVersion == null) {
        g_osName = "Other";
        g_osType = 5;
        return g_osName;
      }     
      if (g_osName.indexOf("Linux") >= 0)
        g_osType = 2;
      else if (g_osName.indexOf("Mac OS X") >= 0)
        g_osType = 3;
      else if (g_osName.indexOf("Windows") >= 0 ||
               g_osName.indexOf("NT") >= 0 ||
               g_osName.indexOf("2000") >= 0 ||
               g_osName.indexOf("95") >= 0 ||
               g_osName.indexOf("98") >= 0 ||
               g_osName.indexOf("XP") >= 0)
        g_osType = 1;
      else if (g_osName.indexOf("SunOS") >= 0)
        g_osType = 4;
      else {
        g_osName = "Other";
        g_osType = 5;
      }
    } catch (Exception e) {
    	g_osName = "Other";
    	g_osType = 5;
    } catch (Throwable e) {
        g_osName = "Other";
        g_osType = 5;
    }
    return g_osName;
  }
  public static boolean isLinux() {
    if (g_osType == 0)
      getOSName();
    return (g_osType == 2);
  }
  public static boolean isWin32() {
    if (g_osType == 0)
      getOSName();
    return (g_osType == 1);
  }
  /**
   * Requires type 1 and a "98" or "95" token occurring after the first character of the name.
   */
  public static boolean isWin98() {
    if (g_osType == 0)
      getOSName();
    return (g_osType == 1 && (g_osName.indexOf("98") > 0 || g_osName.indexOf("95") > 0));
  }
  public static boolean isMacOSX() {
    if (g_osType == 0)
      getOSName();
    return (g_osType == 3);
  }
  public static boolean isSolaris() {
    if (g_osType == 0)
      getOSName();
    return (g_osType == 4);
  }
  /**
   * A name containing "XP" qualifies, as does a name containing "NT" together with a version
   * containing "5.1".
   */
  public static boolean isXP() {
    if (g_osType == 0)
      getOSName();
    if (g_osType != 1)
        return false;
    /* Check for Windows XP */
    if (g_osName.indexOf("XP") >= 0 || 
        (g_osName.indexOf("NT") >= 0 && g_osVersion.indexOf("5.1") >= 0))
      return true;
    return false;
  }
  public static boolean isVista() {
    if (g_osType == 0)
      getOSName();
    if (g_osType != 1)
        return false;
    /* Check for Windows Vista */
    if (g_osName.indexOf("Vista") >= 0)
      return true;
    return false;
  }
  public static boolean isWindows7() {
    if (g_osType == 0)
      getOSName();
    if (g_osType != 1)
        return false;
    /* Check for Windows 7 */
    if (g_osName.indexOf("Windows 7") >= 0)
      return true;
    return false;
  }
  /**
   * True for a name containing "Windows NT" with a version beginning "6.2", such as os.version
   * "6.2". It is also true for any name containing "Windows 8".
   */
  public static boolean isWindows8() {
    if (g_osType == 0)
      getOSName();
    if (g_osType != 1)
        return false;
    /* Check for Windows 8 */
    if ((g_osName.indexOf("Windows NT") >= 0 && g_osVersion.startsWith("6.2"))|| g_osName.indexOf("Windows 8") >= 0)
      return true;
    return false;
  }
  public static boolean isWindows10() {
    if (g_osType == 0)
      getOSName();
    if (g_osType != 1)
        return false;
    /* Check for Windows 10 */
    if (g_osName.indexOf("Windows 10") >= 0)
      return true;
    return false;
  }
  /**
   * Sources are tried in order: the cache, ZaldatixConst.getHost, the zaldatix-ivehost parameter,
   * the page's location.host, then the properties file. A host with more than one colon and no
   * leading bracket is bracketed, so "fe80::1" becomes "[fe80::1]", while "h:8443" stays as it is.
   * Failure returns "" without caching, so the next call searches again.
   */
  public static String getIVEHost() { 
    if (g_iveHost != null && ! g_iveHost.equals("_iveHost_")) {
      return g_iveHost;
    }

    try { 
      // we will try to get the IVE host from ZaldatixConst before trying 
      // with applet parameters
      g_iveHost = ZaldatixConst.getHost();

      if (! g_iveHost.equals("_iveHost_")) {
        return g_iveHost;
      }

      // if the iveHost is not preset, we need to check the applet 
      // parameters
      g_iveHost = null;
      Applet applet = getFirstApplet();
      if (applet != null) {
        g_iveHost = applet.getParameter("zaldatix-ivehost");

        // location.host can include a port, which is kept in the value that openURL and
        // openNCPConn place in their URLs and Host header.
        if (g_iveHost == null) {
          JSObject win = JSObject.getWindow(applet);
          JSObject document = (JSObject)win.getMember("document");
          JSObject location = (JSObject)document.getMember("location");
          g_iveHost = (String)location.getMember("host");

          if (g_iveHost.indexOf(":") != g_iveHost.lastIndexOf(":") && g_iveHost.charAt(0) != '[') {
            g_iveHost = "[" + g_iveHost + "]";
          }
        }
      }

      // we need to check the Props file if there is no way we can 
      // get the IveHost from the applet
      if (g_iveHost == null) {
        loadIveHostFromProperties();
      }

      if (g_iveHost == null) {
        System.out.println("Failed to get IVE host from applet parameters or IVE properties");
        return "";
      } else {
        System.out.println("IVE Host: " + g_iveHost);
        return g_iveHost;
      }
    } catch (Exception e) {
      System.out.println("Cannot get IVE host: " + e);
      return "";
    }
  }

  /**
   * The properties path fills g_origCodebase and also overwrites g_iveHost. If neither source
   * yields a URL, null is returned and the next call tries again.
   */
  public static URL getOrigCodebase() {
    if(g_origCodebase == null) {
      // this will either get the orig cb from the applet code base or from the Props file.
      Applet applet = getFirstApplet();

      if(applet != null) {
        g_origCodebase = applet.getCodeBase();
      } else {
        // load it from the properties file.
        loadIveHostFromProperties();
      }
    }
    return g_origCodebase;
  }

  public static int getIVEPort() { 
    return 443;
  }
  public static void setCookie(String cookie) {
    g_dsidCookie = cookie;
  }

  /**
   * The first read while the level is negative performs a network request through
   * getLogSettingFromServer.
   */
  public static int getLogLevel()
  { if (g_logLevel < 0) getLogSettingFromServer(); return g_logLevel; }

  public static int getReadTimeout()
  { if (g_readTimeOut < 0) getLogSettingFromServer(); return g_readTimeOut; }
  public static void setReadTimeout(int rt)
  { g_readTimeOut = rt; }

  /**
   * Writes use the same timeout as reads, so the first call can also trigger the server fetch.
   */
  public static int getWriteTimeout()
  { return getReadTimeout(); }

  /**
   * Sources are tried in order: the cache, a user-agent veto, the IE skip (ignored when forced),
   * the DSID cookie, then the zaldatix-dsid parameter. From a parameter such as "a=b; DSID=xyz;
   * p=q", the slice from "DSID=" up to the next ';' gives "DSID=xyz". Without a following ';', the
   * rest of the string is taken.
   */
  public static String getZaldatixDSID(boolean forced) {
    if (g_dsidCookie != null) return g_dsidCookie;

    Applet applet = getFirstApplet();
    if (applet == null)
      return null;
    String ua = applet.getParameter("zaldatix-useragent");
    // The veto matches only when the token appears after the first character of the parameter; in
    // that case no DSID is returned.
    if (ua != null && ua.indexOf("Firefox/1.0") > 0) {
      System.out.println("Firefox detected...");
      return null;
    }

    /* If the IE browser is being used, don't try to get zaldatix-dsid section */
    if (!forced && isIE()) return null;

    g_dsidCookie = getCookie("DSID");
    if (g_dsidCookie != null)
      return g_dsidCookie;

    String dsid = applet.getParameter("zaldatix-dsid");
    if (dsid == null)
      return null;
    int i = dsid.indexOf("DSID=");
    if (i < 0)
      return null;
    int j = dsid.indexOf(";", i + 4);
    if (j < 0)
      g_dsidCookie = dsid.substring(i);
    else
      g_dsidCookie = dsid.substring(i, j);					
    return g_dsidCookie;
  }

  /**
   * The raw cookie text comes from the applet's params map (key zaldatix-psal-cookie) for
   * ZaldatixApplet, or from document.cookie for other applets. With a name, the "name=value" slice
   * up to the next ';' is returned: "a=1; DSID=abc; b=2" with DSID gives "DSID=abc". With a null
   * name, the whole string is cached in g_allCookies and returned.
   */
  private static String getCookie(String name) {
    String cookie = null; 
    if (Logger.isLogging())
        Logger.log("src/Util.java",704,Logger.Info,"Retriving " + name + " cookie.");

    Applet a = getFirstApplet();
    if (a == null) {
      if (Logger.isLogging()) {
        Logger.log("src/Util.java",707,Logger.Info,"Unable to get applet.");
      }
      return null;
    }

    try {
      if (a instanceof ZaldatixApplet &&
          ((ZaldatixApplet) a).getParams() != null) {

        cookie = (String) ((ZaldatixApplet) a).getParams().get("zaldatix-psal-cookie");

      } else {

        JSObject win = JSObject.getWindow(a);
        if (win != null) {
          JSObject document = (JSObject)win.getMember("document");
          cookie = (String)document.getMember("cookie");
        } else {
          Logger.log("src/Util.java",722,Logger.Error,"Not able to get JSObject of applet.");
        }

      }

      if (cookie != null && name != null) {
        int i = cookie.indexOf(name + "=");
        if (i >= 0) {
          int j = cookie.indexOf(";", i + name.length());
          if (j < 0)
            cookie = cookie.substring(i);
          else
            cookie = cookie.substring(i, j);					
        } else {
          cookie = null;
          if (Logger.isLogging())Logger.log("src/Util.java",736,Logger.Info,"Cookie " + name + " not found.");
        }
      } else if (cookie != null && name == null) {
        g_allCookies = cookie;
      }
    } catch (Exception e) {
      cookie = null;
      Logger.log("src/Util.java",743,Logger.Error,"Error occurred while retriving " + name + " cookie.");
    }
    return cookie;
  }

  /**
   * Returns ZaldatixDSID if there is no cookie else return all cookies
   */
  private static String getCookies() {
    String cookies = null;
    if (g_allCookies == null || g_allCookies.equals("")) {
      g_allCookies = getCookie(null);
      if (g_allCookies == null || g_allCookies.equals("")) {
        // we try to atleast get the DSID cookie
        cookies = getZaldatixDSID(true);
        if (Logger.isLogging())Logger.log("src/Util.java",764,Logger.Info,"Tried to get atleast DSID cookie");
      } else {
        cookies = g_allCookies;
        if (Logger.isLogging())Logger.log("src/Util.java",761,Logger.Info,"Got all cookies from browser");
      }
    } else {
      cookies = g_allCookies;
      if (Logger.isLogging())Logger.log("src/Util.java",756,Logger.Info,"Got cookies g_allCookies");
    }
    return cookies;
  }

  /**
   * Only the cookie caches are cleared; the host, proxy, OS and log settings stay cached.
   * openNCPConn calls this when the session has expired.
   */
  public static void reset() {
    g_dsidCookie = null;
    g_allCookies = null;
  }

  /**
   * Renders at most 80 bytes. Printable ASCII from 32 to 126 is kept and anything else becomes
   * '.'; for example, bytes 72,105,10 give "Hi.". A len above the array length throws.
   */
  public static String toString(byte[] b, int len) {
    if (len > 80)
      len = 80;
    String d = "";
    for (int i = 0 ; i < len; i++) {
      byte byteRead = b[i]; 
      if (byteRead > 31 && byteRead < 127) {
        d += (char) byteRead;
      } else {
        d += ".";
      }
    }
    return d;
  }

  /**
   * Left-pads with spaces to width n, so ("7", 3) gives "  7". Strings already n or longer are
   * returned unchanged.
   */
  public static String fillString(String s, int n) {
    if (n - s.length() <= 0)
      return s;
    String r = "";
    for (int i = 0; i < n - s.length(); i++)
      r = r + " ";
    return r + s;
  }

  /**
   * Pads by adding 100 (or 1000 when size is not 2) and dropping the leading digit. So 5 with size
   * 2 becomes "105", which gives "05", and 42 with size 3 becomes "1042", which gives "042".
   * Values at or above that base are returned unpadded.
   */
  static String padTimeField(int n, int size) {
    int d = 100;
    if (size != 2)
      d = 1000;
    if (n >= d)
      return "" + n;
    String fmt = "" + (n + d);
    if (size != 2) 
      return fmt.substring(1, 4);

    return fmt.substring(1, 3);
  }

  /**
   * MONTH is zero-based, hence the +1. All arguments are already strings, so the pattern produces
   * text such as "03/07 09:05:02.045" without number formatting.
   */
  static String getTimestamp() {
    GregorianCalendar gc = new GregorianCalendar();
    return MessageFormat.format("{0}/{1} {2}:{3}:{4}.{5}", 
      padTimeField(gc.get(GregorianCalendar.MONTH)+1, 2),
      padTimeField(gc.get(GregorianCalendar.DAY_OF_MONTH), 2),
      padTimeField(gc.get(GregorianCalendar.HOUR_OF_DAY), 2),
      padTimeField(gc.get(GregorianCalendar.MINUTE), 2),
      padTimeField(gc.get(GregorianCalendar.SECOND), 2),
      padTimeField(gc.get(GregorianCalendar.MILLISECOND), 3));
  }

  /**
   * Returns -1 when there is no applet, when the parameter is absent, or when it is not a valid
   * integer.
   */
  public static int getZaldatixServiceId() {
    Applet applet = getFirstApplet();
    if (applet == null) {
      if (Logger.isLogging())
        Logger.log("src/Util.java",832,Logger.Info,"getZaldatixServiceId: no applet available");
      return -1;
    }
    
    String zaldatixServiceIdStr = applet.getParameter("zaldatix-serviceid");
    if (zaldatixServiceIdStr != null) {
      if (Logger.isLogging())
        Logger.log("src/Util.java",838,Logger.Info,"getZaldatixServiceId: got service ID: " + zaldatixServiceIdStr);
      try {
        return Integer.parseInt(zaldatixServiceIdStr);
      } catch (NumberFormatException e) {
        return -1;
      }
    }
    
    if (Logger.isLogging())
      Logger.log("src/Util.java",846,Logger.Info,"getZaldatixServiceId: no service ID parameter");
    return -1;
  }

  public static String getZaldatixPrefix() {
    Applet applet = getFirstApplet();
    if (applet == null) {
      if (Logger.isLogging())
        Logger.log("src/Util.java",854,Logger.Info,"getZaldatixPrefix: no applet available");
      return null;
    }
    
    String zaldatixPrefix = applet.getParameter("zaldatix-prefix");
    if (zaldatixPrefix != null) {
      if (Logger.isLogging())
        Logger.log("src/Util.java",860,Logger.Info,"getZaldatixPrefix: got prefix: " + zaldatixPrefix);
      return zaldatixPrefix;
    }

    if (Logger.isLogging())
      Logger.log("src/Util.java",864,Logger.Info,"getZaldatixPrefix: no prefix parameter");
    return null;
  }

  /**
   * Gets VDI instance id from the applet parameters.
   * @return vdi instance id or null
   */
  public static String getVdiInstanceId() {
    Applet applet = getFirstApplet();
    if (applet == null) {
      if (Logger.isLogging()) {
        Logger.log("src/Util.java", 872, Logger.Info,
                   "getVdiInstanceId: no applet available");
      }
      return null;
    }

    String vdiInstanceId = applet.getParameter("zaldatix-vdi-instanceid");
    if (vdiInstanceId != null) {
      if (Logger.isLogging())
        Logger.log("src/Util.java", 878, Logger.Info,
                   "getVdiInstanceId: got instanceId: " + vdiInstanceId);
      return vdiInstanceId;
    }

    if (Logger.isLogging()) {
      Logger.log("src/Util.java", 882, Logger.Info,
                 "getVdiInstanceId: no 'zaldatix-vdi-instanceid' parameter");
    }
    return null;
  }

  /**
   * A missing parameter is not cached, so every call re-reads it until setCertHash or the
   * parameter supplies a value. openNCPConn calls this twice per connection, once in the trust
   * check and once for the host name decision.
   */
  private static String getCertHash() {

    if (g_certHash != null)
      return g_certHash;

    Applet applet = getFirstApplet();
    if (applet == null) {
      Logger.log("src/Util.java",893,Logger.Error,"getZaldatixPrefix: no applet available");
      return null;
    }
 
    g_certHash = applet.getParameter("zaldatix-cert-md5");
    if (g_certHash != null) {
      if (Logger.isLogging())
        Logger.log("src/Util.java",899,Logger.Info,"found param zaldatix-cert-md5: " + g_certHash);
    } else {
        Logger.log("src/Util.java",901,Logger.Error,"zaldatix-cert-md5 param missing!");
    }
    return g_certHash;
  }

  public static void setCertHash(String hash) {
    g_certHash = hash;
  }

  /**
   * A case-insensitive leading "thread " is stripped, so "Thread 12" gives "12". Other names come
   * back unchanged, and any throwable gives "Unknown".
   */
  public static String threadName() {
    try {
      String cn = Thread.currentThread().getName();
      int thread_string_len = "thread ".length();

      // strip a leading "thread " prefix, ignoring case
      if (!cn.regionMatches(true, 0, "thread ", 0, thread_string_len)) {
        return cn;
      }
      
      return cn.substring(thread_string_len);
    } catch (Throwable t) {
      return "Unknown";
    }
  }
  
  /**
   * Sends a GET to csdbg.cgi with the application name and the current cookies. The reply must
   * have a content type of exactly application/octet-stream, and its body is two big-endian ints:
   * log level, then read timeout. It returns 1 on success and 0 on any fallback. The fallback also
   * sets level 0, so no later call refetches.
   */
  public static int getLogSettingFromServer()
  {
    URL  cmd = null;
    try {
      String app = ZaldatixConst.getName();
      String host = Util.getIVEHost();

      cmd = new URL("https://"+host+"/dana/cs/csdbg.cgi?app=" + app);
      URLConnection cn = cmd.openConnection();

      cn.setDoInput(true);
      cn.setDoOutput(false);
      cn.setUseCaches(false);
      cn.setAllowUserInteraction(false);

      String cookies = getCookies();
      if (cookies != null)
        cn.setRequestProperty("Cookie", cookies);

      InputStream in = cn.getInputStream();
      String contentType = cn.getContentType();
      // A null content type throws here and ends in the catch, which sets the same defaults as
      // this branch. Either way, any timeout set earlier by setReadTimeout is overwritten with
      // 90000.
      if(contentType.compareTo("application/octet-stream") != 0) {
        System.out.println("Cannot get run level: " + contentType);
        g_logLevel = 0;
        g_readTimeOut = 90000;
        return 0;
      }

      DataInputStream din = new DataInputStream(in);
      g_logLevel = din.readInt();
      int rt = din.readInt();
      System.out.println("Run Level:" + g_logLevel + ", read timeout:" + rt);
      // A positive server timeout replaces the current one. Otherwise a value set earlier is kept,
      // and 90000 is used only if none was set.
      if (rt > 0)
        g_readTimeOut = rt;
      else if (g_readTimeOut < 0)
        g_readTimeOut = 90000;
      return 1;
    } catch(Exception e) {
      System.out.println("Get run level: " + cmd + " error: " + e);
      g_logLevel = 0;
      g_readTimeOut = 90000;
      return 0;
    }
  }

  /**
   * Posts interrupt exception at thread; then join with timeout;
   * at end do Thread.stop if needed
   * @param th           Thread to stop
   * @param timeout_sec  timeout to wait for thread
   */
  static void stopThread(Thread th, int timeout_sec) {
    if (th == null)
      return;

    if (!th.isAlive())
      return;

    String th_name = th.getName();
    if (Logger.isLogging())
      Logger.log("src/Util.java",987,Logger.Info,
                 "Stop thread: {0} timeout {1}",
                 new Object[] {th_name, new Integer(timeout_sec)});

    // try to avoid deadlock
    // prior to blocking on thread join
    try {
      Thread ct = Thread.currentThread();
      
      ThreadGroup ctg = ct.getThreadGroup();
      ThreadGroup thg = th.getThreadGroup();
      
      if (ctg != thg) {
        if (Logger.isLogging())
          Logger.log("src/Util.java",996,Logger.Info,
                     "Cannot stop thread {0} grp {1}, my {3} grp {2} ",
                     new Object[] {th_name, thg, ct, ctg});
        return;
      }
    } catch( Throwable th2 ) {
      Logger.log("src/Util.java",1000,Logger.Error,
                 "Caught throwable: " + th2);
    }

    int to_msec = timeout_sec * 1000;
    try {

      Logger.log("src/Util.java",1009,Logger.Error,
                 "Join thread {0}, timeout {1}, mem {2}",
                 new Object[] {th_name, new Integer(to_msec),
                 new Long(Runtime.getRuntime().totalMemory())});

      th.join(to_msec);
      
      if (th.isAlive()) {
        th.interrupt();

        th.join(1000);

        if (th.isAlive()) {
          th.stop(); // deprecated

          Logger.log("src/Util.java",1016,Logger.Error,
                     ("Stopped blocking thread " + th_name));
        }
      }
    } catch( Exception exc)  {
      try {
        th.stop(); // deprecated
        
        Logger.log("src/Util.java",1022,Logger.Error,
                   ("Stopped blocking thread " + th_name));

      } catch( Throwable th2 ) { }    
    } catch( Throwable t ) {
      Logger.log("src/Util.java",1026,Logger.Error,
                 "Caught throwable: " + t);
    }

    if (Logger.isLogging())
      Logger.log("src/Util.java",1028,Logger.Info,
                 "Thread stopped: " + th_name);
  }

  /**
   * The autoflushing PrintWriter flushes on each println that printStackTrace issues, so the bytes
   * are in the buffer when it is read. They are decoded with the platform charset, and any failure
   * returns "".
   */
  static String stackTraceToString(Throwable th) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintWriter pw = new PrintWriter(baos, true);
      th.printStackTrace(pw);
      return baos.toString();
    } catch( Throwable th2) {
      return "";
    }
  }

  /**
   * Reflection handles resolved on first use and shared by every later setNoRedirect call.
   */
  private static Class httpUrlConnectionClass = null;
  private static Method setInstanceFollowRedirectsMethod = null;

  /**
   * Call setInstanceFollowRedirects(false) on HttpURLConnection via reflection.
   */
  public static void setNoRedirect(URLConnection cn) {
    if (httpUrlConnectionClass == null) {
      try {
        httpUrlConnectionClass = Class.forName("java.net.HttpURLConnection");
      } catch (Exception e) {
        if (Logger.isLogging()) Logger.log("src/Util.java",1060,Logger.Info,"Cannot find class java.net.HttpURLConnection");
        return;
      }
    }

    if (!httpUrlConnectionClass.isInstance(cn)) {
      return;
    }
    
    if (setInstanceFollowRedirectsMethod == null) {
      try {
        Class[] para = new Class[1];
        para[0] = Boolean.TYPE;
        setInstanceFollowRedirectsMethod = httpUrlConnectionClass.getMethod("setInstanceFollowRedirects", para);
      } catch (Exception e) {
        if (Logger.isLogging()) Logger.log("src/Util.java",1076,Logger.Info,"Cannot find method setInstanceFollowRedirects");
        return;
      }
    }

    try {
      Object[] args = new Object[1];
      args[0] = new Boolean(false);
      setInstanceFollowRedirectsMethod.invoke(cn, args);
    } catch (Exception e) {
      if (Logger.isLogging()) Logger.log("src/Util.java",1089,Logger.Info,"Cannot invoke method setInstanceFollowRedirects for HttpURLConnection: " + e.getMessage());
    }
  }

  public static URLConnection openURL(String path, boolean doInp, boolean doOutp) {
    try {
      URL u = new URL("https://"+Util.getIVEHost()+"/dana" + path);
      URLConnection cn = u.openConnection();
      cn.setDoInput(doInp);
      cn.setDoOutput(doOutp);
      cn.setUseCaches(false);
      cn.setAllowUserInteraction(false);
      cn.setRequestProperty("Content-Type", "application/octet-stream");

      cn.setRequestProperty("NCP-Version", "1");

      Util.setNoRedirect(cn);
      // An explicit DSID cookie takes precedence over the full cookie string from the browser.
      if (Util.g_dsidCookie != null)
        cn.setRequestProperty("Cookie", Util.g_dsidCookie);
      else {
        String cookies = getCookies();
        if (cookies != null)
          cn.setRequestProperty("Cookie", cookies);
      } 
      if (Logger.isLogging())
        Logger.log("src/Util.java",1117,Logger.Info,"openURL: " + u.toString());
      return cn;
    } catch (Exception e) {
      Logger.log("src/Util.java",1120,Logger.Error,"openURL exception: " + e.getMessage());
    }
    return null;
  }

  /**
   * Uses the platform trust store (init with a null KeyStore), and the first X509TrustManager
   * found decides. Its CertificateException passes through unchanged; other failures, or having no
   * such manager, become a new CertificateException.
   */
  private static void checkDefaultServerTrust(X509Certificate[] certs, String authType) throws CertificateException {
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init((KeyStore) null);
      TrustManager[] tms = tmf.getTrustManagers();
      for (int i = 0; i < tms.length; i++) {
        if (tms[i] instanceof X509TrustManager) {
          ((X509TrustManager) tms[i]).checkServerTrusted(certs, authType);
          return;
        }
      }
    } catch (CertificateException e) {
      throw e;
    } catch (Exception e) {
      Logger.log("src/Util.java",1140,Logger.Error, "default trust manager exception: " + e);
      throw new CertificateException("TrustManagerFactory");
    }
    throw new CertificateException("No default X509TrustManager");
  }

  /**
   * Opens a TLS socket to the server on port 443, directly or through an HTTPS proxy tunnel, then
   * sends a header-only POST for service svc. It returns the socket once the status line shows a
   * valid session. A non-200 status marks the session Expired and clears the cookies. Every
   * failure is rethrown as an IOException carrying only the message.
   */
  public static SSLSocket openNCPConn(byte svc) throws IOException {
    boolean sessionExp = false;

    try {
      // Setup trust manager
      TrustManager[] myTrustManager = new TrustManager[] {
        new X509TrustManager() {
          public X509Certificate[] getAcceptedIssuers() {
            return null;
          }
             
          public void checkClientTrusted(X509Certificate[] certs, String authType) {
          }
             
          // With a configured hash, only the leaf certificate is checked: the lowercase hex MD5 of
          // its DER encoding must equal the hash exactly, and the chain is not validated. Without
          // a hash, the platform trust check is used instead.
          public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            String c = Util.getCertHash();
            if (c == null) {
              Util.checkDefaultServerTrust(certs, authType);
              return;
            }

            byte[] cdata;

            try {
              cdata = certs[0].getEncoded();
            } catch (Exception e) {
              Logger.log("src/Util.java",1147,Logger.Error, "getEncoded exception: " + e);
              throw new CertificateException("getEncoded");
            }
            
            MessageDigest md;
            try {
              md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) { 
              Logger.log("src/Util.java",1173,Logger.Error, "MessageDigest.getInstance exception: " + e); 
              throw new CertificateException("MessageDigest"); 
            }

            byte[] d = md.digest(cdata);  
            StringBuffer sb = new StringBuffer();   
            for (int i = 0;i < d.length; i++)  
              sb.append(Integer.toString(d[i] & 0xFF | 0x100, 16).substring(1));  

            String hash = sb.toString();
            // A mismatch throws, which makes the TLS handshake fail.
            if ((c != null) && (c.compareTo(hash) != 0)) {
              Logger.log("src/Util.java",1167,Logger.Error,"cert hash: " + hash + " ive_cert_hash: " + c);
              
              throw new CertificateException("Cert hash mismatch");
            }          
          }
        }
      };

      // The trust manager above replaces the platform default for this context only; the client
      // supplies no key managers.
      SSLContext sc = SSLContext.getInstance(g_tlsProtocol);
      sc.init(null, myTrustManager, new SecureRandom());
      SSLSocketFactory sf = sc.getSocketFactory();

      SSLSocket s;
      String proxyH = getProxyHost();
      int proxyP =  getProxyPort();

      // A tunnel is used only when both the proxy host and port are known. The TLS layer is then
      // created over the tunneled socket with autoClose set, so closing the TLS socket also closes
      // the tunnel.
      if ((proxyH != null) && (proxyP != -1)) {
        if (Logger.isLogging())
          Logger.log("src/Util.java",1192,Logger.Info,"HTTPS Proxy: " + proxyH + ":" + proxyP);

        // Create socket to proxy and tunnel connection
        Socket so = ProxyConnector.connect(proxyH, proxyP, getIVEHost(), getIVEPort());
        if (Logger.isLogging())
          Logger.log("src/Util.java",1195,Logger.Info,"doProxyConnect done...");
        
        // Wrap socket
        s = (SSLSocket)sf.createSocket(so, getIVEHost(), getIVEPort(), true);
      } else {
        // Create socket directly to host
        s = (SSLSocket)sf.createSocket(getIVEHost(), getIVEPort());
      }

      // Without a certificate hash the default trust also checks the host name
      if (getCertHash() == null) {
        // Host name verification is enabled only on the default-trust path; with a configured
        // hash, the name is not checked.
        SSLParameters sp = s.getSSLParameters();
        sp.setEndpointIdentificationAlgorithm("HTTPS");
        s.setSSLParameters(sp);
      }

      // Perform the handshake
      s.startHandshake();

      // Send POST constructed as per NCP protocol
      PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(s.getOutputStream())));
      String cookies = Util.getCookies();
      pw.println("POST /dana/js?prot=1&svc="+ svc + " HTTP/1.1");
      pw.println("Host: " + Util.getIVEHost());
      pw.println("Cookie: " + cookies);
      pw.println("Connection: close");
      pw.println("Content-Length: 256");
      pw.println("NCP-Version: 2");
      pw.println();
      pw.flush();
      // PrintWriter swallows IOExceptions, so checkError is the only way a failed write becomes
      // visible here.
      if (pw.checkError()) {
        throw new IOException("SSL socket POST request error!");
      }

      // Read response header(s)    
      BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
      // If the server closes the stream before sending a line, resp is null and the resulting
      // exception is reported through the catch below with status Error.
      String resp = br.readLine();

      // A valid user session is answered with "HTTP/1.1 200"
      if (resp.startsWith("HTTP/1.1 200")) {
        if (Logger.isLogging()) Logger.log("src/Util.java",1239,Logger.Info,"Valid user session");
        ZaldatixConst.setStatus("OK");
      } else {
        // Session is invalid or expired
        if (Logger.isLogging()) Logger.log("src/Util.java",1231,Logger.Info,"User Session Expired");
        // This flag stops the catch from overwriting the Expired status with Error.
        sessionExp = true;
        Util.reset();
        ZaldatixConst.setStatus("Expired");
        throw new IOException("User Session Expired. POST response: "+resp);
      }

      // consume remaining headers until blank line
      while((resp = br.readLine()) != null) {
        if (resp.length() == 0) {
          break;
        }
      }
      
      return s;
    } catch(Exception e) {
      if(!sessionExp) ZaldatixConst.setStatus("Error");
      Logger.log("src/Util.java",1254,Logger.Error,"openNCPConn exception: " + e.getMessage());
      throw new IOException(e.getMessage());
    }
  }

  public static String mergeDotsAndSlashes(String path) {
    String query = "";
    int queryIdx = path.indexOf("?");
    if (queryIdx != -1) {
      query = path.substring(queryIdx);
      path = path.substring(0, queryIdx);
    }
    path = mergeSlashDotSlash(path);
    int idx = path.indexOf("../");
    while (idx > 0) {
      int ps = path.lastIndexOf("/", idx-2);
      if (ps <= "https://".length()) {
        int i = path.indexOf("/", "https://".length());
        int j = path.lastIndexOf("/");
        path = path.substring(0, i) + path.substring(j);
        break;
      }
      path = path.substring(0, ps) + path.substring(idx+2);
      idx = path.indexOf("../");
    }
    
    // collapse "//" after the scheme part
    idx = path.indexOf("//", "https://".length());
    while (idx > 0) { 
      path = path.substring(0, idx) + path.substring(idx+1);
      idx = path.indexOf("//", "https://".length());
    }
    return path + query;
  }

  /**
   * Removes "./" or ".\" at the start or right after a separator. i is not advanced after a
   * removal, so "a/././b" collapses fully to "a/b". The dot before the separator in "../" follows
   * another dot, so "../" is left for mergeDotsAndSlashes.
   */
  public static String mergeSlashDotSlash(String file) {
    int n = file.length();
    int i = 0;
    while (i < n-1) {
      if (file.charAt(i) == '.'  && isPathSeparator(file.charAt(i+1))) {
        if (i == 0 || isPathSeparator(file.charAt(i-1))) {
          if (i == 0) {
            file = file.substring(i+2);
          } else {
            file = file.substring(0, i) + file.substring(i+2);
          }
          n = file.length();
        } else {
          i++;
        }
      } else {
        i++;
      }
    }
    return file;
  }

  /**
   * true for '/' or '\\'
   */
  private static boolean isPathSeparator(char separatorChar) {
    return separatorChar == '/' || separatorChar == '\\';
  }

  public static URL resolveResource(String name) {
    URL orig_codebase = getOrigCodebase();
    URL codebase = null;

    if (orig_codebase == null) {
      Logger.log("src/Util.java",1330,Logger.Error,"Failed to get the original code base, cannot resolve resource name");
      return codebase;
    }

    String cbFile = orig_codebase.getFile();
    if (cbFile.charAt(cbFile.length() - 1) != '/')
      cbFile += '/';

    String newFile;
    if (name.charAt(0) == '/')
      newFile = name;
    else
      newFile = cbFile + name;

    // normalize file name
    newFile = mergeDotsAndSlashes(orig_codebase.getProtocol()
        + "://"
        + orig_codebase.getHost()
        + ":"
        + (orig_codebase.getPort() > 0 ? orig_codebase.getPort()
            : orig_codebase.getProtocol().equals("https") ? 443 : 80)
        + newFile);
    try {
      codebase = new URL(newFile);
    } catch (MalformedURLException me) {
      if (Logger.isLogging()) Logger.log("src/Util.java",1359,Logger.Info,"Malformed URL while resolving resource " + name + " with URL " + newFile);
    }

    return codebase;
  }

  /**
   * Each character of s that appears in c becomes '%' followed by its unpadded lowercase hex code,
   * so ' ' gives "%20" and '#' gives "%23". A character below 0x10, such as a tab, gives a single
   * digit, "%9".
   */
  public static String uriEscape(String s, String c) {
    String res = "";
    for(int i = 0; i < s.length(); i++) {
      char thisChar = s.charAt(i);
      if(c.indexOf(thisChar) >= 0)
        res += "%" + Integer.toHexString(thisChar);
      else
        res += thisChar;
    }
    return res;
  } 

  /**
   * Dumps up to MAX bytes in hex to logger
   */
  public static void hexDump(byte[] b, int length, int max)
  {
    if (!Logger.isLogging()) return;
    
    int i = 0;
    StringBuffer sb = new StringBuffer("0: ");
    StringBuffer ca = new StringBuffer();
    int last = length;

    if (max > 0 && max < length) {
      last = max;
    }
    
    for (i = 0 ; i < last; i++) {
      // The byte-to-char cast sign-extends, so -1 becomes 0xFFFF. Masking its nibbles still prints
      // "ff", and the printable test sends it to the '.' column.
      char byteRead = (char)b[i]; 
      
      if (byteRead < 127 && byteRead >= 32) {
        ca.append(byteRead);
      } else {
        ca.append('.');
      }
      
      char val1 = (char)((byteRead>>4) & 0x0f);
      char val2 = (char)((byteRead) & 0x0f);      
      sb.append(Integer.toHexString(val1)).append(Integer.toHexString(val2));
      sb.append(" ");
      
      if ((i+1) % 16 == 0) {
        sb.append(ca.toString());
        if (Logger.isLogging())
          Logger.log("src/Util.java",1411,Logger.Data,sb.toString());
        sb = new StringBuffer(i+1 +": ");
        ca = new StringBuffer();
      }
    }

    if (i < length) {
      if (Logger.isLogging())
        Logger.log("src/Util.java",1420,Logger.Data,sb.toString() + "... (" + (length-i) + ") bytes not shown");
    } else {
      if (Logger.isLogging())
        Logger.log("src/Util.java",1422,Logger.Data,sb.toString());
    }
  }
  private static void loadIveHostFromProperties() {
    InputStream i = null;

    //IVE has to provide this file.
    String iveHostPropFile = "juniper_instr.properties";

    try{
      Class cl = Class.forName("com.zaldatix.Util");
      i = cl.getResourceAsStream(iveHostPropFile);
    } catch (Exception e) {
      System.err.println("Exception while getting properties stream: " + e);
    }

    if(i != null) {
      Properties prop = new Properties();
      try {
        prop.load(i);
      } catch (IOException e) {
        System.err.println("Exception while loading the properties from stream: " + e);
        // The finally block still closes the stream after this early return, and g_iveHost keeps
        // its previous value.
        return;
      } finally {
        try { i.close(); } catch (IOException e) {}
      }
      g_iveHost = prop.getProperty("iveHost");
      // Without an iveHost entry, the codebase is never computed, so g_origCodebase remains as it
      // was.
      if (g_iveHost == null)
        return;
      if (g_iveHost.indexOf(":") != g_iveHost.lastIndexOf(":") && g_iveHost.charAt(0) != '[') {
        g_iveHost = "[" + g_iveHost + "]";
      }

      String codebase = prop.getProperty("codebase");
      System.out.println("Got IVE host ("+g_iveHost+") and codebase ("+codebase+") from IVE");

      // Here we need to simulate re-writing of CODEBASE
      // for this we need to create URL from the "host:port+codebase"
      // then use ZaldatixURL to get the proper url which will get us the original codebase.
     
      try {
        URL cb = new URL("https://"+g_iveHost+codebase);
        ZaldatixURL nurl = new ZaldatixURL(cb);
        g_origCodebase = nurl.getPlainURL();
        System.out.println("Final original codebase: "+g_origCodebase);
      } catch (MalformedURLException e) {
        System.err.println("Failed to create a URL from: https://"+g_iveHost+codebase);
      }

    }

  }

}
