/*
 * Lists the local port numbers that netstat reports for IPv4 (-f inet) sockets, as a set of
 * Integer values. Two header lines are skipped, then each later line has its local address cut
 * from fixed character columns, and the text after its last dot becomes the port. Lines whose port
 * is * are skipped. A malformed line stops parsing, so the set holds only the ports read up to
 * that point, and no output at all gives an empty set.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.util.HashSet;

public class HCPortEnumMac implements HCPortEnum
{
    private final String cls = "HCPortEnumMac: ";

    @Override
    public HashSet enumPorts()
    {
        HashSet rtnData = new HashSet();
        String command = "netstat -an -f inet";
        // Columns 21 through 43 of each line, inclusive, hold the local address; for the example
        // line below, substring(21, 44) is "192.168.002.002.02048" plus two spaces, the last dot
        // is at offset 15, and the trimmed port "02048" parses to 2048.
        int PORT_MATCH_LOW_IDX_LEN = 21;
        int PORT_MATCH_HIGH_IDX_LEN = 43;
        int PORT_DELIMITER = '.';
        
        HCUtil.logInfo(cls + "executing command " + command);
        String out = HCUtil.execCommand(command);
            
        if (out == null)
        {
            HCUtil.logError(cls + "cannot get current open ports.");
            return rtnData;
        }
        
        int i1 = out.indexOf('\n');
        if (i1 == -1 || i1 == out.length() - 1)
        {
            HCUtil.logError(cls + "bad output from netstat: missing headers\n" + out);
            return rtnData;
        }
        
        i1 = out.indexOf('\n', i1 + 1);
        if (i1 == -1 || i1 == out.length() - 1)
        {
            HCUtil.logError(cls + "bad output from netstat: missing headers\n" + out);
            return rtnData;
        }
            
        i1 += 1;
        int i2;
        while ((i2=out.indexOf('\n', i1)) != -1)
        {
            // Example: 
            //  "tcp4       0      0  192.168.002.002.02048    192.168.002.002.49158  ESTABLISHED",
            if (i1 + PORT_MATCH_HIGH_IDX_LEN >= out.length())
            {
                HCUtil.logError(cls + "bad output from netstat: incomplete local address: " + out);
                break;
            }
            
            String localAddress = out.substring(i1 + PORT_MATCH_LOW_IDX_LEN, i1 + PORT_MATCH_HIGH_IDX_LEN + 1);
            int i3 = localAddress.lastIndexOf(PORT_DELIMITER);
            if (i3 == -1 || i3 + 1 == localAddress.length())
            {
                HCUtil.logError(cls + "bad output from netstat: missing port in local address " +
                               localAddress + ":\n" + out);
                break;
            }
            
            String port = localAddress.substring(i3 + 1).trim();
            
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
                               localAddress + ":\n" + out);
                break;
            }
    
            // The set keeps one entry per port number, even when several sockets list the same
            // port.
            rtnData.add(new Integer(portNum));
            i1 = i2 + 1;
        }
        
        HCUtil.logInfo(cls + "found " + rtnData.size() + " open ports");
        
        return rtnData;
    }
}
