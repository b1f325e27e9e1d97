/*
 * Starting a NAR depends on this order: the system properties are set first, then initialize, then
 * run on a daemon thread, then the port file is polled. Each control command uses a connection of
 * its own, and the answer is read until the NAR closes the socket. gateway builds a server on a
 * free port that serves the policy file, which handshake rewrites before each start.
 */
package net.jalnero.tnc.HttpNAR;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import gateway.Gateway;
import net.jalnero.tnc.NARPlatform.linux.LinuxHttpNAR;

/**
 * Runs LinuxHttpNAR as its main does (initialize, then run and terminate on a thread) with
 * user.home a new temporary directory, talks to its control port and starts gateway stand-ins
 * (port 0) that serve a policy file.
 */
class NarRunner {

    File home;
    File policy;
    LinuxHttpNAR nar = new LinuxHttpNAR();
    Thread thread;
    int port;

    NarRunner(String... args) throws Exception {
        home = Files.createTempDirectory("narhome").toFile();
        policy = new File(home, "policy.txt");
        // user.home is set before initialize, so the NAR's port file and logs land in the
        // temporary directory. The property is JVM-wide.
        System.setProperty("user.home", home.getPath());
        // The trust store comes from the gateway.keystore property. If that property is unset,
        // setProperty throws NullPointerException.
        System.setProperty("javax.net.ssl.trustStore", System.getProperty("gateway.keystore"));
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        nar.initialize(args);
        // Runs run and then terminate. If run throws, the exception is rethrown as a
        // RuntimeException and terminate is skipped.
        thread = new Thread(() -> {
            try {
                nar.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            nar.terminate();
        });
        // A daemon thread, so a NAR that never stops does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        File portFile = new File(home, ".example_vpn/narport.txt");
        // Waits up to 10 s for a non-empty port file. If it is still empty, parseInt fails with
        // NumberFormatException, and if it is missing, readAllBytes throws.
        for (int i = 0; i < 100 && portFile.length() == 0; i++) {
            Thread.sleep(100);
        }
        port = Integer.parseInt(new String(Files.readAllBytes(portFile.toPath())).trim());
    }

    Gateway gateway(String... options) throws Exception {
        // Port 0 lets the system pick a free port, which callers read back with getPort. Extra
        // options are appended after these defaults.
        String[] args = { "--keystore", System.getProperty("gateway.keystore"), "--port", "0", "--policy", policy.getPath() };
        String[] all = new String[args.length + options.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        return new Gateway(all);
    }

    /** Sends one command and returns the whole answer. */
    String command(String text) throws Exception {
        // readAllBytes returns only when the NAR closes the connection, so the whole multi-line
        // answer is read. A socket timeout of 2 minutes bounds a stalled handshake.
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(120000);
            OutputStream out = s.getOutputStream();
            out.write(text.getBytes("UTF-8"));
            out.flush();
            InputStream in = s.getInputStream();
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Writes the policy file, one param line a value, and runs a handshake with the gateway. */
    String handshake(Gateway gateway, String... values) throws Exception {
        // For example, values {"a","b"} give two lines with name="p0" value="a" and name="p1"
        // value="b".
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            text.append("<param name=\"p").append(i).append("\" value=\"").append(values[i]).append("\">\n");
        }
        Files.write(policy.toPath(), text.toString().getBytes("UTF-8"));
        // The empty line ends the command's key lines.
        return command("start\nurl=https://localhost:" + gateway.getPort() + "/tnc\n\n");
    }
}
