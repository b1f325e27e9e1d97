/*
 * Supplies the Linux-side NARPlatform services: running shell commands, reporting the operating
 * system and writing log entries through the zaldatix Logger. The constructor registers the
 * instance as NARPlatform.thePlatform and refuses a second one. execCommand drains a child
 * process's output on two CommandOutputThread readers, and the logging methods all depend on the
 * static mLogLevel set by startLogging.
 */
package net.jalnero.tnc.NARPlatform.linux;

import com.zaldatix.Logger;
import com.zaldatix.Util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.jalnero.tnc.HttpNAR.IProxyAuth;
import net.jalnero.tnc.HttpNAR.NARPlatform;
import net.jalnero.tnc.HttpNAR.NARUtil;

/**
 * Provides Linux implementation of the platform-dependent methods. <br>
 * 
 * See {@link NARPlatform} for more details.
 */
public class LinuxNARPlatform extends NARPlatform {
  /**
   * The class lock makes the null check and the assignment of thePlatform one step, so two threads
   * constructing at once cannot both succeed.
   */
  public LinuxNARPlatform() throws Exception {

    // Allow only one instance of this class
    synchronized (LinuxNARPlatform.class) {          
      // Don't allow an additional instance!
      if (NARPlatform.thePlatform != null) {
        throw new Exception("Only one TNCCPlatform instance allowed");
      }
      // Set the platform instance to this
      NARPlatform.thePlatform = this;
    }
  }

  /**
   * @see net.jalnero.tnc.HttpNAR.NARPlatform#getProxyAuth()
   */
  public IProxyAuth getProxyAuth() {
    return new ProxyAuth();
  }

  public String execCommand(String command) {
    String ret = null;
    try {
      Process p = Runtime.getRuntime().exec(command);  // This may throw IOException.

      // Set up two threads to read command stdout and stderr
      CommandOutputThread out = new CommandOutputThread(p.getInputStream());
      CommandOutputThread err = new CommandOutputThread(p.getErrorStream());
      out.start();
      err.start();

      int exitCode = p.waitFor();
      // Stderr is fetched and logged only for a non-zero exit; stdout is returned either way, and
      // ret stays null if exec or waitFor throws.
      if (exitCode != 0) {
	String errorResult = err.getOutput();
	logError("Command " + command + " failed; return = " + exitCode + "; error output = " + errorResult);
      }
      ret = out.getOutput();
    } catch (Exception e) {
      logException(e);
    }
    return ret;
  }

  public boolean isMacOSX() {
    return Util.isMacOSX();
  }

  public boolean isSolaris() {
    return Util.isSolaris();
  }

  public boolean isLinux() {
    return Util.isLinux();
  }

  public String getOSName() {
    return Util.getOSName();
  }

// Logging-related methods

  public static int mLogLevel = 0;

  public int startLogging(String logLevel) {
    mLogLevel = NARUtil.getInt(logLevel, "log_level", 0);
    Logger.setConfigurationPath("", "dsHostChecker");
    return Logger.setConfigurationLevel(mLogLevel);
  }

  public void stopLogging(int previousLevel) {
    Logger.setConfigurationLevel(previousLevel);
  }

  public void logInfo(String msg) {
    // A level of 0 silences logInfo, logError and logException alike.
    if (mLogLevel != 0) {
      Logger.log("HCUtil", 0, Logger.Info, msg);
    }
  }

  public void logError(String msg) {
    if (mLogLevel != 0) {
      Logger.log("HCUtil", 0, Logger.Error, "*** ERROR *** " + msg);
    }
  }

  public void logException(Exception ex) {
    if (mLogLevel != 0) {
      // The stack trace is printed into a byte buffer so it lands in a single log entry.
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      PrintStream ps = new PrintStream(bs);
      ex.printStackTrace(ps);
      Logger.log("HCUtil", 0, Logger.Error, "*** EXCEPTION ***\n" + bs.toString());
    }
  }

}
