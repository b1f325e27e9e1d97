/*
 * Exercises FileUtil's unzip, copy and delete helpers on files in a fresh temporary folder per
 * test. zip builds small archives; they are unpacked, their files copied through a URL or a
 * stream, and then removed. One case checks that an entry whose path climbs out of the target
 * makes Unzip throw a ZipException after the earlier entries are written. Another checks the byte
 * limit and the per-chunk events of the stream copy.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zaldatix.Logger;

public class FileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void quiet() {
        // Level 0 stops the logger from writing entries, as LoggerTest shows for an entry logged
        // after setting it, so these tests leave no log output.
        Logger.setConfigurationLevel(0);
    }

    /**
     * Each name becomes one entry in a new temporary file. A name ending in "/" is a directory
     * entry with no data; any other name stores its own text as content, so an extracted file can
     * be checked against its path.
     */
    File zip(String... names) throws Exception {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/"))
                    out.write(name.getBytes());
            }
        }
        return zip;
    }

    @Test
    public void unzipsCopiesAndDeletes() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        FileUtil.Unzip(zip("empty/", "lib/a.txt", "b.txt"), out);
        assertEquals("lib/a.txt", new String(Files.readAllBytes(new File(out, "lib/a.txt").toPath())));
        assertEquals("b.txt", new String(Files.readAllBytes(new File(out, "b.txt").toPath())));
        assertTrue(new File(out, "empty").isDirectory());
        File copy = new File(tmp.getRoot(), "copy");
        // copyFile returns the number of bytes copied: the file holds "b.txt", which is five
        // bytes.
        assertEquals(5, FileUtil.copyFile(new File(out, "b.txt").toURI().toURL(), copy));
        assertEquals("b.txt", new String(Files.readAllBytes(copy.toPath())));
        FileUtil.DeleteObject(copy);
        assertFalse(copy.exists());
        FileUtil.DeleteObject(out);
        assertFalse(out.exists());
    }

    @Test
    public void refusesAnEntryOutsideTheTarget() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        try {
            // "../outX" resolves to a sibling whose name starts with "out", so comparing string
            // prefixes alone would accept it; the refusal shows the check works on whole path
            // parts.
            FileUtil.Unzip(zip("ok.txt", "../outX/evil.txt"), out);
            fail();
        } catch (ZipException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Entry [../outX/evil.txt] is outside"));
        }
        // ok.txt comes first and is already written when the bad entry is reached, so Unzip stops
        // partway through the archive rather than checking every entry first.
        assertTrue(new File(out, "ok.txt").exists());
        assertFalse(new File(tmp.getRoot(), "outX").exists());
    }

    @Test
    public void copiesUpToALimitAndReportsEachChunk() throws Exception {
        byte[] data = new byte[10000];
        Arrays.fill(data, (byte) 7);
        File dst = new File(tmp.getRoot(), "dst");
        List<Object> chunks = new ArrayList<>();
        // With a limit of 5000, the asserted numbers show the copy reading 4096-byte chunks and
        // checking the limit after each one. After one chunk it has 4096 < 5000 and goes on; after
        // two it has 8192 ≥ 5000 and stops, with one event per chunk whose source is the chunk
        // size.
        assertEquals(8192, FileUtil.copyFile(new ByteArrayInputStream(data), dst, 5000, e -> chunks.add(e.getSource())));
        assertEquals(Arrays.asList(4096, 4096), chunks);
        assertArrayEquals(Arrays.copyOf(data, 8192), Files.readAllBytes(dst.toPath()));
        // Without a limit all 10000 bytes are copied, and the 8192 bytes left by the earlier copy
        // are overwritten, not appended to.
        assertEquals(10000, FileUtil.copyFile(new ByteArrayInputStream(data), dst));
        assertEquals(10000, dst.length());
        File none = new File(tmp.getRoot(), "none");
        // A limit of 0 copies nothing, returns 0 and never creates the destination file.
        assertEquals(0, FileUtil.copyFile(new ByteArrayInputStream(data), none, 0));
        assertFalse(none.exists());
    }
}
