package net.jalnero.tnc.HttpNAR;

/**
 * Platform-dependent services of the NAR. A platform creates its one instance and registers it in
 * thePlatform and in NARUtil.PlatformUtil.
 */
public abstract class NARPlatform {

  protected static NARPlatform thePlatform = null;

  public static NARPlatform getPlatform() {
    return thePlatform;
  }

  public abstract IProxyAuth getProxyAuth();

  public abstract String execCommand(String command);

  public abstract boolean isMacOSX();

  public abstract boolean isSolaris();

  public abstract boolean isLinux();

  public abstract String getOSName();

  /**
   * @return the log level in force before
   */
  public abstract int startLogging(String logLevel);

  public abstract void stopLogging(int previousLevel);

  public abstract void logInfo(String msg);

  public abstract void logError(String msg);

  public abstract void logException(Exception ex);
}
