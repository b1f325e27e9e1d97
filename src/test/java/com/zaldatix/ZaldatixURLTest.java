/*
 * Checks how ZaldatixStatic rewrites an address to pass through the gateway at localhost:443, and
 * how it reads the real host, port, protocol and file back out of a rewritten one. The real
 * address is folded into the path as a ",DanaInfo=host,Port=n,CT=type+" marker placed before the
 * last path segment. An https target gets SSL instead of a port, and a target on its scheme's
 * default port gets no Port entry. The last three tests init a ZaldatixApplet with a
 * zaldatix-archive parameter and a code base, which changes how listed archives are rewritten, and
 * destroy it afterwards.
 */
package com.zaldatix;

import static org.junit.Assert.assertEquals;

import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class ZaldatixURLTest {

    /**
     * Runs once before any test, because every expected string below is built on the gateway host
     * set here.
     */
    @BeforeClass
    public static void gateway() {
        ZaldatixConst.setHost("localhost");
        Logger.setConfigurationLevel(0);
    }

    @Test
    public void translatesToTheGatewayAndBack() throws Exception {
        URL t = ZaldatixStatic.translateURL(new URL("http://intranet:8080/docs/a.html?q=1"));
        // Trace: the path "/docs/a.html?q=1" splits after its last slash, so "/docs/" stays in
        // front and the marker, with CT=txt, goes between it and "a.html?q=1".
        assertEquals("https://localhost:443/docs/,DanaInfo=intranet,Port=8080,CT=txt+a.html?q=1", t.toString());
        assertEquals("intranet", ZaldatixStatic.getHost(t));
        assertEquals(8080, ZaldatixStatic.getPort(t));
        assertEquals("http", ZaldatixStatic.getProtocol(t));
        assertEquals("/docs/a.html?q=1", ZaldatixStatic.getFile(t));
        // Both string forms undo the rewrite and give back the exact text the address was built
        // from, port and query included.
        assertEquals("http://intranet:8080/docs/a.html?q=1", ZaldatixStatic.urlToString(t));
        assertEquals("http://intranet:8080/docs/a.html?q=1", ZaldatixStatic.urlToExternalForm(t));
        // a relative address resolves against the page's real address
        assertEquals("https://localhost:443/img/,DanaInfo=intranet,Port=8080,CT=txt+b.png",
                ZaldatixStatic.translateURL(t, "../img/b.png").toString());
        // The scheme, host and path overload: an https target gives SSL and no Port entry. For a
        // bare "/" path the tail after the marker is "/" itself, while "/x" below splits into "/"
        // and "x".
        assertEquals("https://localhost:443/,DanaInfo=web,SSL,CT=txt+/",
                ZaldatixStatic.translateURL("https", "web", "/").toString());
        assertEquals("https://localhost:443/,DanaInfo=web,Port=81,CT=txt+x",
                ZaldatixStatic.translateURL("http", "web", 81, "/x").toString());
        // For a jar: address only the inner http address is rewritten. The "!/res/x.txt" entry
        // path stays in the tail after app.jar, and urlToString restores the full jar: form.
        URL jar = ZaldatixStatic.translateURL(new URL("jar:http://intranet/lib/app.jar!/res/x.txt"));
        assertEquals("jar:https://localhost:443/lib/,DanaInfo=intranet,CT=txt+app.jar!/res/x.txt", jar.toString());
        assertEquals("jar:http://intranet/lib/app.jar!/res/x.txt", ZaldatixStatic.urlToString(jar));
        // the gateway's own addresses and local files stay as they are
        assertEquals("https://localhost:443/dana/x", ZaldatixStatic.translateURL("https://localhost:443/dana/x").toString());
        assertEquals("file:a.txt", ZaldatixStatic.translateURL(new URL("file:a.txt")).toString());
        assertEquals("file:a.txt", ZaldatixStatic.translateURL("file:a.txt").toString());
    }

    @Test
    public void decodesAPercentEncodedMarker() throws Exception {
        // The marker may arrive percent-encoded, with %2C for the comma, %3d or %3D for "=" and
        // %2b or %2B for "+", in either hex case. SSL in the marker makes the decoded scheme
        // https, and a Port entry keeps its port in the result.
        URL u = new URL("https://localhost/docs%2CDanaInfo%3dintranet%2cPort%3d8080%2cSSL%2b/a.html");
        assertEquals("https://intranet:8080/docs/a.html", ZaldatixStatic.urlToString(u));
        u = new URL("https://localhost/docs%2CDanaInfo%3Dintranet%2CSSL%2B/a.html");
        assertEquals("https://intranet/docs/a.html", ZaldatixStatic.urlToString(u));
    }

    /** url translated while an applet with this zaldatix-archive parameter and a code base is on the page. */
    static String translated(String archives, String url) throws Exception {
        // A new applet on each call, so the archive list of one test never reaches another.
        ZaldatixApplet applet = new ZaldatixApplet();
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("zaldatix-archive", archives);
            applet.init(params);
            URL codeBase = new URL("https://localhost/base/");
            applet.setStub((AppletStub) Proxy.newProxyInstance(null, new Class[] {AppletStub.class},
                    (p, m, a) -> m.getName().equals("getCodeBase") ? codeBase : null));
            return ZaldatixStatic.translateURL(new URL(url)).toString();
        } finally {
            // Runs even when translation throws, so the applet is always destroyed.
            applet.destroy();
        }
    }

    @Test
    public void rebasesAListedArchiveOnTheCodeBase() throws Exception {
        // With lib/app.jar listed, an address whose file is that archive is moved onto the code
        // base with only the archive's name. This happens with or without the jar: prefix, and the
        // "!/res/x.txt" entry is kept.
        assertEquals("jar:https://localhost/base/app.jar!/res/x.txt",
                translated("lib/app.jar", "jar:http://intranet/lib/app.jar!/res/x.txt"));
        assertEquals("https://localhost/base/app.jar!/res/x.txt",
                translated("lib/app.jar", "http://intranet/lib/app.jar!/res/x.txt"));
    }

    @Test
    public void placesAnArchiveListedWithItsAddressThere() throws Exception {
        // An archive listed with its full address is placed at that listed address, not at the
        // code base, and is not routed through the gateway.
        assertEquals("jar:http://apps.example/dir/extra.jar!/res/x.gif",
                translated("http://apps.example/dir/extra.jar", "jar:http://apps.example/base/extra.jar!/res/x.gif"));
    }

    @Test
    public void marksEveryListedArchiveAsJava() throws Exception {
        // Here the address is neither jar: nor carries a "!" entry, so it is still routed through
        // the gateway, but as a listed archive it gets CT=java instead of CT=txt. The parameter
        // holds a comma-separated list of two archives.
        assertEquals("https://localhost:443/base/,DanaInfo=apps.example,CT=java+tools.jar",
                translated("tools.jar,lib/more.jar", "http://apps.example/base/tools.jar"));
    }
}
