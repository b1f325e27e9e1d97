/*
 * Carries each logical connection as a channel over a separate underlying socket obtained from
 * Util.openNCPConn, instead of connecting straight to the peer. Opening, through the main
 * constructor or connectWithHostPort, may rewrite the host with a service prefix and, for unsigned
 * code, checks the host against the download host. It then sends a binary open request through the
 * channel output stream, reads a one-byte status, and records the socket in a static 32-slot
 * channel table under a 16-bit channel number whose low five bits are the slot. A static count of
 * opens in progress, guarded by openLock, lets TestNLockDown refuse a lockdown while any channel
 * is open or opening; sockets wrapping a SocketImpl skip all of this and defer to Socket.
 */
package com.zaldatix;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Vector;

public class ZaldatixSocket extends Socket
{
    String  host;
    int     port;
    ZaldatixInetAddress       inetAddress;
    /**
     * Assigned in openConnection; its low five bits are the slot index in channels, which close
     * relies on to find its own entry.
     */
    short   channelNumber;
    byte    serviceType;

    ZaldatixInputStream channelInput;
    ZaldatixOutputStream channelOutput;

    /**
     * Values used here: 0 when built, 2 once the open request is sent, 5 after a failed open or a
     * close; isSocketConnected reports true only for 2.
     */
    public short _state;

    /**
     * Non-null only for sockets built from a SocketImpl; then streams, close, addresses and port
     * go to Socket's own implementation.
     */
    SocketImpl     socketImpl;

    /**
     * Set by closeAll on every channel it closes.
     */
    boolean forcedClose   = false;
    /**
     * Last value given to setSoTimeout, returned by getSoTimeout when there is no underlying
     * socket.
     */
    int timeout             = 0;

    boolean inputShut     = false;
    boolean outputShut    = false;
    boolean closed        = false;
    int soLinger         = 0;
    /**
     * Set by setParent only while _state is 0, so getSocketWithParent can find this socket from
     * the parent.
     */
    Socket parentSocket   = null;
    /**
     * The underlying connection from Util.openNCPConn; its streams back channelInput and
     * channelOutput, and socket options are forwarded to it.
     */
    Socket ncpSocket      = null;

    /**
     * Open channels by slot; the length 32 matches the 0x1F and 31 masks applied to channel
     * numbers.
     */
    static ZaldatixSocket channels[]	= new ZaldatixSocket[32];
    /**
     * Sockets registered through setParent; read and changed only under channelLock.
     */
    static Vector parentedSockets = new Vector();
    /**
     * Highest occupied slot in channels, or -1 when none is occupied; hasOpenChannels tests only
     * this value.
     */
    static int	maxChannelIndex		= -1;
    /**
     * Next candidate channel number, kept within 16 bits.
     */
    static int channelCounter		= 0;
    static Object channelLock     	= new Object();
    static Object openLock          = new Object();
    /**
     * Count of opens started but not yet finished; -1 marks a lockdown set by TestNLockDown, which
     * the next open replaces with 1.
     */
    static int opensInProgress      = 0;

    public static boolean _skipAppletChecks = false;

    //--[ For stats/debugging only
    int bytesSent	= 0;
    int bytesReceived 	= 0;
    boolean dataTransferred = false;

    /**
     * Host names starting with any of these skip the download-host check in openConnection.
     */
    static final String[] knownPrefixes = {
    	"pf::",
    	"lotus::",
    	"mapi::",
    	"nfuse::",
    	"wts::",
	"vdi::"
    };

    private static long lastTimestamp = 0L;
    
    /**
     * Leaves the socket unopened with _state 0; connectWithHostPort can open it later.
     */
    public ZaldatixSocket() {
    	channelInput = null;
    	channelOutput = null;
        host       = "";
		port       = 0;
		serviceType = 0;
		_state = 0;
		inputShut = false;
		outputShut = false;
    }
    
    public ZaldatixSocket(String host, int port) throws IOException {
    	this(host,port,new ZaldatixInetAddress(host),(byte) 1);
    }
    
    public ZaldatixSocket(String host, int port, ZaldatixInetAddress address, int type) throws IOException {
    	this(host,port,new ZaldatixInetAddress(host),(byte) 1);
    }

    /**
     * Uses the address's getHostAddress text as the host name and opens with service type 1.
     */
    public ZaldatixSocket(ZaldatixInetAddress address, int port) throws IOException {
    	this(address.getHostAddress(),port,address,(byte) 1);
    }
    
    public ZaldatixSocket(ZaldatixInetAddress address, int port, boolean nimp) throws IOException {
    	// nimp is not used; it only gives a signature different
    	// from ZaldatixSocket(ZaldatixInetAddress, int)
    	this(address.getHostAddress(),port,address,(byte) 1);
    }
    
