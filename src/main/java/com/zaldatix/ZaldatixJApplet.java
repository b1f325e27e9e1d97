package com.zaldatix;

import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.MediaTracker;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.accessibility.AccessibleContext;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JEditorPane;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;

/**
* JApplet whose code base, document base, images, audio clips and pages
* are resolved through ZaldatixStatic's URL translation.
**/
@SuppressWarnings("deprecation")
public class ZaldatixJApplet extends JApplet
{
    /**
     * Registers this instance with Util when it is constructed; destroy() removes it again.
     */
    private int appletId = Util.addApplet(this);

    static String javaVendor = null;
    static String javaVersion = null;

    static {
	try {
	    javaVendor = System.getProperty("java.vendor");
	    javaVersion = System.getProperty("java.version");

	    System.out.println(" Java Vendor: " + javaVendor +
                               " Java Version: " + javaVersion);

	    // The JVM version warning is skipped when ZaldatixSocket._skipAppletChecks is set or there
	    // is no socket support.
	    if (!ZaldatixSocket._skipAppletChecks &&
                ZaldatixConst.hasSocket()) {
		if (javaVendor != null &&
		    javaVendor.indexOf("Sun Micro") >= 0) {

                    // If version 1.1, 1.2 or 1.3 of JVM warn user to upgrade
                    if (javaVersion.indexOf("1.3.") >= 0 ||
                        javaVersion.indexOf("1.2.") >= 0 ||
                        javaVersion.indexOf("1.1.") >= 0) {
                        System.out.println("Invalid JVM version: " + javaVersion);
                        MsgBox.popup(MsgBox.MsgPleaseDownloadJVM);
                    }
                }
		if (javaVendor != null &&
		    javaVendor.indexOf("Netscape") < 0 &&
		    javaVendor.indexOf("Sun Micro") >= 0) {
		}
	    }
	}
	catch (Exception e) {
	    System.out.println("Exception in static block: "+e);
	}
    }




    /**
     * Returns the codebase of the applet.
     * @return  the codebase of the applet.
     */
    public URL getCodeBase() {
        // A "zaldatix-code-base" parameter overrides the applet's own code base. Any failure is
        // logged and null is returned.
        try {
            String codeBase = getParameter("zaldatix-code-base");
            if (codeBase != null) {
                if (Logger.isLogging())
                    Logger.log("src/ZaldatixJApplet.java", 32, Logger.Info,
                               getClass().getName() + " codebase: " + getParameter("zaldatix-code-base"));
                return codeBase.endsWith("/") 
                    ? new URL(codeBase)
                    : new URL(codeBase + "/");
            }
            if (Logger.isLogging())
                Logger.log("src/ZaldatixJApplet.java", 35, Logger.Info,
                           "Super codebase: " + super.getCodeBase());
            return super.getCodeBase();
        }
        catch (Exception e) {
            Logger.log("src/ZaldatixJApplet.java", 39, e);
            return null;
        }
    }

    /**
     * Returns the applet's own code base and ignores "zaldatix-code-base". getImage uses the same
     * value to map rewritten URLs back.
     */
    public URL getOrigCodeBase() {
        return super.getCodeBase();
    }

    /**
     * Returns the document's base URL of the applet.
     * @return  the document base of the applet.
     */
    public URL getDocumentBase() {
        // A "zaldatix-doc-base" parameter is used as it is, with no "/" added, unlike the code
        // base.
        try {
            String docBase = getParameter("zaldatix-doc-base");
            if (docBase != null) {
                if (Logger.isLogging())
                    Logger.log("src/ZaldatixJApplet.java", 53, Logger.Info,
                               getClass().getName() + " docbase: " + getParameter("zaldatix-doc-base"));
                return new URL(docBase);
            }

            return super.getDocumentBase();
        }
        catch (Exception e) {
            Logger.log("src/ZaldatixJApplet.java", 59, e);
            return null;
        }
    }


    /** Returns the applet parameter identified by the name argument.
     * @param name the parameter name
     **/
    public String getParameter(String name) {
	return super.getParameter(name);
    }


    /**
     * Returns the following audio clip
     * @param  url The URL object pointing to the audio clip that will be 
     * returned.
     * @return    the AudioClip at the specified URL.
     */
    public AudioClip getAudioClip(URL url) {
	// checkDestination runs outside the try, so whatever it throws reaches the caller. Only a
	// failure in translation or loading returns null.
	ZaldatixStatic.checkDestination(url);
	try {
	    return super.getAudioClip(ZaldatixStatic.translateURL(url));
	}
	catch (Exception e) {
	    return null;
	}
    }

