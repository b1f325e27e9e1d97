package net.jalnero.tnc.hostcheckerimc;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

/****************************************************************************************
 *
 * Interface to cache information about system processes.  Query process information 
 * once and cache process names and pids. Next two methods create this interface:
 * 
 *      enumerateNames: for each pid, get and save process name.
 *
 *      enumerate: get process to pid mapping. Process names is obtained from 
 *                 names set up in enumerateNames call.
 * 
 * Data structures relating pids to process names to process paths to pids set up 
 * by enumerateNames and enumerate:
 *     
 *     mPath2Pid ((process path+name) ==> Vector of pids): process may be running 
 *              multiple times and therefore have multiple pids
 *     mProcessNames ((process name or path+name) ==> Vector of process path+name)):
 *              the same process is listed under both its name and its path+name
 * 
 ********************************************************************************************/

public class HCProcessEnum
{
    static final String cls = "HCProcessEnum: ";

    /**
     * Both maps are public and read directly by HCProcessRule after enumerate().
     */
    public Hashtable mPath2Pid = new Hashtable();
    public Hashtable mProcessNames = new Hashtable();
    
    private String mPsPathCommand = "";
    private String mPsNameCommand = "";
    
    /**
     * Two listings are joined by pid: one for the command line, one for the bare process name. On
     * SunOS both listings use the same command.
     */
    public HCProcessEnum()
    {
        if (HostChecker.gIsMac)
        {
            mPsPathCommand = "ps -Awwo pid,command";
            mPsNameCommand = "ps -Awwco pid,command";
        }
        else if (HostChecker.gIsSunOS)
        {
            mPsPathCommand = "ps -eo pid,comm";
            mPsNameCommand = "ps -eo pid,comm";
        }
        else
        {
            mPsPathCommand = "ps -Awwo pid,command";
            mPsNameCommand = "ps -Awwo pid,comm";
        }
    }
    
    /****************************************************************************
     * 
     * Run: ps -Awwo pid,command
     * 
     * Output is two columns; pid and process command line, like this:
     * 
     *   1 /sbin/launchd
     * 73 /usr/sbin/pppd serial /dev/cu.iphone 9600 --logfile /var/log/ppp_iphone.log --connect /System/Library/Peer
     * 
     * What we need is:
     * <pid> <full path>  OR
     * <pid> <exactly the same as process name>
     * if the process runs as a daemon
     * 
     ****************************************************************************/
    public boolean enumerate()
    {
        // Cleared first, so after a failed enumeration the maps are empty rather than stale.
        mPath2Pid.clear();
        mProcessNames.clear();
        
        /*
         * retrieve pid to process name map for this instant
         */
        Hashtable pidToName = enumerateNames();
        // Without the name listing there is nothing to join by pid.
        if (0 == pidToName.size())
            return false;
       
        /* 
         * retrieve pid to path map for this instant
         */
        HCUtil.logInfo(cls + "executing command " + mPsPathCommand);
        String psOut = HCUtil.execCommand(mPsPathCommand);
        if (psOut == null)
        {
            HCUtil.logError(cls + "cannot get current processes.");
            return false;
        }
        
        // first line is a header...
        int endOfHeader = psOut.indexOf('\n');
        
        // With no newline, endOfHeader is -1 and the start is 0. The loop then finds no newline
        // and parses nothing.
        int startOfLine = endOfHeader + 1;
        int endOfLine = 0;
        while ((endOfLine = psOut.indexOf('\n', startOfLine)) != -1)
        {
            String psLine = psOut.substring(startOfLine, endOfLine).trim();
            startOfLine = endOfLine + 1;
            StringBuffer sbCommand = new StringBuffer();
            
            // pid 0 marks a line that has no command or no valid pid.
            long pid = parsePidAndName(psLine, sbCommand, false);
            if (0 == pid)
                continue;
            
            String command = sbCommand.toString();
            // Processes that appear in only one of the two listings, such as ones started between
            // the two ps runs, are skipped.
            String processName = (String)pidToName.get(new Long(pid));
            if (null == processName)
                continue;
            
            // For example, command "/usr/sbin/pppd serial ..." with name "pppd" gives "/usr/sbin/"
            // and the key "/usr/sbin/pppd". A daemon whose command is just "launchd" gives "".
            String path = splitPath(command, processName);
            
            // Several pids under one path accumulate in the same Vector.
            addPathname2Pid(path + processName, pid);
            // Both the bare name and the path+name become lookup keys. When the path is "", both
            // keys are equal and that Vector receives the entry twice.
            addName2Path(processName, path + processName);
            addName2Path(path + processName, path + processName);
        }
        
        return true;
    }
    