    /**
     * Wraps an existing SocketImpl; the channel fields stay unused, and the non-null socketImpl
     * routes later calls to Socket.
     */
    public ZaldatixSocket(SocketImpl oldSock) throws java.net.SocketException {
    	super(oldSock);
    	socketImpl = oldSock;
    }
    
    /**
     * Port 0 makes openConnection send an automatic-port request; getAllHostAddresses uses this to
     * resolve names.
     */
    public ZaldatixSocket(String host) throws IOException {
    	this(host, 0, new ZaldatixInetAddress(host), (byte) 1);
    }
    /**
     * Counts the open before trying it, so TestNLockDown cannot lock down mid-open; a lockdown
     * value of -1 is overwritten with 1. Any failure releases that count and is rethrown as an
     * IOException.
     */
    public ZaldatixSocket(String host, int port, ZaldatixInetAddress inetAddr, byte type) throws IOException {

        // mark the fact that we opened a channel
        synchronized(openLock)
        {
            if (opensInProgress < 0) {
                opensInProgress = 1;
            } else {
                opensInProgress++;
            }
        }

        try
        {
    		// With a nonzero port and service id 3, the type becomes 3 and the host becomes prefix
    		// plus "::" plus an instance id. The prefix defaults to "wts", and with prefix "wts"
    		// or no instance id the address's host name is used; prefix "vdi" with instance "x7"
    		// gives "vdi::x7".
    		if( port != 0 && Util.getZaldatixServiceId() == 3 ) {
    			type = 3;
    			String prefix = Util.getZaldatixPrefix();
            String instanceId = Util.getVdiInstanceId();
            if( prefix == null ) {
	            prefix = "wts";
	        }
            if (prefix.equals("wts") || (instanceId==null) ) {
	      	    instanceId = inetAddr.getHostName();
	        }
	        if (Logger.isLogging())
                Logger.log("src/ZaldatixSocket.java", 136, Logger.Summary | Logger.Info,
			   MessageFormat.format("Opening connection to {0} ", instanceId));
	        host = prefix + "::" + instanceId;
    	    }
	        openConnection( host, port, type, inetAddr, 0);
        } catch (IOException ex) {
            DecrementOpensInProgress();
            throw ex;
        } catch (Exception ex) {
            DecrementOpensInProgress();
            throw new IOException(ex.toString());
        }

        synchronized(this) {
	        // Any state other than 1 ends the pending open, including success with state 2, so the
	        // count taken at the start is released here.
	        if (_state != 1) {
	            DecrementOpensInProgress();
        	}

	        // Only state 2 counts as success; otherwise the open is logged as failed.
	        if (_state == 2) {
        	    if (Logger.isLogging())
                    Logger.log("src/ZaldatixSocket.java", 150, Logger.Summary | Logger.Info,
	                        MessageFormat.format("Open connection succeeded {0} ", describe()));
	        } else {
        	    if (Logger.isLogging())
                   Logger.log("src/ZaldatixSocket.java", 155, Logger.Summary | Logger.Info,
   			      MessageFormat.format("Open connection failed to host {0} port {1} svc type {2}", host, new Integer(port), new Integer(serviceType)));
    
	            // meetingd treats a failed open as an error
        	            if( ZaldatixConst.getDelegate() != null && "meetingd".equals(ZaldatixConst.getDelegate().getName()) ) {
        			throw new IOException("Connection failed");
        		    }
	        }
        }
    }