    /**
     * Returns the following audio clip
     * @param    url the base URL for the following audio clips
     * @param    name the partial URL for the audio clip; it will be 
     *                appended to the base URL
     * @return   the AudioClip at the specified URL.
     */
    public AudioClip getAudioClip(URL url, String name) {
	// A class resource with this name wins. It is loaded directly, with no destination check or
	// translation.
	URL ur = ZaldatixStatic.getResource(getClass(), name);
	if (ur != null)
	    return super.getAudioClip(ur);

	String urlstr = url.toString();
	if (urlstr.endsWith("/"))
	    urlstr += name;
	else
	    urlstr += "/" + name;

	try {
	    url = new URL(urlstr);
	    ZaldatixStatic.checkDestination(url);
	    return super.getAudioClip(ZaldatixStatic.translateURL(url));
	}
	catch (Exception e) {
	    Logger.log("src/ZaldatixJApplet.java", 95, e);
	    return null;
	}
    }

    /** Returns the following image
     * @param  url The URL object pointing to the image that will be returned.
     * @return    the Image at the specified URL.
     */
    public Image getImage(URL url) {
	if (Logger.isLogging())
	    Logger.log("src/ZaldatixJApplet.java", 102, Logger.Info, "getImage: " + url);

	ZaldatixStatic.checkDestination(url);

	Image img = null;

	// URLs under the rewritten code base are first loaded from the
	// original code base
	String cbase = null;
	// getCodeBase() returns null on failure, and toString() on that null throws the exception
	// caught here.
	try {
	    cbase = getCodeBase().toString();
	  } catch(NullPointerException e){
	    cbase = null;
	  }
	if (cbase != null) {
	    String url2 = ZaldatixStatic.urlToString(url);
	    if (url2.startsWith(cbase)) {
		String scbase = super.getCodeBase().toString();
		String newurl = scbase + url2.substring(cbase.length());
		try {
		    url = new URL(newurl);
		}
		catch (MalformedURLException e) {
		    if (Logger.isLogging())
			Logger.log("src/ZaldatixJApplet.java", 135, Logger.Info, "getImage: malformed URL: " + newurl);
		    return null;
		}
		img = super.getImage(url);
		// the image is created lazily, so it is loaded to see whether it is there
		if (img != null && new ImageIcon(img).getImageLoadStatus() == MediaTracker.COMPLETE)
		    return img;
		// not found there; try the translated URL
		if (url.toString().indexOf(",DanaInfo=") < 0) {
		    try {
			url = ZaldatixStatic.translateURL(url);
		    }
		    catch (MalformedURLException e) {
			if (Logger.isLogging())
			    Logger.log("src/ZaldatixJApplet.java", 155, Logger.Info,
				    "getImage: malformed URL on translate: " + url);
			return null;
		    }
		    img = super.getImage(url);
		}
		return img;
	    }
	}

	// URLs outside the rewritten code base are always translated before loading.
	try {
	    return super.getImage(ZaldatixStatic.translateURL(url));
	}
	catch (MalformedURLException e) {
	    if (Logger.isLogging())
		Logger.log("src/ZaldatixJApplet.java", 170, Logger.Info,
			  "getImage: malformed URL on translate: " + url);
	    return null;
	}
    }

    /**
     * Returns the following image
     * @param    url the base URL for the following images
     * @param    name the partial URL for the image; it will be appended to
     *                the base URL
     * @return   an Image at the specified URL.
     */
    public Image getImage(URL url, String name) {
	try {
	    return getImage(new URL(url, name));
	}
	catch (MalformedURLException e) {
	    if (Logger.isLogging())
		Logger.log("src/ZaldatixJApplet.java", 182, Logger.Info, "getImage: malformed URL: " +
			  url + " + " + name);
	    return null;
	}
    }

    public void destroy() {
	// ZaldatixSocket.resetAll() runs only when Util.removeApplet returns 0, socket support is
	// present and Util.isSunJVM() is true.
	if (Util.removeApplet(this) == 0 &&
            ZaldatixConst.hasSocket() && Util.isSunJVM()) {
	    ZaldatixSocket.resetAll();
	}
	super.destroy();
    }

