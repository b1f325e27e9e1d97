/*
 * Stand-in for the browser's LiveConnect JSObject (the page an applet runs in).
 * There is no browser here: getWindow answers "no page" (null); a caller that has a
 * page object hands in its own subclass.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

    public abstract Object call(String methodName, Object[] args);

    public abstract Object eval(String s);

    public abstract Object getMember(String name);

    public abstract void setMember(String name, Object value);

    public abstract void removeMember(String name);

    public abstract void setSlot(int index, Object value);

    /**
     * Always null here, while LiveConnect returns the applet page's window object.
     */
    public static JSObject getWindow(Applet applet) {
        return null;
    }
}
