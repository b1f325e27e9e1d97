/*
 * Runs a small HTTP back end on the loopback interface that serves a fixed map of files, starts
 * the Gateway, and checks that the library's URL, applet image, resource, class and bundle calls
 * reach those files through the gateway on the local host. The tests share static state: files can
 * gain entries at run time, and missingOnce makes the next request for a path answer 404, so a
 * lookup at the first location misses. The server handles one connection at a time until stop
 * closes its socket.
 */
package com.zaldatix;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import gateway.Gateway;

/** Addresses of a back end on this machine, rewritten by the library and fetched through the gateway stand-in. */
public class GatewayRewriteTest {

    static Gateway gateway;
    static ServerSocket backend;
    /**
     * Keyed by the request path exactly as it appears on the request line.
     */
    static final Map<String, byte[]> files = new HashMap<>();
    /** Paths whose next request is answered 404. */
    static final Set<String> missingOnce = new HashSet<>();
    /**
     * The back end's /app/ directory address, using the port chosen in start.
     */
    static String base;

    /**
     * An empty class whose compiled bytes the back end serves as /app/Probe.class, so a class
     * loaded through the gateway can be compared by name with this one.
     */
    public static class Probe {
    }

    /** The browser's applet class loader: its code base is the gateway, and a class name may be a path there. */
    static class AppletLoader extends URLClassLoader {
        AppletLoader() throws IOException {
            super(new URL[] {new URL("https://localhost/")});
        }

        /**
         * Asks the code base for name plus ".class" without turning dots into slashes, so "Probe"
         * becomes "Probe.class" at the base. A missing resource leaves in null, and the resulting
         * exception becomes ClassNotFoundException. Passing null to defineClass lets the name come
         * from the bytes, so the class is named after Probe.
         */
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try (InputStream in = getResourceAsStream(name + ".class")) {
                byte[] b = in.readAllBytes();
                return defineClass(null, b, 0, b.length);
            } catch (Exception e) {
                throw new ClassNotFoundException(name);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // The bundle path of the Sun and Oracle JVMs (a ZaldatixClassLoader around the loader).
        System.setProperty("java.vendor", "Oracle Corporation");
        gateway = GatewayFixture.start();
        // Port 0 lets the system choose a free port on the loopback interface; up to 50
        // connections can queue.
        backend = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        base = "http://127.0.0.1:" + backend.getLocalPort() + "/app/";
        files.put("/app/data.txt", "file data".getBytes());
        files.put("/app/Msgs.properties", "greeting=hello\n".getBytes());
        // The test's own compiled Probe class is copied into the served files.
        try (InputStream in = Probe.class.getResourceAsStream("GatewayRewriteTest$Probe.class")) {
            files.put("/app/Probe.class", in.readAllBytes());
        }
        Thread server = new Thread(GatewayRewriteTest::serve);
        // A daemon thread, so the accept loop never keeps the JVM running.
        server.setDaemon(true);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        backend.close();
        gateway.close();
    }

    /** The back end: a plain HTTP server of the files above. */
    static void serve() {
        // One request per connection. Once stop closes the socket, accept throws, the exception is
        // caught below, and isClosed ends the loop.
        while (!backend.isClosed()) {
            try (Socket s = backend.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                // line[0] is the method and line[1] the path, used as the map key; the headers are
                // read up to the blank line and ignored.
                String[] line = in.readLine().split(" ");
                while (!in.readLine().isEmpty()) {
                }
                // remove returns true only for a marked path, so that path answers 404 once and
                // the mark is gone for the next request.
                byte[] body = missingOnce.remove(line[1]) ? null : files.get(line[1]);
                String head = body == null ? "HTTP/1.0 404 Not Found\r\n\r\n"
                        : "HTTP/1.0 200 OK\r\nContent-Type: text/x-test\r\nContent-Length: " + body.length + "\r\n\r\n";
                s.getOutputStream().write(head.getBytes("ISO-8859-1"));
                // A HEAD request gets the headers without the body; closing the socket ends each
                // answer.
                if (body != null && line[0].equals("GET")) {
                    s.getOutputStream().write(body);
                }
            } catch (Exception e) {
            }
        }
    }

