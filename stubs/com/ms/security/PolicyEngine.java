/*
 * Stand-in for the old Microsoft JVM's policy engine. This JVM has no such policy: every
 * permission is granted, so each check returns normally.
 */
package com.ms.security;

public class PolicyEngine {

    public static void assertPermission(PermissionID id) {
    }

    public static void checkPermission(ISecurityRequest request) {
    }

    public static void checkCallersPermission(PermissionID id, Class[] callers) {
    }
}