    /**
     * Expects enumerate() to have filled the maps. Sends kill -9 to every pid of every matching
     * path. With checksums, only paths whose MD5 equals one of them are killed; an empty array
     * matches nothing.
     */
    public void killProcess(String procName, String[] checksums)
    {
        Vector execs = expandProcessNames(procName);
        for (int i=0; i<execs.size(); i++)
        {
            String proc = (String)execs.get(i);
            Vector pPaths = (Vector)mProcessNames.get(proc);
            if (null == pPaths)
            {
                HCUtil.logInfo(cls + "process to kill " + proc + " does not exist");
                continue;
            }
                
            for (int j=0; j<pPaths.size(); j++)
            {            
                String path = (String)pPaths.get(j);
                
                boolean checksumMatch = false;
                if (null != checksums)
                {
                    // An unreadable binary gives a null checksum, which never matches.
                    String chkSum = computeChecksum(path);
                    if (null != chkSum)
                    {
                        for (int k=0; k<checksums.length && !checksumMatch; k++)
                            checksumMatch = chkSum.equalsIgnoreCase(checksums[k]);
                    }
                    HCUtil.logInfo(cls + "process to kill " + proc + "; " + 
                                   (checksumMatch ? " " : "no ") +
                                    "match on checksum = " + chkSum);
                }
                else
                {
                    // Always match if no checksums provided.  
                    checksumMatch = true;
                }
                
                // Every path in mProcessNames was added to mPath2Pid in the same enumerate() pass,
                // so pids is present here.
                Vector pids = (Vector)mPath2Pid.get(path);
                if (checksumMatch)
                {
                    for (int k=0; k<pids.size(); k++)
                    {
                        HCUtil.logInfo(cls + "killing process " + proc + "; pid = " + pids.get(k));
                        // Any output from kill is treated as a failure.
                        String results = HCUtil.execCommand("kill -9 " + pids.get(k));
                        if (!HCUtil.isEmpty(results))
                        {
                            HCUtil.logError(cls + "kill process " + proc + "; path = " + path +
                                            "; pid = " + pids.get(k) + " failed: " + results);
                        }
                    }
                }
            }
        }
        
        // Also reached when env-var substitution yields null or a wildcard matches no known name.
        if (execs.size() == 0)
        {
            HCUtil.logInfo(cls + "no processes to kill matching pattern " +  procName);
        }
    }
    
    /*
     * Converts a process name into a vector of names matching the process name.
     * Either:
     *     takes a process name and returns a vector containing the name
     *   OR
     *     takes a process name with wildcards (*) and returns a vector containing
     *     all the process names that match.
     */
    public Vector expandProcessNames(String procName)
    {
        Vector matches = new Vector();

        String msiProcessName = HCUtil.substituteEnvVars(procName);
        if (null == msiProcessName)
            return matches;
        
        if (HCUtil.containsWildcards(msiProcessName))
        {
            String regex = HCUtil.convertWildcardsToRegex(msiProcessName);
            HCUtil.logInfo(cls + "process name " + msiProcessName + " converted to regex " + regex);
            
            try
            {
                // match every known process name against the converted pattern
                Pattern pattern = Pattern.compile(regex);
                
                for (Enumeration e = mProcessNames.keys(); e.hasMoreElements();)
                {
                    String processName = (String)e.nextElement();
                    if (pattern.matcher(processName).matches())
                        matches.add(processName);
                }
            }
            catch (Exception e)
            {
                HCUtil.logException(e);
            }
        }
        else
        {
            matches.add(msiProcessName);
        }
        
        return matches;
    }
        
    // STATIC PUBLIC METHODS
    
