/*
 * Tests BackboneHeader on its own, without the frame factory. A secured header is built field by
 * field and parsed back, and the test checks every field and the index where the payload begins.
 * The security control is never set directly; the parsed header must still report security as
 * enabled after the security number and the MAC integrity code were set. The error test cuts an
 * unsecured control header short, or gives it an unknown content type.
 */
package de.eq3.cbcs.protocol.hmip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.eq3.cbcs.protocol.hmip.backbone.BackboneFrameContentType;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneHeader;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneSecurityControl;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BackboneFramesTest {

    /**
     * The ROUTER and ACCESS_POINT addresses here differ from the shared test addresses; DEVICE is
     * the same.
     */
    private static final byte[] ROUTER = { (byte) 0xB0, 0x00, 0x01 };
    private static final byte[] ACCESS_POINT = { (byte) 0xB0, 0x00, 0x02 };
    private static final byte[] DEVICE = { 0x01, 0x23, 0x45 };

    @Test
    void securedHeaderParsesBackWithItsSecurityFields() throws Exception {
        BackboneHeader header = new BackboneHeader();
        header.setFrameContentType(BackboneFrameContentType.HM_IP_BACKBONE_ROUTE_MANAGEMENT);
        header.setLocalHopLimit((byte) 1);
        header.setDestination(ROUTER);
        header.setSource(ACCESS_POINT);
        // A security number of 0x0102030405 padded to 8 bytes; the assertion reads it back as a
        // long of the same width.
        header.setBackboneSecurityNumber(ByteArrayUtils.getBytes(0x0102030405L, 8));
        header.setMacIntegrityCode(new byte[] { 8, 7, 6, 5, 4, 3, 2, 1 });
        ByteBuffer frame = header.getUnencryptedHeaderData();
        // Two bytes are appended after the header in the same buffer, so the parser sees payload
        // after the header, and getUsedData returns the header and those bytes together.
        frame.put(new byte[] { 0x09, 0x55 });

        BackboneHeader parsed = new BackboneHeader();
        int payloadIndex = parsed.parseBytes(ByteArrayUtils.getUsedData(frame));

        // parseBytes returns the index of the first payload byte: the secured header takes 25
        // bytes, so the two appended bytes sit at 25 and 26.
        assertEquals(25, payloadIndex);
        assertSame(BackboneSecurityControl.BACKBONE_SECURITY_ENABLED, parsed.getBackboneSecurityControl());
        assertSame(BackboneFrameContentType.HM_IP_BACKBONE_ROUTE_MANAGEMENT, parsed.getFrameContentType());
        assertArrayEquals(ROUTER, parsed.getDestination());
        assertArrayEquals(ACCESS_POINT, parsed.getSource());
        assertEquals(0x0102030405L, ByteArrayUtils.readLong(parsed.getBackboneSecurityNumber(), 0, 8));
        assertArrayEquals(new byte[] { 8, 7, 6, 5, 4, 3, 2, 1 }, parsed.getMacIntegrityCode());
        assertEquals(1, parsed.getLocalHopLimit());
    }

    @Test
    void shortOrUnknownBackboneFramesTakeTheErrorPath() throws Exception {
        BackboneHeader header = new BackboneHeader();
        header.setFrameContentType(BackboneFrameContentType.HM_IP_BACKBONE_CONTROL);
        header.setDestination(ROUTER);
        header.setSource(ACCESS_POINT);
        // An unsecured control header without payload; the 12-byte copy below is too short for the
        // parser and ends in a length exception.
        byte[] data = ByteArrayUtils.getUsedData(header.getRawHeaderData());

        assertThrows(InvalidParameterLengthException.class, () -> new BackboneHeader().parseBytes(Arrays.copyOf(data, 12)));
        byte[] unknownContent = data.clone();
        // Byte 1 holds the content type; 0x0F matches no enum member, so the enum exception comes
        // before any length check fails.
        unknownContent[1] = 0x0F;
        assertThrows(InvalidEnumValueException.class, () -> new BackboneHeader().parseBytes(unknownContent));
    }
}
