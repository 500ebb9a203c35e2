package de.eq3.cbcs.server.core.task.protocol;

/**
 * How a {@link SendFrameTask} currently tries to reach the destination of its frame.
 */
public enum SendFrameTaskPhase {
    /** The target interface is given or the route to the destination is known. */
    KnownRoute,
    /** The route is unknown: the frame is flooded. */
    InitialFloodingTry,
    /** Sending on the known route failed: the frame is flooded once. */
    FloodingRetry,
    /** The first flooding try of a routed frame failed: flooded once more to any router over the adapter. */
    AdapterFloodingRetry
}
