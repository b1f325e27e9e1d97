/*
 * Static helpers shared by the host checker. They send log lines through a JuniperTNCC held in one
 * static field, convert between hex and bytes, and parse separator-delimited name=value strings
 * into Properties. They also convert integers and 0/1 booleans with defaults, turn wildcards into
 * regexes, substitute <% name %> from Java system properties, compute MD5 and SHA-256 file digests
 * and run external commands. startLogging must be called before any log method has an effect;
 * until then, and after stopLogging, every log call is dropped. The digest and command methods log
 * failures through logException and return null instead of throwing, so callers must check for
 * null.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Properties;

import net.jalnero.tnc.interfaces.JuniperTNCC;

/*
* This class is not related to TNC frame work , This is specifc to HC IMC.
* This class consists of various util functions.
*/
public class HCUtil
{
    /**
     * The single logging sink read by every static log method, so it is shared by all callers;
     * null means logging is off.
     */
    private static JuniperTNCC mTNCCItf = null;

    public static void startLogging(JuniperTNCC tnccItf)
    {
        mTNCCItf = tnccItf;
    }

    public static void stopLogging()
    {
        mTNCCItf = null;
    }

    public static void logError(String s)
    {
        if(null!= mTNCCItf)
        {
            mTNCCItf.logError(s);
        }
    }

    public static void logInfo(String s)
    {
        if(null!= mTNCCItf)
        {
            mTNCCItf.logNormal(s);
        }
    }
    
    /**
     * Prints the full stack trace into an in-memory buffer through a PrintStream, then sends it as
     * one error entry; when logging is off the trace is not even built.
     */
    public static void logException(Exception e)
    {
        if(null != mTNCCItf)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream stream = new PrintStream(baos);
            e.printStackTrace(stream);
            mTNCCItf.logError("TNCCUtil: *** EXCEPTION ***\n"+baos.toString());
        }
    }

    /**
     * Both null and "" count as empty; a string of spaces does not.
     */
    public static boolean isEmpty(String s)
    {
        return(s == null || s.length() == 0);
    }

    /**
     * Decodes two hex digits per byte, high pair first, either case accepted: "0aFF" gives {0x0A,
     * (byte)0xFF}, since 255 wraps to -1 on the cast. An odd length, or any pair Integer.parseInt
     * rejects, yields null rather than a partial array.
     */
    static byte[] hexStringToBytes(String s)
    {
        byte[] bytes = null;
        if((s.length()%2) == 0)  // error unless even length
        {
            try 
            {
                bytes = new byte[s.length()/2];
                for (int i = 0; i < bytes.length; i++) 
                {
                    bytes[i] = (byte) Integer.parseInt(
                                        s.substring(2*i, 2*i+2), 16);
                }
            } catch (NumberFormatException e) 
            {
                bytes = null;
            }
        }
        return bytes;
    }

    /**
     * Emits two lowercase digits per byte, so the result is always twice the array length. Masking
     * with 0xf0 before the unsigned shift keeps the sign bits out, so (byte)0xAB gives 'a' then
     * 'b'. A null array throws.
     */
    static String bytesToHexString(byte[] bytes)
    {
        StringBuffer sbuff = new StringBuffer(2*bytes.length);
        for (int i = 0; i < bytes.length; i++) 
        {
            sbuff.append(Character.forDigit((bytes[i]&0xf0)>>>4, 16));
            sbuff.append(Character.forDigit(bytes[i]&0x0f, 16));
        }
        return sbuff.toString();
    }

    /**
     * Scans left to right for the next '=' and the next sep; params must not be null. Example with
     * ';': "a=1; b = 2;c" gives a="1" and b="2" (names and values trimmed), and the trailing "c"
     * is dropped because it has no '='.
     */
    public static Properties parseParameters(String params, char sep)
    {
        Properties props = new Properties();
    
        for(int currentPos = 0; currentPos < params.length(); )
        {
            int equ = -1;
            int delim = -1;
            String name = null;
            String value = null;
	
            // See where the next name=value pair ends
            equ = params.indexOf('=', currentPos);
            delim = params.indexOf(sep, currentPos);
                    
            // A pair counts only when '=' comes before the next separator; a segment with no '='
            // is skipped by the branches below, so in "x;a=1" the "x" is ignored.
            if(equ != -1 && (delim == -1 || equ < delim))
            {
                // We found name=value before hitting the end-of-name=value
                // delimiter, this is a well defined name=value pair.
		name = params.substring(
                            currentPos, equ).trim();
		currentPos = equ + 1;
                
                // See if this is the last name=value pair specified, or if 
                // there is another name=value pair following it.
                if(delim != -1)
                {
                    // The value runs up to the separator, so it may itself contain '=': "k=a=b;"
                    // stores k as "a=b".
                    value = params.substring(
                                        currentPos, delim).trim();
                    currentPos = delim + 1;
                }
                else
                {
                    value = params.substring(currentPos).trim();
                    currentPos = params.length();
                }
                
                // A repeated name overwrites the earlier value.
                props.setProperty(name, value);
            }
            else if(delim != -1)
            {
                currentPos = delim + 1;
            }
            else
            {
                currentPos = params.length();
            }
	}
        
        return(props);
    }

    /**
     * Returns defaultval for a null or empty string (logged as info) and for a non-decimal one
     * such as "0x10", "1.5" or " 5" (logged as error); name only labels the log lines.
     */
    static int getInt(String strval, String name, int defaultval)
    {
        int val = defaultval;
    
        if( !isEmpty(strval))
        {
            try
            {
                val = Integer.parseInt(strval);
            }
            catch(NumberFormatException e)
            {
                logError("Invalid value for "+name+"="+strval+"; expected integer; using default = "+defaultval);
            }
        }
        else
        {
            logInfo("Using default for "+name+"="+defaultval);
        }
    
        return(val);
    }

    /**
     * 0 maps to false and 1 to true. Any other integer, such as 2, logs an error and keeps
     * defaultval. A missing or unparsable string already falls back in getInt to 1 or 0 for the
     * default, so it lands in the matching case without a second error.
     */
    public static boolean getBoolInt(String strval, String name, boolean defaultval)
    {
        boolean val = defaultval;
    
        switch(getInt(strval, name, defaultval ? 1 : 0))
	{
            case 0:
                val = false;
                break;
            case 1:
                val = true;
                break;
            default:
                logError("Invalid value for "+name+"="+strval+"; expected boolean; using default = "+defaultval);
                break;
	}
    
        return(val);
    }

    /**
     * True if any of '*', '%' or '?' appears, the same three characters convertWildcardsToRegex
     * translates; null gives false.
     */
    public static boolean containsWildcards(String str)
    {
        boolean flag = false;
    
        if(str != null)
        {
            if(str.indexOf('*') != -1 || str.indexOf('%') != -1 || str.indexOf('?') != -1)
            {
                flag = true;
            }
        }
       
        return(flag);
    }

