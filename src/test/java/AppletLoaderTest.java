import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import com.zaldatix.ZaldatixApplet;
import com.zaldatix.ZaldatixConst;
import com.zaldatix.ZaldatixConstInf;
import com.zaldatix.ZaldatixJApplet;

import org.junit.Test;

public class AppletLoaderTest {

    static {
        // The sockets are reset only on a Sun, Oracle or Apple JVM; this one may say "Debian".
        System.setProperty("java.vendor", "Oracle Corporation");
    }

    /** The statuses the host's context was asked to show. */
    static List<String> statuses = new ArrayList<>();

    /** An AppletLoader whose host supplies the context AppletLoader lacks: images and status. */
    static AppletLoader loader(Applet applet, String... kv) {
        AppletContext context = (AppletContext) Proxy.newProxyInstance(AppletContext.class.getClassLoader(),
                new Class<?>[] { AppletContext.class }, (p, m, args) -> {
                    if (m.getName().equals("showStatus")) {
                        statuses.add((String) args[0]);
                    }
                    return m.getName().equals("getImage") ? Toolkit.getDefaultToolkit().createImage((URL) args[0]) : null;
                });
        AppletLoader loader = new AppletLoader(kv, applet, new String[0], false) {
            public AppletContext getAppletContext() {
                return context;
            }
        };
        applet.setStub(loader);
        return loader;
    }

    @Test
    public void appletsReadLoaderPairsAndStdinLines() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            for (Applet ap : new Applet[] { new ZaldatixApplet(), new ZaldatixJApplet() }) {
                System.setIn(new ByteArrayInputStream("from-in\nline value\nlonely\n".getBytes("ISO-8859-1")));
                ap.setStub(new AppletLoader(new String[] { "pin", "1234", "color", "red", "odd" }, ap,
                        new String[] { "zz", "pin" }, true));
                for (int i = 0; i < 100 && ap.getParameter("from-in") == null; i++) {
                    Thread.sleep(50);
                }
                assertEquals("line value|1234|red|null", ap.getParameter("from-in") + "|" + ap.getParameter("pin")
                        + "|" + ap.getParameter("color") + "|" + ap.getParameter("odd"));
                ap.destroy();
            }
        } finally {
            System.setOut(stdout);
        }
        assertTrue(log.toString().contains("<pin>=<4>"));
        assertFalse(log.toString().contains("1234"));
    }

    @Test
    public void initWithMapServesParametersLocaleAndStatus() {
        ZaldatixApplet ap = new ZaldatixApplet();
        loader(ap, "from", "stub", "only-stub", "x");
        ap.setLocale(Locale.KOREA);
        HashMap<String, String> map = new HashMap<>();
        map.put("from", "map");
        ap.init(map);
        ap.showStatus("busy");
        assertEquals("map|null", ap.getParameter("from") + "|" + ap.getParameter("only-stub"));
        assertEquals(Locale.getDefault(), ap.getLocale());
        assertTrue(statuses.isEmpty());
        ap.destroy();
    }

    @Test
    public void codeBaseFollowsParameterAndImagesUnderItLoad() throws Exception {
        File dir = Files.createTempDirectory("codebase").toFile();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "dot.png"));
        for (Applet ap : new Applet[] { new ZaldatixApplet(), new ZaldatixJApplet() }) {
            // AppletLoader's own code base is file://<host>: here the directory the image lies in.
            loader(ap, "host", "localhost" + dir.toURI().getPath(), "zaldatix-code-base", "http://backend.example/app");
            assertEquals("http://backend.example/app/", ap.getCodeBase().toString());
            assertEquals(3, new ImageIcon(ap.getImage(new URL("http://backend.example/app/dot.png"))).getIconWidth());
            ap.destroy();
        }
    }

    @Test
    public void destroyAndStopAppletUnregisterTheLastResetsSockets() {
        List<String> states = new ArrayList<>();
        ZaldatixConst.setDelegate(new ZaldatixConstInf() {
            public String getProtocol() {
                return "https";
            }

            public int getLoaderId() {
                return 196607;
            }

            public boolean hasSocket() {
                return true;
            }

            public void setStatus(String status) {
                states.add(status);
            }

            public String getName() {
                return "jcp";
            }
        });
        try {
            ZaldatixApplet first = new ZaldatixApplet();
            ZaldatixJApplet last = new ZaldatixJApplet();
            first.stopApplet();
            assertTrue(states.isEmpty());
            last.destroy();
            assertEquals("[Error]", states.toString());
            ZaldatixApplet again = new ZaldatixApplet();
            again.stopApplet();
            assertEquals("[Error, Error]", states.toString());
        } finally {
            ZaldatixConst.setDelegate(null);
        }
    }
}
