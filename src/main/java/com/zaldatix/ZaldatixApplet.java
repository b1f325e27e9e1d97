package com.zaldatix;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * Base applet for all applets. All applets should subclass this class instead
 * of {@link java.applet.Applet}.
 */
public class ZaldatixApplet extends Applet {
  /**
   * Registers this applet with Util at construction; destroy() and stopApplet() unregister it, and
   * the last applet to leave resets the sockets.
   */
  private int appletId = Util.addApplet(this);
  /**
   * Null until init(HashMap) is called; once set, getParameter, getLocale and showStatus use it
   * instead of the browser.
   */
  private HashMap params = null;
  private Label statusLabel = new Label();
  static String javaVendor;
  static String javaVersion;
  public static boolean bValidJvm = true;
  static {
      // Runs once per class load. The JVM check is skipped when socket checks are disabled,
      // sockets are not available or the vendor is unknown; any exception below leaves bValidJvm
      // true.
      try {
          javaVendor = System.getProperty("java.vendor");
          javaVersion = System.getProperty("java.version");
          System.out.println("Java vendor: " + javaVendor + " version: " + javaVersion);

          if (!ZaldatixSocket._skipAppletChecks && ZaldatixConst.hasSocket() && javaVendor != null) {
              boolean isSunJVM  = Util.isSunJVM();
              boolean isAppleJVM = javaVendor.indexOf("Apple") >= 0;

              // Apple 1.1.8 is rejected outright. Sun and Apple JVMs are rejected for 1.1.x,
              // 1.2.x, 1.3.x, 1.4.0 and plain 1.4.1.
              if (isAppleJVM && javaVersion.indexOf("1.1.8") != -1)
                  bValidJvm = false;
              else if (isSunJVM || isAppleJVM) {
                  if (javaVersion.compareTo("1.4.1") == 0 || javaVersion.indexOf("1.4.0") >= 0
                          || javaVersion.indexOf("1.3.") >= 0 || javaVersion.indexOf("1.2.") >= 0
                          || javaVersion.indexOf("1.1.") >= 0)
                      bValidJvm = false;
                  else if (javaVersion.indexOf("1.4.1_") >= 0) {
                      // The digits after the underscore give the update number: "1.4.1_02" yields
                      // 2 and passes, while "1.4.1_00" yields 0 and fails. A suffix that is not a
                      // whole number throws into the catch below.
                      int value = Integer.parseInt(javaVersion.substring(javaVersion.indexOf("_") + 1));
                      if (value < 1)
                          bValidJvm = false;
                  }
              }
          }

          // Shown once from this static block, not once per applet instance.
          if (!bValidJvm) {
              MsgBox.popup(MsgBox.MsgPleaseDownloadJVM);
          }
      }
      catch (Exception e) {
          System.out.println("Exception in static block: " + e);
      }
  }
  public static final boolean MAC_OS_9_SUPPORTED = false;


  public HashMap getParams() {
    return this.params;
  }

  /**
   * The map is stored before init() runs, so subclass init code already reads parameters from it.
   */
  public void init(HashMap requestParams) {
    this.params = requestParams;
    init();
  }


  /**
   * Calls the <code>init()</code> method of the super class.
   */
  public void init() {
      super.init();
  }


  /**
   * Returns the <i>Code-Base</i> - the location of the applet itself - taken
   * from the <code>zaldatix-code-base</code> parameter, or from the super class
   * when that parameter is not set.
   *
   * @return the <i>code base</i> URL, or null on error
   * @see java.applet.Applet#getCodeBase()
   */
  public URL getCodeBase() {
      try {
          // Read through getParameter, so a map given to init(HashMap) can supply this value as
          // well.
          String str = getParameter("zaldatix-code-base");
          if (str != null) {
              if (Logger.isLogging())
                  Logger.log("src/ZaldatixApplet.java", 43, Logger.Info, getClass().getName() + " codebase: " + str);
              // A trailing slash makes relative URLs resolve inside the last path segment rather
              // than replacing it.
              if (str.endsWith("/"))
                  return new URL(str);
              else
                  return new URL(str + "/");
          } else {
              if (Logger.isLogging())
                  Logger.log("src/ZaldatixApplet.java", 46, Logger.Info, "Super codebase: " + super.getCodeBase());
              return super.getCodeBase();
          }
      } catch (Exception e) {
          Logger.log("src/ZaldatixApplet.java", 50, e);
      }
      // Reached only after a logged exception, so callers must allow for null, as getImage does.
      return null;
  }

