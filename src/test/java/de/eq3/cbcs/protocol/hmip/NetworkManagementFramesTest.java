/*
 * Builds network management frames with the factory, round-trips them and checks that parsing
 * gives back the values they were built with. The backbone inclusion request carries the SGTIN, a
 * nonce, two 4-byte MICs and a one-time key. Only a few of its many arguments are asserted. The
 * exclusion request checks its addresses and its MAC security. The retrigger request is the base
 * for the error cases, which cut it short or overwrite its type byte.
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

import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.BackboneInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceExclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class NetworkManagementFramesTest {

    /**
     * A 12-byte SGTIN; the retrigger request ends with it, and the error test uses its length to
     * find the byte in front of it.
     */
    private static final byte[] SGTIN = { 0x30, 0x14, (byte) 0xF7, 0x11, (byte) 0xA0, 0x00, 0x1F, (byte) 0x98, (byte) 0xA9, (byte) 0x9A, (byte) 0x8B, (byte) 0xE2 };
    private static final byte[] NONCE = { 1, 2, 3, 4 };
    private static final byte[] OTK = { 9, 8, 7, 6, 5, 4, 3, 2 };

    @Test
    void backboneInclusionRequestParsesBackToItsValues() throws Exception {
        // The two 4-byte arrays after the nonce hold different values, so if they were swapped the
        // getMicLocalKeyJD assertion would fail.
        BackboneInclusionRequestFrame backbone = roundTrip(HomeMaticIPFrameFactory.createBackboneInclusionRequest(DEVICE, SGTIN, 1, 2, 3,
                false, true, true, false, ListenerMode.PERMANENT_LISTENER_BACKBONE, true, false, false, true, (byte) 0x03, NONCE,
                new byte[] { 1, 1, 1, 1 }, new byte[] { 2, 2, 2, 2 }, OTK));
        assertEquals(0x03, backbone.getRequestedInclusionData());
        assertTrue(backbone.isAcessController());
        assertArrayEquals(new byte[] { 2, 2, 2, 2 }, backbone.getMicLocalKeyJD());
        assertArrayEquals(OTK, backbone.getJoiningDeviceOTK());
    }

    @Test
    void exclusionRequestKeepsAddressesAndSecurity() throws Exception {
        DeviceExclusionRequestFrame exclusion = roundTrip(
                HomeMaticIPFrameFactory.createDeviceExclusionRequest(ACCESS_POINT, DEVICE, MacSecurityControl.MAC_SECURITY_ENABLED));
        assertEquals(HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_REQUEST, exclusion.getFrameType());
        // DEVICE is the second address given to the factory, and it comes back as the IP
        // destination of the parsed header.
        assertArrayEquals(DEVICE, exclusion.getHeader().getIpDestination());
        assertSame(MacSecurityControl.MAC_SECURITY_ENABLED, exclusion.getHeader().getMacSecurityControl());
    }

    @Test
    void shortOrUnknownNetworkManagementFramesTakeTheErrorPath() throws Exception {
        byte[] request = bytes(HomeMaticIPFrameFactory.createRetriggerDeviceInclusion(DEVICE, SGTIN));

        // Taking off the last SGTIN byte makes the frame too short, which gives the length
        // exception and not a payload exception.
        assertThrows(InvalidParameterLengthException.class,
                () -> HomeMaticIPFrameFactory.parseFrameData(Arrays.copyOf(request, request.length - 1)));

        // With the SGTIN last, request.length - 12 - 1 points at the byte just before it; 0x7E
        // there names no frame type.
        byte[] unknownType = request.clone();
        unknownType[request.length - SGTIN.length - 1] = 0x7E; // the network management frame type
        assertThrows(InvalidEnumValueException.class, () -> HomeMaticIPFrameFactory.parseFrameData(unknownType));
    }
}
