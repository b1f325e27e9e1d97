/*
 * Size-limited log writer that keeps two alternating files per log and hands file opening to a
 * platform helper found by reflection. writeLog counts bytes per line. When no writer is open, or
 * once the count passes MaxLogFileSize, it calls openLogFile, which closes the current writer and
 * opens the other of the two files, toggling state between 1 and 0. The higher bits of state serve
 * as flags: a busy bit while opening, and the value 65536 after a failed open, which stops all
 * further logging. writeLog, closeLog and openLogFile are synchronized on the instance.
 */
package com.zaldatix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;

public class LogReaderWriter {

    // 65536 marks the log engine as unusable; 0x20000 marks the file system as busy.
    int state = 1;
    /**
     * Bytes counted toward the current file, separators included; reset on each open and close.
     */
    int bytesWritten = 0;
	PrintWriter writer = null;
    String fileName;
    String subPath;
    /**
     * Set once invokePlatformMethod has created a helper instance; while it is still null,
     * openLogFile falls back to a file in the user home.
     */
    Class helperClass = null;
    /**
     * Byte length of the platform line separator, e.g. 1 for \n and 2 for \r\n; it is added for
     * every message because println writes it.
     */
    int lineSeparatorLength = 1;

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes per file before switching.
     */
    public final static int MaxLogFileSize  = 10*1024*1024;   // 10Mb


    public LogReaderWriter(String subPath, String fileName) {
        try {
            this.fileName = fileName;
            this.subPath = subPath;
            // On failure the separator length keeps its default of 1 and the error is only
            // printed.
            lineSeparatorLength = Array.getLength(System.getProperty("line.separator").getBytes());
        } catch ( Throwable th ) {
            System.out.println("LogReaderWriter.LogReaderWriter subPath=\"" + subPath + "\" name=\"" + fileName + "\" failed.");
            th.printStackTrace();
        }
    }

    /**
     * Returns null when the helper cannot be found or invoked, or finds no file.
     */
    public BufferedInputStream openReadFileForPlatform(String fname) {
        try {
	    return (BufferedInputStream)invokePlatformMethod(subPath, fname, "openFileToRead");
        } catch ( Throwable th ) {
            System.out.println("LogReaderWriter.openReadFileForPlatform compoundName=\"" + fname + "\" failed.");
            th.printStackTrace();
            return null;
        }
    }
        
    public PrintWriter openWriteFileForPlatform(String fname) {
        try {
	    return (PrintWriter)invokePlatformMethod(subPath, fname, "openFileToWrite");
        } catch ( Throwable th ) {
            System.out.println("LogReaderWriter.openWriteFileForPlatform compoundName=\"" + fname + "\" failed.");
            th.printStackTrace();
            return null;
        }
    }
       
 
    /**
     * Message bytes use the default charset, which the writer also uses; e.g. "abc" with a
     * one-byte separator adds 4.
     */
    public synchronized void writeLog(String msg) {
        try {
            if ( state == 65536 ) {
                return;
			}

			if (null==msg)
				msg= new String("");

            int msgBytes = Array.getLength(msg.getBytes());
            // The count rises before the size check, so the message that crosses the limit goes to
            // the new file and is counted there alone.
            bytesWritten += msgBytes  + lineSeparatorLength;

            if ( null == writer || (bytesWritten > MaxLogFileSize) ) {
                openLogFile();
                // After a switch only this message is counted, replacing the zero that openLogFile
                // set.
                bytesWritten = msgBytes + lineSeparatorLength;
            }
            
            // If opening failed, the message is dropped and the count cleared, so the next call
            // tries to open again unless state has become 65536.
            if (null == writer) {
                bytesWritten = 0;
                return;
            }

            try {
                writer.println(msg);
                writer.flush();      // Make sure there is no cached data.
            } catch ( Throwable th ) {
                th.printStackTrace();
            }
            return;
        } catch ( Throwable th ) {
            System.out.println("LogReaderWriter.writeLog msg=\"" + msg + "\" failed.");
            th.printStackTrace();
        }
    }

    /**
     * Also called by openLogFile before each switch; the count is reset first, so it is zero even
     * when no writer is open.
     */
    public synchronized void closeLog() {
        try {
            bytesWritten = 0;
            if (writer == null)
                return;

            try {
                writer.close();
            } catch (Throwable th) {
                // Ignored.
            }
			writer = null;

        } catch ( Throwable th ) {
            th.printStackTrace();
        }
	}