    /**
     * Returns the code base of the super class, ignoring the
     * <code>zaldatix-code-base</code> parameter.
     */
    public URL getOrigCodeBase() {
      return super.getCodeBase();
    }

  /**
   * Returns the web page from which this applet was accessed, taken from the
   * <code>zaldatix-doc-base</code> parameter, or from the super class when
   * that parameter is not set.
   *
   * @return the <i>document base</i> URL, or null on error
   * @see java.applet.Applet#getDocumentBase()
   */
  public URL getDocumentBase() {
      try {
          // Unlike getCodeBase, this reads the applet tag directly and ignores any map given to
          // init(HashMap).
          String str = super.getParameter("zaldatix-doc-base");
          if (str != null) {
              if (Logger.isLogging())
                  Logger.log("src/ZaldatixApplet.java", 64, Logger.Info, getClass().getName() + " docbase: " + str);
              return new URL(str);
          } else {
              return super.getDocumentBase();
          }
      } catch (Exception e) {
          Logger.log("src/ZaldatixApplet.java", 70, e);
      }
      return null;
  }


  /**
   * Returns the value of the named parameter. When a parameter map was given
   * to {@link #init(HashMap)}, the value is taken from it; otherwise the
   * <code>getParameter()</code> method of the super class is called.
   *
   * @param s the name of the parameter whose value is requested
   * @return a String containing the value of the named parameter
   * @see java.applet.Applet#getParameter(String)
   */
  public String getParameter(String s) {
      String ret = null;
      // With a map set, names missing from it return null and the applet tag is never consulted.
      if (this.params != null) {
        ret = (String) this.params.get(s);
      } else {
        ret = super.getParameter(s);
      }
      return ret;
  }

  /**
   * Calls the <code>getAudioClip()</code> method of the super class with the
   * translated URL.
   *
   * @param url the <i>uniform resource locator</i> (location) of the sound to
   *  retrieve
   * @return the audio clip, or null if the URL cannot be translated
   * @see java.applet.Applet#getAudioClip(URL)
   */
  public AudioClip getAudioClip(URL url) {
      // Called outside the try, so anything it throws reaches the caller instead of producing
      // null.
      ZaldatixStatic.checkDestination(url);
      try {
          return super.getAudioClip(ZaldatixStatic.translateURL(url));
      } catch (Exception e) {
          return null;
      }
  }

  /**
   * Returns the audio clip from a local resource if one exists, otherwise
   * calls the <code>getAudioClip()</code> method of the super class with the
   * translated URL.
   *
   * @param url the <i>uniform resource locator</i> (location) of the sound
   * @param str the name of the sound
   * @return the audio clip, or null if the URL is malformed
   * @see java.applet.Applet#getAudioClip(URL, String)
   */
  public AudioClip getAudioClip(URL url, String str) {
      URL origUrl;
      // A resource found next to this class wins and is loaded without the destination check or
      // translation.
      URL localUrl = ZaldatixStatic.getResource(getClass(), str);
      if (localUrl != null) {
          return super.getAudioClip(localUrl);
      }
      // Joins with exactly one slash, so base ".../snd" and "a.au" give ".../snd/a.au".
      // getImage(URL, String) resolves instead and would give ".../a.au".
      String urlStr = url.toString();
      if (urlStr.endsWith("/"))
          urlStr = urlStr + str;
      else
          urlStr = urlStr + "/" + str;
      try {
          origUrl = new URL(urlStr);
          ZaldatixStatic.checkDestination(origUrl);
      } catch (Exception e) {
          return null;
      }
      try {
          return super.getAudioClip(ZaldatixStatic.translateURL(origUrl));
      } catch (Exception e) {
          return null;
      }
  }

