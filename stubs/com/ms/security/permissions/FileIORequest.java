/*
 * Stand-in for the old Microsoft JVM's file access request.
 */
package com.ms.security.permissions;

import com.ms.security.ISecurityRequest;

public class FileIORequest implements ISecurityRequest {
    public static final int READ = 1;
    public static final int WRITE = 2;

    public FileIORequest(int access, String path) {
    }
}
