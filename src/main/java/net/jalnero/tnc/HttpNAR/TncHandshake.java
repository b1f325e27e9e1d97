package net.jalnero.tnc.HttpNAR;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.jalnero.tnc.client.TNCClient;
import net.jalnero.tnc.interfaces.JuniperTNCC;

/**
 * One TNC handshake with a server. Each round is one HTTP POST whose body, both ways, is a
 * RAD_ATTR_FUNK_TNC_MESSAGE_BATCH AVP holding further AVPs: the IMC messages, and on the first
 * round the begin-handshake and language AVPs. The server's last round holds the result and its
 * texts.
 */
public class TncHandshake {

  private static final String[] RESULTS = { "allow", "no-access", "isolate", "none" };

  private final TNCClient mClient;
  private final String mUserAgent;
  private final int mLoginTimeout;
  private String mUrl = null;
  private String mCookie = null;
  private String mLanguage = "en";

  public TncHandshake(HttpNAR nar, JuniperTNCC tncClient, String userAgent, int loginTimeout) {
    mClient = (TNCClient) tncClient;
    mUserAgent = userAgent;
    mLoginTimeout = loginTimeout;
  }

  public static DiameterAVP newAVP(int code, byte[] value) throws IOException {
    return new DiameterAVP(code, DiameterAVP.AVP_FLAG_V | DiameterAVP.AVP_FLAG_M, DiameterAVP.VID_FUNK_SOFTWARE, value);
  }

  /**
   * Reads the url=, cookie= and language= lines of a start request up to an empty line, runs the
   * handshake and writes its result lines, or "error=..." when the server could not be reached.
   */
  public void runHandshake(BufferedReader in, OutputStream out) throws IOException {
    String line;
    while ((line = in.readLine()) != null && line.length() > 0) {
      int eq = line.indexOf('=');
      String name = (eq < 0) ? line : line.substring(0, eq);
      String value = (eq < 0) ? "" : line.substring(eq + 1);
      if (name.equals("url")) {
        mUrl = value;
      } else if (name.equals("cookie")) {
        mCookie = value;
      } else if (name.equals("language")) {
        mLanguage = value;
      }
    }
    String answer;
    try {
      answer = handshake();
    } catch (IOException e) {
      NARUtil.logException(e);
      answer = "error=" + e + "\n";
    }
    out.write(answer.getBytes("UTF-8"));
    out.flush();
  }

  /**
   * Runs the handshake with the server of this request.
   * 
   * @return the result line and one line for each text the server sent
   */
  public String handshake() throws IOException {
    synchronized (mClient) {
      long deadline = System.currentTimeMillis() + mLoginTimeout * 1000L;
      mClient.beginHandshake(this);
      try {
        DiameterAVP batch = newAVP(DiameterAVP.RAD_ATTR_FUNK_TNC_MESSAGE_BATCH, new byte[0]);
        batch.appendToValue(newAVP(DiameterAVP.RAD_ATTR_FUNK_TNC_BEGIN_HANDSHAKE, new byte[0]).toByteArray());
        batch.appendToValue(newAVP(DiameterAVP.RAD_ATTR_FUNK_TNC_TNCC_LANGUAGE, mLanguage.getBytes("UTF-8")).toByteArray());
        while (true) {
          for (DiameterAVP message : mClient.takeMessages()) {
            batch.appendToValue(message.toByteArray());
          }
          byte[] value = new DiameterAVP(post(batch.toByteArray(), deadline)).getAVPValue();
          int result = -1;
          StringBuffer texts = new StringBuffer();
          for (int pos = 0; pos < value.length; ) {
            DiameterAVP avp = new DiameterAVP(Arrays.copyOfRange(value, pos, value.length));
            pos += avp.getAVPLength();
            byte[] data = avp.getAVPValue();
            switch (avp.getAVPCode()) {
              case DiameterAVP.RAD_ATTR_FUNK_TNC_INTEGRITY_MESSAGE:
                mClient.receiveMessage(ByteBuffer.wrap(data).getInt() & 0xFFFFFFFFL, Arrays.copyOfRange(data, 4, data.length));
                break;
              case DiameterAVP.RAD_ATTR_FUNK_INTEGRITY_RESULT:
                result = ByteBuffer.wrap(data).getInt();
                break;
              case DiameterAVP.RAD_ATTR_FUNK_TNC_TNCS_REASON:
                texts.append("reason=").append(new String(data, "UTF-8")).append('\n');
                break;
              case DiameterAVP.RAD_ATTR_FUNK_UAC_POLICY_NAME:
                texts.append("policy=").append(new String(data, "UTF-8")).append('\n');
                break;
              case DiameterAVP.RAD_ATTR_FUNK_UAC_POLICY_REMEDIATION:
                texts.append("remediation=").append(new String(data, "UTF-8")).append('\n');
                break;
              case DiameterAVP.RAD_ATTR_FUNK_UAC_POLICY_CUSTOM_INSTRUCTIONS:
                texts.append("instructions=").append(new String(data, "UTF-8")).append('\n');
                break;
              default:
                NARUtil.logError("TncHandshake: ignored AVP " + avp.getAVPCode());
            }
          }
          if (result >= 0) {
            String answer = "result=" + ((result < RESULTS.length) ? RESULTS[result] : "none") + "\n" + texts;
            NARUtil.logInfo("TncHandshake: " + answer);
            return answer;
          }
          mClient.batchEnding();
          batch = newAVP(DiameterAVP.RAD_ATTR_FUNK_TNC_MESSAGE_BATCH, new byte[0]);
        }
      } finally {
        mClient.endHandshake();
      }
    }
  }

  private byte[] post(byte[] body, long deadline) throws IOException {
    int timeout = (int) (deadline - System.currentTimeMillis());
    if (timeout <= 0) {
      throw new IOException("handshake took longer than " + mLoginTimeout + " seconds");
    }
    HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
    conn.setConnectTimeout(timeout);
    conn.setReadTimeout(timeout);
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    if (mUserAgent != null) {
      conn.setRequestProperty("User-Agent", mUserAgent);
    }
    if (mCookie != null) {
      conn.setRequestProperty("Cookie", mCookie);
    }
    conn.setRequestProperty("Content-Type", "application/octet-stream");
    OutputStream out = conn.getOutputStream();
    out.write(body);
    out.close();
    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new IOException("server answered " + conn.getResponseCode() + " " + conn.getResponseMessage());
    }
    InputStream in = conn.getInputStream();
    try {
      return in.readAllBytes();
    } finally {
      in.close();
    }
  }
}
