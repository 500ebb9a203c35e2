package de.eq3.ccu.bidcos.dispatcher;

/**
 * Gets the value events that a BidCos interface reports.
 */
public interface IBidCosEventListener {

    void event(String address, String valueKey, Object value);
}
