package net.jalnero.tnc.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.Vector;

import net.jalnero.tnc.HttpNAR.DiameterAVP;
import net.jalnero.tnc.HttpNAR.HandshakeRetryRequestor;
import net.jalnero.tnc.HttpNAR.HttpNAR;
import net.jalnero.tnc.HttpNAR.NARUtil;
import net.jalnero.tnc.HttpNAR.TncHandshake;
import net.jalnero.tnc.interfaces.JuniperTNCC;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;

/**
 * TNC client: loads the IMCs, hands each server message to the IMCs that reported its type and
 * queues what they send for the next round of the handshake.
 */
public class TNCClient implements JuniperTNCC {

  private final HttpNAR mNar;
  private final Vector<IMC> mIMCs = new Vector<IMC>();
  private final Hashtable<IMC, long[]> mMessageTypes = new Hashtable<IMC, long[]>();
  private final Hashtable<IMC, Connection> mConnections = new Hashtable<IMC, Connection>();
  private final Vector<DiameterAVP> mOutgoing = new Vector<DiameterAVP>();
  private final HandshakeRetryRequestor mRetryRequestor = new HandshakeRetryRequestor();
  private TncHandshake mLastHandshake = null;
  private volatile boolean mInHandshake = false;

  /**
   * The connection an IMC sends its messages through.
   */
  private class Connection implements IMCConnection {
    public void sendMessage(long messageType, byte[] message) throws TNCException {
      ByteBuffer value = ByteBuffer.allocate(4 + message.length);
      value.putInt((int) messageType).put(message);
      try {
        mOutgoing.add(TncHandshake.newAVP(DiameterAVP.RAD_ATTR_FUNK_TNC_INTEGRITY_MESSAGE, value.array()));
      } catch (IOException e) {
        throw new TNCException(e.toString(), 1);
      }
    }

    public void requestHandshakeRetry(long reason) throws TNCException {
      if (mInHandshake) {
        mRetryRequestor.requestHandshakeRetry(System.currentTimeMillis(), this, reason);
      } else if (mLastHandshake != null) {
        try {
          logNormal("TNCClient: handshake retry (reason " + reason + "): " + mLastHandshake.handshake());
        } catch (IOException e) {
          NARUtil.logException(e);
          throw new TNCException(e.toString(), 1);
        }
      }
    }
  }

  public TNCClient(HttpNAR nar) {
    mNar = nar;
    mRetryRequestor.start();
  }

  public void loadbundledIMC(String name, String path, String className, long imcID) {
    try {
      IMC imc = (IMC) mNar.getClassloader().loadClass(className).getDeclaredConstructor().newInstance();
      mIMCs.add(imc);
      mConnections.put(imc, new Connection());
      imc.initialize(this);
      logNormal("TNCClient: loaded IMC " + imcID + " " + name);
    } catch (Exception e) {
      NARUtil.logException(e);
    }
  }

  public void reportMessageTypes(IMC imc, long[] supportedTypes) {
    mMessageTypes.put(imc, supportedTypes.clone());
  }

  public void logError(String message) {
    NARUtil.logError(message);
  }

  public void logNormal(String message) {
    NARUtil.logInfo(message);
  }

  public void beginHandshake(TncHandshake handshake) {
    mLastHandshake = handshake;
    mInHandshake = true;
    mOutgoing.clear();
    for (IMC imc : mIMCs) {
      try {
        imc.beginHandshake(mConnections.get(imc));
      } catch (TNCException e) {
        NARUtil.logException(e);
      }
    }
  }

  public void receiveMessage(long messageType, byte[] message) {
    for (IMC imc : mIMCs) {
      long[] types = mMessageTypes.get(imc);
      for (int i = 0; types != null && i < types.length; i++) {
        if (types[i] == messageType) {
          try {
            imc.receiveMessage(mConnections.get(imc), messageType, message);
          } catch (TNCException e) {
            NARUtil.logException(e);
          }
          break;
        }
      }
    }
  }

  public void batchEnding() {
    for (IMC imc : mIMCs) {
      try {
        imc.batchEnding(mConnections.get(imc));
      } catch (TNCException e) {
        NARUtil.logException(e);
      }
    }
  }

  /**
   * The messages the IMCs sent since the last call.
   */
  public Vector<DiameterAVP> takeMessages() {
    synchronized (mOutgoing) {
      Vector<DiameterAVP> messages = new Vector<DiameterAVP>(mOutgoing);
      mOutgoing.clear();
      return messages;
    }
  }

  /**
   * Lets the retry requestor run the retries that were asked during the handshake.
   */
  public void endHandshake() {
    mInHandshake = false;
    synchronized (mRetryRequestor) {
      mRetryRequestor.notify();
    }
  }

  public void terminate() {
    for (IMC imc : mIMCs) {
      try {
        imc.terminate();
      } catch (TNCException e) {
        NARUtil.logException(e);
      }
    }
    mRetryRequestor.terminate();
    try {
      mRetryRequestor.join(5000);
    } catch (InterruptedException e) {
      NARUtil.logException(e);
    }
  }
}
