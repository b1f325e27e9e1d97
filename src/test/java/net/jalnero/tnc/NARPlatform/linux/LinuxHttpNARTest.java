/*
 * Runs LinuxHttpNAR.main on its own thread with home set to a temporary directory. The test reads
 * the control port from the file main writes and sends stop. It then checks that main returns,
 * that the port file is removed, and that with log_level=0 no log directory is created.
 */
package net.jalnero.tnc.NARPlatform.linux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class LinuxHttpNARTest {

    /** Sends one command to the NAR's control port and returns the first line of the answer. */
    static String command(int port, String text) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            out.write(text.getBytes("UTF-8"));
            out.flush();
            // Only the first line is read; stop answers a single "ok" line.
            return new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
        }
    }

    @Test
    public void startsWritesItsPortAndStopsOnCommand() throws Exception {
        File home = Files.createTempDirectory("narhome").toFile();
        System.setProperty("user.home", home.getPath());
        Thread nar = new Thread(() -> LinuxHttpNAR.main(new String[] { "log_level=0" }));
        nar.start();
        File portFile = new File(home, ".example_vpn/narport.txt");
        // Polls up to 10 s (100 × 100 ms) until main has written its port.
        for (int i = 0; i < 100 && portFile.length() == 0; i++) {
            Thread.sleep(100);
        }
        int port = Integer.parseInt(new String(Files.readAllBytes(portFile.toPath())).trim());

        assertEquals("ok", command(port, "stop\n"));
        // The join is bounded, so a NAR that ignores stop fails the assertion instead of hanging.
        nar.join(10000);
        assertFalse(nar.isAlive());
        assertFalse(portFile.exists());
        // log_level=0: nothing is logged
        assertFalse(new File(home, ".juniper_networks").exists());
    }
}
