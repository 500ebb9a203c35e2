package de.eq3.ccu.bidcos.dispatcher;

/**
 * Gets the addresses of the devices and channels that a BidCos interface deleted.
 */
public interface IBidCosDeleteDevicesListener {

    void deleteDevices(String[] addresses);
}
