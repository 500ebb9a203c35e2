package de.eq3.ccu.virtualdevice.service.internal.bidcos;

/**
 * Learns the status values (event) and configuration values (config) of the physical BidCos devices.
 */
public interface IBidCosStatusAndConfigChangedListener {

    void event(String address, String valueKey, Object value);

    void config(String address, String valueKey, Object value);
}
