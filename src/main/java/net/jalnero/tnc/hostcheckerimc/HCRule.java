package net.jalnero.tnc.hostcheckerimc;

import java.util.Properties;

/*
 * Base class for policy-specific rules.  Each type of rule ranges
 * from a simple one checking if a file exists to a more complex one
 * checking the signature on a process.  Simple or complex, we want to
 * treat them uniformly as rules.
 */
public class HCRule
{
    /**
     * Rule flag values: true means the item must exist, false means its existence fails the rule.
     */
    static final boolean REQUIRE_EXISTENCE = true;    // default
    static final boolean DENY_ON_EXISTENCE = false;   // deny policy
    
    protected String mRulename = null;
    protected String mRuleid = null;
    protected String mPolicyId = null;
    protected String mParameter = null;
    
    /**
     * Reads the per-rule keys "rulename<index>" and "ruleid<index>" and the shared keys "policy"
     * and "parameter". A null prop leaves all fields null, and missing names are only logged.
     */
    public HCRule(Properties prop, int index)
    {
        if (prop == null)
            return;
        
        mRulename = prop.getProperty("rulename" + index);
        mRuleid = prop.getProperty("ruleid" + index);
        mPolicyId = prop.getProperty("policy");
        mParameter = prop.getProperty("parameter");
        
        // Make sure rulename and ruleid are set.
        if (HCUtil.isEmpty(mRulename) || HCUtil.isEmpty(mRuleid))
            HCUtil.logError("Rulename" + index + " or ruleid" + index + " is missing in " + mParameter);
    }
    
    public HCRule()
    {
    }
    
    /**
     * Subclasses override this. null means compliant and any other value is the failure reason.
     */
    public String evaluate()
    {
        return null;   // no result string; unimplemented rule compliant
    }
    
    public String getRulename()
    {
        return mRulename;
    }
    
    public String getRuleid()
    {
        return mRuleid;
    }
    
    public String getPolicyId()
    {
        return mPolicyId;
    }
}