  /**
   * Calls the <code>getImage()</code> method of the super class.
   *
   * <p>URLs below the code base are loaded relative to the original code base
   * of the super class; other URLs are translated first.</p>
   *
   * @param url the <i>uniform resource locator</i> (location) of the image
   *            to retrieve
   * @return the image, or null if the URL is malformed
   * @see java.applet.Applet#getImage(URL)
   */
  public Image getImage(URL url) {
      if (Logger.isLogging())
          Logger.log("src/ZaldatixApplet.java", 123, Logger.Info, "getImage: " + url);
      ZaldatixStatic.checkDestination(url);

      // getCodeBase may return null; the caught NullPointerException sends such URLs straight to
      // the translation at the end.
      String url1 = null;
      try {
          url1 = getCodeBase().toString();
      } catch (NullPointerException e) {}
      if (url1 != null) {
          String urlStr = ZaldatixStatic.urlToString(url);
          // A URL under the code base is moved onto the original code base: with code base C/ and
          // original O/, C/img/a.gif becomes O/img/a.gif.
          if (urlStr.startsWith(url1)) {
            String codeBaseStr = url1;
            url1 = super.getCodeBase().toString();
            url1 = url1 + urlStr.substring(codeBaseStr.length());
            URL locUrl = null;
            try {
              locUrl = new URL(url1);
            } catch (MalformedURLException e) {
                if (Logger.isLogging())
                    Logger.log("src/ZaldatixApplet.java", 156, Logger.Info, "getImage: malformed URL: " + url1);
                return null;
            }

            // The untranslated location is tried first, and translation happens only if it yields
            // no image. The image is created lazily, so it is loaded to see whether it is there.
            Image img = super.getImage(locUrl);
            if (img != null && new ImageIcon(img).getImageLoadStatus() == MediaTracker.COMPLETE)
              return img;
            // A URL that already carries the ",DanaInfo=" marker is not translated again, so the
            // image found there, if any, is returned.
            if (locUrl.toString().indexOf(",DanaInfo=") >= 0)
              return img;
            try {
              locUrl = ZaldatixStatic.translateURL(locUrl);
            } catch (MalformedURLException e) {
                if (Logger.isLogging())
                    Logger.log("src/ZaldatixApplet.java", 176, Logger.Info, "getImage: malformed URL on translate: " + locUrl);
                return null;
            }
            return super.getImage(locUrl);
          }
        }
      try {
        return super.getImage(ZaldatixStatic.translateURL(url));
      }
      catch (MalformedURLException e) {
          if (Logger.isLogging())
              Logger.log("src/ZaldatixApplet.java", 191, Logger.Info, "getImage: malformed URL on translate: " + url);
          return null;
      }
  }

  /**
   * Resolves <code>str</code> against <code>url</code> and calls
   * {@link #getImage(URL)}.
   *
   * <p><b>Example:</b></p>
   * <blockquote><code>getImage(new URL("http://www.javasoft.com/dir"),
   * "underConstruction.gif")</code></blockquote>
   *
   * @param url a URL object
   * @param str the name of the image
   * @return the image, or null if the URL is malformed
   * @see java.applet.Applet#getImage(URL, String)
   */
  public Image getImage(URL url, String str) {
      try {
          // Standard URL resolution: a base without a trailing slash loses its last segment, as in
          // the example above.
          return getImage(new URL(url, str));
      } catch (MalformedURLException e) {
          if (Logger.isLogging())
              Logger.log("src/ZaldatixApplet.java", 203, Logger.Info, "getImage: malformed URL: " + url + " + " + str);
          return null;
      }
  }

  /**
   * Calls the <code>destroy()</code> method of the super class.
   */
  public void destroy() {
      // Unregistering first means the count reflects the remaining applets when deciding whether
      // to reset the sockets.
      if (Util.removeApplet(this) == 0) {
        // Reset the sockets once the last applet is removed
            if (ZaldatixConst.hasSocket() && Util.isSunJVM())
                ZaldatixSocket.resetAll();
      }
      super.destroy();
  }