    public static String computeChecksum(String procPath)
    {
        String chksum = null;
        File prog = new File(procPath);
        if (prog.canRead())
        {
            chksum = HCUtil.computeFileMD5(prog);
        }
        else
        {
            HCUtil.logError(cls + "cannot read process `" + procPath + 
                           "' binary to compute checksum");
        }
        return chksum;
    }
    
    public static String computeSha256Checksum(String procPath)
    {
        String chksum = null;
        File prog = new File(procPath);
        if (prog.canRead())
        {
            chksum = HCUtil.computeFileSHA256(prog);
        }
        else
        {
            HCUtil.logError(cls + "cannot read process `" + procPath + 
                           "' binary to compute checksum");
        }
        return chksum;
    }
    
    // PRIVATE METHODS
    
    /*
     * Runs ps command to create a map:
     *   key: pid
     *   val: process name
     */
    private Hashtable enumerateNames()
    {
        Hashtable pidToName = new Hashtable();
        
        /* 
         * retrieve pid to name map for this instant
         */
        HCUtil.logInfo(cls + "executing command " + mPsNameCommand);
        String psOut = HCUtil.execCommand(mPsNameCommand);
        if (psOut == null)
        {
            HCUtil.logError(cls + "cannot get current process names.");
            return pidToName;
        }
        
        // first line is a header...
        int endOfHeader = psOut.indexOf('\n');
        
        int startOfLine = endOfHeader + 1;
        int endOfLine = 0;
        while ((endOfLine = psOut.indexOf('\n', startOfLine)) != -1)
        {
            String psLine = psOut.substring(startOfLine, endOfLine).trim();
            
            StringBuffer sbProcessName = new StringBuffer();
            long pid = parsePidAndName(psLine, sbProcessName, true);
            if (0 != pid)
            {
                String processName = sbProcessName.toString();
                pidToName.put(new Long(pid), processName);
            }
            
            startOfLine = endOfLine + 1;
        }
        
        return pidToName;
    }
    
    // Extract pid and process name from a ps line of the form "<pid> <command>".
    // With stripDirectory, everything up to the last path separator of the
    // command is removed.  Returns 0 if the line has no command or no valid pid.
    private long parsePidAndName(String pline, StringBuffer processName, boolean stripDirectory)
    {
        // The limit of 2 keeps the spaces inside the command in entries[1].
        String[] entries = pline.split("\\s+", 2);
        
        if (entries.length < 2)
            return 0;
        
        long pid = 0;
        try
        {
            pid = Long.parseLong(entries[0]);
        }
        catch (NumberFormatException e)
        {
            // The name is still appended, but the 0 pid makes the caller discard the line.
            HCUtil.logError(cls + "bad pid in ps command line " + pline);
        }

        String pname = entries[1];
        if (stripDirectory)
        {
            int k = pname.lastIndexOf(File.separator);
            // don't modify, if no separator found
            if (-1 != k)
                pname = pname.substring(k + 1);
        }

        processName.append(pname);
        return pid;
    }
    
    // Returns the directory part of the command line in front of processName.
    // The code first searches for separator + processName + " " in the command
    // line, then for the last separator + processName.  If neither is found,
    // the result is "".
    private String splitPath(String fullpath, String processName)
    {
        int k = fullpath.indexOf(File.separator + processName + " ");
        if (-1 == k)
            k = fullpath.lastIndexOf(File.separator + processName);
        
        // k + 1 keeps the trailing separator so that path + name concatenates directly.
        return (-1 == k) ? "" : fullpath.substring(0, k + 1);
    }
    
    private void addPathname2Pid(String pathName, long pid)
    {
        Vector pids = (Vector)mPath2Pid.get(pathName);
        if (null == pids)
        {
            pids = new Vector();
            mPath2Pid.put(pathName, pids);
        }
        pids.add(new Long(pid));
    }
    
    private void addName2Path(String procName, String path)
    {
        Vector pPaths = (Vector)mProcessNames.get(procName);
        if (pPaths == null)
        {
            pPaths = new Vector();
            mProcessNames.put(procName, pPaths);
        }
        pPaths.add(path);
    }
    
}
