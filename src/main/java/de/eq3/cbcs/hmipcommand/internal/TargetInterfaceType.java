package de.eq3.cbcs.hmipcommand.internal;

/**
 * Interface a frame is sent on: the radio adapter, the LAN backbone, or whichever reaches the destination.
 */
public enum TargetInterfaceType {
    ADAPTER,
    BACKBONE,
    ANY
}
