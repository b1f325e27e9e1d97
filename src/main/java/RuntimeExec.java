/*
 * Runs an external command given as one string or as an argument array, then returns its Process.
 * StreamGobbler threads read standard output, and standard error when asked, keeping only the last
 * line of each. Execute resets the stored results, starts the process, waits up to kGobblerTimeout
 * milliseconds for each reader, stores the last lines and logs a summary. GetResult returns the
 * last standard output line from the most recent Execute.
 */
import com.zaldatix.Logger;

import java.io.IOException;

// Runs an external executable and returns its outputs
public class RuntimeExec
{
    private String mExecuteThis;
    private String [] mExecuteThisArray;
    private boolean mUseArray;
    private final String sHeader = "    [RuntimeExec] ";

    private String mResultString;
    private String mErrorString;
    private final int kGobblerTimeout = 10000;
 	
	public RuntimeExec(String command)
	{
        mExecuteThis = command;
	}
	
    /* Array based runtime exec parameters */
    public RuntimeExec(String[] commandArray)
    {
        mExecuteThisArray = commandArray;
        // The first array element serves as the command's name in log and reader messages.
        mExecuteThis = mExecuteThisArray[0]; // set mExecuteThis to the executable/program/program name
        mUseArray = true;
    }

    /* When reportErrors is false, the error stream of the process is not read */
    public Process Execute(boolean reportErrors)
	{   
        Process prc = null;
		// Resetting the results means a failed run leaves null rather than output from an earlier
		// call.
		mResultString = null;
		mErrorString = null;
		
        try
        {
            if (mUseArray)
            {
                String tmpstr="";
                for (short i=0; i < mExecuteThisArray.length; i++)
                {
                    // The quoting is only for the log; exec receives the array unchanged.
                    tmpstr = tmpstr + "\"" + mExecuteThisArray[i] + "\" ";
                }
                Logger.log("../../common/RuntimeExec.java", 94, Logger.Info,
                        sHeader + "Executing [" + tmpstr + "]...");
                prc = Runtime.getRuntime().exec(mExecuteThisArray);
            }
            else
            {
                Logger.log("../../common/RuntimeExec.java", 98, Logger.Info,
                      	sHeader + "Executing [" + mExecuteThis + "]...");
                // Runtime.exec splits a single command string on whitespace, so quoted arguments
                // containing spaces are not kept together.
                prc = Runtime.getRuntime().exec(mExecuteThis);
            }
 
			Logger.log("../../common/RuntimeExec.java", 101, Logger.Info,
				sHeader + "Process ID = " + prc.toString());
            StreamGobbler stderrGobbler = null;
            if (reportErrors)
            {
            	stderrGobbler = 
            		new StreamGobbler(prc.getErrorStream(),
            				"*** Error ***", mExecuteThis, sHeader);
            	stderrGobbler.start();
            }
            
            StreamGobbler stdoutGobbler = 
				new StreamGobbler(prc.getInputStream(), "Result", 
						    	mExecuteThis, sHeader);
            stdoutGobbler.start();
            // join returns after at most 10 seconds even if the reader is still running, so
            // mResultString may be only the last line read so far.
            stdoutGobbler.join(kGobblerTimeout);
            
            mResultString = stdoutGobbler.GetLastPrintOut();
            if (reportErrors && null != stderrGobbler)
            {
            	// Joined after stdout is read, so a full stdout pipe cannot stall the process.
            	stderrGobbler.join(kGobblerTimeout);
            	mErrorString = stderrGobbler.GetLastPrintOut();
            }

        } // try
        catch (IOException ioe)
        {
            Logger.log("../../common/RuntimeExec.java", 126, Logger.Info,
                      sHeader + "*** (IOException)Could not execute '" + mExecuteThis + "' : " + ioe);
        } // catch
        catch (InterruptedException ie)
        {
            Logger.log("../../common/RuntimeExec.java", 129, Logger.Info,
                    sHeader + "*** (InterruptedException) Could not execute '" + mExecuteThis + "' : " + ie);
        } // catch
        
        Logger.log("../../common/RuntimeExec.java", 148, Logger.Info,
       		sHeader + "... done executing [" + mExecuteThis + "]" +
       		 " waitFor()=[" + prc + "]" +
       		 " outputStream=" + (null==mResultString ? 
       		 		"[empty -null output stream-]" : 
       		 		"[" + mResultString + "]") +
       		 " statusStream=" + (null==mErrorString ? "[empty -null status stream-]" :
           		 (reportErrors ? "[" + mErrorString + " *** errorStream not null, sorry. ***]" : "[irrelevant because reportErrors=false.]")));
         
		// Returns null when the command could not be started.
		return prc;
	} // Execute

	public String GetResult()
	{
		return mResultString;
	}
    
} // class RuntimeExec