/*
 * Converts a wildcard path into a regex: '*' matches anything, '?' one character,
 * '%' anything up to the next file separator; regex metacharacters are escaped.
 */
    public static String convertWildcardsToRegex(String path)
    {
        // These characters get a backslash so they match literally. '*' and '?' are absent because
        // they are translated instead, and characters not listed, such as '-', pass through
        // unchanged.
        char[] regexEscapeChars = {'+','[',']','(',')','|','^','$','.','{','}','\\'};
        StringBuffer buff = new StringBuffer();

        for(int i=0; i<path.length(); i++)
	{
            char ch = path.charAt(i);

            if(ch == '*')
            {
                buff.append(".*");
            }
            else if(ch == '?')
            {
                buff.append(".");
            }
            else if(ch == '%')
            {
                buff.append("[^\\").append(File.separator).append("]*");
            }
            else
            {
                boolean isSpecial = false;
                for(int j=0; j<regexEscapeChars.length; j++)
                {
                    if(ch == regexEscapeChars[j])
                    {
                        isSpecial = true;
                        break;
                    }
                }
                if(isSpecial)
		{
                    buff.append('\\').append(ch);
		}
                else
		{
                    buff.append(ch);
		}
            }
   	}
    
        return(buff.toString());
    }

    /**
     * Replaces each <% name %> with System.getProperty of the trimmed name, which reads Java
     * system properties. For example, "<%user.home%>/.cfg" becomes the user.home value followed by
     * "/.cfg". A null input returns null, and text with neither marker is returned unchanged.
     */
    public static String substituteEnvVars(String original)
    {
        String newStr = null;
        int start = -1;
        int end = -1;

        if(original == null)
        {
            return(null);
        }

        start = original.indexOf("<%");
        end = original.indexOf("%>");

        // This first check only tests whether each marker occurs anywhere; if just one of the two
        // is present, the whole value is rejected with null.
        if(start == -1 || end == -1)
        {
            if(start == -1 && end == -1)  
            {
                newStr = original;
            }
            else
            {
                logError("mismatched <% %> in "+original);
                newStr = null;
            }
        }
        else
        {
            StringBuffer buff = new StringBuffer();
            int currentPos = 0;
            boolean done = false;

            while(!done && (start = original.indexOf("<%", currentPos)) != -1)
            {
                // get everything up to, but not including, start
                if(start > currentPos)
                {
                    buff.append(original.substring(currentPos, start));
                }

                currentPos = start + 2;

                // A <% with no later %> stops the scan and leaves done false.
                if(currentPos >= original.length() || (end = original.indexOf("%>", currentPos)) == -1)
                {
                    logError("HCProviderFile.substituteEnvVars: mismatched angle brackets in "+original);
                    break;
                }

                String env = original.substring(currentPos, end).trim();
                String value = System.getProperty(env);

                // An unknown name is logged and dropped, so it contributes nothing to the output.
                if(value != null)
		{ 
                    buff.append(value);
		}
                else
                {
                    logError("HCProviderFile.substituteEnvVars: no value for "+env+" in "+original);
		}
                // Move past the %>
                currentPos = end + 2;
                // When the last %> ends the string there is nothing left to copy.
                if(currentPos == original.length())
                {
                    done = true;
		}
	    }

            // Copies whatever follows the last position reached: the text after the final %>, or
            // the text after an unclosed <%.
            if(!done)
            {
                buff.append(original.substring(currentPos));
 	    }

            newStr = buff.toString();
        }

        return(newStr);
    }

    /**
     * Streams the file through a DigestInputStream in 4 KB reads, so the digest is updated as a
     * side effect of reading, then returns 32 lowercase hex characters. A missing or unreadable
     * file logs the exception and returns null.
     */
    static String computeFileMD5(File file)
    {
        String hex = null;

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");

            /*
             * Instead of keeping the entire file in the buffer, we create 
             * a DigestInputStream object.  This modifies our inputstream 
             * object to update our MessageDigest object when it reads data.
             */
            DigestInputStream dis = new DigestInputStream(
                    new FileInputStream(file), md);

            /* 
             * Read till the end of the file stream
             */
            byte[] buf = new byte[4096];
            try
            {
                while(dis.read(buf, 0, buf.length) != -1)
                {
                }
            }
            finally
            {
                // Closing in finally releases the file handle even when a read throws; that
                // exception still reaches the outer catch.
                dis.close();
            }

            /* 
             * Get the digested data
             */
            byte[] md5Data = md.digest();

            /*
             * Convert to a hex string
             */
            hex = bytesToHexString(md5Data);
        } 
        catch(Exception e)
        {
            logException(e);
        }

        return(hex);
    }

    /**
     * Same streaming scheme as computeFileMD5 but with 8 KB reads; returns 64 lowercase hex
     * characters, or null on any failure.
     */
    static String computeFileSHA256(File file)
    {
        String hex = null;

        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            /*
             * Instead of keeping the entire file in the buffer, we create 
             * a DigestInputStream object.  This modifies our inputstream 
             * object to update our MessageDigest object when it reads data.
             */
	    DigestInputStream dis = new DigestInputStream(
                    new FileInputStream(file), md);

            /* 
             * Read till the end of the file stream
             */
            byte[] buf = new byte[8192];
            try
            {
                while(dis.read(buf, 0, buf.length) != -1)
                {
                }
            }
            finally
            {
                dis.close();
            }

            /* 
             * Get the digested data
             */
            byte[] shaData = md.digest();

            /*
             * Convert to a hex string
             */
            hex = bytesToHexString(shaData);
        } 
        catch(Exception e)
        {
            logInfo("computeFileSHA256: need to fix permission issues");
            logException(e);
        }

        return(hex);
    }

