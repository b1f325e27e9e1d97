/*
 * Windows log helper whose home-relative path depends on version: Vista through 8 use
 * AppData/Local, older versions Application Data.
 */
package com.zaldatix;

public class LogHelperWinSun extends LogHelperPureJava
{
    @Override
    protected String getLogSubPath() {
	if (Util.isVista() || Util.isWindows7() || Util.isWindows8()) {
	    return "AppData/Local/Temp/Low/Juniper Networks";
	}
	else {
	return "Application Data/Juniper Networks";
	}
    }
}
