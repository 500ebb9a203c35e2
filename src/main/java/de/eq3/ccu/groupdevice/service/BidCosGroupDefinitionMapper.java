package de.eq3.ccu.groupdevice.service;

import java.util.ArrayList;

/**
 * Maps the BidCos group types to their definitions. The definitions belong to the BidCos service of a CCU; this
 * server ships none, so its provider lists no BidCos group definition.
 */
public final class BidCosGroupDefinitionMapper {

    private static final IBidCosGroupDefinitionProvider PROVIDER = ArrayList::new;

    private BidCosGroupDefinitionMapper() {
    }

    public static IBidCosGroupDefinitionProvider getBidCosGroupDefinitionProvider() {
        return PROVIDER;
    }
}
