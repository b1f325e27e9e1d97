package net.jalnero.tnc.interfaces;

import org.trustedcomputinggroup.tnc.ifimc.TNCC;

/**
 * A TNC client that also takes the log entries of its IMCs.
 */
public interface JuniperTNCC extends TNCC
{
    void logError(String message);

    void logNormal(String message);
}
