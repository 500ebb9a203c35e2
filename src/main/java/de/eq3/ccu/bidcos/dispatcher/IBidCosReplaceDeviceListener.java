package de.eq3.ccu.bidcos.dispatcher;

/**
 * Gets the replacement of a device by another one.
 */
public interface IBidCosReplaceDeviceListener {

    void replaceDevice(String oldDevice, String newDevice);
}
