package de.eq3.ccu.virtualdevice.service.internal;

/**
 * A channel of a virtual device.
 */
public class VirtualChannel extends AbstractVirtualDevice {
}