    static String read(InputStream in) throws IOException {
        // Closes the stream after reading it all; the bytes are decoded with the platform charset.
        try (InputStream i = in) {
            return new String(i.readAllBytes());
        }
    }

    @Test
    public void openStreamAndConnectionGoThroughTheGateway() throws Exception {
        URL url = new URL(base + "data.txt");
        // The connection's URL shows the rewrite: the back end's host and port move into
        // parameters after the path, on the gateway's port 443, and the content type from the back
        // end is passed through.
        assertEquals("file data", read(ZaldatixStatic.openStream(url)));
        URLConnection c = ZaldatixStatic.openConnection(url);
        assertEquals("https://localhost:443/app/,DanaInfo=127.0.0.1,Port=" + backend.getLocalPort() + ",CT=txt+data.txt",
                c.getURL().toString());
        assertEquals("text/x-test", c.getContentType());
        assertEquals("file data", read(c.getInputStream()));
    }

    @Test
    public void anImageMissingAtTheOriginalCodeBaseComesThroughTheGateway() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        files.put("/app/img/a.png", png.toByteArray());
        // Each applet class gets a fresh 404 mark, so its first fetch from the back end misses.
        for (Applet applet : new Applet[] {new ZaldatixApplet(), new ZaldatixJApplet()}) {
            missingOnce.add("/app/img/a.png");
            // One dynamic proxy acts as both stub and context. getCodeBase gives the back end,
            // getAppletContext returns the proxy itself, getImage loads the given URL, and the
            // "zaldatix-code-base" parameter names another host; every other call returns null.
            applet.setStub((AppletStub) Proxy.newProxyInstance(null, new Class[] {AppletStub.class, AppletContext.class},
                    (p, m, a) -> m.getName().equals("getCodeBase") ? new URL(base) : m.getName().equals("getAppletContext") ? p
                    : m.getName().equals("getImage") ? Toolkit.getDefaultToolkit().createImage((URL) a[0])
                    : m.getName().equals("getParameter") && a[0].equals("zaldatix-code-base") ? "http://apps.example/app/" : null));
            try {
                // The image is asked for on the parameter's host, which nothing here serves. A
                // width of 3 matches the 3×2 PNG drawn above, so the image came from the back end
                // in spite of the 404 mark.
                assertEquals(3, new ImageIcon(applet.getImage(new URL("http://apps.example/app/img/a.png"))).getIconWidth());
            } finally {
                // destroy runs even when the assertion fails, so neither applet stays active for
                // the next one.
                applet.destroy();
            }
        }
    }

    @Test
    public void resourcesClassesAndBundlesFromTheOriginalCodeBase() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("zaldatix-code-base", base);
        // AppletLoader's own URL is the gateway root, so the calls below can find files under base
        // only through this parameter.
        new ZaldatixApplet().init(params);
        ClassLoader loader = new AppletLoader();
        assertEquals("file data", read(ZaldatixStatic.getResource(loader, "data.txt").openStream()));
        assertEquals("file data", read(ZaldatixStatic.getResourceAsStream(loader, "data.txt")));
        // A missing resource gives null, not an exception.
        assertNull(ZaldatixStatic.getResourceAsStream(loader, "none.txt"));
        Class<?> probe = ZaldatixStatic.loadClass(loader, "Probe");
        // The class is defined by the given loader, not by the loader of this test.
        assertSame(loader, probe.getClassLoader());
        assertEquals(Probe.class.getName(), probe.getName());
        try {
            ZaldatixStatic.loadClass(loader, "None");
            fail();
        } catch (ClassNotFoundException e) {
        }
        // Locale.ROOT makes Msgs.properties, which has no language suffix, the bundle to match.
        assertEquals("hello", ZaldatixStatic.getBundle("Msgs", Locale.ROOT, loader).getString("greeting"));

        // ZaldatixClassLoader wraps a loader and gives the same resource and class answers when
        // called directly.
        ZaldatixClassLoader zaldatix = new ZaldatixClassLoader(new AppletLoader());
        assertEquals("file data", read(zaldatix.getResourceAsStream("data.txt")));
        assertEquals(Probe.class.getName(), zaldatix.loadClass("Probe").getName());
    }
}