	// Internal use ...
    private synchronized void openLogFile() {
		// Returns at once when logging is disabled or the busy bit is set, leaving the current
		// writer as it was.
		try {
			if ( state == 65536 ) {
				return;
			}
			// Another thread is running.
			if ((state & 0x20000) != 0 ) {
				return;
			}

			// The old file is closed before the new one opens, so each instance holds at most one
			// writer.
			closeLog();

			String platformSpecificName = "_win";
            if ( Util.isLinux() )
            {
                platformSpecificName = "_linux";
            } else if ( Util.isMacOSX() )
            {
                platformSpecificName = "_mac";
            } else if ( Util.isSolaris() )
            {
                platformSpecificName = "_solaris";
            }
			// State is still 1 or 0 here; e.g. fileName app on Linux with state 1 gives
			// app_linux1.log, and any platform not matched above uses _win.
			String tFileName = fileName + platformSpecificName + state + ".log";

			// The busy bit marks an open in progress and is cleared only on success.
			state |= 0x20000;

			writer=openWriteFileForPlatform(tFileName);
			// The home-directory fallback applies only when no helper could be instantiated; a
			// helper that returned null disables logging instead.
			if (writer == null && helperClass == null) {
				// default is hanging off the user's home dir
				File outputFile = new File(Util.getUserHome(),tFileName);
				// OverWrite an existing file here.
				writer = new PrintWriter(new FileOutputStream(outputFile),true);
			}

			if (writer==null)
			{
				state = 65536;
			}
			else
			{
				state &= 0xffff;	// Remove busy flag
				// Trace: 1 becomes 0x20001 with the busy bit, masks back to 1 and toggles to 0, so
				// the next switch opens the _0 file and the one after reuses the _1 name.
				state = 1-state;	// Toggle State
				bytesWritten = 0;
			}

				
		} catch ( Throwable th ) {
			System.out.println("Opening log file exception m_subPath=\"" + subPath + "\" m_fileName=\"" + fileName + "\" failed.");
			th.printStackTrace();
			state = 65536;	// Job Busted
        }
    }

    /**
     * Picks the helper class from the Util platform checks, testing Windows first, then looks up
     * its public (String, String) method named rwMethod and calls it on a new instance; each
     * failure is printed and gives null.
     */
    private Object invokePlatformMethod(String subPath, String fname, String rwMethod) {
        try {
            String helperClassName;
            if ( Util.isWin32() ) {
                if (Util.isSunJVM()) {
                    helperClassName = "com.zaldatix.LogHelperWinSun";
                } else {
                    helperClassName = "com.zaldatix.LogHelperWinMS";
                }
            } else if ( Util.isMacOSX() ) {
                helperClassName = "com.zaldatix.LogHelperMac";
            } else if ( Util.isLinux() || Util.isSolaris() ) {
                helperClassName = "com.zaldatix.LogHelperLinux";
            } else {
                System.out.println("Unsupported logging platform");
                return null;
            }

            // This local shadows the field, which is set only after instantiation succeeds.
            Class helperClass = null;
            String sampleString = "somestring";

            try {
                helperClass = Class.forName(helperClassName);
            } catch ( java.lang.ClassNotFoundException cnfe ) {
                System.out.println("Class \"" + helperClassName + "\" not found");
                cnfe.printStackTrace();						   
                return null;
            }

            Class[] methodParams = new Class[2];
            Method rwMethodM;

            try {
                // Both parameter types come from String objects, so the lookup is for (String,
                // String).
                methodParams[0] = sampleString.getClass();
                methodParams[1] = fname.getClass();
                rwMethodM = helperClass.getMethod(rwMethod, methodParams);
            } catch ( java.lang.NoSuchMethodException nsme ) {
                String fmtText = "Class {0} does not have an '" + rwMethod + "' method";
                String formatted = MessageFormat.format(fmtText, helperClassName);
                System.out.println(formatted);
                nsme.printStackTrace();
                return null;
            } catch ( java.lang.SecurityException se ) {
                System.out.println("Security exception while getting the '" + rwMethod + "' method");
                se.printStackTrace();
                return null;
            }

            Object helperInstance = null;

            try {
                // Needs a public no-argument constructor; a new helper is created on every call.
                helperInstance = helperClass.newInstance();
            } catch ( Exception e ) {
                System.out.println("Failed to instantiate the log helper class.");
                e.printStackTrace();
                return null;
            }
			this.helperClass = helperClass;

            Object[] dynamicArgs = new Object[2];
            dynamicArgs[0] = subPath;
            dynamicArgs[1] = fname;

            try {
                // An exception thrown inside the helper is unwrapped and printed, and the method
                // then goes on to return null.
                return rwMethodM.invoke(helperInstance, dynamicArgs);
            } catch ( InvocationTargetException ite ) {
                System.out.println("Crash inside " + helperClassName + "." + rwMethod + ": " + ite);
                ite.getTargetException().printStackTrace();
            } catch ( Exception e ) {
                System.out.println("Failed to execute '" + rwMethod);
                e.printStackTrace();
                return null;
            }
            return null;
        } catch ( java.lang.Throwable th ) {
                System.out.println("LogReaderWriter.openFileForPlatform subPath="
                                    + "\"" + subPath + "\""
                                    + " fname=" + "\"" + fname + "\""
                                    + " rwMethod=" + "\"" + rwMethod + "\""
                                    + " failed.");
                th.printStackTrace();
			return null;
        }
    }
}
