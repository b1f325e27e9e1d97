/*
 * Stand-in for the old Microsoft JVM's permission identifiers: plain named values.
 */
package com.ms.security;

public class PermissionID {
    public static final PermissionID FILEIO = new PermissionID("FILEIO");
    public static final PermissionID REGISTRY = new PermissionID("REGISTRY");
    public static final PermissionID PROPERTY = new PermissionID("PROPERTY");
    public static final PermissionID SECURITY = new PermissionID("SECURITY");

    private final String name;

    private PermissionID(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