    /**
     * The caller must already have counted the open in opensInProgress. On success the socket has
     * streams, state 2 and a slot in channels; each failure after the underlying socket opens
     * closes it and sets state 5.
     */
    private void openConnection(String hostName, int port, byte type,
	           ZaldatixInetAddress inetAddr, long timeout) throws IOException {

	// check that the host name is allowed...
       	int idx	= hostName.indexOf( ":" );
       	if( idx < 0 ) {
        	idx	= 0;
       	} else {
        	idx	+= 1;
	}

	String zaldatixHost	= hostName.substring( idx );
	Logger.log("src/ZaldatixSocket.java", 172, Logger.Summary | Logger.Error,
		       MessageFormat.format("Opening socket to {0} port {1}, svc type {2}", 
					    hostName, new Integer(port), new Integer(type)));

       	// Unsigned code with any type other than 2 or 5 must target the download host unless the
       	// name carries a known prefix.
       	if( ! ZaldatixConst.isSigned() && type != 2 && type != 5) {
        	// A known prefix may not show up in the download URL
        	boolean known	= false;
        	for( int loop = 0; loop < knownPrefixes.length; loop++ ) {
            	if( hostName.startsWith( knownPrefixes[loop] ))
            	{
            		known	= true;
					break;
            	}
        	}

        	boolean delegate = false;
 	    	if(!known) {
 				if (ZaldatixConst.getRemoteHost() != null) {
 					// An address literal must equal the resolved address of the remote host; a
 					// name that differs from the remote host is still accepted when it is a
 					// dot-separated suffix of it.
 					if ( ZaldatixInetAddress.stringToIP(zaldatixHost) != null) {
 						if (!zaldatixHost.equals(new ZaldatixInetAddress(ZaldatixConst.getRemoteHost()).getHostAddress()))
 							delegate = true;
 					} else if (! hostName.equalsIgnoreCase(ZaldatixConst.getRemoteHost())) {
						Logger.log("src/ZaldatixSocket.java", 202, Logger.Error, "stringToIP is null...");
 	    				int hostLength = ZaldatixConst.getRemoteHost().length();
 		    			int length = hostName.length();
 					delegate = !(length < hostLength
	                   		             && ZaldatixConst.getRemoteHost().charAt(hostLength - length - 1) == '.'
        	           		             && ZaldatixConst.getRemoteHost().substring(hostLength - length).equalsIgnoreCase(hostName));
        	            		
 		    		}
 				}
 				// Here delegate means the host failed the check, and the open is refused before
 				// any connection is made.
 				if(delegate) {
 					String error = MessageFormat.format("Security exception, host {0} not matching download host {1}", zaldatixHost, ZaldatixConst.getRemoteHost());
 					if (Logger.isLogging())
           		     			Logger.log("src/ZaldatixSocket.java", 219, Logger.Summary | Logger.Info, error);
 	    				throw new IOException(error);
 				}
 		    }
		}
		

		// The underlying connection is chosen by service type.
		ncpSocket = Util.openNCPConn(type);

		OutputStream out = ncpSocket.getOutputStream();
		InputStream in = ncpSocket.getInputStream();

		Logger.log("src/ZaldatixSocket.java", 226, Logger.Error, "open NCP conn done for host: " + hostName);

		// A stream made earlier by getOutputStream, still unattached, is kept and only its out
		// field is set, so callers already holding it keep working; the same holds for the input
		// stream below.
		if(channelOutput == null)
		{
			channelOutput	= new ZaldatixOutputStream(this, out);
			channelOutput.flush();
		}
		else
			channelOutput.out	= out;

		if(channelInput == null)
			channelInput	= new ZaldatixInputStream(this, in);
		else
			channelInput.stream	= in;

		// Save our values onto the object
		host        = hostName;
		this.port   = port;
		inetAddress = inetAddr;
		serviceType = type;
		// Set before the request is written; the failure paths below replace it with 5.
		_state      = 2;

		// Send our connection request
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		if (port==0) {
			// auto port
			dos.write(8);	// type
		} else {
			dos.write(0);	// type
		}
		dos.writeInt(type);
		dos.write(host.length());
		dos.write(host.length()>>8);
		dos.writeBytes(host);
		if (port != 0) {
			dos.write(port);
			dos.write(port>>8);
			dos.writeInt(0);				// padding
		}
		channelOutput.write(baos.toByteArray(), 0, baos.size());

		if ((Logger.isLogging()) ) {	
			Logger.log("src/ZaldatixSocket.java", 263, Logger.Info,
       		   "Sent the NCP open request for host: " + host + " port: " + port + " len = " + baos.size());
		}

		// Get the servers response
		byte status = ZaldatixStatic.readByte(channelInput);
		if (status != 0) {
			String error = MessageFormat.format("Opening socket to {0} port {1}, svc {2}resp {3}", zaldatixHost, new Integer(port), new Integer(type), new Integer(status));
			Logger.log("src/ZaldatixSocket.java", 270, Logger.Summary | Logger.Error, error);
			ncpSocket.close();
			_state = 5;
			throw new IOException(error);
		}
		if( Logger.isLogging() ) {
			Logger.log("src/ZaldatixSocket.java", 273, Logger.Info, "got NCP open response...");
		}


	    // Add us to the channel list
		synchronized(channelLock)
		{
			// Now that it is a real channel, the socket leaves the parented list.
			removeFromParents();
			boolean noChannels	= !hasOpenChannels(); 

			// Find a place in the channel list
	    	int i;
			// Finds the first free slot; when all 32 are taken, the underlying socket is closed
			// and the open fails.
			for( i = 0; i < channels.length && channels[i] != null; i++);
			if(i == channels.length) {
				_state = 5;
				ncpSocket.close();
				throw new IOException("Too many open connections");
			}

			// Increment the index and counter
			if(i > maxChannelIndex) {
				maxChannelIndex = i;
			}
			
			// Find a new slot that would still map, and increment it for the next one
			int newSlot	= channelCounter;
	    	if((newSlot & 0x1F) != i)
	    	{
				newSlot	+= channels.length + i - (newSlot & 0x1F);
	    		// Keeps the number within 16 bits, so the counter wraps to 0 after 65535. The
	    		// short cast may make large numbers negative, but close masks with 31, so the slot
	    		// is still found.
	    		newSlot	&= 0xFFFF;
	    	}
	    	channelNumber	= (short)newSlot;
	    	channelCounter	= (newSlot + 1) & 0xFFFF;

			// Add ourself to the channel list
			channels[i] = this;
		}

	    if( Logger.isLogging() ) {
			Logger.log("src/ZaldatixSocket.java", 308, Logger.Info, "Chan " + channelNumber + ": Opening new connection to " + hostName + " :" + port);
		}
    }
    
