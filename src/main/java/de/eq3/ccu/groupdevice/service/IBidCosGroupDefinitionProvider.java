package de.eq3.ccu.groupdevice.service;

import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinition;

import java.util.List;

/**
 * Provides the definitions of the BidCos group types: their virtual devices and how these map to the members.
 */
public interface IBidCosGroupDefinitionProvider {

    List<BidCosGroupDefinition> getAllBidCosGroupDefinitions();
}
