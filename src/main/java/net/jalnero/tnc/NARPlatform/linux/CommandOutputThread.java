package net.jalnero.tnc.NARPlatform.linux;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.jalnero.tnc.HttpNAR.NARUtil;

/**
 * Collects the lines of a process output stream on a separate thread.
 */
public class CommandOutputThread extends Thread {
    
  CommandOutputThread(InputStream inStream) {
    _commandOutputStream = inStream;
  }

  /**
   * readLine drops line terminators, so each line is re-ended with '\n'. For example, "a\r\nb" is
   * collected as "a\nb\n".
   */
  public void run() {
    _outbuf = new StringBuffer();
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(_commandOutputStream));
      String line;
      while ((line = reader.readLine()) != null) {
        _outbuf.append(line).append('\n');
      }
    } catch (Exception e) {
      NARUtil.logException(e);
    }
    // This is set even after a read failure, so getOutput returns whatever was read before the
    // failure.
    _haveOutput = true;
  }

  /**
   * Waits up to 60 seconds for the stream to be read completely.
   *
   * @return The output collected so far, or null if reading never started.
   */
  public String getOutput() {
    // Polls once per second, so the wait is capped at about 60 seconds.
    for (int m = 0; (m < 60) && !_haveOutput; m++) {
      try {
	Thread.sleep(1000L);
      } catch (Exception e) {
	NARUtil.logException(e);
      }
    }
    if (!_haveOutput) {
      NARUtil.logError("CommandOutputThread: failed to get output");
    }
    return (_outbuf != null) ? _outbuf.toString() : null;
  }

  InputStream _commandOutputStream;
  volatile StringBuffer _outbuf = null;
  volatile boolean _haveOutput = false;
}
