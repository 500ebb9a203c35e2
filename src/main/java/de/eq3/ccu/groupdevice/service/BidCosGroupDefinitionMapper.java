package de.eq3.ccu.groupdevice.service;

import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinitionProvider;

/**
 * Maps the BidCos group types to their definitions: one provider serves GroupDeviceHandler and the BidCos group
 * service.
 */
public final class BidCosGroupDefinitionMapper {

    private static final BidCosGroupDefinitionProvider PROVIDER = new BidCosGroupDefinitionProvider();

    private BidCosGroupDefinitionMapper() {
    }

    public static BidCosGroupDefinitionProvider getBidCosGroupDefinitionProvider() {
        return PROVIDER;
    }
}
