/*
 * TNC server stand-in, served by the gateway stand-in at POST /tnc. It is not a TNC server: asked
 * for the policy ("policy request"), it sends the host checker the text of its policy file (the
 * <param name=... value=...> lines), deflated as COMPRESSED:<length>:<bytes> when started so; it
 * reads the report that comes back and answers allow when every policy reports status:OK,
 * otherwise no access with a reason "<policy>: <error>" for each error: line, sent after a
 * REMEDIATE:<text> message when started with a remediation text. A round with neither a policy
 * request nor a report gets no access. Both bodies are one message batch AVP holding further AVPs.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.Deflater;

public class TncServer {

    static final int BATCH = 3300, REASON = 3302, MESSAGE = 3303, RESULT = 18;
    static final int VENDOR = 1411, FLAGS_V_M = 0xC0000000;
    static final int HOST_CHECKER_TYPE = 361238;

    private final String policyFile;
    private final boolean compressed;
    private final String remediation;

    record Avp(int code, byte[] value) {}

    public TncServer(String policyFile, boolean compressed, String remediation) {
        this.policyFile = policyFile;
        this.compressed = compressed;
        this.remediation = remediation;
    }

    /** The body of the answer to one handshake round. */
    public byte[] handle(byte[] request) throws IOException {
        ByteBuffer batch = ByteBuffer.wrap(read(ByteBuffer.wrap(request)).value());
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        String report = null;
        while (batch.hasRemaining()) {
            Avp avp = read(batch);
            byte[] value = avp.value();
            if (avp.code() != MESSAGE || value.length < 4 || ByteBuffer.wrap(value).getInt() != HOST_CHECKER_TYPE) {
                continue;
            }
            String text = new String(value, 4, value.length - 4, StandardCharsets.UTF_8);
            if (text.startsWith("policy request")) {
                write(answer, MESSAGE, message(policy()));
            } else {
                report = text;
            }
        }
        if (answer.size() == 0) {
            ByteArrayOutputStream reasons = new ByteArrayOutputStream();
            String policy = null;
            boolean ok = report != null;
            for (String line : report == null ? new String[] { "error:no report" } : report.split("\n")) {
                if (line.startsWith("policy:")) {
                    policy = line.substring(7);
                } else if (line.startsWith("status:")) {
                    ok &= line.equals("status:OK");
                } else if (line.startsWith("error:")) {
                    write(reasons, REASON, ((policy == null ? "" : policy + ": ") + line.substring(6)).getBytes(StandardCharsets.UTF_8));
                }
            }
            if (!ok && remediation != null && report != null) {
                write(answer, MESSAGE, message(("REMEDIATE:" + remediation).getBytes(StandardCharsets.UTF_8)));
            }
            write(answer, RESULT, ByteBuffer.allocate(4).putInt(ok ? 0 : 1).array());
            reasons.writeTo(answer);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        write(body, BATCH, answer.toByteArray());
        return body.toByteArray();
    }

    /** The policy text, plain or deflated. */
    private byte[] policy() throws IOException {
        if (policyFile == null) {
            throw new IOException("no --policy file");
        }
        byte[] text = Files.readAllBytes(Paths.get(policyFile));
        if (!compressed) {
            return text;
        }
        Deflater deflater = new Deflater();
        deflater.setInput(text);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("COMPRESSED:" + text.length + ":").getBytes(StandardCharsets.US_ASCII));
        byte[] chunk = new byte[8192];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        return out.toByteArray();
    }

    /** An integrity message of the host checker's type. */
    private static byte[] message(byte[] bytes) {
        return ByteBuffer.allocate(4 + bytes.length).putInt(HOST_CHECKER_TYPE).put(bytes).array();
    }

    /** Reads one AVP: code, flags with a 24-bit length, the vendor when flagged, padded value. */
    static Avp read(ByteBuffer in) throws IOException {
        int code = in.getInt();
        int flagsLength = in.getInt();
        int header = 8;
        if ((flagsLength & 0x80000000) != 0) {
            in.getInt();
            header = 12;
        }
        int length = (flagsLength & 0xFFFFFF) - header;
        if (length < 0 || in.remaining() < length) {
            throw new IOException("bad AVP length " + (flagsLength & 0xFFFFFF));
        }
        byte[] value = new byte[length];
        in.get(value);
        in.position(Math.min(in.limit(), in.position() + (-length & 3)));
        return new Avp(code, value);
    }

    static void write(ByteArrayOutputStream out, int code, byte[] value) {
        ByteBuffer avp = ByteBuffer.allocate(12 + (value.length + 3 & ~3));
        avp.putInt(code).putInt(FLAGS_V_M | (12 + value.length)).putInt(VENDOR).put(value);
        out.write(avp.array(), 0, avp.capacity());
    }
}
