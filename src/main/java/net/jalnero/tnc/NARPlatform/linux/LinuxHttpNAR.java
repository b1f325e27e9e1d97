package net.jalnero.tnc.NARPlatform.linux;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import net.jalnero.tnc.HttpNAR.HttpNAR;
import net.jalnero.tnc.HttpNAR.NARUtil;
import net.jalnero.tnc.HttpNAR.TncHandshake;
import net.jalnero.tnc.client.TNCClient;

/**
 * HTTP-based Network Access Requestor for Linux <br>
 * 
 * See {@link HttpNAR} for more details.
 */

public final class LinuxHttpNAR extends HttpNAR {

  /**
   * <br>
   * Linux main method.
   * 
   * @param args
   *                The command line arguments if any
   */
  public static void main(String args[]) {
    // terminate runs only if initialize and run both finish without throwing.
    try {
      LinuxHttpNAR nar = new LinuxHttpNAR();
      nar.initialize(args);
      nar.run();
      nar.terminate();
    } catch (Exception e) {
      e.printStackTrace();
      NARUtil.logException(e);
    }
  }
    
  protected void writePortInfo() throws FileNotFoundException {
    // mAppSupportDir ends in "/" as getPlatformSupportDir builds it, giving a path such as
    // "/home/u/.example_vpn/narport.txt".
    String portFilePath = mAppSupportDir + "narport.txt";
    PrintWriter pw = new PrintWriter(new FileOutputStream(portFilePath));
    pw.println(mSocketPort);
    pw.close();
    // The path is registered only after the write succeeds, so a failed write leaves nothing to
    // clean up.
    mFilesToDelete.add(portFilePath);
    NARUtil.logInfo("LinuxHttpNAR: wrote port to " + portFilePath);
  }

  protected void deletePortFile() {
    String portFilePath = mAppSupportDir + "narport.txt";
    File portFile = new File(portFilePath);
    // The result of delete is ignored, so a missing file is not treated as an error.
    portFile.delete();
  }

  protected boolean isPlatformSupported() {
    return NARUtil.isLinux() || NARUtil.isMacOSX() || NARUtil.isSolaris();
  }

  protected String getPlatformSupportDir(String dataDir) {
    // The result always ends in "/". With dataDir "/home/u" this gives "/home/u/.example_vpn/" on
    // Linux or Solaris, and "/home/u/" on any other platform.
    return dataDir + (NARUtil.isMacOSX() ? "/Library/Application Support/Example Networks/" : 
	(NARUtil.isLinux() || NARUtil.isSolaris() ? "/.example_vpn/" : "/"));
  }

  protected void loadbundledIMC() {
    // Without a TNC client there is nothing to load the IMC into, so this does nothing.
    if (null != mTncClient) {
      ((TNCClient)mTncClient).loadbundledIMC("Example Networks - HC IMC", null, "net.jalnero.tnc.hostcheckerimc.HostCheckerIMC", 1);
    }
  }

  protected void processStart(Socket clientSocket, BufferedReader in) throws IOException {
    mHandshake = new TncHandshake(this, mTncClient, mUserAgent, mLoginTimeout);
    mHandshake.runHandshake(in, clientSocket.getOutputStream());
  }
    
  protected void processFinishHS() {
    // Nothing to do
  }
    
  protected void processStop() {
    mRunning = false;
    processFinishHS();
  }
    
  private static final String cls = "LinuxHttpNAR: ";
    
  /**
   * Called to ensure that NARPlatform is initialized
   */
  static {
    // The LinuxNARPlatform constructor throws once a platform instance exists, so a repeat run of
    // this block reuses that instance instead.
    try {
      // Set the NARPlatform instance
      NARUtil.PlatformUtil = new LinuxNARPlatform();
    } catch (Exception e1) {
      NARUtil.PlatformUtil = LinuxNARPlatform.getPlatform(); // Use the existing instance
    }		
  }

  /** (non-Javadoc)
   * @see net.jalnero.tnc.HttpNAR.HttpNAR#getClassloader()
   */
  public ClassLoader getClassloader() {
    return ClassLoader.getSystemClassLoader();
  }
}
