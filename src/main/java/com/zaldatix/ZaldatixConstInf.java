package com.zaldatix;

/**
 * Connection settings handed in by the caller of the library through ZaldatixConst.setDelegate.
 */
public interface ZaldatixConstInf
{
    String getProtocol();

    int getLoaderId();

    boolean hasSocket();

    void setStatus(String status);

    String getName();
}
