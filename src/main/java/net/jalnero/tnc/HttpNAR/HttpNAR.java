package net.jalnero.tnc.HttpNAR;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import net.jalnero.tnc.client.TNCClient;
import net.jalnero.tnc.interfaces.JuniperTNCC;

/**
 * HTTP-based Network Access Requestor. <br>
 * 
 * Started with name=value arguments (log_level, user_agent, login_timeout), it listens on
 * 127.0.0.1 on a free port, tells the port through writePortInfo and serves one command a control
 * connection, on its first line: "start" runs a TNC handshake (see {@link TncHandshake}),
 * "finish" and "stop" answer "ok". A platform subclass supplies the platform-dependent parts.
 */
public abstract class HttpNAR {

  protected String mAppSupportDir = null;
  protected int mSocketPort = 0;
  protected Vector<String> mFilesToDelete = new Vector<String>();
  protected JuniperTNCC mTncClient = null;
  protected TncHandshake mHandshake = null;
  protected String mUserAgent = null;
  protected int mLoginTimeout = 60;
  protected volatile boolean mRunning = false;

  private ServerSocket mServerSocket = null;
  private int mPreviousLogLevel = 0;

  protected abstract void writePortInfo() throws FileNotFoundException;

  protected abstract void deletePortFile();

  protected abstract boolean isPlatformSupported();

  protected abstract String getPlatformSupportDir(String dataDir);

  protected abstract void loadbundledIMC();

  protected abstract void processStart(Socket clientSocket, BufferedReader in) throws IOException;

  protected abstract void processFinishHS();

  protected abstract void processStop();

  /**
   * The class loader that loads the IMCs.
   */
  public abstract ClassLoader getClassloader();

  public void initialize(String args[]) throws Exception {
    String logLevel = null;
    for (int i = 0; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      if (eq < 0) {
        continue;
      }
      String name = args[i].substring(0, eq);
      String value = args[i].substring(eq + 1);
      if (name.equals("log_level")) {
        logLevel = value;
      } else if (name.equals("user_agent")) {
        mUserAgent = value;
      } else if (name.equals("login_timeout")) {
        mLoginTimeout = NARUtil.getInt(value, "login_timeout", mLoginTimeout);
      }
    }
    mPreviousLogLevel = NARUtil.startLogging(logLevel);
    if (!isPlatformSupported()) {
      throw new Exception("Unsupported platform: " + NARUtil.PlatformUtil.getOSName());
    }
    mAppSupportDir = getPlatformSupportDir(System.getProperty("user.home"));
    new File(mAppSupportDir).mkdirs();
    NARUtil.getProxyAuth();
    mTncClient = new TNCClient(this);
    loadbundledIMC();
    NARUtil.logInfo("HttpNAR: initialized; support directory " + mAppSupportDir);
  }

  public void run() throws IOException {
    mServerSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    mSocketPort = mServerSocket.getLocalPort();
    writePortInfo();
    mRunning = true;
    while (mRunning) {
      Socket clientSocket = mServerSocket.accept();
      try {
        serve(clientSocket);
      } catch (IOException e) {
        NARUtil.logException(e);
      } finally {
        clientSocket.close();
      }
    }
  }

  private void serve(Socket clientSocket) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "UTF-8"));
    OutputStream out = clientSocket.getOutputStream();
    String command = in.readLine();
    NARUtil.logInfo("HttpNAR: command " + command);
    if ("start".equals(command)) {
      processStart(clientSocket, in);
      return;
    }
    String answer = "ok";
    if ("finish".equals(command)) {
      processFinishHS();
    } else if ("stop".equals(command)) {
      processStop();
    } else {
      answer = "error=unknown command";
    }
    out.write((answer + "\n").getBytes("UTF-8"));
    out.flush();
  }

  public void terminate() {
    try {
      if (mServerSocket != null) {
        mServerSocket.close();
      }
    } catch (IOException e) {
      NARUtil.logException(e);
    }
    deletePortFile();
    for (int i = 0; i < mFilesToDelete.size(); i++) {
      new File(mFilesToDelete.get(i)).delete();
    }
    if (mTncClient != null) {
      ((TNCClient) mTncClient).terminate();
    }
    NARUtil.logInfo("HttpNAR: terminated");
    NARUtil.stopLogging(mPreviousLogLevel);
  }
}
