/*
 * Tests static helpers of ZaldatixStatic: destination checks on URLs, hostname and Base64
 * decoding, the JavaScript bridge that rewrites strings before they reach a page, reflective
 * invocation of JSObject methods, and Cookie header merging. Page is a JSObject whose every method
 * appends a line to calls and returns that line where it returns anything. Each test compares the
 * recorded list with what the helpers should have sent. unsignedApplet runs once first: it sets
 * the host and checks that isSigned is false when user.home cannot be read.
 */
package com.zaldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import netscape.javascript.JSObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class ZaldatixStaticTest {

    /** A page that records what it is asked. */
    static class Page extends JSObject {
        /**
         * Records each call in order; the expected lists depend on that order.
         */
        final List<String> calls = new ArrayList<>();

        /**
         * Returning the note lets the results of call, eval and getMember be checked too.
         */
        Object note(String s) {
            calls.add(s);
            return s;
        }

        public Object call(String name, Object[] args) { return note("call " + name + Arrays.toString(args)); }
        public Object eval(String s) { return note("eval " + s); }
        public Object getMember(String name) { return note("get " + name); }
        public void setMember(String name, Object value) { note("set " + name + "=" + value); }
        public void removeMember(String name) { note("remove " + name); }
        public void setSlot(int index, Object value) { note("slot " + index + "=" + value); }
    }

    @BeforeClass
    public static void unsignedApplet() {
        ZaldatixConst.setHost("localhost");
        Logger.setConfigurationLevel(0);
        // an unsigned applet may not read user.home
        System.setSecurityManager(new SecurityManager() {
            // Only the permission named user.home is refused; every other check passes.
            public void checkPermission(Permission p) {
                if (p.getName().equals("user.home"))
                    throw new SecurityException(p.toString());
            }
        });
        // The manager is removed in finally, so the other tests run without it even if the
        // assertion fails.
        try {
            assertFalse(ZaldatixConst.isSigned());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void checksTheDestination() throws Exception {
        // A host of _remoteHost_ and a file URL both pass. Each of the three host spellings in the
        // loop must be refused with a message that starts the same way.
        ZaldatixStatic.checkDestination(new URL("http://_remoteHost_/a"));
        ZaldatixStatic.checkDestination(new URL("file:a.txt"));
        for (String host : new String[] {"intranet", ".baW50cmFuZXQ.", ".aiovuesk0"}) {
            try {
                ZaldatixStatic.checkDestination(new URL("https://localhost/,DanaInfo=" + host + "+a"));
                fail(host);
            } catch (SecurityException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Security Exception, url host : intranet,"));
            }
        }
    }

    @Test
    public void decodesHostnames() {
        // A name without a leading dot comes back unchanged, while the others are decoded. The
        // expected strings show bytes that are not plain text as <XX> in hex.
        assertEquals("web", ZaldatixStatic.decodeHostname("web"));
        assertEquals("a.b:", ZaldatixStatic.decodeHostname(".aaAd:"));
        assertEquals("<FB><FF>", ZaldatixStatic.decodeHostname(".b-_8."));
        // A space inside the input must not stop decoding: "Q Q==" must still give "A".
        assertEquals("A", ZaldatixStatic.decodeBase64("Q Q=="));
        assertEquals("<00>a\n<FF>", ZaldatixStatic.decodeBase64("AGEK/w=="));
    }

    @Test
    public void bridgesJavaScript() throws Exception {
        Page page = new Page();
        // The expected eval below shows the script wrapped in DanaEvalStrange and single-quoted.
        // Inside it, each quote gets a backslash, the tab becomes a space, the newline becomes a
        // tab, each backslash is doubled, and ,CT=txt is dropped from the DanaInfo segment.
        ZaldatixStatic.jsEval(page, "go('a\tb\nc', \"x,DanaInfo=h,CT=txt+/y\\\\\")");
        // jsCall rewrites the args array in place: ,CT=txt is dropped from each DanaInfo segment,
        // including the percent-encoded form, and the non-string 5 passes unchanged.
        Object[] args = {"x,DanaInfo=h,CT=txt+/y,DanaInfo=h,CT=txt+/z", "p%2cDanaInfo%3dh%2cCT%3dtxt%2b", 5};
        ZaldatixStatic.jsCall(page, "f", args);
        assertEquals(Arrays.asList("x,DanaInfo=h+/y,DanaInfo=h+/z", "p%2cDanaInfo%3dh%2b", 5), Arrays.asList(args));
        // A null page yields null instead of an exception.
        assertNull(ZaldatixStatic.jsCall(null, "f", args));
        assertEquals("get title", ZaldatixStatic.jsGetMember(page, "title"));
        // Reads and writes of cookie still reach the page, as the recorded list shows.
        ZaldatixStatic.jsGetMember(page, "cookie");
        ZaldatixStatic.jsSetMember(page, "cookie", "a=1");
        ZaldatixStatic.jsSetMember(page, "title", "t");
        ZaldatixStatic.jsRemoveMember(page, "title");
        ZaldatixStatic.jsSetSlot(page, 2, page);
        assertEquals(Arrays.asList("eval eval(DanaEvalStrange('go(\\'a b\tc\\', \"x,DanaInfo=h+/y\\\\\\\\\")'))",
                "call f[x,DanaInfo=h+/y,DanaInfo=h+/z, p%2cDanaInfo%3dh%2b, 5]", "get title", "get cookie",
                "set cookie=a=1", "set title=t", "remove title", "slot 2=" + page), page.calls);
    }

    @Test
    public void invokesTheOverriddenMethods() throws Exception {
        Page page = new Page();
        // isInvokeOverridden must be true for eval and getWindow and false for setMember.
        assertTrue(ZaldatixStatic.isInvokeOverridden(JSObject.class.getMethod("eval", String.class)));
        assertTrue(ZaldatixStatic.isInvokeOverridden(JSObject.class.getMethod("getWindow", java.applet.Applet.class)));
        assertFalse(ZaldatixStatic.isInvokeOverridden(JSObject.class.getMethod("setMember", String.class, Object.class)));
        // Through invokeMethod, eval gets the same wrapping as jsEval, while getMember and
        // removeMember reach the page as plain calls.
        assertEquals("eval eval(DanaEvalStrange('1'))",
                ZaldatixStatic.invokeMethod(JSObject.class.getMethod("eval", String.class), page, new Object[] {"1"}));
        assertEquals("get x", ZaldatixStatic.invokeMethod(JSObject.class.getMethod("getMember", String.class), page, new Object[] {"x"}));
        ZaldatixStatic.invokeMethod(JSObject.class.getMethod("removeMember", String.class), page, new Object[] {"y"});
        assertEquals(Arrays.asList("eval eval(DanaEvalStrange('1'))", "get x", "remove y"), page.calls);
    }

    @Test
    public void putsTheSessionCookieFirst() throws Exception {
        // The session cookie set here is what setRequestProperty puts first in a Cookie header.
        ZaldatixConst.setCookie("DSID=s1");
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/").openConnection();
        ZaldatixStatic.setRequestProperty(c, "Cookie", "a=1");
        // When the caller's cookie lacks DSID, the session cookie goes first and the caller's
        // cookie gets the prefix DSCK:, so "a=1" becomes "DSID=s1; DSCK:a=1". A value that already
        // holds DSID is kept as is, and other headers are left untouched.
        assertEquals("DSID=s1; DSCK:a=1", c.getRequestProperty("Cookie"));
        ZaldatixStatic.setRequestProperty(c, "Cookie", "DSID=s2; a=1");
        assertEquals("DSID=s2; a=1", c.getRequestProperty("Cookie"));
        ZaldatixStatic.setRequestProperty(c, "Accept", "a=1");
        assertEquals("a=1", c.getRequestProperty("Accept"));
    }
}
