/*
 * Lists the local ports of IPv4 TCP and UDP sockets by running netstat once per protocol and
 * merging both results into one set of Integer values. Each run skips four header lines, splits
 * every later row on whitespace and takes the text after the last dot of the first field as the
 * port. A run reports failure only when netstat gives no output or its headers are incomplete. If
 * the TCP run fails, enumPorts returns at once without running the UDP pass.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.util.HashSet;

public class HCPortEnumSunOS implements HCPortEnum
{
    private final String cls = "HCPortEnumSunOS: ";

    @Override
    public HashSet enumPorts()
    {
        HashSet rtnData = new HashSet();
        
        boolean rc;
        rc = processNetstatCommand("netstat -an -f af:inet -P tcp", '.', rtnData);
        if (!rc)
            return rtnData;
        
        rc = processNetstatCommand("netstat -an -f af:inet -P udp", '.', rtnData);
        if (!rc)
            return rtnData;
        
        HCUtil.logInfo(cls + "found " + rtnData.size() + " open ports");
        
        return rtnData;
    }
    
    private boolean processNetstatCommand(String command, char portDelimiter, HashSet rtnData)
    {        
        HCUtil.logInfo(cls + "executing command " + command);
        String out = HCUtil.execCommand(command);
            
        if (out == null)
        {
            HCUtil.logError(cls + "cannot get current open ports.");
            return false;
        }
        
        // Need to skip 4 lines:
        //
        // UDP: IPv4
        //    Local Address        Remote Address     State
        // -------------------- -------------------- -----------
        //
        int i1 = -1;
        int rc = -1;
        // Each pass moves i1 to the next newline, so after four passes i1 marks the end of the
        // fourth header line; a newline that is the last character also counts as missing headers,
        // so output with headers but no rows is a failure.
        for (int i=0; i<4; i++)
        {
            rc = out.indexOf('\n', i1 + 1);
            if (rc == -1 || rc == out.length() - 1)
            {
                HCUtil.logError(cls + "bad output from netstat: missing headers\n" + out);
                return false;
            }
            
            i1 = rc;
        }
        
        // next row of interest
        i1 += 1;
        int i2;
        while ((i2 = out.indexOf('\n', i1)) != -1)
        {
            String row = out.substring(i1, i2).trim();
            String[] rows = row.split("\\s+");
            // Example: 
            //  "0.0.0.0.68           *.*",
            //  "::.546               *.*                Idle",
            
            if (0 == rows.length)
            {
                HCUtil.logError(cls + "bad output from netstat: missing local address " + out);
                return true;
            }
            
            // For "0.0.0.0.68" the last dot is at index 7 and the port is "68"; for "::.546" it is
            // "546". A blank row leaves rows[0] empty, so no delimiter is found and parsing of
            // this run stops, though the run still returns true.
            int i3 = rows[0].lastIndexOf(portDelimiter);
            if (i3 == -1 || i3 + 1 == rows[0].length())
            {
                HCUtil.logError(cls + "bad output from netstat: missing port in local address " +
                               rows[0] + ":\n" + out);
                return true;
            }
            
            String port = rows[0].substring(i3 + 1).trim();
            
            // Ignore */* (bound to none).  
            if (port.equals("*"))
            {
                i1 = i2 + 1;
                continue;
            }
            
            int portNum = 0;
            try
            {
                portNum = Integer.parseInt(port);
            }
            catch (NumberFormatException e)
            {
                HCUtil.logError(cls + "bad output from netstat: invalid port in local address " +
                               rows[0] + ":\n" + out);
                return true;
            }
    
            rtnData.add(new Integer(portNum));
            i1 = i2 + 1;
        }
        
        return true;
    }
}