    // Decrements the count of opens in progress, never below zero
    public static void DecrementOpensInProgress()
    {
        // Stops at zero, so a lockdown value of -1 is left alone.
        synchronized(openLock)
        {
        	if (opensInProgress > 0)
        	{
                opensInProgress--;
        	}
        }
    }

    // Returns true and locks down opens if nothing is open or opening
    public static boolean TestNLockDown()
    {
        // Lock order here is openLock then channelLock, taken inside hasOpenChannels. Setting -1
        // marks the lockdown until ReleaseNotify or the next open replaces it.
        synchronized(openLock)
        {
            // Don't allow upcoming close if there are open connections, or on the way
            if (! hasOpenChannels() && opensInProgress <= 0) {
                opensInProgress = -1;
                return true;
            }

            return false;
        }
    }

    // Releases the opensInProgress lockdown
    public static void ReleaseNotify()
    {
        // Only a value still at -1 is reset to 0, and threads waiting on openLock are woken.
        synchronized(openLock)
        {
            if (opensInProgress < 0) {
                opensInProgress = 0;
                ZaldatixSocket.openLock.notifyAll();
            }
        }
    }
	/**
	 * Opens an existing socket with the same steps as the main constructor, using the address's
	 * getHostAddress text as the host.
	 */
	public void connectWithHostPort( ZaldatixInetAddress inetAddr, int port, long timeout) throws IOException {
		byte type = 1;
        String hostName = inetAddr.getHostAddress();

		// ensure connection can be attempted if was previously closed
		closed = false;
		outputShut = false;
        
        // mark the fact that we opened a channel
        synchronized(openLock)
        {
            if (opensInProgress < 0) {
                opensInProgress = 1;
            } else {
                opensInProgress++;
            }
        }

        try
        {
            // Same service id 3 rewrite as in the constructor, here applied to the local hostName.
            if (port != 0 && Util.getZaldatixServiceId() == 3 ) {
     	   		type = 3;
				String prefix = Util.getZaldatixPrefix();
				String instanceId = Util.getVdiInstanceId();
				if( prefix == null ) {
					prefix = "wts";
				}
                if (prefix.equals("wts") || (instanceId==null) ) {
		          	instanceId = inetAddr.getHostName();
				}
                if (Logger.isLogging())
                  Logger.log("src/ZaldatixSocket.java", 368, Logger.Summary | Logger.Info,
	                        MessageFormat.format("Opening connection to {0} ", instanceId));
	    	        hostName = prefix + "::" + instanceId;
    	    }
		    openConnection(hostName, port, type, inetAddr, timeout);
        } catch (IOException ex) {
            DecrementOpensInProgress();
            throw ex;
        } catch (Exception ex) {
            DecrementOpensInProgress();
            throw new IOException(ex.toString());
        }

        // As in the constructor, any state but 1 releases the count taken above.
        synchronized(this) {
	        if (_state != 1) {
	            DecrementOpensInProgress();
        	}

	        if (_state == 2) {
        	    if (Logger.isLogging())
                   Logger.log("src/ZaldatixSocket.java", 382, Logger.Summary | Logger.Info,
	                        MessageFormat.format("Open connection succeeded {0} ", describe()));
	        } else {
        	    if (Logger.isLogging())
                   Logger.log("src/ZaldatixSocket.java", 387, Logger.Summary | Logger.Info,
   			      MessageFormat.format("Open connection failed to host {0} port {1} svc type {2}", hostName, new Integer(port), new Integer(serviceType)));
    
	            // meetingd treats a failed open as an error
	            if( ZaldatixConst.getDelegate() != null && "meetingd".equals(ZaldatixConst.getDelegate().getName()) ) {
	        		throw new IOException("Connection failed");
	        	}
	        }
        }
   }
	
	
	public java.io.InputStream getInputStream() throws java.io.IOException {
		// Sockets built from a SocketImpl use Socket's own streams. All others use the channel
		// streams; a layer taken over before the channel opens gets them unattached, and the open
		// attaches them.
		if (socketImpl == null && channelInput == null)
			channelInput = new ZaldatixInputStream(this, null);
		return ( (socketImpl==null) ? channelInput : super.getInputStream() );
	}
	
