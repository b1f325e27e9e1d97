/*
 * Implements the TNC IF-IMC interface for the host checker. initialize turns logging on and
 * registers one message type, and beginHandshake asks the server for policy. receiveMessage takes
 * the reply, inflates it if compressed, then either runs the remediation actions it carries or
 * runs a new HostChecker and sends its report back on the same connection. terminate turns logging
 * off. Any failure while handling a message is logged and rethrown as a TNCException, and no
 * report is sent.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

import net.jalnero.tnc.interfaces.JuniperTNCC;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;
import org.trustedcomputinggroup.tnc.ifimc.TNCC;

public class HostCheckerIMC implements IMC
{
    private final static String cls = "HostCheckerIMC: ";
    /**
     * A message starting with this is laid out as COMPRESSED:<decimal uncompressed
     * length>:<deflate data>.
     */
    private static final String zipPrefix = "COMPRESSED:";
    /**
     * Policy text starting with this carries only remediation actions; no checks run and no reply
     * is sent.
     */
    private static final String remedPrefix = "REMEDIATE:";

    /**
     * The only message type this IMC registers and sends.
     */
    public static final long FUNK_MESSAGE_TYPE_0 = 361238L;


    public HostCheckerIMC()
    {
    }

    public void batchEnding(IMCConnection connection)
      throws TNCException
    {

    }

    public void beginHandshake(IMCConnection connection)
      throws TNCException
    {
        HCUtil.logInfo(cls + "new handshake");
        // The trailing NUL ends the request text, the same convention byteArrayToString applies to
        // incoming messages.
        connection.sendMessage(FUNK_MESSAGE_TYPE_0, "policy request\0".getBytes());
    }

    public void initialize(TNCC tncc)
      throws TNCException
    {
        JuniperTNCC actualtncc = null;
        try
        {
            // Logging needs the JuniperTNCC interface; with a plain TNCC, startLogging receives
            // null and all HCUtil logging is dropped.
            actualtncc = (JuniperTNCC)tncc;
        }
        catch(ClassCastException e)
        {
            // Not a JuniperTNCC; logging stays disabled.
        }

        HCUtil.startLogging(actualtncc);
        long m[] = { FUNK_MESSAGE_TYPE_0 };
        // Registering this type tells the TNCC which messages to deliver to receiveMessage.
        tncc.reportMessageTypes(this, m);
        HCUtil.logInfo(cls + "initialized");
    }

    public void notifyConnectionChange(IMCConnection connection, long newstate)
      throws TNCException
    {
        HCUtil.logInfo(cls + "connection state changed to " + newstate);
    }

    public void receiveMessage(IMCConnection connection, long messageType, byte[] message)
      throws TNCException
    {
        HCUtil.logInfo(cls + "receive message type " + messageType);
        try
        {
            String fullPolicy = null;
            // Decodes with the platform default charset only to test for the prefix.
            if(new String(message).startsWith(zipPrefix))
            {
                fullPolicy = uncompressMessage(message);
            }
            else
            {
                // Uncompressed messages are cut at the first NUL.
                fullPolicy = HCUtil.byteArrayToString(message);
            }
            HCUtil.logInfo(fullPolicy);
            HostChecker hc = new HostChecker();
            if(fullPolicy.startsWith(remedPrefix))
            {
                HCUtil.logInfo(cls + "performing remediation.");
                String remedstr = fullPolicy.substring(remedPrefix.length());
                // A new HCPolicy serves only to parse and run the remediation actions; no rules
                // are evaluated.
                HCPolicy policy = new HCPolicy(hc, "Policy ID");
                policy.parseRemediationActions(remedstr);
                if(policy.hasRemediation())
                {
                    policy.doRemediation();
                }
            }
            else
            {
                // The report is sent only if run returns normally; any exception skips straight to
                // the catch below.
                hc.run(fullPolicy); // does all the work.
                connection.sendMessage(FUNK_MESSAGE_TYPE_0, hc.getReport());
                HCUtil.logInfo(cls + "sending response:");
                HCUtil.logInfo(HCUtil.byteArrayToString(hc.getReport()));
            }
        }
        catch(Exception e)
        {
            HCUtil.logException(e);
            HCUtil.logInfo(cls + "caught exception; Report will not be sent.");
            // Every failure becomes a TNCException with code 9 carrying only the message; the
            // stack trace goes to the log.
            throw new TNCException(e.getMessage(), 9);
        }
    }

    public void terminate()
      throws TNCException
    {
        HCUtil.logInfo(cls + "terminated.");
        HCUtil.stopLogging();
    }

    /**
     * Parses COMPRESSED:<len>:<data>, inflates the data and requires exactly len bytes of output.
     * Format errors are logged and return "", while a non-numeric length throws
     * NumberFormatException up to receiveMessage.
     */
    String uncompressMessage(byte[] input) throws Exception
    {
        String fullPolicy = new String(input);
        int idx = fullPolicy.indexOf(':', zipPrefix.length());
        if(idx < 0)
        {
            HCUtil.logError(cls + "Invalid message format, missing `:' after original length.");
            return "";
        }
        int origlen = Integer.parseInt(fullPolicy.substring(zipPrefix.length(), idx));
        if(0 >= origlen)
        {
            HCUtil.logError(cls + "Invalid message format, bogus original length: " + origlen);
            return "";
        }
        if(input.length <= idx+1)
        {
            HCUtil.logError(cls + "Invalid message format, missing compressed data");
            return "";
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int total = 0;
        Inflater decompresser = new Inflater();
        decompresser.setInput(input,idx+1,input.length-idx-1);
        try
        {
            // Each inflate asks for at most origlen + 1 - total bytes, so output longer than
            // declared is noticed without inflating all of it. With origlen 10 and 12 real bytes,
            // the first call returns 11, total exceeds 10, the loop ends and the length check
            // fails.
            while(total <= origlen && !decompresser.finished())
            {
                int n = decompresser.inflate(chunk, 0, Math.min(chunk.length, origlen + 1 - total));
                // inflate returns 0 when it cannot progress, for example when it needs more input
                // or a preset dictionary; all input is supplied up front, so the loop stops and
                // the length check decides.
                if(n <= 0)
                {
                    break;
                }
                buffer.write(chunk, 0, n);
                total += n;
            }
        }
        finally
        {
            // Releases the Inflater's native memory even when inflate throws.
            decompresser.end();
        }
        if(total != origlen)
        {
            HCUtil.logError(cls + "Invalid message format, original length does not match uncompressed length.");
            return "";
        }

        // The decompressed text is also cut at its first NUL.
        return HCUtil.byteArrayToString(buffer.toByteArray());
    }
}
