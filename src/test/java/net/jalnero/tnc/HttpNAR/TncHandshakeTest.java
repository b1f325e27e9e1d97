/*
 * All tests share one NAR, one gateway that serves its policy file and one home directory. Each
 * test writes a policy of param lines, runs a start command and compares the answer:
 * "result=allow", or "result=no-access" followed by one reason line per failing policy, in policy
 * order. rule builds a one-rule policy, and data adds a policydata line holding expressions, a
 * conditional flag or remediation for a policy. run gives a process with a unique name, and digest
 * gives lowercase hex hashes of files in the home directory.
 */
package net.jalnero.tnc.HttpNAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import gateway.Gateway;

/** Handshakes of one LinuxHttpNAR with the TNC server stand-in, policies evaluated on this host. */
public class TncHandshakeTest {

    /**
     * Static, because every test uses the same NAR and gateway started in start. Files written by
     * one test stay for the others.
     */
    static NarRunner nar;
    static Gateway plain;
    static String dir;

    @BeforeClass
    public static void start() throws Exception {
        // The port rules read "netstat --inet", which lists IPv4 sockets only.
        System.setProperty("java.net.preferIPv4Stack", "true");
        nar = new NarRunner("log_level=1");
        plain = nar.gateway();
        dir = nar.home.getPath();
        // a.txt is the file every "present" rule finds. b.txt is never written, so rules on it
        // always see a missing file.
        Files.write(Paths.get(dir, "a.txt"), "abc".getBytes());
    }

    /** One param line of a policy holding one rule, whose id is the policy's. */
    static String rule(String policy, String provider, String keys) {
        // For example, rule("F1","file","file1=/d/a.txt") gives "policy=F1; object_number=1;
        // provider=file; ruleid1=F1; rulename1=F1; file1=/d/a.txt".
        return "policy=" + policy + "; object_number=1; provider=" + provider + "; ruleid1=" + policy + "; rulename1="
                + policy + "; " + keys;
    }

    static String data(String policy, String keys) {
        // A policydata line holds no rule; it only attaches settings to the policy of the same
        // name.
        return "policy=" + policy + "; object_number=1; provider=policydata; " + keys;
    }

    /** A running copy of sleep under a name of its own. */
    static Process run(String name) throws IOException {
        // A copy of sleep, so the process runs under a name no other process has. It sleeps 120 s,
        // so it outlives the handshake, and callers end it themselves.
        File exe = new File(dir, name);
        Files.copy(Paths.get("/bin/sleep"), exe.toPath(), StandardCopyOption.REPLACE_EXISTING);
        exe.setExecutable(true);
        return new ProcessBuilder(exe.getPath(), "120").start();
    }

