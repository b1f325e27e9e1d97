import com.zaldatix.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
** Reads an output stream of a process and remembers its last line
** so that a getter function can retrieve it.
*/

class StreamGobbler extends Thread // Handles STDOUT or STDERR of a process
{
	InputStream mResultStream;
	private String mResultName;
    private String mExecuteThis;
    private String mHeader;
    private String mLastPrintout;

	StreamGobbler(InputStream resultStream, String resultName, String executeThis, String header)
	{
		mResultStream = resultStream;
		mResultName = resultName;
        mExecuteThis = executeThis;
        mHeader = header;
	}
	
	/**
	 * Drains the stream until it ends so the process cannot block on a full pipe, remembering only
	 * the last line.
	 */
	public void run()
	{
		try
		{
			InputStreamReader isr = new InputStreamReader(mResultStream);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			
			while ((line = br.readLine()) != null) {
				// Another thread reads this field. Its value is reliable only after a join has
				// seen this thread finish.
				mLastPrintout = new String(line);
				Logger.log("../../common/RuntimeExec.java", 45, Logger.Info,
					mHeader + mResultName + " [" + mLastPrintout + "]");
        	} // while
		} // try
		catch (IOException ioex)
		{
			Logger.log("../../common/RuntimeExec.java", 49, Logger.Info,
				mHeader + 
				"*** Reading [" + mResultName + "] from [" + mExecuteThis + "] failed in [" + mResultStream + "] ***");
			ioex.printStackTrace();
		} // catch
	} // run
    
    public String GetLastPrintOut() {
        // Null when the stream produced no lines or has not been read yet.
        return mLastPrintout;
    }
    
} // class StreamGobbler
