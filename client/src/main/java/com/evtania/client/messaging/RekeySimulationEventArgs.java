package com.evtania.client.messaging;

/**
 * An object which provides information to be used for simulating
 * during a repartitioning event.
 */
public class RekeySimulationEventArgs {
}
