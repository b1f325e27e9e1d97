package net.jalnero.tnc.hostcheckerimc;

import java.util.HashSet;

/*
 * Platform-specific enumeration of the ports open on this host.
 */
public interface HCPortEnum
{
    HashSet enumPorts();
}