	public java.io.OutputStream getOutputStream() throws java.io.IOException {
		if (socketImpl == null && channelOutput == null)
			channelOutput = new ZaldatixOutputStream(this, null);
		return ( (socketImpl==null) ? channelOutput : super.getOutputStream() );
	}
	public void close() throws java.io.IOException {
		// A second close returns at once, so closeAll and shutdownOutput can both close the same
		// socket.
		if(closed)
			return;

		outputShut = true;
		closed	= true;

		// Wrapped SocketImpl sockets only close through Socket and never touch the channel table.
		if(socketImpl != null)
		{
			super.close();
			return;
		}

		if(ncpSocket != null) {
			ncpSocket.close();
		}

		if (Logger.isLogging())
			Logger.log("src/ZaldatixSocket.java", 421, Logger.Info, "Chan" + channelNumber + ": destroying channel");

		// Remove from the channel table
		synchronized(channelLock) {
			// The slot comes from the channel number's low five bits. If that slot holds another
			// socket, close returns early and leaves state and streams as they are.
			int i = channelNumber & 31;
			if(channels[i] != this) {
				Logger.log("src/ZaldatixSocket.java", 427, Logger.Error, "Channel in slot " + i + " doesn't refer to myself with id " + channelNumber);
				Logger.log("src/ZaldatixSocket.java", 429, Logger.Error, "Channel " + channelNumber + " appears " +
					"to have already been destroyed");
				return;
			}
			channels[i] = null;

			// Find the new max index
			if(i == maxChannelIndex) {
				// Scans down to the highest occupied slot; with slots 0 and 3 occupied, closing 3
				// drops the index to 0, and an empty table gives -1.
				while(maxChannelIndex >= 0 && channels[maxChannelIndex] == null)
					maxChannelIndex--;
			}

		}

		synchronized(this) {
		     if (Logger.isLogging())
		          Logger.log("src/ZaldatixSocket.java", 447, Logger.Summary | Logger.Info,
	        	     MessageFormat.format("{0} closed, total bytes sent {1}, received {2}", describe(), new Integer(bytesSent), new Integer(bytesReceived)));
		
		     // Drops the streams and wakes any thread waiting on this socket.
		     _state = 5;
		     channelOutput = null;
		     channelInput = null;
		     socketImpl = null;
		     notifyAll();
		}
	}
	
	public ZaldatixInetAddress getZaldatixInetAddress() {
	      // For channel sockets the address is built from the stored host text, which may carry a
	      // service prefix.
	      return ( (socketImpl==null) ? new ZaldatixInetAddress(host) : new ZaldatixInetAddress(super.getInetAddress()) );
	}  
	public InetAddress getInetAddress() {
		if(socketImpl != null) {
			// The underlying socket is available, use it's method
			return super.getInetAddress();
		}
		byte[] bytes = null;
		String str = null;
		Class params[] = null;
		Object [] args = null;
		// Calls InetAddress.getByAddress(String, byte[]) through reflection with the stored
		// address's name and bytes. On failure it falls back to a lookup by host name, then to
		// Socket's own address.
		try {
			Class c = Class.forName("java.net.InetAddress");
			bytes = inetAddress.getAddress();
			str = inetAddress.getHostName();
			params = new Class[]{ str.getClass(), bytes.getClass() };
			args = new Object[]{ str, bytes };
			InetAddress addr = (InetAddress) c.getMethod("getByAddress", params).invoke(null, args);
			if (Logger.isLogging())
				Logger.log("src/ZaldatixSocket.java", 485, Logger.Info, "getInetAddress returning: " + addr);
			return addr;
		} catch (Exception e) {
			if (Logger.isLogging())
	    		Logger.log("src/ZaldatixSocket.java", 490, Logger.Info,
				     "Exception (" + e + ") while getting the InetAddress by name and " + "address, reverting to just by name");
			try {
				return InetAddress.getByName(host);
			} catch (Exception e2) {
				if (Logger.isLogging())
					Logger.log("src/ZaldatixSocket.java", 495, Logger.Info, "UnknownHostException while getting InetAddress by name");
			}
			
		} 
		return  super.getInetAddress();
    }  

         
    public InetAddress getLocalAddress() {
	    if(socketImpl != null) {
	    	return super.getLocalAddress();
	    }
	    // Channel sockets report the machine's local host, not the local end of the underlying
	    // socket.
	    try {	
		return InetAddress.getLocalHost();
	    } catch (Exception e) {
		if (Logger.isLogging())
			Logger.log("src/ZaldatixSocket.java", 513, Logger.Info, "Failed to get local host");
	    }
        return super.getLocalAddress();	
    }  

