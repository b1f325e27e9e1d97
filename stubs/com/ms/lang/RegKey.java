/*
 * Stand-in for the old Microsoft JVM's registry key. There is no registry here: the values
 * are held in memory, put there by a caller with putValue, and read back by the getters.
 */
package com.ms.lang;

import java.util.Hashtable;

public class RegKey {
    public static final int USER_ROOT = 1;
    public static final int KEYOPEN_READ = 1;

    private static final Hashtable<String, Hashtable<String, Object>> keys = new Hashtable<>();

    private final Hashtable<String, Object> values;

    public RegKey(int root, String subKey, int access) {
        values = table(root, subKey);
    }

    public static void putValue(int root, String subKey, String name, Object value) {
        table(root, subKey).put(name, value);
    }

    private static Hashtable<String, Object> table(int root, String subKey) {
        return keys.computeIfAbsent(root + "\\" + subKey, k -> new Hashtable<>());
    }

    public String getStringValue(String name) {
        return (String) values.get(name);
    }

    public String getStringValue(String name, String defValue) {
        String value = getStringValue(name);
        return value != null ? value : defValue;
    }

    public int getIntValue(String name) {
        return getIntValue(name, 0);
    }

    public int getIntValue(String name, int defValue) {
        Integer value = (Integer) values.get(name);
        return value != null ? value : defValue;
    }

    public byte[] getBinaryValue(String name) {
        return (byte[]) values.get(name);
    }

    /**
     * close does nothing in this stub, while the Microsoft JVM's RegKey releases the registry key
     * it opened.
     */
    public void close() {
    }
}
