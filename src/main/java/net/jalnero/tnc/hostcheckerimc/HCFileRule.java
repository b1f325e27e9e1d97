/*
 * Checks one file rule from a policy. The rule's path, whose last component may hold wildcards, is
 * expanded into candidate paths, and each existing one is tested in turn for age and for MD5 or
 * SHA-256 checksums until one passes. The constructor reads the numbered properties once, and
 * findFile turns the checks into a status code. evaluate maps that code and the required-or-denied
 * flag to null for a pass or to a message for a failure. The static deleteFile reuses the same
 * path expansion for remediation.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

public class HCFileRule extends HCRule
{
    final static String cls = "HCFileRule: ";

    /**
     * Equals 24 * 60 * 60 * 1000; the age in days is the integer quotient by this.
     */
    final static int MILLISEC_PER_DAY = 86400000;
    
    // values for return of findFile():
    final static int FILE_FOUND = 0;
    final static int FILE_FOUND_TOO_OLD = 1;
    final static int FILE_FOUND_BAD_CHECKSUM = 2;
    final static int FILE_FOUND_BAD_VERSION = 3;
    final static int FILE_FOUND_NO_VERSION = 4;
    final static int FILE_NOT_FOUND = 5;
    
    String mRulename;
    int mRuleid;
    String mPath;
    String mChecksumsString; // MD5 checksums concatenated with a comma
    String mChecksumsSha256String; // SHA-256 checksums concatenated with a comma
    String[] mChecksums; // MD5 checksums list
    String[] mChecksumsSha256; // SHA-256 checksums list
    boolean mFlag; // true if required file
    /**
     * The value -1, the default when age<ruleid> is absent, turns the age check off.
     */
    int mAge; // max days old file can be to be valid
    long mLastTooOldFileAge; // current age of most recent too-old file - used only if MinAge is enabled

    public HCFileRule(Properties props, int ruleid)
    {
	super(props, ruleid);
	// A null props leaves every field unset. A missing or empty path stops parsing before
	// checksums, flag and age are read, so mFlag keeps its default false.
	if (props == null) return;
	mPath = props.getProperty("file" + ruleid);
	if (HCUtil.isEmpty(mPath))
	    { HCUtil.logError ("No or empty file" + ruleid + " in policy " + mPolicyId); return; }

	// checksum
	mChecksumsString = props.getProperty("cksum" + ruleid);
	// The trimmed string is written back, so findFile later sees the trimmed value. For example,
	// "aa,bb" yields the two-entry list {aa, bb}, and empty pieces between commas are dropped.
	if (mChecksumsString != null && !HCUtil.isEmpty(mChecksumsString = mChecksumsString.trim()))
        {
	    StringTokenizer st = new StringTokenizer(mChecksumsString, ",");
	    mChecksums = new String[st.countTokens()];
	    for (int i = 0; i < mChecksums.length; i++)
		mChecksums[i] = (String) st.nextElement();
	}
	mChecksumsSha256String = props.getProperty("sha256cksum" + ruleid);
	if (mChecksumsSha256String != null && !HCUtil.isEmpty(mChecksumsSha256String = mChecksumsSha256String.trim()))
        {
	    StringTokenizer st = new StringTokenizer(mChecksumsSha256String, ",");
	    mChecksumsSha256 = new String[st.countTokens()];
	    for (int i = 0; i < mChecksumsSha256.length; i++)
		mChecksumsSha256[i] = (String) st.nextElement();
	}
			
	// flag
	mFlag = HCUtil.getBoolInt(props.getProperty("flag" + ruleid), "flag" + ruleid, true);
	// age
	mAge = HCUtil.getInt(props.getProperty("age" + ruleid), "age" + ruleid, -1);
    }
		
    /*
     * If path contains wildcards, convert path into Java Regex Pattern, then search directory
     * for all files that match pattern.  Return list of paths that match the pattern
     * (if no wildcards, list contains only path).
     */
    private static Vector expandFilePaths(String path)
    {
	Vector particularFilePaths = new Vector();
	String filePath = HCUtil.substituteEnvVars(path);
	if (filePath == null) return particularFilePaths;
		
	if (HCUtil.containsWildcards(filePath))
        {
	    String filePathRegex = HCUtil.convertWildcardsToRegex(filePath);
	    HCUtil.logInfo(cls + "filepath converted to regex ");
	    Pattern fileRegex = Pattern.compile(filePathRegex);
	    // Only the part before the last separator names the directory, and it is taken literally.
	    // Each entry's full path from getPath is matched against the regex built from the whole
	    // path, so only entries of that one directory can match.
	    int index = filePath.lastIndexOf(File.separator);
	    if (index != -1)
            {
		File dir = new File(filePath.substring(0, index));
		File[] fileList = dir.listFiles();
		if (fileList != null)
                {
		    for (int i = 0; i < fileList.length; i++)
                    {
			String filep = fileList[i].getPath();
			if (fileRegex.matcher(filep).matches())
			    particularFilePaths.add(filep);
		    }
		}
		else HCUtil.logError ("HCFileRule: invalid filepath ; " +
				      "no matching files");
	    }
	    else HCUtil.logError ("couldn't find the file separator");
	}
	else particularFilePaths.add(filePath);
	// A path without wildcards is returned even if no such file exists; callers test existence.
	return particularFilePaths;
    }


    // Check if the file is too old
    private boolean isFileTooOld (File file, String path, int ageDays)
    {
	long now = System.currentTimeMillis ();
	long age = 0;
	long lm = 0;

	try
        {
	    lm = file.lastModified();
	    // Age is counted in whole days by integer division, and the file counts as too old once
	    // age reaches ageDays. With ageDays 3, a file modified 2.9 days ago has age 2 and passes,
	    // while one modified 3.1 days ago has age 3 and fails.
	    age = (now - lm) / MILLISEC_PER_DAY;
	    if (age < ageDays) return false;
	}
	catch (SecurityException se)
        {
	    HCUtil.logException (se);
	    // The value -1 records that the age is unknown; evaluate puts this value into its message.
	    mLastTooOldFileAge = -1;
	    return true;
	}
	mLastTooOldFileAge = age;
	return true;
    }

    private boolean checkChecksum (File file, String path)
    {
	// Each list is checked only when configured, so an absent list counts as a pass. With both
	// lists present, the file must match one entry of each, compared without regard to case, and a
	// checksum that cannot be computed counts as a mismatch.
	boolean bChecksumOK = true;
	boolean bChecksumSha256OK = true;
	if (mChecksums != null)
        {
	    bChecksumOK = false;
	    String actualChecksum = HCUtil.computeFileMD5 (file);
	    if (actualChecksum != null)
            {
		for (int i = 0; i < mChecksums.length && !bChecksumOK; i++)
                {
		    bChecksumOK = actualChecksum.equalsIgnoreCase(mChecksums[i]);
		}
		HCUtil.logInfo(cls + "MD5: file actual checksum " + (bChecksumOK ? "matches " : "does not match ") + "an expected checksum");
	    }
	    else { HCUtil.logError ("couldn't compute file MD5 checksum"); }
	}
	if (mChecksumsSha256 != null)
        {
	    bChecksumSha256OK = false;
	    String actualChecksum = HCUtil.computeFileSHA256 (file);
	    if (actualChecksum != null)
            {
		for (int i = 0; i < mChecksumsSha256.length && !bChecksumSha256OK; i++)
                {
		    bChecksumSha256OK = actualChecksum.equalsIgnoreCase(mChecksumsSha256[i]);
		}
		HCUtil.logInfo(cls + "SHA256: file actual checksum " + (bChecksumSha256OK ? "matches " : "does not match ") + "an expected checksum");
	    }
	    else { HCUtil.logError ("couldn't compute file SHA256 checksum"); }
	}
	return (bChecksumOK && bChecksumSha256OK);
    }
    

    private int findFile()
    {
	// loop through possible matching filepaths, checking if any exist
	// Common (non-Windows) checks are MinAge, CheckSum.
	String filePath;

	// Stays FILE_NOT_FOUND only if no expanded path exists. The loop stops at the first
	// FILE_FOUND; otherwise the code from the last existing path wins, so a too-old file followed
	// by one with a bad checksum gives FILE_FOUND_BAD_CHECKSUM.
	int retval = FILE_NOT_FOUND;
	Vector particularFilePaths = expandFilePaths(mPath);
	for (int i = 0; i < particularFilePaths.size() && retval != FILE_FOUND; i++)
        {
	    filePath = (String) particularFilePaths.get(i);
				
	    File file = new File(filePath);
	    if (file.exists ())
            {
		// Age is tested before checksums, so a too-old file is never hashed.
		if (mAge != -1 && isFileTooOld (file, filePath, mAge))
		    retval = FILE_FOUND_TOO_OLD;
		else if (!HCUtil.isEmpty (mChecksumsString) || !HCUtil.isEmpty (mChecksumsSha256String))
                {
		    if (checkChecksum (file, filePath)) 
			retval = FILE_FOUND;
		    else
			retval = FILE_FOUND_BAD_CHECKSUM;
		}
		else 
		    retval = FILE_FOUND;
	    }
	}	
	
	return retval;
    }

    public String evaluate()
    {
	String retval = null;
	int rc = findFile();
	// good if (file exists and is required) or (file doesnt exist and is denied)
	if ((FILE_FOUND == rc && true == mFlag) || (FILE_FOUND != rc && false == mFlag))
	    return null;

	// bad situation - have file that we dont want or file that we want but in wrong version
	// create appropriate error message

	if (mFlag) // looking for required file
        {  
	    switch (rc)
            {
	    case FILE_FOUND_TOO_OLD:
		HCUtil.logInfo(cls + "Detected file with " + mLastTooOldFileAge + " days old which is older than expected");
		retval = "Detected file with " + mLastTooOldFileAge + " days old which is older than expected";
		break;
	    case FILE_FOUND_BAD_CHECKSUM:
		retval = "checksum does not match";
		break;
	    case FILE_NOT_FOUND:
		HCUtil.logInfo(cls + "required file does not exist");
		retval = "Required file not found";
		break;
	    default: break;
	    }
	}
	else
        {
	    HCUtil.logInfo(cls + "denied file exists");
	    retval = "Found restricted file";
	}
	return retval;
    }

    public static void deleteFile(String path)
    {
	String filePath;

	// Every path matching the pattern is deleted. Failures are logged rather than thrown, and a
	// missing file is only logged.
	Vector particularFilePaths = expandFilePaths(path);
	for (int i = 0; i < particularFilePaths.size(); i++)
        {
	    filePath = (String) particularFilePaths.get(i);
			
	    HCUtil.logInfo(cls + "deleting file");
	    File profile = new File (filePath);
	    if (profile.exists ())
            {
		boolean deleted = false;
		try { deleted = profile.delete ();
		}catch(SecurityException se)
                {
		    HCUtil.logError(cls + "security exception trying to delete file: " + se.toString ());
		}
		if (!deleted)
		    HCUtil.logError(cls + "Failed to delete the file");
	    }
	    else
		HCUtil.logInfo(cls + "Required file does not exist");
	}
	
	if (particularFilePaths.size() == 0)
	    HCUtil.logInfo(cls + "no files matching delete path ");

    }
}
