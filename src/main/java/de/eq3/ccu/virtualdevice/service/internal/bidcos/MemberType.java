package de.eq3.ccu.virtualdevice.service.internal.bidcos;

/**
 * A BidCos device type that a parameter of a virtual channel maps to (e.g. "HM-CC-RT-DN").
 */
public class MemberType {

    private final String id;

    public MemberType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
