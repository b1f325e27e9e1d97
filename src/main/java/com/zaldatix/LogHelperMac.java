/*
 * Log helper for macOS that keeps logs under Library/Logs in the home directory and widens each
 * new file's mode.
 */
package com.zaldatix;

public class LogHelperMac extends LogHelperPureJava {

    @Override
    protected String getLogSubPath() {
	return "Library/Logs/Juniper Networks";
    }

    @Override
    protected void applyFilePermissions(String logFilePath) {
       // Make the log file readable and writable by everyone.
       String[] cmdarray = { "/bin/chmod","666", logFilePath};
       try {
           // exec starts chmod as a separate process and does not wait for it to finish.
           Runtime.getRuntime().exec(cmdarray);
       } catch (Exception e) {
           System.err.println("Failed to change permissions on log file: "+e);
       }
    }
}
