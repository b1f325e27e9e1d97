/*
 * Holds one host-check policy: its rules, an optional boolean expression over rule ids, a
 * conditional flag and remediation actions parsed from properties. addPolicyData converts the
 * infix expression to postfix once, using a priority-driven operator stack. evaluate later runs
 * that postfix over a stack of lazily evaluated operands, short-circuiting AND and OR; without an
 * expression every rule must pass. Rule results follow one convention throughout: null means pass
 * and any string is the failure message. doRemediation carries out the parsed kill, delete and
 * custom-instruction actions.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.util.EmptyStackException;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class HCPolicy
{
    private final String cls = "HCPolicy: ";

    /**
     * Pairs a process name with its optional accepted checksums, which are null when none were
     * listed.
     */
    private class ProcessToKill
    {
        String mName;
        String[] mChecksums;
        public ProcessToKill (String name, String[] checksums)
        {
            mName = name;
            mChecksums = checksums;
        }
        String getName ()
        {
            return mName;
        }
        String[] getChecksums ()
        {
            return mChecksums;
        }
    }

    HostChecker mHostChecker = null;
    String mPolicyID = null;
    /**
     * Holds HCRule objects in the order addRule received them; that order decides which failure is
     * reported when no expression is set.
     */
    Vector mRules = null;
    boolean mIsConditional = false;
    String mExpression = null;
    /**
     * Set by convertExpressionToPostFix, which always stores an array, possibly empty; null means
     * no expressionIDs were given.
     */
    String[] mPostFixExpression = null;
    String mPostFixExprString = null;
    ProcessToKill[] mProcessesToKill = null; // array of processes to kill
    String[] mFilesToDelete = null; // array of files to delete
    String[] mConditionalPolicies = null; // array of policies to evaluate
    boolean mCallRemediate = false;
    boolean mDoCustomInstr = false;

    public HCPolicy(HostChecker hc, String id)
    {
        mHostChecker = hc;
        mPolicyID = id;
        mRules = new Vector();
    }
    public void addRule (HCRule rule)
    {
        mRules.add (rule);
    }
    public String getPolicyID()
    {
        return mPolicyID;
    }
    // add prop pairs for policy - either IDs of rules included in
    // it or indication that policy is conditional.
    public void addPolicyData(Properties props)
    {
        if (props == null) return;
        mExpression = props.getProperty("expressionIDs");
        if (!HCUtil.isEmpty(mExpression))
            convertExpressionToPostFix ();

        // Read before parseRemediationActions runs below, because that method consults
        // mIsConditional to decide whether POLICIES is kept.
        mIsConditional = HCUtil.getBoolInt (props.getProperty("conditional"), "conditional", false);
        // parse remediation actions
        String remediation = props.getProperty ("remediate");
        if (!HCUtil.isEmpty (remediation))
            parseRemediationActions (remediation);
    }

    public void parseRemediationActions (String raw)
    {
        Properties props = HCUtil.parseParameters (raw, '|');
        String pToKill = props.getProperty ("KILL");
        String fToDelete = props.getProperty ("DELETE");
        String cnd_policies = props.getProperty ("POLICIES");
        String remedfunc = props.getProperty ("REMEDFUNC");
        String custinstr = props.getProperty ("CUSTINSTR");

        if (!HCUtil.isEmpty (pToKill))
        {
            // KILL holds entries split on ^, each a process name followed by comma-separated
            // checksums. For example, "p1,c1,c2^p2" gives p1 with {c1, c2} and p2 with null
            // checksums. Checksums are trimmed; the name is not.
            String[] ptks = parseList (pToKill, "^");
            mProcessesToKill = new ProcessToKill[ptks.length];
            for (int i = 0; i < ptks.length; i++)
            {
                StringTokenizer st = new StringTokenizer (ptks[i], ",");
                int countTokens = st.countTokens() - 1; // exclude process name
                String name = st.nextToken();
                String[] checksums = null;
                if (countTokens > 0)
                {
                    checksums = new String[countTokens];
                    for (int j = 0; j < countTokens; j++)
                    {
                        checksums[j] = st.nextToken().trim();
                    }
                }
                mProcessesToKill[i] = new ProcessToKill (name, checksums);
            }
        }
        if (!HCUtil.isEmpty (fToDelete))
        {
            // Each entry is a path, possibly with wildcards, later passed to
            // HCFileRule.deleteFile.
            mFilesToDelete = parseList (fToDelete, "^");
        }

        // The else belongs to the inner if, so the error is logged only when POLICIES is present
        // on a conditional policy.
        if (!HCUtil.isEmpty (cnd_policies))
            if (!mIsConditional)
            {
                mConditionalPolicies = parseList (cnd_policies, "^");
            }
            else{ HCUtil.logError (cls + "conditional policy " + mPolicyID + " cannot itself have remediate POLICIES; ignored"); }
        if (!HCUtil.isEmpty (remedfunc) && !remedfunc.trim().equals ("0"))
            HCUtil.logError (cls + "REMEDFUNC=" + remedfunc + " not supported on this platform");
        // Only a trimmed value of exactly 1 turns custom instructions on; any other value turns
        // them off.
        if (!HCUtil.isEmpty (custinstr))
            mDoCustomInstr = custinstr.trim().equals ("1");
    }

    private String[] parseList (String list, String delim)
    {
        // StringTokenizer drops empty pieces, so "a^^b" yields two entries; each entry is trimmed.
        StringTokenizer st = new StringTokenizer (list, delim);
        int listLen = st.countTokens();
        String [] retval = new String[listLen];
        for (int i = 0; i < listLen; i++)
            retval[i] = st.nextToken().trim();
        return retval;
    }

    private HCRule getRule (String ruleID)
    {
        HCRule retval = null;
        for (int i = 0; i < mRules.size() && retval == null; i++)
        {
            HCRule rule = (HCRule) mRules.get (i);
            if (ruleID.equals (rule.getRuleid()))
                retval = rule;
        }
        return retval;
    }

    // known limitation: doesnt allow spaces in operand names (such as included filenames)
    private int getStackPriority(String operation)
    {
        // The conversion pops while a token's input priority is at or below the priority of the
        // stack top. On the stack, operands and ) rank 4, so the next token always removes them.
        // AND and OR rank 3, ( ranks 2 so that only ) can pop it, and the # sentinel ranks 1 so no
        // AND, OR, operand or parenthesis pops it.
        int priority = 0;
        if (operation != null)
            if (operation.equals ("#"))
                priority = 1;
            else if (operation.equalsIgnoreCase ("AND"))
                priority = 3;
            else if (operation.equalsIgnoreCase ("OR"))
                priority = 3;  // AND and OR have same precedence
            else if (operation.equals ("("))
                priority = 2;
            else if (operation.equals (")"))
                priority = 4;
            else
                priority = 4;  // operands have highest stack priority
        // just to be safe, set all else to highest too
        return priority;
    }

    /**
     * "(" has the highest input priority, so it is always pushed. ")" pops the stack entries of
     * priority 2 or more down to its own "(" and is discarded when popped itself.
     */
    private int getInputPriority (String operation)
    {
        // As input, AND and OR at 3 pop everything of rank 3 or more, which groups left to right:
        // "R0 AND R1 OR R2" becomes R0 R1 AND R2 OR.
        int priority = 0;
        if (operation != null)
            if (operation.equals ("#"))
                priority = 1;
            else if (operation.equalsIgnoreCase ("AND"))
                priority = 3;
            else if (operation.equalsIgnoreCase ("OR"))
                priority = 3; // AND and OR have same precedence
            else if (operation.equals (")"))
                priority = 2;
            else if (operation.equals ("("))
                priority = 4;
            else
                priority = 4; // operands have highest input priority
        // again, just to be safe, set all else to highest too
        return priority;
    }
    // note: incoming expression in the form <ruleID0> AND ( <ruleID1> OR <ruleID2>)
    private void convertExpressionToPostFix()
    {
        Vector postfix = new Vector();
        try
        {
            Stack operations = new Stack ();  // for stack convert
            operations.push ("#");

            StringTokenizer st = new StringTokenizer (mExpression, " ");
            while (st.hasMoreTokens())
            {
                String token = st.nextToken();
                int curOperationInputPriority = getInputPriority (token);
                // Trace of "R0 AND ( R1 OR R2 )": AND pops R0 to output, then ( and R1 are pushed.
                // OR pops R1, R2 is pushed, and ) pops R2, then OR, then (. Draining leaves AND,
                // giving R0 R1 R2 OR AND.
                while (curOperationInputPriority <=
                        getStackPriority ((String)operations.peek()))
                {
                    String oper = (String)operations.pop ();
                    if (!oper.equals (")") && !oper.equals ("(") && !oper.equals ("#"))
                        postfix.add (oper);
                    // Without this break, ) would go on to pop the operator below its own (, such
                    // as AND at rank 3, out of its place.
                    if (oper.equals ("(") && token.equals (")"))
                        break;
                }
                // The ) is pushed too; the next token pops and discards it.
                operations.push (token);
            }
            // The drain emits operators in reverse push order and drops the #, the parentheses and
            // any stray ).
            while (!operations.empty())
            {
                String oper =(String) operations.pop ();
                if (!oper.equals (")") && !oper.equals ("(") && !oper.equals ("#"))
                    postfix.add (oper);
            }
        }
        catch (EmptyStackException ex)
        {
            // The postfix gathered before the underflow is still stored below.
            HCUtil.logError (cls + "Stack underflow during parsing of expression " +
                    mExpression);
        }
        // convert from vector to array
        mPostFixExpression = new String [postfix.size()];
        StringBuffer postfixStrBuf = new StringBuffer ();
        for (int i = 0; i < postfix.size(); i++)
        {
            mPostFixExpression[i] = (String) postfix.get(i);
            postfixStrBuf.append (mPostFixExpression[i]).append (" ");
        }
        mPostFixExprString = postfixStrBuf.toString();

        HCUtil.logInfo(cls + "converted expression " + mExpression + " into post-fix expression " + mPostFixExprString);
    }
    // operand of the post-fix evaluation: either a rule id or a rule result
    private class Operand
    {
        /**
         * OPERAND_RULEID while mValue is an unevaluated rule id; OPERAND_RESULT once mValue holds
         * the rule's result, which is null for a pass.
         */
        public int mType;
        public String mValue;
        public Operand (int t, String v) {mType = t; mValue = v;}
    }
    static final int OPERAND_RULEID = 0;
    static final int OPERAND_RESULT = 1;

    private String evalRule (HCRule rule)
    {
        String tag = rule.getRuleid()+" "+rule.getRulename();
        HCUtil.logInfo(cls + "evaluating rule " + tag);
        String retval = rule.evaluate ();
        HCUtil.logInfo(cls + "result of rule " + tag+ ": "  + ((retval == null) ? "OK" : ("NOTOK; error = " + retval)));
        return retval;
    }

    private Operand evalOperand (Operand opd)
    {
        Operand retval = null;
        // Results pass through unchanged, so a value already computed by an inner AND or OR is not
        // evaluated again. An id with no matching rule becomes a failure message instead of an
        // error.
        if (opd.mType == OPERAND_RULEID)
        {
            String ruleId = opd.mValue;
            HCRule rule = null;
            for (int i = 0; i < mRules.size (); i++)
            {
                HCRule r = (HCRule) mRules.get (i);
                if (ruleId.equals (r.getRuleid ()))
                {
                    rule = r;
                    break;
                }
            }
            if (rule != null)
                retval = new Operand (OPERAND_RESULT, evalRule (rule));
            else
            {
                String errstr = "rule id " + ruleId + " not found in policy " + mPolicyID;
                HCUtil.logError (cls + errstr);
                retval = new Operand (OPERAND_RESULT, errstr);
            }
        }
        else
            retval = opd;
        return retval;
    }
    // Used in messages
    private String getRulename (String ruleID)
    {
        // Returns null when no rule has this id; the value only feeds the skip log.
        HCRule rule = null;

        for (int i = 0; i < mRules.size (); i++)
        {
            HCRule r = (HCRule) mRules.get (i);
            if (ruleID.equals (r.getRuleid ()))
            {
                rule = r;
                break;
            }
        }
        if (rule != null)
            return rule.getRulename();
        else
            return null;
    }

    public String evaluate()
    {
        String retval = null;
        // With no rules the policy fails, and its message names the platform flags of HostChecker.
        if (mRules.size() == 0)
        {
            retval = "no rules in policy "+mPolicyID+" for " + (HostChecker.gIsMac ? "Mac" :
                                (HostChecker.gIsLinux ? "Linux" : (HostChecker.gIsSunOS ? "Solaris" : "unknown platform")));
            HCUtil.logInfo(cls + retval);
        }
        else if (mPostFixExpression != null && mPostFixExpression.length == 1)
        {
            // rule expression with single rule is valid, single operation and other
            // options are not valid
            String operation = mPostFixExpression[0];
            // A one-token postfix is valid only as a single rule id; a lone AND or OR fails.
            if (operation.equalsIgnoreCase ("AND") ||
                    operation.equalsIgnoreCase ("OR") )
            {
                retval = "rule expression with AND or OR and no rules";
                HCUtil.logInfo(cls+retval);
            }
            else
            {
                retval = evalOperand (new Operand (OPERAND_RULEID, operation)).mValue;
            }
        }
        else if (mPostFixExpression != null)
        {
            HCUtil.logInfo(cls + "evaluating policy " + mPolicyID + " expression " + mExpression);
            Stack operands = new Stack ();
            try
            {
                for (int i = 0; i < mPostFixExpression.length; i++)
                {
                    String token = mPostFixExpression[i];
                    // Anything other than AND or OR, compared without regard to case, is taken as
                    // a rule id and left unevaluated until an operator needs it.
                    if (!token.equalsIgnoreCase ("AND") &&
                            !token.equalsIgnoreCase ("OR") )
                    {
                        operands.push (new Operand (OPERAND_RULEID, token));
                    }
                    else
                    { 
                        // The right operand is popped first. With too few operands the pop throws,
                        // and the catch below reports an underflow, as happens for the postfix R0
                        // AND.
                        Operand opd1 = (Operand)operands.pop();
                        Operand opd0 = (Operand)operands.pop();
                        // optimize: short-circuit evaluation (e.g. if R1 is false in
                        // R1 AND R2 then R2 can be skipped).  For OR, if R1 is true,
                        // skip R2.
                        opd0 = evalOperand (opd0);
                        // The left operand is always evaluated. AND stops at a failing left side
                        // and OR at a passing one, pushing that left result. Otherwise the right
                        // result alone decides, so when both sides of an OR fail, the right side's
                        // message is reported.
                        if ((token.equalsIgnoreCase ("AND") && opd0.mValue != null) ||
                            (token.equalsIgnoreCase ("OR") && opd0.mValue == null))
                        {
                            String skippedRuleID = opd1.mValue;
                            String skippedRulename = (opd1.mType == OPERAND_RULEID) ? getRulename (skippedRuleID) : null;
                            HCUtil.logInfo(cls+"skipping rule " + skippedRuleID + " " + skippedRulename);
                            operands.push (opd0);
                            continue;
                        }

                        // For R0 R1 R2 OR AND, OR evaluates R1 and, if it fails, R2. AND then
                        // evaluates R0 and keeps the OR result only if R0 passes.
                        opd1 = evalOperand (opd1);

                        operands.push (opd1);
                    }
                }
                Operand retOperand = (Operand) operands.pop ();
                // Extra operands, such as two rule ids with no operator between them, make the
                // policy fail, with their values appended without separators.
                if (!operands.empty())
                {
                    retval = "evaluation stack not empty at end of evaluation; remaining " +
                            "operands:";
                    while (!operands.empty())
                        retval += ((Operand)operands.pop()).mValue;
                    HCUtil.logError (cls+retval);
                }
                else {
                    // A rule id left unevaluated is reported as a failure rather than returned as
                    // a result.
                    if (retOperand.mType == OPERAND_RULEID)
                    {
                        retval = "evaluation result an unevaluated rule with id " +
                                retOperand.mValue;
                        HCUtil.logError (cls+retval);
                    }
                    else
                        retval = retOperand.mValue;
                }
            }
            catch (EmptyStackException ex)
            {
                retval = "stack underflow during execution of post-fix expression "
                        + mPostFixExprString;
                HCUtil.logError (cls+retval);
            }
        }
        else
        {
            HCUtil.logInfo(cls + "evaluating policy " + mPolicyID + " no expression");
            // Without an expression, the rules act as an implicit AND in list order, stopping at
            // and returning the first failure; the result is null when all pass.
            for (int i = 0; i < mRules.size() && retval == null; i++)
            {
                HCRule rule = (HCRule) mRules.get (i);
                retval = evalRule (rule);
            }
        }
        return retval;
    }

    public boolean hasRemediation()
    {
        return mProcessesToKill != null || mFilesToDelete != null
            || mCallRemediate || mDoCustomInstr;
    }

    public void doRemediation()
    {
        if (mProcessesToKill != null)
        {
            // enumerate runs once, before the first killProcess call. Each entry then passes its
            // name and its checksums, which may be null.
            HCProcessEnum procEnum = new HCProcessEnum();
            procEnum.enumerate();
            for (int i = 0; i < mProcessesToKill.length; i++)
            {
                ProcessToKill pToKill = mProcessesToKill[i];
                procEnum.killProcess (pToKill.getName(), pToKill.getChecksums());
            }
        }
        
        if (mFilesToDelete != null)
        {
            for (int i = 0; i < mFilesToDelete.length; i++)
            {
                // Each entry may expand to several files or to none; see deleteFile.
                HCFileRule.deleteFile (mFilesToDelete[i]);
            }
        }

        if (mCallRemediate)
            HCUtil.logError (cls + "remediate() call not supported on this platform");

        if (mDoCustomInstr)
        {
            // Custom instructions only record the policy id with the HostChecker; nothing else is
            // done here.
            mHostChecker.addFailedPolicyToRemediate (mPolicyID);
        }
    }

    public boolean isConditional()
    {
        return mIsConditional;
    }

    public String[] getConditionalPolicies()
    {
        return mConditionalPolicies;
    }
}
