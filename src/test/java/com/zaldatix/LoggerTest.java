/*
 * Checks Logger's entry format and its summary file, and LogReaderWriter's switch to a second file
 * once the first passes a size limit. user.home is moved to a temporary folder so that every file
 * lands under dir.
 */
package com.zaldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    static File dir;

    @BeforeClass
    public static void localLogging() {
        System.setProperty("user.home", home.getRoot().getPath());
        dir = new File(home.getRoot(), ".juniper_networks/prod");
        // "prod" names the folder and "test" the file base of the logs read below.
        Logger.setConfigurationPath("prod", "test");
    }

    @Test
    public void writesEntriesToTheLogFiles() throws Exception {
        Logger.setConfigurationLevel(1);
        Logger.log("src/Demo.java", 1000, Logger.Info, "hello");
        // An entry marked Info and Summary goes to both the main and the summary log, with "{0}"
        // filled in as 1.
        Logger.log("src/Demo.java", 7, Logger.Info | Logger.Summary, "sum {0}", 1);
        Logger.setConfigurationLevel(0);
        // After level 0 even an Error entry is dropped, which is why the log holds two lines.
        Logger.log("src/Demo.java", 8, Logger.Error, "off");
        // The time with milliseconds in parentheses, then the thread name right-aligned in 16
        // characters: 12 spaces and "main".
        String stamp = " \\(\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\)\\[ {12}main\\] ";
        List<String> log = Files.readAllLines(new File(dir, "test_linux1.log").toPath());
        assertEquals(2, log.size());
        // The file name is right-aligned in 16 characters: 7 spaces and "Demo.java". The line
        // number has at least three digits, so 1000 stays as it is and 7 becomes 007.
        assertTrue(log.get(0), log.get(0).matches(" {7}Demo\\.java:1000" + stamp + "hello"));
        assertTrue(log.get(1), log.get(1).matches(" {7}Demo\\.java:007" + stamp + "sum 1"));
        assertEquals(log.subList(1, 2), Files.readAllLines(new File(dir, "testSummary_linux1.log").toPath()));
    }

    @Test
    public void switchesFilesPastTheSizeLimit() {
        LogReaderWriter writer = new LogReaderWriter("prod", "big");
        // 1 MiB of 'x'; each write adds a newline, so each entry takes 1048577 bytes.
        char[] entry = new char[1 << 20];
        Arrays.fill(entry, 'x');
        for (int i = 0; i < 9; i++)
            writer.writeLog(new String(entry));
        // Nine entries, 9 × 1048577 = 9437193 bytes, all stay in file 1. The tenth goes to file 0,
        // so the limit lies between nine and ten entries.
        assertFalse(new File(dir, "big_linux0.log").exists());
        writer.writeLog(new String(entry));
        writer.closeLog();
        assertEquals(9 * ((1 << 20) + 1), new File(dir, "big_linux1.log").length());
        assertEquals((1 << 20) + 1, new File(dir, "big_linux0.log").length());
    }
}
