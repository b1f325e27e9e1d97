/*
 * Runs as a thread that reads standard input as ISO-8859-1 text, where each name line is followed
 * by one content line. Each complete pair goes into the Hashtable passed in by the caller. The log
 * shows only the content's length. A name at end of input with no content line after it is logged
 * and dropped.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class StdInPropertyParser extends Thread {
	Hashtable mProperties;
	
	StdInPropertyParser(Hashtable properties) {
		mProperties = properties;
	}
	
	public void run() {
	BufferedReader br = null;
	
    try { 
      // ISO-8859-1 maps each byte to one char, so content bytes are not altered by decoding.
      br = new BufferedReader(new InputStreamReader(System.in, "ISO-8859-1")); 
    } catch (UnsupportedEncodingException uee) { 
      System.out.println("[StdInPropertyParser] *** ISO-8859-1 unknown on this system *** " + uee); 
    } catch (IOException ioe) { 
      System.out.println("[StdInPropertyParser] *** IO *** " + ioe); 
    }
    
    try {
		for (String fn; (fn = br.readLine()) != null; ) {
			// Pairing depends purely on line order, so one missing line shifts every later name
			// and value.
			String fc = br.readLine(); // HACK: Assume consistent sense of pairs (name, content) in stream
			if (fc != null) {
				System.out.println("[StdInPropertyParser] - <" + fn + ">=<" + fc.length() + ">");
				mProperties.put(fn, fc);
			} else {
				System.out.println("[StdInPropertyParser] *** failed ***. We got [" + fn + "] but no content.");
			}			
		}
    } catch (IOException ioe) { 
      System.out.println("[StdInPropertyParser] *** IO *** " + ioe); 
    }
	}
}
