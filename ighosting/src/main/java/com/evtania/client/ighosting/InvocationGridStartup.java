/*
 * Hook that build runs before event registration, given connection, logger, metadata startup bytes
 * and name.
 */
package com.evtania.client.ighosting;

import com.evtania.client.GridConnection;

import org.apache.logging.log4j.Logger;

public interface InvocationGridStartup {
    void configure(GridConnection gc, Logger l, byte [] startupData, String igName);
}
