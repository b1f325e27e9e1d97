/*
 * Checks a policy rule about a running process, optionally tied to lists of accepted MD5 and
 * SHA-256 file checksums. evaluate() refreshes the HCProcessEnum snapshot, expands the configured
 * name (with * wildcards) into known process names, and for each name looks for a recorded
 * executable path whose checksums match. Under the required flag each expanded name must have such
 * a process; under the denied flag a single one fails the rule. The result is null when the rule
 * holds, otherwise a short error message.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class HCProcessRule extends HCRule
{
    static final String cls = "HCProcessRule: ";
    private String mName = null;    
    /**
     * Null means no MD5 constraint; otherwise a path passes when its MD5 equals any entry,
     * ignoring case.
     */
    private String[] mChecksums = null;
    private String mChecksumsString;
    /**
     * Null means no SHA-256 constraint; used the same way as mChecksums.
     */
    private String[] mChecksumsSha256 = null;
    private String mChecksumsSha256String;
    private boolean mFlag = HCRule.REQUIRE_EXISTENCE;
    /**
     * One snapshot per rule; its tables are refilled on every evaluate() call and read directly
     * from there.
     */
    private HCProcessEnum mEnum = new HCProcessEnum();
        
    // Create table which contains battery of checks for process rule.  There is a separate
    // HCProcessRule object for each process rule.  When evaluating the rule, process checks
    // are performed, until a failure is discovered.  See evaluate() methods.
    public HCProcessRule(Properties prop, int index)
    {
        super(prop, index);
        // With no properties every field keeps its default, including a null mName.
        if (prop == null)
            return;
       
        // Keys are "process<index>", "cksum<index>" (comma-separated MD5 values),
        // "sha256cksum<index>" (comma-separated SHA-256 values) and "flag<index>".
        mName = prop.getProperty("process" + index);
        // Checksums and flag are read only when a process name is present; otherwise the flag
        // stays REQUIRE_EXISTENCE and both checksum arrays stay null.
        if (!HCUtil.isEmpty(mName))
        {
            mChecksumsString = prop.getProperty("cksum" + index);
            // The value is trimmed before the empty test, so a blank cksum property leaves
            // mChecksums null; "A1,B2" gives {"A1", "B2"}.
            if (mChecksumsString != null && !HCUtil.isEmpty(mChecksumsString = mChecksumsString.trim()))
            {
                StringTokenizer st = new StringTokenizer(mChecksumsString, ",");
                int n = st.countTokens();
                mChecksums = new String[n];
                for (int i=0; i<n; i++) 
                    mChecksums[i] = (String)st.nextElement();
            }
            
            mChecksumsSha256String = prop.getProperty("sha256cksum" + index);
            if (mChecksumsSha256String != null && !HCUtil.isEmpty(mChecksumsSha256String = mChecksumsSha256String.trim()))
            {
                StringTokenizer st = new StringTokenizer(mChecksumsSha256String, ",");
                int n = st.countTokens();
                mChecksumsSha256 = new String[n];
                for (int i=0; i<n; i++) 
                    mChecksumsSha256[i] = (String)st.nextElement();
            }
            
            mFlag = HCUtil.getBoolInt(prop.getProperty("flag" + index), "flag" + index, 
                                      HCRule.REQUIRE_EXISTENCE);
        }    
        else
        {
            HCUtil.logError("No or empty process" + index + " in policy " + mPolicyId);
        }
    }
    
    public HCProcessRule()
    {
    }
    
    // PRIVATE METHODS
    
    private static String getPath(String process)
    {
        // Searches the PATH directories in order for an executable regular file named process and
        // returns the directory of the first one with its trailing separator, or "" when PATH or
        // process is empty or nothing is found.
        String path = "";
        String found = null;
        
        HCUtil.logInfo(cls + "searching PATH for " + process);
        
        String searchPath = System.getenv("PATH");
        if (!HCUtil.isEmpty(searchPath) && !HCUtil.isEmpty(process))
        {
            StringTokenizer st = new StringTokenizer(searchPath, File.pathSeparator);
            while (st.hasMoreTokens())
            {
                File candidate = new File(st.nextToken(), process);
                if (candidate.isFile() && candidate.canExecute())
                {
                    found = candidate.getPath();
                    break;
                }
            }
        }
        
        if (!HCUtil.isEmpty(found))
        {
            HCUtil.logInfo(cls + "PATH lookup result = " + found); 
            // Keeps the separator so callers can append the name: "/usr/bin/xterm" gives
            // "/usr/bin/".
            int k = found.lastIndexOf(File.separator);
            path = found.substring(0, k + 1);
            HCUtil.logInfo(cls + "path for command " + process + " = " + path);
        }
        else
        {
            HCUtil.logError(cls + "PATH lookup for " + process + " failed; cannot get path");
        }
        
        return path;
    }
    
    // Evaluate metadata.  Compute checksum and compare to given checksum.  
    // Return null ==> checksum matches file.  Return non-null ==> error string
    // to send to MSI.
    private String checkChecksum(String path, String checksum)
    {
        String rtnError = null;
        String chksumActual;
        
        chksumActual = HCProcessEnum.computeChecksum(path);
        if (!checksum.equalsIgnoreCase(chksumActual))
            rtnError = "Checksum does not match";
        
        return rtnError;
    }
    
    // PUBLIC METHODS
    
    @Override
    public String evaluate()
    {
        String rtnError = null;
        
        // enumerate() clears both tables first; when it fails they stay empty, so a plain name
        // finds no paths and a wildcard matches nothing.
        mEnum.enumerate();
        
        /*
         * Enumerate set of processes meeting process rule.
         */
        Vector processNames = mEnum.expandProcessNames(mName);

        boolean processFound = false;  // default
        // Set once any path was examined against checksums, for any name, and never reset; it only
        // changes the wording of a required-process failure.
        boolean processMaybeFound = false; // default
        for (int i=0; i<processNames.size() && rtnError==null; i++)
        {
            String processName = (String)processNames.get(i);   // e.g., xterm
            // Keys are bare names or directory plus name; a plain name that is not running has no
            // entry and leaves processFound false.
            Vector pPaths = (Vector)mEnum.mProcessNames.get(processName); 
            processFound = false;   // reset for next process name; assume process not found
            if (pPaths != null)
            {
                for (int j=0; j<pPaths.size() && !processFound; j++)
                {
                    // Without checksums any recorded path counts as a match.
                    if (null == mChecksums && null == mChecksumsSha256)
                    {
                        processFound = true;
                        continue;
                    }
                    
                    processMaybeFound = true; // process name found, don't return NOT_FOUND
                    String processPath = (String)pPaths.get(j);  // e.g., /usr/bin/xterm
                    // A stored path without a leading separator is just the name, as ps gave no
                    // directory for it, so the directory is looked up on PATH; e.g. "xterm"
                    // becomes "/usr/bin/xterm" when that file comes first on PATH.
                    if (!processPath.startsWith(File.separator))
                        processPath = getPath(processName) + processName;

                    // If there are no md5 checkums, then the test passes,
                    // otherwise we must search for a md5 checksum match.
                    boolean md5Match = true;
                    
                    // If there are no sha256 checkums, then the test passes,
                    // otherwise we must search for a sha256 checksum match.
                    boolean sha256Match = true;
                    
                    // A checksum that cannot be computed, such as for an unreadable file, leaves
                    // md5Match false.
                    if (null != mChecksums)
                    {
                        md5Match = false;
                        String md5Computed = HCProcessEnum.computeChecksum(processPath);
                        if (null != md5Computed)
                        {
                            for (int k=0; k<mChecksums.length && !md5Match; k++)
                                md5Match = md5Computed.equalsIgnoreCase(mChecksums[k]);
                            
                            HCUtil.logInfo(cls + "MD5: file actual checksum " + 
                                           (md5Match ? "matches " : "does not match ") +
                                           "an expected checksum");
                        }
                        else
                        {
                            HCUtil.logError("couldn't compute process MD5 checksum");
                        }
                    }
                    if (null != mChecksumsSha256)
                    {                    
                        sha256Match = false;
                        String sha256Computed = HCProcessEnum.computeSha256Checksum(processPath);
                        if (null != sha256Computed)
                        {                        
                            for (int k=0; k<mChecksumsSha256.length && !sha256Match; k++)
                                sha256Match = sha256Computed.equalsIgnoreCase(mChecksumsSha256[k]);
                            
                            HCUtil.logInfo(cls + "SHA256: file actual checksum " + 
                                           (sha256Match ? "matches " : "does not match ") +
                                           "an expected checksum");
                        }
                        else
                        {
                            HCUtil.logError("couldn't compute process SHA256 checksum");
                        }
                    }
                    
                    // Both configured lists must match; the path loop ends at the first path that
                    // passes.
                    processFound = md5Match && sha256Match;
                }
            }
                
            
            // The verdict is made per expanded name: a required "x*" matching xterm and xclock
            // fails if either has no matching path, while a denied rule fails on the first name
            // that has one.
            if (!mFlag)
            {
                /* Process is denied, flag = false */ 
                HCUtil.logInfo(cls + "denied process " + (processFound ? " is" : " is not") + " running");
                if (processFound)
                    rtnError = "Found restricted process";
            }
            else
            {
                /* Process is mandatory, flag = true */
                HCUtil.logInfo(cls + "required process " + (processFound ? " is" : " is not") + " running");
                
                if (!processFound)
                {
                    if (processMaybeFound)
                        rtnError = "Required process not found or checksum did not match";
                    else
                        rtnError = "Required process not found";
                }
            }
        }

        // The list is empty only when a wildcard pattern matches no known process name or
        // HCUtil.substituteEnvVars returns null; a plain name always gives one entry, handled in
        // the loop above.
        if (processNames.size() == 0)
        {
            /* No processes match mandatory rule */
            if (mFlag == HCRule.REQUIRE_EXISTENCE)
            {
                HCUtil.logInfo(cls + "no processes matching required pattern ");
                rtnError = "Required process not running";
            }
            else
            {
                // A denied pattern with no matches passes, leaving rtnError null.
                HCUtil.logInfo(cls + "no processes matching denied pattern ");
            }
        }
        
        return rtnError;
    }
}
