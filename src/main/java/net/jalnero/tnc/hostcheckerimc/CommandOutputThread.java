/*
 * Reads a stream to its end on its own thread, appending a newline to every line it keeps, and
 * hands the text to a caller that polls getOutput. start must come first; getOutput then waits up
 * to about sixty one-second sleeps for run to finish.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CommandOutputThread extends Thread
{
    InputStream _commandOutputStream;
    volatile StringBuffer _outbuf = null;
    volatile boolean _haveOutput = false;

    CommandOutputThread(InputStream s)
    {
	super();
	_commandOutputStream = s;
    }

    public void run()
    {
	_outbuf = new StringBuffer();
	try
        {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(_commandOutputStream));
	    String line;
	    while ((line = reader.readLine()) != null)
            {
		_outbuf.append(line).append('\n');
	    }
	}
	catch (Exception ex)
        {
	    HCUtil.logException (ex);
	}
	_haveOutput = true;
    }

    public String getOutput()
    {
	int i = 0;
	while (!_haveOutput && i++ < 60)
        { // wait 1 min
	    try { Thread.sleep(1000); }catch(Exception e) {HCUtil.logException (e);}
	}
	if (!_haveOutput)
	    { HCUtil.logError ("CommandOutputThread: failed to get output"); }
	// Null only if run never started; after a timeout the text may be partial.
	return (_outbuf != null) ? _outbuf.toString() : null;
    }
}
