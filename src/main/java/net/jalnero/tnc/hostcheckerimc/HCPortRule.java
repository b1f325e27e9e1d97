/*
 * Checks a policy rule about network ports: the constructor turns the "port<index>" property into
 * parallel arrays of low and high bounds and reads "flag<index>", and evaluate() compares every
 * port in each range with the set of open ports from the platform's netstat-based enumerator. With
 * the required flag (true) each port of each range must be open; with the denied flag (false) no
 * port of any range may be open. evaluate() returns null when the rule holds and stops at the
 * first violation with a short message.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;

public class HCPortRule extends HCRule
{
    private final String cls = "HCPortRule: ";
    
    // Both mandatory and denied ports are stored in mPortsLow and mPortsHigh.  
    // A mandatory port or port range passes only if every port within
    // [mPortsLow,mPortsHigh] is open.  A denied port or port range fails if any
    // port within [mPortsLow,mPortsHigh] is open.
    private int[] mPortsLow = null;
    private int[] mPortsHigh = null;
    /**
     * true (REQUIRE_EXISTENCE) makes the listed ports mandatory and false makes them denied; it
     * keeps this default when the port list fails to parse.
     */
    private boolean mFlag = HCRule.REQUIRE_EXISTENCE;
    private HCPortEnum mPortEnumInterface = null;
    
    public HCPortRule(Properties prop, int index)
    {
        super(prop, index);
        if (prop == null)
            return;

        // The enumerator is chosen from the HostChecker platform flags, and the Linux one serves
        // every platform that is neither Mac nor SunOS.
        if (HostChecker.gIsMac)
            mPortEnumInterface = new HCPortEnumMac();
        else if (HostChecker.gIsSunOS)
            mPortEnumInterface = new HCPortEnumSunOS();
        else
            mPortEnumInterface = new HCPortEnumLinux();

        String strPort = prop.getProperty("port" + index);
        if (strPort == null || strPort.length() <= 0)
        {
            // Without a port list both arrays stay null, so evaluate() checks no range and returns
            // null.
            HCUtil.logError("No or empty port" + index + " in policy " +
                           mPolicyId);
        }
        else
        {
            boolean parseError = false;
            // Example: "22,8000-8002" gives mPortsLow {22, 8000} and mPortsHigh {22, 8002}.
            StringTokenizer st = new StringTokenizer(strPort, ",");
            int n = st.countTokens();
            mPortsLow = new int[n];
            mPortsHigh = new int[n];

            for (int i=0; i<n; i++)
            {
                // After the first parse error the loop stops, so that entry and every later one
                // keep the array default 0, which evaluate() treats as skip.
                if (parseError || !st.hasMoreTokens())
                    break;
                
                String word = st.nextToken();
                int portLow = 0;
                int portHigh = 0;
                
                int idx = word.indexOf('-');
                try
                {
                    if (idx != -1)
                    {
                        // A trailing dash, as in "80-", has no high bound; a leading dash, as in
                        // "-80", fails in parseInt on the empty low part and lands in the catch.
                        if (idx >= word.length() - 1)
                        {
                            HCUtil.logError(cls + "missing high port in range " + word + " in port list");
                            parseError = true;
                        }
                        else
                        {
                            portLow = Integer.parseInt(word.substring(0, idx).trim());
                            portHigh = Integer.parseInt(word.substring(idx + 1).trim());
                            if (portLow > portHigh)
                            {
                                HCUtil.logError(cls + "low port not <= high port in range " + word +
                                               " in port list");
                                parseError = true;
                                portLow = 0;
                                portHigh = 0;
                            }
                            else
                            {
                                mPortsLow[i] = portLow;
                                mPortsHigh[i] = portHigh;
                            }
                        }
                    }
                    else
                    {
                        portLow = Integer.parseInt(word.trim());
                        portHigh = portLow;
                    }
                }
                catch (NumberFormatException e)
                {
                    HCUtil.logError(cls + "invalid port number(s) in range " + word + " in port list");
                    parseError = true;
                    portLow = 0;
                    portHigh = 0;
                }
                
                mPortsLow[i] = portLow;
                mPortsHigh[i] = portHigh;
            }
            
            if (!parseError)
                mFlag = HCUtil.getBoolInt(prop.getProperty("flag" + index), "flag" + index, 
                                      HCRule.REQUIRE_EXISTENCE);
        }    
    }
    
    @Override
    public String evaluate()
    {
        String evalStr = null;
        
        HashSet enumeratedPorts = mPortEnumInterface.enumPorts();
        
        for (int i=0; mPortsLow != null && i<mPortsLow.length && evalStr==null; i++)  // iterate over port ranges and individual ports
        {
            int rangeLow  = mPortsLow[i];
            int rangeHigh = mPortsHigh[i];
            // An entry with either bound 0 is skipped, which covers entries that failed to parse
            // as well as a listed port 0 or a range such as 0-5.
            if (rangeLow == 0 || rangeHigh == 0) // 0 means skip port
                continue;
            
            String portDesc = (rangeLow != rangeHigh) ? (rangeLow + "-" + rangeHigh) : ("" + rangeLow);
            
            // With the required flag and open ports {22, 8000, 8001}, the range 8000-8002 fails at
            // 8002; with the denied flag the same range fails at 8000.
            for (int portNumber=rangeLow; portNumber<=rangeHigh && evalStr==null; portNumber++)
            {
                boolean portOpen = enumeratedPorts.contains(new Integer(portNumber));
                if (!mFlag && portOpen)
                {
                    // Denied port rule and found open port within range 
                    HCUtil.logInfo(cls + "denied port is open");
                    evalStr = "Denied port is open";
                    break;
                }
                else if (mFlag && !portOpen)
                {
                    // Required port rule and didn't find open port in rule range
                    HCUtil.logInfo(cls + "required port is not open");
                    evalStr = "Required port is not open";
                    break;
                }
                // OK rule; keep looping and check for more problems
            }
            
            if (evalStr == null && !mFlag)
                HCUtil.logInfo(cls + "denied port(s) not open");
            else if (evalStr == null && mFlag)
                HCUtil.logInfo(cls + "required port(s) open");
        }
        
        return evalStr;
    }
}
