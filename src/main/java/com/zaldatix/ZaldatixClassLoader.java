/*
 * A class loader that, when logging is on, logs each resource or class lookup and then hands it to
 * ZaldatixStatic's static methods along with the loader given at construction. All three
 * overridden entry points go through ZaldatixStatic and not through ClassLoader's own lookup.
 */
package com.zaldatix;

import java.io.InputStream;
import java.net.URL;

public class ZaldatixClassLoader extends ClassLoader {   
    /**
     * This loader is passed to every ZaldatixStatic call; it is not given to the ClassLoader super
     * constructor.
     */
    private ClassLoader parent;

    public ZaldatixClassLoader(ClassLoader parent) {
        this.parent=parent;
    }

    public URL getResource(String name) {
        if (Logger.isLogging()) {
            Logger.log("src/ZaldatixClassLoader.java", 19, Logger.Info, "getResource called with " + name);
        }

        return ZaldatixStatic.getResource(parent, name);
    }
 
    public InputStream getResourceAsStream(String name) {
        if (Logger.isLogging()) {
            Logger.log("src/ZaldatixClassLoader.java", 25, Logger.Info, "getResourceAsStream called with " + name);
        }

        return ZaldatixStatic.getResourceAsStreamImpl(parent, name, false);
    }

    
    public Class loadClass(String name) throws ClassNotFoundException {
        if (Logger.isLogging()) {
            Logger.log("src/ZaldatixClassLoader.java", 32, Logger.Info, "loadClass called with " + name);
        }

        return ZaldatixStatic.loadClass(parent, name);
    }
}