	public void finalize()
	{
		// An open still counted in state 1 is released here; the socket then leaves the parented
		// list and is closed, and any Throwable is ignored.
		synchronized(this) {
			if(_state == 1)
				DecrementOpensInProgress();
        	}

		if (Logger.isLogging())
			Logger.log("src/ZaldatixSocket.java", 524, Logger.Info, "finalize() socket " + channelNumber);
		synchronized(channelLock)
		{
			removeFromParents();
		}

		try
		{
			close();
			super.finalize();
		}
		catch(Throwable t)
		{
		}
	}
	public String toString()
	{
		// Wrapped sockets describe themselves through their SocketImpl; others use host:port.
		if(socketImpl != null)
			return socketImpl.toString();
		return host() + ":" + port();
	}	
	
	public String host()
	{
		return host;
	}

	public int port()
	{
		// Same result as getPort.
		return ( (socketImpl==null) ? port : super.getPort() );
	}

	public int getPort()
	{
		return ( (socketImpl==null) ? port : super.getPort() );
	}

	public short channelId()
	{
		return channelNumber;
	}
	
	public byte serviceId() {
		return serviceType;
	}
	
	
    public int getSendBufferSize() throws java.net.SocketException
    {
		// All option accessors follow this pattern: a closed socket throws, a socket with an
		// underlying connection forwards to it, and otherwise a local value or default is used,
		// here 32768 bytes.
		if ( isClosed() ) {
			throw new SocketException("Socket is closed");
	    }
		
		if( ncpSocket != null ) {
			return ncpSocket.getSendBufferSize();
		}
		return 32*1024;
    }
    public int getReceiveBufferSize() throws java.net.SocketException
    {
		if ( isClosed() ) {
			throw new SocketException("Socket is closed");
	    }
		
		if( ncpSocket != null ) {
			return ncpSocket.getReceiveBufferSize();
		}
		return 32*1024;
    }
    public int getSoLinger() throws java.net.SocketException
    {
		if ( isClosed() ) {
			throw new SocketException("Socket is closed");
	    }
		
		if( ncpSocket != null ) {
			return ncpSocket.getSoLinger();
		}
		// Holds the value last given to setSoLinger.
		return soLinger;
    }
    public int getSoTimeout() throws java.net.SocketException 
    {
		if ( isClosed() ) {
			throw new SocketException("Socket is closed");
	    }
		
		if( ncpSocket != null ) {
			return ncpSocket.getSoTimeout();
		}
		return timeout;
    }
    public boolean getTcpNoDelay() throws java.net.SocketException
    {
		if ( isClosed() ) {
			throw new SocketException("Socket is closed");
	    }
		
		if( ncpSocket != null ) {
			return ncpSocket.getTcpNoDelay();
		}
		return false;
    }
    public boolean getKeepAlive() throws java.net.SocketException 
    {
		if ( isClosed() ) {
			throw new SocketException("Socket is closed");
	    }
		
		if( ncpSocket != null ) {
			return ncpSocket.getKeepAlive();
		}
		return false;
    }
    public boolean getOOBInline() throws java.net.SocketException 
    {
		if ( isClosed() ) {
			throw new SocketException("Socket is closed");
	    }
		
		if( ncpSocket != null ) {
			return ncpSocket.getOOBInline();
		}
		return false;
    }
    
