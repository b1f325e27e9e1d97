/*
 * Runs shell commands through RuntimeExec. GetResult must hold the last line of standard output,
 * Execute(true) must also read and log the error stream, and a command that cannot start must give
 * null from both calls. The logger writes at level 1 to a file under a temporary home so that
 * log() can search its text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zaldatix.Logger;

public class RuntimeExecTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void logLocally() {
        // user.home is moved before any logging so that the log file lands in the class folder,
        // where log() reads it.
        System.setProperty("user.home", home.getRoot().getPath());
        Logger.setConfigurationPath("exec", "exec");
        Logger.setConfigurationLevel(1);
    }

    static String log() throws Exception {
        return new String(Files.readAllBytes(new File(home.getRoot(), ".juniper_networks/exec/exec_linux1.log").toPath()));
    }

    @Test
    public void runsACommandAndKeepsItsLastLine() throws Exception {
        RuntimeExec exec = new RuntimeExec("echo hello");
        // GetResult already holds "hello" before waitFor, so Execute(false) has read the output by
        // the time it returns.
        Process p = exec.Execute(false);
        assertEquals("hello", exec.GetResult());
        p.waitFor();
        // The array form passes the script to the shell as a single argument; only the last line
        // is kept, including its space.
        exec = new RuntimeExec(new String[] {"sh", "-c", "echo one; echo two words"});
        exec.Execute(false).waitFor();
        assertEquals("two words", exec.GetResult());
    }

    @Test
    public void readsTheErrorStreamWhenAsked() throws Exception {
        RuntimeExec exec = new RuntimeExec(new String[] {"sh", "-c", "echo oops >&2; echo out"});
        exec.Execute(true).waitFor();
        assertEquals("out", exec.GetResult());
        // The error line is logged twice: once as an error and once in a status entry.
        assertTrue(log().contains("*** Error *** [oops]"));
        assertTrue(log().contains("statusStream=[oops *** errorStream not null"));
    }

    @Test
    public void readsALargeOutputWhileWaitingForTheErrorStream() throws Exception {
        // Standard output carries 200000 bytes while the error stream is being read. If standard
        // output were not drained at the same time its pipe would fill and stall the process, so
        // the 5 s bound checks that both are read together.
        RuntimeExec exec = new RuntimeExec(new String[] {"sh", "-c", "head -c 200000 /dev/zero | tr '\\0' x; echo; echo last"});
        long start = System.currentTimeMillis();
        exec.Execute(true).waitFor();
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals("last", exec.GetResult());
    }

    @Test
    public void reportsACommandThatCannotStart() throws Exception {
        RuntimeExec exec = new RuntimeExec("no-such-command-here");
        // When the process cannot be created, Execute returns null and GetResult stays null.
        assertNull(exec.Execute(true));
        assertNull(exec.GetResult());
        assertTrue(log().contains("*** (IOException)Could not execute 'no-such-command-here'"));
    }
}
