/*
 * Windows log helper that finds the log directory through the per-user AppData registry value and
 * puts every file operation behind the com.ms.security policy engine. Permission requests and
 * registry calls go through ZaldatixMSUtils reflection helpers, with constants fetched by name
 * through staticFieldForName. getLOGSDirectoryPath feeds both open methods, and a failed
 * permission step makes them return null before any disk access. Unlike the inherited pure-Java
 * code, openFileToWrite creates the directory itself and opens in overwrite mode, with no
 * permissions hook.
 */
package com.zaldatix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class LogHelperWinMS extends LogHelperWinSun
{
    /**
     * Key path relative to the user root; it gets an HKCU prefix for the permission request and is
     * passed unchanged when the key is opened.
     */
    private final String shellFoldersKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
    private final String internetSettingsKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

    @Override
    public File getLOGSDirectoryPath(String subPath)
    {
        File logsDirectory = null;
        // A null AppData path makes the whole result null.
        String appdataDirPath = getAppDataDirectory();
        if (appdataDirPath != null)
        {
            String finalPath = appdataDirPath + "\\Juniper Networks";
            // The subPath is joined with a backslash unless it already starts with one, so a and
            // \a both give <appdata>\<folder>\a; an empty subPath leaves the base folder.
            if (subPath.length() > 0)
            {
                if (!subPath.startsWith("\\")) {
                    finalPath += "\\";
                }
                finalPath += subPath;
            }
            logsDirectory = new File(finalPath);
        }
        return logsDirectory;
    }

    @Override
    public PrintWriter openFileToWrite(String subPath, String fname)
    {
        PrintWriter pw = null;

        File logDirectory = getLOGSDirectoryPath(subPath);

        try {
            // Check permissions for writing to a file.
            com.ms.security.PolicyEngine.assertPermission((com.ms.security.PermissionID) ZaldatixMSUtils.staticFieldForName("com.ms.security.PermissionID",  "FILEIO"));

            // Both WRITE and READ requests name the directory path, not the file; a null directory
            // throws here and is reported as a denial, returning null.
            Object fwReq = ZaldatixMSUtils.new_FileIORequest(ZaldatixMSUtils.staticFieldForName("com.ms.security.permissions.FileIORequest", "WRITE"),  logDirectory.getAbsolutePath());
            Object  frReq = ZaldatixMSUtils.new_FileIORequest(ZaldatixMSUtils.staticFieldForName("com.ms.security.permissions.FileIORequest", "READ"),  logDirectory.getAbsolutePath());
        
            // The requests are checked only when the PolicyEngine class loads; a load failure
            // throws into the catch below and also returns null.
            if (Class.forName("com.ms.security.PolicyEngine") != null)
            {
                ZaldatixMSUtils.invoke_PolicyEngine_checkPermission(fwReq);
                ZaldatixMSUtils.invoke_PolicyEngine_checkPermission(frReq);
            }
        } catch (Exception e) {
            System.out.println("Log file permission denied: "+e);
            return null;
        }

        try {
            if (!logDirectory.exists()) {
                // The directory is created only after the checks, so nothing is created when
                // permission is refused.
                logDirectory.mkdirs();
            }

            File logEntry = new File(logDirectory, fname);
            if (logEntry.exists())
                logEntry.delete();
            // Opens in overwrite mode with autoflush; any failure from mkdirs through the open is
            // printed and leaves pw null.
            pw = new PrintWriter(new FileOutputStream(logEntry), true);
        } catch (Throwable th) {
            System.out.println("open exception: "+th);
        }

        return pw;
    }

    @Override
    public BufferedInputStream openFileToRead(String subPath, String fname)
    {
        BufferedInputStream bis = null;

        File logDirectory = getLOGSDirectoryPath(subPath);

        try {
            // Check permissions for reading the file.
            com.ms.security.PolicyEngine.assertPermission((com.ms.security.PermissionID) ZaldatixMSUtils.staticFieldForName("com.ms.security.PermissionID",  "FILEIO"));

            // Reading needs only the READ request on the directory.
            Object  frReq = ZaldatixMSUtils.new_FileIORequest(ZaldatixMSUtils.staticFieldForName("com.ms.security.permissions.FileIORequest", "READ"),  logDirectory.getAbsolutePath());
        
            if (Class.forName("com.ms.security.PolicyEngine") != null)
            {
                ZaldatixMSUtils.invoke_PolicyEngine_checkPermission(frReq);
            }
        } catch (Exception e) {
            System.out.println("Log file permission denied: "+e);
            return null;
        }

        try {
            // A missing directory or file returns null without any message.
            if (logDirectory.exists())
            {
                File logEntry = new File(logDirectory, fname);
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
            }
        } catch (Throwable th) {
            System.out.println("open exception: "+th);
        }

        return bis;
    }

    /**
     * Reads the per-user AppData value from HKCU Shell Folders; if that leaves null or empty, falls
     * back to user.home plus "\Application Data". Null when both fail.
     */
    private String getAppDataDirectory()
    {
        String appdataDir = null;
        // first look in shell folders
        try {
            // Check permission for registry access.
            com.ms.security.PolicyEngine.assertPermission((com.ms.security.PermissionID) ZaldatixMSUtils.staticFieldForName("com.ms.security.PermissionID",  "REGISTRY"));
        
            // The request names the key with an HKCU prefix, while the RegKey below opens the same
            // path under USER_ROOT for reading only.
            Object  rReq = ZaldatixMSUtils.new_RegistryRequest(ZaldatixMSUtils.staticFieldForName("com.ms.security.permissions.RegistryRequest", "READ"),  "HKCU\\" +shellFoldersKey);
            ZaldatixMSUtils.invoke_PolicyEngine_checkPermission(rReq);
        
            try {
                Object sfKey = ZaldatixMSUtils.new_RegKey(ZaldatixMSUtils.staticFieldForName("com.ms.lang.RegKey", "USER_ROOT"), shellFoldersKey, ZaldatixMSUtils.staticFieldForName("com.ms.lang.RegKey", "KEYOPEN_READ"));
                // A null key leaves appdataDir null, so the user.home fallback below runs.
                if (sfKey != null) {
                    appdataDir = ZaldatixMSUtils.invoke_RegKey_getStringValue(sfKey, "AppData", "");
                    ZaldatixMSUtils.invoke_RegKey_close(sfKey);
                }
            } catch (Exception reade) {
                    System.out.println ("Caught an exception while reading the Application Data registry key.");
                    reade.printStackTrace();
            }
        } catch (Exception e) {
                System.out.println("Permission denied for registry: "+shellFoldersKey);
                e.printStackTrace();
        }

        // if it was not found, let's try with System.getProperty
        if (appdataDir == null || appdataDir.length() == 0) {
            // A missing AppData value reads as the empty default.
            try {
                // First Check the permission for using "user.home" system property
                com.ms.security.PolicyEngine.assertPermission((com.ms.security.PermissionID) ZaldatixMSUtils.staticFieldForName("com.ms.security.PermissionID",  "PROPERTY"));
                // PROPERTY and SECURITY are both asserted and then checked against the callers
                // before user.home is read.
                com.ms.security.PolicyEngine.assertPermission((com.ms.security.PermissionID) ZaldatixMSUtils.staticFieldForName("com.ms.security.PermissionID",  "SECURITY"));

                ZaldatixMSUtils.invoke_PolicyEngine_checkCallersPermission(ZaldatixMSUtils.staticFieldForName("com.ms.security.PermissionID",  "PROPERTY"));
                ZaldatixMSUtils.invoke_PolicyEngine_checkCallersPermission(ZaldatixMSUtils.staticFieldForName("com.ms.security.PermissionID",  "SECURITY"));
                appdataDir = System.getProperty("user.home");
		appdataDir += "\\Application Data";
            } catch (Exception e) {
                System.out.println("Cannot get System.getProperty(\"user.home\")");
                e.printStackTrace();
                // Resetting to null drops any partial value, so getLOGSDirectoryPath returns null.
                appdataDir = null;
            }
        }

        return appdataDir;
    }

}