    /**
     * The overrides from here on only delegate to JApplet, apart from play().
     */
    public AccessibleContext getAccessibleContext(){
	return super.getAccessibleContext();
    }
    public AppletContext	getAppletContext(){
	return super.getAppletContext();
    }
    protected void	addImpl(Component comp, Object constraints, int index){
	super.addImpl(comp, constraints, index);
    }
    protected JRootPane	createRootPane(){
	return super.createRootPane();
    }
    public Container	getContentPane(){
	return super.getContentPane();
    }
    public Component	getGlassPane(){
	return super.getGlassPane();
    }
    public JMenuBar	getJMenuBar(){
	return super.getJMenuBar();
    }
    public JLayeredPane	getLayeredPane(){
	return super.getLayeredPane();
    }
    public JRootPane	getRootPane(){
	return super.getRootPane();
    }
    protected boolean	isRootPaneCheckingEnabled(){
	return super.isRootPaneCheckingEnabled();
    }
    protected String	paramString(){
	return super.paramString();
    }
    public void	remove(Component comp){
	super.remove(comp);
    }
    public void	setContentPane(Container contentPane){
	super.setContentPane(contentPane);
    }
    public void	setGlassPane(Component glassPane){
	super.setGlassPane(glassPane);
    }
    public void	setJMenuBar(JMenuBar menuBar){
	super.setJMenuBar(menuBar);
    }
    public void	setLayeredPane(JLayeredPane layeredPane){
	super.setLayeredPane(layeredPane);
    }
    public void	setLayout(LayoutManager manager){
	super.setLayout(manager);
    }
    protected void	setRootPane(JRootPane root){
	super.setRootPane(root);
    }
    protected void	setRootPaneCheckingEnabled(boolean enabled){
	super.setRootPaneCheckingEnabled(enabled);
    }
    public void	update(Graphics g){
	super.update(g);
    }

    /** Returns strings describing the applet */
    public String	getAppletInfo(){
	return super.getAppletInfo();
    }
    /** Returns the current locale */
    public Locale   getLocale(){
	return super.getLocale();
    }
    /** Returns an String array describing an applet's parameters */
    public String[][]	getParameterInfo(){
	return super.getParameterInfo();
    }
    /** Determines if the applet is active */
    public boolean	isActive(){
	return super.isActive();
    }
    /** Plays the following sound clip
     * @param   url  the URL of the sound clip requesting to be played */
    public void	play(URL url){
	// A URL already carrying ",DanaInfo=" after its first character is played as it is. Every
	// other URL is translated, and translation or playback failures are ignored without logging.
	if (url.toString().indexOf(",DanaInfo=") > 0)
	    super.play(url);
	else {
	    try {
		super.play(ZaldatixStatic.translateURL(url));
	    }
	    catch (Exception e) {
	    }
	}
    }
    /** Plays the following sound clip
     * @param    url the base URL of the sound clip requesting to be played
     * @param    name the partial URL for the sound clip */
    public void	play(URL url, String name) {
	// When the base is already marked, name is passed to the superclass untranslated. Otherwise
	// base and name are translated together.
	if (url.toString().indexOf(",DanaInfo=") > 0)
	    super.play(url, name);
	else {
	    try {
		super.play(ZaldatixStatic.translateURL(url, name));
	    }
	    catch (Exception e) {
	    }
	}
    }

    /** Requests that the applet be resized*/
    public void	resize(Dimension d){
	super.resize(d);
    }
    /** Requests that the applet be resized */
    public void	resize(int width, int height){
	super.resize(width, height);
    }
    /** Requests that the argument string be displayed on the status bar */
    public void	showStatus(String msg){
	super.showStatus(msg);
    }
    public void	start(){
	super.start();
    }
    public void	stop(){
	super.stop();
    }

    public static void setPage(JEditorPane editorPane, 
                               String strURL) 
        throws MalformedURLException, IOException {
	setPage(editorPane, new URL(strURL));
    }

    /**
     * Exceptions from translateURL and from setPage propagate to the caller. Only the marker
     * removal below is guarded.
     */
    public static void setPage(JEditorPane editorPane, URL url) 
        throws MalformedURLException, IOException {

        // Translated URLs have their ",CT=txt" marker removed
        URL tURL = ZaldatixStatic.translateURL(url);
        try {
            String tStr = tURL.toString();
            // Only the first ",CT=txt" is removed, and only in translated URLs.
            // "a,DanaInfo=h,CT=txt/p" becomes "a,DanaInfo=h/p". If rebuilding the URL fails, the
            // failure is logged and the translated URL is used unchanged.
            if(tStr.indexOf(",DanaInfo=") > 0) {
                String contentType = ",CT=txt";
                int start = tStr.indexOf(contentType);
                if(start > 0) {
                    String tStr2 = tStr.substring(0,start) + 
                        tStr.substring(start+contentType.length());
                    tURL = new URL(tStr2);
                }
            }
        } catch(Exception e) {
            Logger.log("src/ZaldatixJApplet.java", 418, e);
        }

	editorPane.setPage(tURL);

    }

}
