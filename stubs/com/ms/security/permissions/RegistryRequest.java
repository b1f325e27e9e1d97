/*
 * Stand-in for the old Microsoft JVM's registry access request.
 */
package com.ms.security.permissions;

import com.ms.security.ISecurityRequest;

public class RegistryRequest implements ISecurityRequest {
    public static final int READ = 1;

    public RegistryRequest(int access, String key) {
    }
}
