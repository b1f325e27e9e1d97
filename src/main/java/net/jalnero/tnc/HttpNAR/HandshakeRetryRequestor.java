/*
 * A background thread holding a queue of handshake retry requests, each with a due time, an IMC
 * connection and a reason code. requestHandshakeRetry adds to the synchronized collection from any
 * thread. run wakes every 10 seconds, or sooner when terminate notifies it, removes the requests
 * already due and calls requestHandshakeRetry on each connection outside the queue lock. A request
 * may therefore run up to about ten seconds after its time.
 */
package net.jalnero.tnc.HttpNAR;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;

/**
 * 
 * The class maintains queue of outstanding handshake retry requests and 
 * asks each request's IMC connection for a handshake retry at the specified time.
 *
 */
public class HandshakeRetryRequestor extends Thread{


	/**
	 * Inner class to save request details
	 *
	 */
	private class HandshakeRequest {
		
		/**
		 * rr_timeout is an absolute time in milliseconds since the epoch, as the Date constructor
		 * takes it.
		 */
		HandshakeRequest(long rr_timeout, IMCConnection imc, long reason) {
			mRequestReason = reason;
			this.mConnection = imc;
			mTimestamp = new Date(rr_timeout);
		}
		long mRequestReason;
		IMCConnection mConnection;
		Date mTimestamp;
	}
	
	public void run() {
		NARUtil.logInfo("HandshakeRetryRequestor is started");
		try {			
			while (true) {
				synchronized (this) {
					// The 10 s timeout is the polling interval, and a notify from terminate cuts
					// it short. mTerminate is read under the same monitor that terminate sets it
					// under.
					this.wait(10000L);
					if (mTerminate) {
						break;
					}
				}				
				Date now = new Date();
				Vector<HandshakeRequest> requestsToNotify = new Vector<HandshakeRequest>();
				// Iterating a synchronized collection needs a lock on the collection itself. Due
				// requests are removed here, so each one runs only once.
				synchronized (mRequests) {
					for (Iterator<HandshakeRequest> iter = mRequests.iterator(); iter.hasNext();) {
						HandshakeRequest handshakeRequest = iter.next();
						if (handshakeRequest.mTimestamp.compareTo(now) <= 0) {
							requestsToNotify.add(handshakeRequest);
							iter.remove();
						}
					}
				}
				// Runs outside the queue lock so a slow connection call does not block callers of
				// requestHandshakeRetry. A TNCException from one request is logged and the
				// remaining requests still run.
				for (int i=0; i < requestsToNotify.size(); i++) {
					HandshakeRequest h = requestsToNotify.elementAt(i);
					try {
						h.mConnection.requestHandshakeRetry(h.mRequestReason);
					} catch (TNCException e) {
						NARUtil.logException(e);
					}
				}

			}
		} catch (Exception e) {
			// Any other exception ends the thread.
			NARUtil.logException(e);
		}
		NARUtil.logInfo("HandshakeRetryRequestor is terminated");
	}
	
	/**
	 * Does not wake the thread, so the new request is checked at the next poll; a time already
	 * past also runs at that poll.
	 */
	public void requestHandshakeRetry(long rr_timeout, IMCConnection imc, long reason) {
		mRequests.add(new HandshakeRequest(rr_timeout, imc, reason));		
		NARUtil.logInfo("HandshakeRetryRequestor new request will execute at " + new Date(rr_timeout).toString());
	}
	
	/**
	 * Requests still in the queue are not run after this.
	 */
	public synchronized void terminate() {
		mTerminate = true;
		this.notify();
	}
	
	private Collection<HandshakeRequest> mRequests = Collections.synchronizedCollection(new Vector<HandshakeRequest>());
	private boolean mTerminate = false;
}
