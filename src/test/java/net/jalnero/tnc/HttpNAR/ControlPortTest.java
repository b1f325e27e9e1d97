/*
 * Drives the control port of a running NAR through NarRunner. An unknown command is answered with
 * an error line, while finish and stop answer ok, and stop makes the run thread end. After stop,
 * the port file and every path queued in mFilesToDelete are gone, and the host checker log holds
 * its termination line.
 */
package net.jalnero.tnc.HttpNAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ControlPortTest {

    @Test
    public void stopEndsTheNarAndCleansUp() throws Exception {
        NarRunner nar = new NarRunner("log_level=1");
        File leftover = new File(nar.home, "leftover.tmp");
        leftover.createNewFile();
        // Queues the file in the NAR's own delete list, so its removal after stop shows that the
        // list is processed.
        nar.nar.mFilesToDelete.add(leftover.getPath());
        assertEquals("error=unknown command\n", nar.command("begin\n"));
        assertEquals("ok\n", nar.command("finish\n"));
        assertEquals("ok\n", nar.command("stop\n"));
        // The join is bounded at 10 s, so a NAR that ignores stop fails the next assertion instead
        // of hanging the test.
        nar.thread.join(10000);
        assertFalse(nar.thread.isAlive());
        assertFalse(new File(nar.home, ".example_vpn/narport.txt").exists() || leftover.exists());
        File log = new File(nar.home, ".juniper_networks/dsHostChecker_linux1.log");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("HostCheckerIMC: terminated."));
    }
}
