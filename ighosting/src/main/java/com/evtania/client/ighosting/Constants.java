/*
 * Name of the invoke-once operation that build registers WaitForIgReadyHandler under.
 */
package com.evtania.client.ighosting;

class Constants {
	static String WAIT_FOR_IG_READY = "__Invocation Grid Ready__";
}