    public int getTrafficClass() throws java.net.SocketException 
    {
		if ( isClosed() ) {
			throw new SocketException("Socket is closed");
	    }
		
		if( ncpSocket != null ) {
			return ncpSocket.getTrafficClass();
		}
		return 0;
    }
    public boolean isClosed() 
    {
		return closed;
    }
    public boolean isInputShutdown() 
    {
		return inputShut;
    }
    public boolean isOutputShutdown() 
    {
		return outputShut;
    }
    public void sendUrgentData(int value) throws java.io.IOException 
    {
		// Writes the byte into the ordinary channel data stream; nothing is written when there is
		// no stream.
		if( channelOutput != null ) {
	    	channelOutput.write(value);
		}
    }
    public void setKeepAlive(boolean a) throws java.net.SocketException 
    {
		if ( isClosed() ) {
			throw new SocketException("Socket is closed");
	    }
		
		if( ncpSocket != null ) {
			ncpSocket.setKeepAlive(a);
		}
    }
    public void setOOBInline(boolean a) throws java.net.SocketException 
    {
		// The flag is not stored; getOOBInline reports the underlying socket's value or false.
		if ( isClosed() ) {
			throw new SocketException("Socket is closed");
	    }
    }
    public void setTrafficClass(int tc) throws java.net.SocketException 
    {
		if ( isClosed() ) {
			throw new SocketException("Socket is closed");
	    }
		
		if( ncpSocket != null ) {
			ncpSocket.setTrafficClass(tc);
		}
    }
    public void shutdownInput() throws java.net.SocketException 
    {
		// Only sets the flag; states 5 and 3 count as closed and throw.
		if ( _state != 5 && _state != 3 ) {
			inputShut = true;
			return;
	    }
		throw new SocketException("Socket is closed");
    }
    public void shutdownOutput() throws java.net.SocketException 
    {
		// Shutting output closes the whole socket; an IOException is turned into a
		// SocketException.
		try {
			close();
		} catch (java.io.IOException e) {
			Logger.log("src/ZaldatixSocket.java", 719, Logger.Error, "Got an exception when closing the socket: " + e);
		    throw new java.net.SocketException( e.toString() );
		}
		
    }
        public void setTcpNoDelay(boolean a) throws java.net.SocketException
    {
		if ( isClosed() ) {
			throw new SocketException("Socket is closed");
	    }

		if( ncpSocket != null ) {
			ncpSocket.setTcpNoDelay(a);
		}
    }
    public void setReceiveBufferSize(int size) throws java.net.SocketException
    {
		if ( isClosed() ) {
			throw new SocketException("Socket is closed");
	    }

		if( ncpSocket != null ) {
			ncpSocket.setReceiveBufferSize(size);
		}
    }
    public void setSendBufferSize(int size) throws java.net.SocketException
    {
		if ( isClosed() ) {
			throw new SocketException("Socket is closed");
	    }
		if( ncpSocket != null ) {
			ncpSocket.setSendBufferSize(size);
		}

    }
    public void setSoLinger(boolean a, int b) throws java.net.SocketException 
    {
		if ( isClosed() ) {
			throw new SocketException("Socket is closed");
		}
		// Keeps the linger time only when linger is enabled, else 0, matching what getSoLinger
		// returns without an underlying socket.
		if (a)
	    	soLinger = b;
	    else 
	    	soLinger = 0;
			
		if( ncpSocket != null ) {
			ncpSocket.setSoLinger(a,b);
		}
    }
    public void setSoTimeout(int a) throws java.net.SocketException 
    {
		if ( isClosed() ) {
			throw new SocketException("Socket is closed");
		}

		// Stored even without an underlying socket, so getSoTimeout returns it.
		timeout = a;
		if( ncpSocket != null ) {
			ncpSocket.setSoTimeout(a);
		}
    }
    
    // Tests to see if there are open channels
    static boolean hasOpenChannels() {
    	// TestNLockDown calls this while holding openLock, so there openLock is always taken
    	// before channelLock.
    	synchronized(channelLock) {
    		return (maxChannelIndex >= 0);
    	}
    }

    // Closes all open channels
    static void closeAll(String why) {
		if (Logger.isLogging())
			Logger.log("src/ZaldatixSocket.java", 807, Logger.Info, "Close all connections.  " + why);
		// Any closeAll, including resetAll, sets the status to "Error".
		ZaldatixConst.setStatus("Error");
		// Close all the channels
		synchronized(channelLock) {
			// Each close takes channelLock again, which is reentrant, and frees its own slot; a
			// failure on one channel is logged and the loop goes on. The index is then forced to
			// -1.
			for(int i = 0; i <= maxChannelIndex; i++) {
				if(channels[i] != null) {
					channels[i].forcedClose = true;
					try { channels[i].close(); }
					catch(Throwable t) {
						if (Logger.isLogging())
							Logger.log("src/ZaldatixSocket.java", 817, Logger.Info, "Exception closing sock: " + t.toString());
					}
				}
			}
			ZaldatixSocket.maxChannelIndex = -1;
		}
	
    }
    public static void resetAll() {
    	ZaldatixSocket.closeAll("Reset");
    }

    // Resolves a host name over an auto-port channel
    public static byte[] getHostAddress(String host) throws UnknownHostException {
    	// getAllHostAddresses either throws or returns at least one address, so index 0 always
    	// exists.
    	return ZaldatixSocket.getAllHostAddresses(host)[0];
    }

