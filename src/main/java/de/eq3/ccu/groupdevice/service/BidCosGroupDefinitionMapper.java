package de.eq3.ccu.groupdevice.service;

import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinition;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the BidCos group definitions of this CCU. This server ships none: BidCos groups need the BidCos
 * service of a CCU, so the provider lists the definitions added at run time.
 */
public final class BidCosGroupDefinitionMapper {

    private static final List<BidCosGroupDefinition> DEFINITIONS = new CopyOnWriteArrayList<>();

    private static final IBidCosGroupDefinitionProvider PROVIDER = () -> DEFINITIONS;

    private BidCosGroupDefinitionMapper() {
    }

    public static IBidCosGroupDefinitionProvider getBidCosGroupDefinitionProvider() {
        return PROVIDER;
    }
}
