/*
 * Log helper for Linux and Solaris, placing logs in a hidden subdirectory of the home directory.
 */
package com.zaldatix;

public class LogHelperLinux extends LogHelperPureJava {

    @Override
    protected String getLogSubPath() {
	return ".juniper_networks";
    }
}