    // Resolves a host name over an auto-port channel
    public static byte[][] getAllHostAddresses(String host) throws UnknownHostException {
		ZaldatixSocket s = null;
		try {
			// Port 0 sends an automatic-port request. The reply starts with a 16-bit byte count,
			// read through ZaldatixStatic, followed by four-byte addresses.
			s = new ZaldatixSocket(host);
	    	InputStream in = s.getInputStream();
    		// The byte count is divided by four, so a reply count of 8 gives two addresses.
    		int count = ZaldatixStatic.readShort(in)/4, i, j;
	
			if( Logger.isLogging() )
			Logger.log("src/ZaldatixSocket.java", 846, Logger.Info, "got " + count + " addrs for host: " + host);

			byte[][] addrs = new byte[count][4];
	
			// Stays true only when every byte of every address is zero or no address came back.
			// That case and every other failure end in an UnknownHostException with the socket
			// closed; calling close twice is harmless because close returns early.
			boolean invalid = true;
			for(i = 0; i < count; i++)
				for(j = 0; j < 4; j++) {
					addrs[i][j] = ZaldatixStatic.readByte(in);
					if(addrs[i][j] != 0)
						invalid	= false;
				}
			s.close();
	
			if(invalid) {
				throw new UnknownHostException("Cannot resolve host " + host);
            }
			return addrs;
		} catch(Exception e) {
			try { if (s != null) s.close(); } catch(IOException e2) {}
			throw new UnknownHostException("Failed resolving host " + host + " : " + e.getMessage());
		}
    }
    public static ZaldatixInetAddress getInetAddress(Socket s) {
    	// The address for ZaldatixSocket comes from the stored host name rather than a resolved
    	// peer.
    	if(s instanceof ZaldatixSocket)
    		return ((ZaldatixSocket)s).getZaldatixInetAddress();
		// Other sockets wrap their connected peer address.
		return new ZaldatixInetAddress(s.getInetAddress());
	}
	
    public static ZaldatixInetAddress getLocalAddress(Socket s) {
    	// Channel sockets always report the machine's local host.
    	if(s instanceof ZaldatixSocket) {
				return ZaldatixInetAddress.getLocalHost();
    	}
		return new ZaldatixInetAddress(s.getLocalAddress());
	}

	String describe() {
		// Used in open, close and failure log messages.
		return MessageFormat.format("Socket #{0} ({1}) to host {2}, port {3}", 
			new Object[]{  new Integer(channelNumber), new Integer(serviceType), host, new Integer(port)});
	}   
	
	public static InterruptedIOException createTimeoutException( String msg ) {
		// Uses reflection so that a missing SocketTimeoutException falls back to InterruptedIOException
		try {
			Class myClass = Class.forName( "java.net.SocketTimeoutException" );
			Constructor con = myClass.getConstructor( new Class[] {msg.getClass() } );
			Object obj = con.newInstance( new Object [] {msg} );		
			if (Logger.isLogging())
				Logger.log( "src/ZaldatixSocket.java", 922, Logger.Info, "Created a SocketTimeoutException" );
			// The cast holds because SocketTimeoutException extends InterruptedIOException.
			return (InterruptedIOException)obj;	
		}
		catch ( Exception exp) {
			if (Logger.isLogging())
	    		Logger.log( "src/ZaldatixSocket.java", 926, Logger.Info, "Could create a SocketTimeoutException: " + exp + ", returning an InterruptedIOException instead" );
			return new InterruptedIOException( msg );
		}
	}
	public void masqueradeAsConnected( boolean masq ) {
		// Switches only between states 0 and 2, so isSocketConnected can report connected without
		// an open; any other state is left as it is.
		if (masq && _state == 0) 
			_state = 2;
		else if (!masq && _state == 2)
			_state = 0;
			
	}


	public void setParent(Socket p) {
		// Only an unopened socket with a non-null parent is registered.
		if (p != null && _state == 0) {
			parentSocket = p;
			synchronized(channelLock) {
				parentedSockets.addElement(this);
			}
		}
	}

	// assumes channelLock is aquired
	private void removeFromParents() {
		// Removes the first entry that is this same object.
		if (parentSocket == null) return;
		
		for (int i=0; i<parentedSockets.size(); i++) {
			if (this == parentedSockets.elementAt(i)) {
				parentedSockets.removeElementAt(i);
				break;
			}
		}
	}

	public static ZaldatixSocket getSocketWithParent(Socket s) {
		synchronized (channelLock) {
			// Returns the first registered socket whose parent is s, or null if there is none.
			for(int i = 0; i < parentedSockets.size(); i++)	{
				ZaldatixSocket n = (ZaldatixSocket)parentedSockets.elementAt(i);
				if (n.parentSocket == s) {
					return n;
				}
			}
		}
		
		return null;
	}

    public boolean isConnected() {
	// Channel sockets count as connected only in state 2; wrapped sockets ask Socket.
	return (socketImpl == null) ? isSocketConnected() : super.isConnected();
    }

    public boolean isSocketConnected() {
	if (_state == 2) {
	    return true;
	} else {
	    return false;
	}
    }
   
}
