/*
 * Stand-in for the old Microsoft JVM's permission request type.
 */
package com.ms.security;

public interface ISecurityRequest {
}
