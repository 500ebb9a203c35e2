/*
 * Checks two routing entries directly, without Vert.x. One is a subnet destination built from a
 * backbone route with a prefix length; the other is a per-destination flooding limit driven by
 * explicit timestamps.
 */
package de.eq3.cbcs.server.core.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;

import org.junit.jupiter.api.Test;

class RoutingEntriesTest {

	@Test
	void subnetEntryMatchesAddressesWithItsPrefix() {
		BackboneRouteEntry routeEntry = new BackboneRouteEntry(
				new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, new byte[] { 0x12, 0x30, 0x00 }));
		// A prefix length of 12 on 12 30 00 means the top 12 bits, 0x123, must match. So 12 3F 44
		// is inside the subnet, and 12 40 00, whose top bits are 0x124, is not.
		routeEntry.setPrefixLenght(12);
		SubnetRouteDestinationEntry subnet = new SubnetRouteDestinationEntry(routeEntry, false, new byte[] { 0x78, 0x21, 0x00 });

		assertTrue(subnet.isPartOfSubnet(new byte[] { 0x12, 0x3F, 0x44 }));
		assertFalse(subnet.isPartOfSubnet(new byte[] { 0x12, 0x40, 0x00 }));
		// Keys built from the same route entry must be equal, as map lookups by key rely on that.
		assertEquals(new SubnetRouteDestinationKey(routeEntry), new SubnetRouteDestinationKey(routeEntry));
	}

	@Test
	void floodingIsLimitedPerPeriod() {
		// Timestamps are passed in, so no clock is needed. Calls at 100_000, 100_001 and 100_002
		// are allowed and the fourth is refused; the call at 200_000 is allowed again, so the
		// limit resets within that gap.
		DestinationFloodingEntry entry = new DestinationFloodingEntry(new byte[] { 0x12, 0x34, 0x56 });
		assertTrue(entry.isFloodingAllowed(100_000));
		assertTrue(entry.isFloodingAllowed(100_001));
		assertTrue(entry.isFloodingAllowed(100_002));
		assertFalse(entry.isFloodingAllowed(100_003));
		assertTrue(entry.isFloodingAllowed(200_000));
	}

}
