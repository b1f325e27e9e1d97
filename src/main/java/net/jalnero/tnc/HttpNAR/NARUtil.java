package net.jalnero.tnc.HttpNAR;

/**
 * Static access to the platform services; every call is handed on to PlatformUtil.
 */
public class NARUtil {

  public static NARPlatform PlatformUtil = null;

  public static int getInt(String strval, String name, int defaultval) {
    int val = defaultval;
    if (strval != null && strval.length() > 0) {
      try {
        val = Integer.parseInt(strval.trim());
      } catch (NumberFormatException e) {
        logError("Invalid value for " + name + "=" + strval + "; expected integer; using default = " + defaultval);
      }
    }
    return val;
  }

  public static boolean isLinux() {
    return PlatformUtil.isLinux();
  }

  public static boolean isMacOSX() {
    return PlatformUtil.isMacOSX();
  }

  public static boolean isSolaris() {
    return PlatformUtil.isSolaris();
  }

  public static IProxyAuth getProxyAuth() {
    return PlatformUtil.getProxyAuth();
  }

  public static int startLogging(String logLevel) {
    return PlatformUtil.startLogging(logLevel);
  }

  public static void stopLogging(int previousLevel) {
    PlatformUtil.stopLogging(previousLevel);
  }

  public static void logInfo(String msg) {
    if (PlatformUtil != null) {
      PlatformUtil.logInfo(msg);
    }
  }

  public static void logError(String msg) {
    if (PlatformUtil != null) {
      PlatformUtil.logError(msg);
    }
  }

  public static void logException(Exception ex) {
    if (PlatformUtil != null) {
      PlatformUtil.logException(ex);
    }
  }
}
