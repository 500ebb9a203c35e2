package de.eq3.ccu.bidcos.dispatcher;

/**
 * Gets the changes of a device (hint 0: configuration, 1: links).
 */
public interface IBidCosUpdateDeviceListener {

    void updateDevice(String address, int hint);
}
