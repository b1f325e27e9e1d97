/*
 * Shared file logic for the pure-Java log helpers. The log directory is the user home joined with
 * a relative path supplied by the subclass and an optional subPath, and files inside it are opened
 * for reading or writing. openFileToWrite first makes sure the directory exists, deletes any
 * earlier file of that name, opens an auto-flushing writer and then calls the applyFilePermissions
 * hook, which does nothing here. Subclasses only have to supply getLogSubPath.
 */
package com.zaldatix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.security.AccessControlException;

abstract public class LogHelperPureJava implements LogHelperInf
{

    abstract protected String getLogSubPath();
    /**
     * Hook run after each write open, even when the writer could not be created; subclasses
     * override it to change file modes.
     */
    protected void applyFilePermissions(String logFilePath) {}

    @Override
    public File getLOGSDirectoryPath(String subPath)
    {
        File logsDirectory = null;

        String homeDir = Util.getUserHome();
        // Without a home directory the result is null, and getLogDirectoryFile then returns a null
        // file.
        if (homeDir != null)
        {
            logsDirectory = new File(homeDir, getLogSubPath());
            if (logsDirectory != null) {
                // An empty subPath leaves the base directory; e.g. home /h, sub path .x and
                // subPath a give /h/.x/a.
                if (subPath.length() > 0)
                    logsDirectory = new File(logsDirectory, subPath);
            }
        }

        return logsDirectory;
    }

    @Override
    public PrintWriter openFileToWrite(String subPath, String fname)
    {
        PrintWriter pw = null;

        createLogDirectory(subPath);

        File logEntry = getLogDirectoryFile(subPath, fname);
        if (logEntry != null) {
                // The existing file is deleted first, so although the stream below opens in append
                // mode each open starts from an empty file; autoflush pushes each println through.
                if (logEntry.exists())
                    logEntry.delete();
                try {
                    pw = new PrintWriter(new FileOutputStream(logEntry.getAbsolutePath(), true), true);
                } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace();
                }

                applyFilePermissions(logEntry.getAbsolutePath());
        }

        return pw;
    }

    @Override
    public BufferedInputStream openFileToRead(String subPath, String fname)
    {
        BufferedInputStream bis = null;

        File logEntry = getLogDirectoryFile(subPath, fname);
        // A missing file gives null rather than an exception.
        if (logEntry != null && logEntry.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(logEntry);
                } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace();
                }

                if (fis != null) {
                    bis = new BufferedInputStream(fis);
                }
        }

        return bis;
    }

    private void createLogDirectory(String subPath)
    {
        File logDirectory = getLOGSDirectoryPath(subPath);
        boolean dirExists = logDirectory.exists();
        try {
            if (!dirExists)
            {
                logDirectory.mkdirs();
            }
            // On Vista and later, try to create the directory even if it appears to exist.
            // If the directory exists, mkdirs just returns false.
            else if (Util.isVista() || Util.isWindows7() || Util.isWindows8())
            {
                try {
                    logDirectory.mkdirs();
                    System.out.println("Creating Vista/Windows 7 log directory: " + logDirectory.getAbsolutePath());
                } catch (Exception e) {
                    // ignored
                }
            }
        } catch (AccessControlException ae)  {
            ae.printStackTrace();
        }
    }

    public File getLogDirectoryFile(String subPath, String fname)
    {
        File logEntry = null;

        File logDirectory = getLOGSDirectoryPath(subPath);
        if (logDirectory != null) {
            try {
                logEntry = new File(logDirectory, fname);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        return logEntry;
    }

}