    static String digest(String algorithm, String file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(Paths.get(dir, file)))) {
            // %02x gives two lowercase hex digits per byte, so MD5 gives 32 characters and SHA-256
            // gives 64.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The pid keeps process names apart from those of other test runs on the same host.
     */
    static final String NAME = "hcp" + ProcessHandle.current().pid();

    @Test
    public void handshakeAnswersFromTheReportAndSurvivesAnUnreachableServer() throws Exception {
        assertEquals("result=allow\n", nar.handshake(plain, rule("H1", "file", "file1=" + dir + "/a.txt")));
        // This gateway accepts only the session cookie DSID=s1. With it the handshake is allowed,
        // and the language line is passed along too; without it the server's 403 comes back as the
        // error line.
        Gateway session = nar.gateway("--dsid", "s1");
        String url = "start\nurl=https://localhost:" + session.getPort() + "/tnc\n";
        assertEquals("result=allow\n", nar.command(url + "cookie=DSID=s1\nlanguage=de\n\n"));
        assertEquals("error=java.io.IOException: server answered 403 Forbidden\n", nar.command(url + "\n"));
        session.close();
        // A port that was bound and released, so nothing listens there and the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String answer = nar.command("start\nurl=https://localhost:" + closed.getLocalPort() + "/tnc\n\n");
        assertTrue(answer, answer.startsWith("error=java.net.ConnectException"));
        // After both failures the same NAR still answers. Only H2, whose file is missing, is
        // reported; H1 passes.
        assertEquals("result=no-access\nreason=H2: Required file not found\n",
                nar.handshake(plain, rule("H1", "file", "file1=" + dir + "/a.txt"), rule("H2", "file", "file1=" + dir + "/b.txt")));
    }

    @Test
    public void fileRules() throws Exception {
        File old = new File(dir, "old.log");
        old.createNewFile();
        // Three days and one hour old, so the age is reported as 3 days. That is over age1=2 for
        // F7.
        old.setLastModified(System.currentTimeMillis() - 3 * 86400000L - 3600000L);
        // F6's path uses <%nar.dir%>, which the NAR expands from this property, read in the same
        // JVM.
        System.setProperty("nar.dir", dir);
        String md5 = digest("MD5", "a.txt");
        String sha = digest("SHA-256", "a.txt");
        // Trace: F1 finds a.txt; F2 misses b.txt; F3 (flag1=0, restricted) finds a.txt; F4 finds
        // nothing matching b*; F5's ?.t* and F6's % both match a.txt, which is under one day old.
        // F7 finds old.log too old. F8 passes because one entry of the cksum1 list matches, and F9
        // fails because its SHA-256 field holds an MD5.
        assertEquals("result=no-access\n"
                + "reason=F2: Required file not found\n"
                + "reason=F3: Found restricted file\n"
                + "reason=F7: Detected file with 3 days old which is older than expected\n"
                + "reason=F9: checksum does not match\n",
                nar.handshake(plain,
                        rule("F1", "file", "file1=" + dir + "/a.txt"),
                        rule("F2", "file", "file1=" + dir + "/b.txt"),
                        rule("F3", "file", "file1=" + dir + "/a.txt; flag1=0"),
                        rule("F4", "file", "file1=" + dir + "/b*; flag1=0"),
                        rule("F5", "file", "file1=" + dir + "/?.t*"),
                        rule("F6", "file", "file1=<%nar.dir%>/%.txt; age1=1"),
                        rule("F7", "file", "file1=" + dir + "/*.log; age1=2"),
                        rule("F8", "file", "file1=" + dir + "/a.txt; cksum1=00," + md5 + "; sha256cksum1=" + sha),
                        rule("F9", "file", "file1=" + dir + "/a.txt; cksum1=" + md5 + "; sha256cksum1=" + md5)));
    }

    @Test
    public void processRules() throws Exception {
        // Trace: P1 matches by exact name, P2 by a leading *, and P3 by ? with both checksums
        // right. P4 fails because its MD5 field holds a SHA-256 value. P5 finds the restricted
        // process, while restricted P6 is absent and passes. A plain missing name (P7) and an
        // unmatched wildcard (P8) give different messages, and P9 fails on a wrong SHA-256.
        Process p = run(NAME);
        try {
            String md5 = digest("MD5", NAME);
            String sha = digest("SHA-256", NAME);
            assertEquals("result=no-access\n"
                    + "reason=P4: Required process not found or checksum did not match\n"
                    + "reason=P5: Found restricted process\n"
                    + "reason=P7: Required process not found\n"
                    + "reason=P8: Required process not running\n"
                    + "reason=P9: Required process not found or checksum did not match\n",
                    nar.handshake(plain,
                            rule("P1", "process", "process1=" + NAME),
                            rule("P2", "process", "process1=*" + NAME.substring(2)),
                            rule("P3", "process", "process1=hc?" + NAME.substring(3) + "; cksum1=" + md5 + "; sha256cksum1=" + sha),
                            rule("P4", "process", "process1=" + NAME + "; cksum1=" + sha),
                            rule("P5", "process", "process1=" + NAME + "; flag1=0"),
                            rule("P6", "process", "process1=x" + NAME + "; flag1=0"),
                            rule("P7", "process", "process1=x" + NAME),
                            rule("P8", "process", "process1=x" + NAME + "*"),
                            rule("P9", "process", "process1=" + NAME + "; sha256cksum1=" + md5)));
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    public void portRules() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket low = null;
        ServerSocket high = null;
        // Two adjacent listening ports are needed to form a range. If the port after low is taken,
        // low is closed and a new pair is tried.
        while (high == null) {
            low = new ServerSocket(0, 5, local);
            try {
                high = new ServerSocket(low.getLocalPort() + 1, 5, local);
            } catch (IOException e) {
                low.close();
            }
        }
        ServerSocket closed = new ServerSocket(0, 5, local);
        closed.close();
        String open = low.getLocalPort() + "-" + high.getLocalPort();
        try {
            // Trace: N1 requires low and the open range and passes; N2 denies the closed port and
            // passes. N3's denied list holds the open range, and N4's required list holds the
            // closed port, so both fail. N5 has no ports and passes.
            assertEquals("result=no-access\nreason=N3: Denied port is open\nreason=N4: Required port is not open\n",
                    nar.handshake(plain,
                            rule("N1", "port", "port1=" + low.getLocalPort() + "," + open),
                            rule("N2", "port", "port1=" + closed.getLocalPort() + "; flag1=0"),
                            rule("N3", "port", "port1=" + closed.getLocalPort() + "," + open + "; flag1=0"),
                            rule("N4", "port", "port1=" + open + "," + closed.getLocalPort()),
                            rule("N5", "port", "")));
        } finally {
            low.close();
            high.close();
        }
    }

    @Test
    public void ruleExpressionsAndPolicyWithoutRules() throws Exception {
        // Two rules: A checks a.txt, which exists, and B checks b.txt, which is missing.
        String ab = "object_number=2; provider=file; ruleid1=A; rulename1=a; file1=" + dir + "/a.txt"
                + "; ruleid2=B; rulename2=b; file2=" + dir + "/b.txt";
        // Trace: E1 (A AND B) and E4 ((B OR A) AND B) are false and report B's message. E2, E3 and
        // E7 are true. E5 names a rule that is not in the policy, and E6 has only a data line, so
        // both give their own reasons.
        assertEquals("result=no-access\n"
                + "reason=E1: Required file not found\n"
                + "reason=E4: Required file not found\n"
                + "reason=E5: rule id C not found in policy E5\n"
                + "reason=E6: no rules in policy E6 for Linux\n",
                nar.handshake(plain,
                        "policy=E1; " + ab, data("E1", "expressionIDs=A AND B"),
                        "policy=E2; " + ab, data("E2", "expressionIDs=B OR A"),
                        "policy=E3; " + ab, data("E3", "expressionIDs=A OR ( A AND A )"),
                        "policy=E4; " + ab, data("E4", "expressionIDs=( B OR A ) AND B"),
                        "policy=E5; " + ab, data("E5", "expressionIDs=A AND C"),
                        data("E6", "conditional=0"),
                        "policy=E7; " + ab, data("E7", "expressionIDs=A OR ( ( B OR B ) AND B )")));
    }

    @Test
    public void conditionalPolicies() throws Exception {
        // C1 fails, and its remediate entry names C2 and C9, separated by ^. The conditional C2 is
        // then evaluated and fails. The conditional C3 would fail, but only C4 names it, and C4
        // passes, so C3 is not reported. C9 does not exist and adds no reason.
        assertEquals("result=no-access\nreason=C1: Required file not found\nreason=C2: Found restricted file\n",
                nar.handshake(plain,
                        rule("C1", "file", "file1=" + dir + "/b.txt"), data("C1", "remediate=POLICIES=C2^C9"),
                        rule("C2", "file", "file1=" + dir + "/a.txt; flag1=0"), data("C2", "conditional=1"),
                        rule("C3", "file", "file1=" + dir + "/b.txt"), data("C3", "conditional=1"),
                        rule("C4", "file", "file1=" + dir + "/a.txt"), data("C4", "remediate=POLICIES=C3")));
    }

    @Test
    public void remediationKillsAndDeletesBeforeTheReevaluation() throws Exception {
        Process byName = run(NAME + "k");
        Process byChecksum = run(NAME + "c");
        Process otherChecksum = run(NAME + "o");
        Files.write(Paths.get(dir, "x1.tmp"), new byte[1]);
        Files.write(Paths.get(dir, "x2.tmp"), new byte[1]);
        try {
            // K1 kills by name, and K2 kills by name and a checksum list that holds the real MD5.
            // K3's list holds only 00, so its process lives and K3 is still reported when the
            // policies are evaluated again. D1 deletes x1.tmp by name and x2.tmp by pattern. Parts
            // of a remediation are split by |.
            assertEquals("result=no-access\nreason=K3: Found restricted process\n",
                    nar.handshake(plain,
                            rule("K1", "process", "process1=" + NAME + "k; flag1=0"), data("K1", "remediate=KILL=" + NAME + "k"),
                            rule("K2", "process", "process1=" + NAME + "c; flag1=0"),
                            data("K2", "remediate=KILL=" + NAME + "c,00," + digest("MD5", NAME + "c")),
                            rule("K3", "process", "process1=" + NAME + "o; flag1=0"), data("K3", "remediate=KILL=" + NAME + "o,00"),
                            rule("D1", "file", "file1=" + dir + "/x*.tmp; flag1=0"),
                            data("D1", "remediate=DELETE=" + dir + "/x1.tmp^" + dir + "/x2*|CUSTINSTR=1")));
            // waitFor is true only if the process ended within 10 s.
            assertTrue(byName.waitFor(10, TimeUnit.SECONDS));
            assertTrue(byChecksum.waitFor(10, TimeUnit.SECONDS));
            assertTrue(otherChecksum.isAlive());
            assertFalse(new File(dir, "x1.tmp").exists() || new File(dir, "x2.tmp").exists());
        } finally {
            otherChecksum.destroyForcibly();
        }
    }

    @Test
    public void remediationAskedByTheServer() throws Exception {
        Process p = run(NAME + "s");
        Files.write(Paths.get(dir, "s.tmp"), new byte[1]);
        // Here the gateway sends the remediation in its answer instead of a policydata line.
        Gateway remediating = nar.gateway("--remediate", "KILL=" + NAME + "s|DELETE=" + dir + "/s.tmp|CUSTINSTR=1");
        try {
            // S1 is still reported here, yet the process is killed and the file deleted, as the
            // checks below show.
            assertEquals("result=no-access\nreason=S1: Found restricted process\n",
                    nar.handshake(remediating, rule("S1", "process", "process1=" + NAME + "s; flag1=0")));
            assertTrue(p.waitFor(10, TimeUnit.SECONDS));
            assertFalse(new File(dir, "s.tmp").exists());
        } finally {
            remediating.close();
            p.destroyForcibly();
        }
    }

    @Test
    public void compressedPolicyIsEvaluatedLikeThePlainOne() throws Exception {
        // This gateway sends the policy compressed, and the answer must match the plain gateway's
        // answer word for word.
        Gateway compressed = nar.gateway("--compressed");
        try {
            String[] policy = { rule("Z1", "file", "file1=" + dir + "/a.txt"), rule("Z2", "file", "file1=" + dir + "/b.txt") };
            String expected = "result=no-access\nreason=Z2: Required file not found\n";
            assertEquals(expected, nar.handshake(plain, policy));
            assertEquals(expected, nar.handshake(compressed, policy));
        } finally {
            compressed.close();
        }
    }

    @Test
    public void logsOfTheNarAndTheHostCheckerGoToTheHostCheckerLog() throws Exception {
        nar.handshake(plain, rule("L1", "file", "file1=" + dir + "/a.txt"));
        StringBuilder log = new StringBuilder();
        // Joins every log file whose name starts with dsHostChecker, since the NAR's and the host
        // checker's lines are both expected among them.
        for (File f : new File(dir, ".juniper_networks").listFiles((d, name) -> name.startsWith("dsHostChecker"))) {
            log.append(new String(Files.readAllBytes(f.toPath())));
        }
        assertTrue(log.toString().contains("HttpNAR: command start"));
        assertTrue(log.toString().contains("HostChecker: policy L1: OK"));
    }
}
