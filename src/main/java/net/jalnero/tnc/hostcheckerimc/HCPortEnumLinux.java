/*
 * Lists the local ports shown by netstat -an --inet as a set of Integers. The first two output
 * lines are skipped as headers. Each later newline-terminated line is read at a fixed column
 * window for its local address, and the text after the last colon is the port. Scanning stops at
 * the first malformed line, keeping ports already found; a null command result gives an empty set.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.util.HashSet;

public class HCPortEnumLinux implements HCPortEnum
{
    private final String cls = "HCPortEnumLinux: ";

    public HashSet enumPorts ()
    {
        // Both bounds are inclusive, hence the +1 in substring, so the window spans 24 characters
        // of the line.
        int startIdLocalAddress = 20; // start index of local address in netstat line (0..)
        int endIdLocalAddress = 43;   // end index

        HashSet retval = new HashSet();

        String command = "netstat -an --inet";
        HCUtil.logInfo(cls + "executing command " + command);
        String output = HCUtil.execCommand (command);
        if (output == null)
        {
            HCUtil.logError(cls+"cannot get current open ports.");
            return retval;
        }

        int begin = 0;
        int end = output.indexOf ('\n');
        // Each header must end in a newline with more text after it.
        if (end == -1 || end == output.length()-1)
        {
            HCUtil.logError (cls+"bad output from netstat: missing headers\n"+output);
            return retval;
        }
        begin = end + 1;
        end = output.indexOf ('\n', begin);
        if (end == -1 || end == output.length()-1)
        {
            HCUtil.logError (cls+"bad output from netstat: missing headers\n"+output);
            return retval;
        }
        begin = end + 1;
        // A final line without a trailing newline is not read.
        while ((end = output.indexOf ('\n', begin)) != -1)
        {
            if (begin+endIdLocalAddress >= output.length())
            {
                HCUtil.logError (cls+"bad output from netstat: incomplete local address: "+output);
                break;
            }
            String localAddr = output.substring (begin+startIdLocalAddress, begin+endIdLocalAddress+1);
            int colon = localAddr.lastIndexOf (':');
            if (colon == -1 || colon+1 == localAddr.length())
            {
                HCUtil.logError (cls+"bad output from netstat: missing port in local address "+localAddr+":\n"+output);
                break;
            }
            String portS = localAddr.substring (colon+1).trim();
            // A * port is skipped rather than treated as an error.
            if (portS.equals ("*"))
            {
                begin = end + 1;
                continue;
            }
            int port = -1;
            try
            {
                port = Integer.parseInt (portS);
            }
            catch (NumberFormatException ex)
            {
                HCUtil.logError (cls+"bad output from netstat: invalid port in local address "+localAddr+":\n"+output);
                break;
            }
            // The set keeps one entry per port even if several lines share it.
            retval.add (new Integer (port));
            begin = end + 1;
        }
        HCUtil.logInfo(cls+"found " + retval.size() + " open ports");
        return retval;
    }
}
