package de.eq3.ccu.bidcos.dispatcher;

/**
 * Gets the addresses of the devices that were taught in again.
 */
public interface IBidCosReaddedDeviceListener {

    void readdedDevice(String[] addresses);
}