/*
 * Run a command and return its standard output.
 */ 
    public static String execCommand(String cmd)
    {
        String result = null;

        try
        { 
            // Runtime.exec(String) splits the command on whitespace and starts it without a shell,
            // so quotes, pipes and redirections arrive as literal arguments; execInShell handles
            // shell syntax.
            Process proc = Runtime.getRuntime().exec(cmd);
            // Each output stream gets its own CommandOutputThread, started before waitFor, so
            // stdout and stderr are read while the process runs.
            CommandOutputThread out = new CommandOutputThread(proc.getInputStream());
            CommandOutputThread err = new CommandOutputThread(proc.getErrorStream());
            out.start();
            err.start();

            int status = proc.waitFor();

            // A non-zero exit is only logged along with the captured stderr, and stdout is still
            // returned, so the result alone does not show failure; on an exception the result
            // stays null.
            if(status != 0)
            {
                logError("Command "+cmd+" failed; return = "+status+"; error output = "+err.getOutput());
            }

            result = out.getOutput(); 
        }
        catch(Exception e)
        {
            logException(e);
        }

        return(result);
    }

    /**
     * Passes the whole command as the single argument of /bin/sh -c, so pipes, globbing and
     * redirection are interpreted by the shell; output handling and return rules match
     * execCommand.
     */
    static public String execInShell(String command)
    {
        String cmd[] = new String[3];

        cmd[0] = "/bin/sh";
        cmd[1] = "-c";
        cmd[2] = command;
        String result = null;

        try
        {
            Process proc = Runtime.getRuntime().exec(cmd);
            CommandOutputThread out = new CommandOutputThread(proc.getInputStream());
            CommandOutputThread err = new CommandOutputThread(proc.getErrorStream());
            out.start();
            err.start();

            int status = proc.waitFor();

            if(status != 0)
            {
                logError("Command "+cmd[0]+" "+cmd[1]+" "+cmd[2]+" failed; return = "+status+"; error output = "+err.getOutput());
            }

            result = out.getOutput();
        }
        catch(Exception e)
        {
            logException(e);
        }

        return(result);  
    }

    /**
     * Decodes bytes up to, but not including, the first zero byte with the platform default
     * charset: {'o','k',0,'x'} gives "ok". A leading zero or an empty array yields "", and a null
     * array throws.
     */
    public static String byteArrayToString( byte[] response )
    {
        int lastindex = 0;
        while ((lastindex < response.length) && (0 != response[lastindex]))
        {
            lastindex++;         
        }

        return (0 == lastindex) ? "" : new String(response, 0, lastindex);
    }
}
