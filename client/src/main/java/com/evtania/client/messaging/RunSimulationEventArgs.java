package com.evtania.client.messaging;

/**
 * An object which provides information to be used for driving a
 * simulation.
 */
public class RunSimulationEventArgs {
    /**
     * All times are in microseconds. Per the getter docs, this starts at zero and grows by the
     * iteration size each iteration. With a size of 1,000,000 (one second), the third iteration
     * sees 2,000,000.
     */
    private long _curSimulationTime;
    private long _iterationSize;
    /**
     * Stored as an unchecked bitmask. No flag combination is rejected.
     */
    private long _simulationFlags;

    /**
     * Creates and initializes a <code>RunSimulationEventArgs</code> object for an invocation request.
     *
     * @param cur - The current elapsed simulation time, in microseconds.
     * @param size - The size of the iteration interval, in microseconds.
     * @param flags - One of the following values <code>RunSimulationFlags</code>: None, IsReplayMode,
     * IsSimulatingLostStatsData, IsSimulatingStatsUpdateLatency,
     * IsSimulatingMethodInvocationLatency, IsSimulatingReplicationLatency.
     */
    public RunSimulationEventArgs(long cur, long size, long flags) {
        // Values are stored without validation, so negative times are accepted as given.
        _curSimulationTime = cur;
        _iterationSize = size;
        _simulationFlags = flags;
    }

    /**
     * Gets the current iteration's simulation state. This value is zero when the simulation starts,
     * and is advanced by the iteration size for each iteration.
     *
     * @return The current simulation time, in microseconds.
     */
    public long getCurSimulationTime() {
        return _curSimulationTime;
    }

    /**
     * Gets the time span used for the current interval. The size of each interval is controlled
     * by the simulation's master driver.
     *
     * @return The current iteration's time span, in microseconds.
     */
    public long getIterationSize() {
        return _iterationSize;
    }

    /**
     * Gets current flags for the simulation.
     *
     * @return Bitmask of current iteration's simulation flags.
     */
    public long getSimulationFlags() {
        return _simulationFlags;
    }
}
