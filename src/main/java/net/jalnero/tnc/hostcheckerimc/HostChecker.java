/*
 * Turns the policy text received from the server into host-check policies, evaluates them and
 * builds the text report sent back. run drives everything in order: getPolicyParameters turns each
 * <param name=... value=...> line into a Properties object, the first of which also carries global
 * settings. setupHCPolicies then groups the lines by policy ID into HCPolicy objects holding file,
 * process or port rules or policy data, and evaluatePoliciesAndSendUpdate evaluates them into
 * mReport. Finally the paths in mFilesToDelete are removed. The static OS flags are set by run and
 * shared by every instance.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

public class HostChecker
{
    private final static String cls = "HostChecker: ";
    /**
     * Set from the os.name system property on each run; run stops early unless one of them is
     * true.
     */
    public static boolean gIsMac = false;
    public static boolean gIsLinux = false;
    public static boolean gIsSunOS = false;
 
    private String mIveHost = null;
    private String mPreauthID = null;
    private String mLocale = null;
    private Random mRandGen = null;
 
    /**
     * mPolicyIDs keeps policy IDs in order of first appearance, which fixes evaluation and report
     * order; mPolicies maps each ID to its HCPolicy. Both are rebuilt by setupHCPolicies.
     */
    private Vector mPolicyIDs = null;
    private Hashtable mPolicies = null;
    /**
     * IDs queued through addFailedPolicyToRemediate; replaced with an empty Vector at the start of
     * each evaluation pass.
     */
    private Vector mFailedPolicies = new Vector();
 
    // The following files need to be deleted after they are no longer needed.
    // Use a HashSet to avoid duplicate filenames.

    private HashSet mFilesToDelete = null;

    // config parms
    private int mInterval = 0;
    private int mProcessTimeout = 0;

    /**
     * Accumulated report text; null until evaluatePoliciesAndSendUpdate creates it.
     */
    private StringBuffer mReport;

    public int getInterval()
    {
        return(mInterval);
    }

    /**
     * Encodes with the platform default charset; must only be called after evaluation has created
     * mReport.
     */
    public byte[] getReport()
    {
	return mReport.toString().getBytes();
    }

    /**
     * Each line must hold one param element, matched token by token against pattern. A matching
     * line becomes a Properties object built by parseParameters on the value attribute with ';' as
     * separator, plus a "parameter" entry holding the name attribute. The sample line below yields
     * policy=AFW, object_number=1, provider=file, exists=yes, file=DASU_BINARY_PATH_1, version=0
     * and parameter=AFW. Non-matching lines are logged and skipped, so the returned Vector may be
     * empty.
     */
    private Vector getPolicyParameters(String input)
    {
	Vector pipe = new Vector();
	BufferedReader inputReader = new BufferedReader(
		                            new StringReader(input));
	String tmp ; 
	// Example pattern would be:
	// <param name="AFW" value="policy=AFW; object_number=1;provider=file;
	// exists=yes; file=DASU_BINARY_PATH_1; version=0;">
	// The sequence of token types to be extracted would be
	// ( '<', 'param', 'name', '=', "...", 'value', '=', "...", '>' );
	int pattern[] = { '<', StreamTokenizer.TT_WORD, StreamTokenizer.TT_WORD,
                          '=', '"', StreamTokenizer.TT_WORD, '=', '"',
                          '>' };
	String keywords[] = { "param", "name", "value" };
	try
	{
	    while( (tmp = inputReader.readLine()) != null )
            {
                String pipeparm[] = { null, null };
                int patternIndex = 0 ;
                int keywordIndex = 0 ;
                int valueIndex = 0 ;
                StreamTokenizer str = new StreamTokenizer(new StringReader(tmp));
                // StreamTokenizer reports '<', '=' and '>' as their own character codes, a
                // double-quoted string as '"' with its contents in sval, and letters as TT_WORD.
                // Each word must also equal the next keyword, ignoring case, and keywordIndex
                // advances only on words. The loop stops at the first mismatch, leaving
                // patternIndex short of pattern.length.
                while(( patternIndex < pattern.length )
                      && ( pattern[patternIndex] == str.nextToken() )
                      && ( ( StreamTokenizer.TT_WORD != str.ttype )
                           || ( 0 == str.sval.compareToIgnoreCase(keywords[keywordIndex++])) ) )
                {
                    if( '"' == str.ttype )
                    {
                        // The first quoted string is the name attribute and the second the value
                        // attribute.
                        pipeparm[valueIndex++] = str.sval ;
                    }
                    patternIndex++;
                }
                if( patternIndex == pattern.length )
                {
                    if( ( null != pipeparm[0] ) && ( null != pipeparm[1] ) )
                    {
                        HCUtil.logInfo(cls + "read from pipe " + pipeparm[0] + " = " + pipeparm[1]);
                        Properties props = HCUtil.parseParameters(pipeparm[1], ';');
                        props.setProperty( "parameter", pipeparm[0] );
                        // properties is indexed from 0. This property store the parameter number.
                        // This is required to identify the the policy to which it belongs to.
                        pipe.add(props);
                    }
                    // Skips the invalid-input log below, which is reached only when the pattern
                    // did not match to the end.
                    continue;
                }
                HCUtil.logError(cls + "invalid input string " + tmp);
            }
	} catch (  IOException e )
        {
	    HCUtil.logException(e);
        }
	return pipe;
    }

    /**
     * Param lines naming the same policy all feed one HCPolicy, created the first time its ID
     * appears. object_number says how many objects the line describes: provider=file with
     * object_number=2 adds HCFileRule(props, 1) and HCFileRule(props, 2). For policydata the same
     * props go to addPolicyData once per object, and object_number=0 adds nothing. The policy is
     * registered before object_number and provider are checked, so a line failing those checks
     * still leaves an empty policy.
     */
    private void setupHCPolicies(Vector pipe)
    {
	mPolicyIDs = new Vector();
	mPolicies = new Hashtable();

	for(int i=0; i<pipe.size(); i++)
	{
	    Properties props = (Properties)pipe.get(i);
	    String polid = props.getProperty("policy");
	    if(HCUtil.isEmpty(polid))
	    {
		HCUtil.logError(cls + "no policy in parameter" + (i+1));
		continue;
	    }
	    HCPolicy pol = (HCPolicy)mPolicies.get(polid);
	    if(pol == null)
	    {
		pol = new HCPolicy(this, polid);
		mPolicyIDs.add(polid);
		mPolicies.put(polid, pol);
	    }
	    int numObjs = HCUtil.getInt(props.getProperty("object_number"), "object_number", -1); 
	    if(numObjs == -1)
	    {
		HCUtil.logError(cls + "missing or invalid object_number in parameter"+(i+1));
		continue;
	    }
	    String prov = props.getProperty("provider");
	    if(HCUtil.isEmpty(prov))
	    {
		HCUtil.logError(cls + "no provider in parameter"+(i+1));
		continue;
	    }
	    // Provider names match case-insensitively; anything else stays UNKNOWN and the line is
	    // skipped.
	    int provtype = UNKNOWN; 
	    if( prov.equalsIgnoreCase("file") )
            {
		provtype = FILE_RULE;
            }
            else if( prov.equalsIgnoreCase("process"))
            {
		provtype = PROCESS_RULE;
            }
            else if( prov.equalsIgnoreCase("port"))
            {
                provtype = PORT_RULE;
            }
            else if( prov.equalsIgnoreCase("policydata"))
            {
                provtype = POLICYDATA;
            }
	    if(provtype == UNKNOWN)
	    {
		HCUtil.logError(cls + "unsupported provider "+prov+" in parameter"+(i+1));
		continue;
	    }
	    for(int j=1; j<=numObjs; j++)
	    {
		switch(provtype)
		{
		    case FILE_RULE:
			pol.addRule(new HCFileRule(props, j));
			break;
                    case PROCESS_RULE:
			pol.addRule(new HCProcessRule(props, j));
			break;
		    case PORT_RULE:
			pol.addRule(new HCPortRule(props, j));
			break;
		    case POLICYDATA:
			pol.addPolicyData(props);
			break;
		    default:
			break;
		}
	    }
	}
    }

    public HCPolicy getPolicy(String polID)
    {
        return ((HCPolicy)mPolicies.get(polID));
    }

    /**
     * HCPolicy.evaluate returns null on success or an error string. A failing policy that has
     * remediation is remediated and evaluated once more, and only that second result counts.
     * Appends "\npolicy:ID\nstatus:OK\n" or "\npolicy:ID\nstatus:NOTOK\nerror:message\n" to report
     * and returns whether the final result passed.
     */
    private boolean evaluatePolicy(HCPolicy policy, StringBuffer report)
    {
        boolean flag = true;
        String polID = policy.getPolicyID();
        String errStr = policy.evaluate();

        if(errStr != null)
        {
            // The rules evaluation failed.
            if(policy.hasRemediation())
            {
                /*
                 * If remediation is present, always trigger it and
                 * evaluate the policy again.
                 */
                policy.doRemediation();
                errStr = policy.evaluate();
            }
    	}
        report.append("\npolicy:").append(polID);
        if(errStr == null)
        {
            report.append("\nstatus:OK\n");
            HCUtil.logInfo( cls + "policy " + polID + ": OK");
        }
        else
        {
            // The rules evaluation failed.
            flag = false;
            report.append("\nstatus:NOTOK\nerror:").append(errStr).append("\n");
            HCUtil.logInfo( cls + "policy " + polID + ": NOTOK; error = " + errStr);
        }
        return(flag);
    }

    public void addFailedPolicyToRemediate(String polID)
    {
	mFailedPolicies.add(polID);
    }

    /**
     * Requires setupHCPolicies to have run. Non-conditional policies are evaluated in mPolicyIDs
     * order; when one fails, each policy it names through getConditionalPolicies is evaluated
     * right after it. A conditional policy named by two failing policies is therefore reported
     * twice, and one never named by a failing policy does not appear at all. Unknown conditional
     * IDs are logged and ignored.
     */
    public void evaluatePoliciesAndSendUpdate() throws Exception
    {
	HCUtil.logInfo("-----------------------------------------------------");
	HCUtil.logInfo(cls + "evaluating HC policies");

	// List consists of policies which are failed.
	mFailedPolicies = new Vector();
	mReport = new StringBuffer();
	for(int i=0; i<mPolicyIDs.size(); i++)
	{
	    boolean res = true ;
	    String polID = (String)mPolicyIDs.get(i);
	    HCPolicy policy = (HCPolicy)mPolicies.get(polID);

	    // If the policy is a conditional policy then don't evaluate it now; it
	    // will get evaluated only if its cooresponding conditional policy fails.
	    if(policy.isConditional())
	    {
		continue;
	    }

	    res = evaluatePolicy(policy, mReport);
	    if(res == false)
	    {
		String[] condPolicies = policy.getConditionalPolicies();
		if(condPolicies != null)
		{
		    for(int j=0; j<condPolicies.length; j++)
		    {
			String condPolID = condPolicies[j];
			HCPolicy condPolicy = (HCPolicy)mPolicies.get(condPolID);
			if(condPolicy != null)
			{
			    res = evaluatePolicy(condPolicy, mReport);
			}
			else
			{
			    HCUtil.logError(cls + "conditional policy " + condPolID +
                                            " for policy " + polID + " does not exist; ignored");
			}
    		    }
   		}
    	    }
	}
    }

    /**
     * arg1 is the full policy text. The first param line supplies the global settings read below,
     * with interval defaulting to 60 and process_timeout to 0. If no line parses, pipe.get(0)
     * throws and the exception propagates to the caller. That first line also goes through
     * setupHCPolicies like every other line.
     */
    public void run(String arg1) throws Exception
    {
	Vector pipe = null;
	Properties parms0 = null;
	String parm0 = null;
	String failUrl = null;
	String hashKey = null;
	String userAgent = null;
	String logLevel = null;
	
	mRandGen = new Random(System.currentTimeMillis());

	pipe = getPolicyParameters(arg1);
	parms0 = (Properties)pipe.get(0);
	parm0 = parms0.getProperty("parameter");

        mInterval = HCUtil.getInt(parms0.getProperty("interval"), "interval", 60);
	mProcessTimeout = HCUtil.getInt(parms0.getProperty("process_timeout"), "process_timeout", 0);
    
	failUrl = parms0.getProperty("failurl");
	hashKey = parms0.getProperty("hashkey");
	mPreauthID = parms0.getProperty("id");
	mIveHost = parms0.getProperty("ivehost");
	mLocale = parms0.getProperty("locale");
	userAgent = parms0.getProperty("user_agent");
	logLevel = parms0.getProperty("log_level");

	HCUtil.logInfo("=====================================================");
	HCUtil.logInfo(cls+"starting");
	HCUtil.logInfo(cls+"ivehost     = "+mIveHost);
	HCUtil.logInfo(cls+"locale      = "+mLocale);
	HCUtil.logInfo(cls+"user_agent  = "+userAgent);
	HCUtil.logInfo(cls+"log_level   = "+logLevel);
	HCUtil.logInfo(cls+"Parameter0  = "+parm0);
	
	String os = System.getProperty("os.name");
	if(os != null)
	{
	    gIsMac = os.equalsIgnoreCase("MAC OS X");
	    gIsLinux = os.equalsIgnoreCase("Linux");
            gIsSunOS = os.equalsIgnoreCase("SunOS");
	}
        HCUtil.logInfo(cls + "running on " + os);
	// On any other OS the run ends before policies are set up or mReport is created.
	if(!(gIsMac || gIsLinux || gIsSunOS ))
	{
	    HCUtil.logError(cls + "unsupported operating system "+os+"; stopping...");
	    return;
	}
    	mFilesToDelete = new HashSet();
        setupHCPolicies(pipe);
        evaluatePoliciesAndSendUpdate();
        // Runs only after evaluation; paths are distinct because mFilesToDelete is a HashSet, and
        // a failed delete is not checked.
        for(Iterator it=mFilesToDelete.iterator(); it.hasNext(); )
        {
            String filepath = (String)it.next();
            HCUtil.logInfo(cls+"deleting "+filepath);
            File file = new File(filepath);
            if(file.exists())
            {
                file.delete();
            }
        }

	HCUtil.logInfo(cls + "stopped");
    }

    /**
     * Provider codes used by setupHCPolicies; UNKNOWN marks an unrecognized provider string.
     */
    static final int UNKNOWN = 0;
    static final int FILE_RULE = 1;
    static final int PROCESS_RULE = 2;
    static final int PORT_RULE = 3;
    static final int POLICYDATA = 4;
}
