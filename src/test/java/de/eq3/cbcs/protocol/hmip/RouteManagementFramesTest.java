/*
 * Tests route management frames. A route response and a routed routing table request round-trip
 * and keep their routes and addresses. A version 1 response is built by hand: a header's command
 * byte is rewritten and one backbone route entry is appended. The error test cuts a route response
 * short, or puts an unknown command into it.
 */
package de.eq3.cbcs.protocol.hmip;

import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.ACCESS_POINT;
import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.DEVICE;
import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.bytes;
import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.roundTrip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementCommandType;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementResponseFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteResponse;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteResponseFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableRequestFrame;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RouteManagementFramesTest {

    /**
     * A device address that the route response below names as the next hop.
     */
    private static final byte[] ROUTER = { 0x03, 0x00, 0x01 };

    @Test
    void routeResponseParsesBackToItsRoutes() throws Exception {
        // A route response to the all-routers multicast address with a local hop limit of 1, which
        // the parsed header must report again.
        RouteManagementHeader header = new RouteManagementHeader(ACCESS_POINT, MacHeader.MULTICAST_ADDRESS_ALL_ROUTERS,
                RouteManagementCommandType.ROUTE_RESPONSE);
        header.setLocalHopLimit((byte) 1);
        RouteResponse route = new RouteResponse();
        route.setIpDestinationAddress(new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, DEVICE));
        route.setNextHopAddress(new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, ROUTER));
        // After the round trip 0x43 reads back as isRouter true and TRIPLE_BURST_LISTENER, so this
        // one byte carries both properties.
        route.setOperationMode((byte) 0x43);
        // The valid flag is set on its own and checked after parsing as well.
        route.setOperationModeValid(true);
        route.setDistance((byte) 2);
        RouteResponseFrame frame = new RouteResponseFrame(header);
        frame.getRouteResponses().add(route);

        RouteResponseFrame parsed = roundTrip(frame);

        assertEquals(HomeMaticIPFrameType.HMIP_RM_ROUTE_RESPONSE, parsed.getFrameType());
        assertEquals(1, parsed.getHeader().getLocalHopLimit());
        RouteResponse parsedRoute = parsed.getRouteResponses().get(0);
        assertArrayEquals(DEVICE, parsedRoute.getIpDestinationAddress().getAddress());
        assertArrayEquals(ROUTER, parsedRoute.getNextHopAddress().getAddress());
        assertTrue(parsedRoute.isRouter());
        assertSame(ListenerMode.TRIPLE_BURST_LISTENER, parsedRoute.getListenerMode());
        assertEquals(2, parsedRoute.getDistance());
        assertTrue(parsedRoute.isOperationModeValid());
    }

    @Test
    void routedRoutingTableRequestKeepsItsIpAddresses() throws Exception {
        RouteManagementHeader header = new RouteManagementHeader(ACCESS_POINT, ROUTER, RouteManagementCommandType.ROUTING_TABLE_REQUEST);
        // The IP destination differs from the MAC destination, which is the router; the IP source
        // is never set and reads back as the access point.
        header.setIPDestination(DEVICE);
        header.setIpAddressExtensionControl(IPAddressExtensionControl.FIRST_ROUTED);

        IHomeMaticIPFrame parsed = roundTrip(new RoutingTableRequestFrame(header));

        assertEquals(HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_REQUEST, parsed.getFrameType());
        assertArrayEquals(ROUTER, parsed.getHeader().getDestination());
        assertArrayEquals(DEVICE, parsed.getHeader().getIpDestination());
        assertArrayEquals(ACCESS_POINT, parsed.getHeader().getIpSource());
    }

    @Test
    void versionOneResponseCarriesBackboneRouteEntries() throws Exception {
        RouteManagementHeader header = new RouteManagementHeader(ROUTER, ACCESS_POINT, RouteManagementCommandType.ROUTE_REQUEST);
        // A MacFrame with no payload, so the last byte of data is the route management command
        // byte that the next line rewrites.
        byte[] data = bytes(new MacFrame(header));
        data[data.length - 1] = 0x09; // protocol version 1, command RESPONSE
        BackboneRouteEntry entry = new BackboneRouteEntry(DEVICE, false, -70, (byte) 0);
        entry.setOperationModeValid(true);
        // 20 bytes leave room for the entry; only payload.position() bytes, the ones the entry
        // wrote, are appended after the header.
        java.nio.ByteBuffer payload = java.nio.ByteBuffer.allocate(20);
        entry.addToBuffer(payload);
        // The frame is the header bytes followed by exactly the bytes the entry wrote.
        byte[] frameData = Arrays.copyOf(data, data.length + payload.position());
        System.arraycopy(payload.array(), 0, frameData, data.length, payload.position());

        RouteManagementResponseFrame parsed = (RouteManagementResponseFrame) HomeMaticIPFrameFactory.parseFrameData(frameData);

        assertEquals(HomeMaticIPFrameType.HMIP_ROUTE_MANAGEMENT_RESPONSE, parsed.getFrameType());
        assertEquals(1, parsed.getBackboneRouteEntries().size());
        assertArrayEquals(DEVICE, parsed.getBackboneRouteEntries().get(0).getIpDestinationPrefix().getAddress());
        assertEquals(-70, parsed.getBackboneRouteEntries().get(0).getRssi());
    }

    @Test
    void shortOrUnknownRouteManagementFramesTakeTheErrorPath() throws Exception {
        RouteManagementHeader header = new RouteManagementHeader(ACCESS_POINT, ROUTER, RouteManagementCommandType.ROUTE_RESPONSE);
        RouteResponse route = new RouteResponse();
        route.setIpDestinationAddress(new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, DEVICE));
        route.setNextHopAddress(new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, ROUTER));
        RouteResponseFrame frame = new RouteResponseFrame(header);
        frame.getRouteResponses().add(route);
        byte[] data = bytes(frame);

        // The route response is one byte short, which the parser reports as a length exception.
        assertThrows(InvalidParameterLengthException.class, () -> HomeMaticIPFrameFactory.parseFrameData(Arrays.copyOf(data, data.length - 1)));

        // In these bytes the command byte sits 9 from the end, with the 8 bytes of the route
        // response after it.
        byte[] unknownCommand = data.clone();
        unknownCommand[data.length - 9] = 0x07; // version 0, command 7
        assertThrows(InvalidEnumValueException.class, () -> HomeMaticIPFrameFactory.parseFrameData(unknownCommand));
    }
}