  /**
   * Calls the <code>getAppletContext()</code> method of the super class.
   *
   * @return the applet context of the super class
   */
  public AppletContext getAppletContext() {
      return super.getAppletContext();
  }

  /**
   * Calls the <code>getAppletInfo()</code> method of the super class.
   *
   * @return a String containing information about the author, version, and
   *         copyright of the applet
   */
  public String getAppletInfo() {
      return super.getAppletInfo();
  }

  /**
   * Returns the default locale when a parameter map was given, otherwise calls
   * the <code>getLocale()</code> method of the super class.
   *
   * @return the Locale for this applet
   */
  public Locale getLocale() {
      if (this.params != null)
        return Locale.getDefault();
      else
        return super.getLocale();
  }

  /**
   * Calls the <code>getParameterInfo()</code> method of the super class.
   *
   * @return a String array in which each element is an array of 3 strings
   *         containing the name, type, and description
   */
  public String[][] getParameterInfo() {
      return super.getParameterInfo();
  }

  /**
   * Calls the <code>isActive()</code> method of the super class.
   *
   * @return <code>true</code> if the applet has been started but not stopped;
   *         <code>false</code> otherwise
   */
  public boolean isActive() {
      return super.isActive();
  }

  /**
   * Calls the <code>play()</code> method of the super class, translating the
   * URL first when needed.
   * <p/>
   * <p>This request to play the audio clip is ignored if the URL cannot be
   * translated.</p>
   *
   * @param url the <i>uniform resource locator</i> (location) of the audio clip
   */
  public void play(URL url) {
      // URLs carrying the ",DanaInfo=" marker after the first character are played as given.
      // Others are translated, and a failed translation drops the request silently.
      if (url.toString().indexOf(",DanaInfo=") > 0) {
          super.play(url);
      } else {
        try {
          super.play(ZaldatixStatic.translateURL(url));
        } catch (Exception e) {
          return;
        }
      }
  }

  /**
   * Calls the <code>play()</code> method of the super class, translating the
   * URL first when needed.
   * <p/>
   * <p>This request to play the audio clip is ignored if the URL cannot be
   * translated.</p>
   *
   * @param url the <i>uniform resource locator</i> (location) of the audio clip
   * @param str the name of the sound you want to play
   */
  public void play(URL url, String str) {
      if (url.toString().indexOf(",DanaInfo=") > 0)
        super.play(url, str);
      else {
        try {
          super.play(ZaldatixStatic.translateURL(url, str));
        } catch (Exception e) {
          return;
        }
      }
  }

  /**
   * For compatibility with the Java 1.02 event model. Applications should use
   * the <code>setSize()</code> method rather than this.
   *
   * @param d a <code>Dimension</code> containing the width and height
   */
  public void resize (Dimension d) {
      super.resize(d);
  }

  /**
   * For compatibility with the Java 1.02 event model. Applications should use
   * the <code>setSize()</code> method rather than this.
   *
   * @param width  the width of the rectangle to resize
   * @param height the height of the rectangle to resize
   */
  public void resize (int width, int height) {
      super.resize(width, height);
  }

  /**
   * Displays the string in the status label when a parameter map was given,
   * otherwise calls the <code>showStatus()</code> method of the super class.
   *
   * @param msg a Java string to be displayed
   */
  public void showStatus(String msg) {
      if (this.params != null)
        this.statusLabel.setText(msg);
      else
        super.showStatus(msg);
  }

  /**
   * Calls the <code>start()</code> method of the super class.
   */
  public void start() {
    super.start();
  }


  /**
   * Calls the <code>stop()</code> method of the super class.
   */
  public void stop() {
    super.stop();
  }

  /**
   * Stops the applet and unregisters it as destroy() does, but without calling destroy().
   */
  public void stopApplet() {
      super.stop();
      if (Util.removeApplet(this) == 0) {
        // Reset the sockets once the last applet is removed
            if (ZaldatixConst.hasSocket() && Util.isSunJVM()) {
              ZaldatixSocket.resetAll();
            }
      }
  }
}
