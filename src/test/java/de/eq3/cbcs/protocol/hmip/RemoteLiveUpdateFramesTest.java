/*
 * Tests the remote live update frames. The init and data part frames round-trip through the
 * factory, and their fields are checked. A status event frame is assembled by hand from the bytes
 * of an end frame: the type byte is rewritten, and the event code, the SGTIN and the bootloader
 * version are appended. The error cases cut the init frame short, give the end frame an unknown
 * type, or take away its type byte entirely.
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

import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateDataPartFrame;
import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateInitFrame;
import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateStatusEventCode;
import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateStatusEventFrame;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RemoteLiveUpdateFramesTest {

    private static final byte[] SGTIN = { 0x30, 0x14, (byte) 0xF7, 0x11, (byte) 0xA0, 0x00, 0x1F, (byte) 0x98, (byte) 0xA9, (byte) 0x9A, (byte) 0x8B, (byte) 0xE2 };

    @Test
    void initAndDataFramesParseBackToTheirValues() throws Exception {
        RemoteLiveUpdateInitFrame init = roundTrip(
                HomeMaticIPFrameFactory.createRemoteLiveUpdateInitFrame(ACCESS_POINT, DEVICE, (byte) 1, 600, 1, 4, 12, SGTIN));
        assertEquals(HomeMaticIPFrameType.HMIP_APP_REMOTE_LIVE_UPDATE_INIT, init.getFrameType());
        assertEquals(600, init.getTimeout());
        assertEquals(4, init.getFirmwareVersionMinor());
        assertEquals(12, init.getFirmwareVersionPatch());
        assertArrayEquals(SGTIN, init.getDeviceUnderUpdateSgtin());

        RemoteLiveUpdateDataPartFrame part = roundTrip(
                HomeMaticIPFrameFactory.createRemoteLiveUpdateDataPartFrame(ACCESS_POINT, DEVICE, (byte) 2, new byte[] { 1, 2, 3, 4, 5 }));
        assertEquals(HomeMaticIPFrameType.HMIP_APP_REMOTE_LIVE_UPDATE_DATA_PART, part.getFrameType());
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, part.getDataPart());
    }

    @Test
    void statusEventOfAnAbortCarriesSgtinAndBootloaderVersion() throws Exception {
        // The end frame's last byte is its type byte, which the status event below overwrites and
        // then builds on.
        byte[] end = bytes(HomeMaticIPFrameFactory.createRemoteLiveUpdateEndFrame(DEVICE, ACCESS_POINT, (byte) 3));
        // The array grows by 1 event code byte, the 12 SGTIN bytes and 3 bootloader version bytes;
        // with n end bytes it holds n + 16 bytes.
        byte[] event = Arrays.copyOf(end, end.length + 1 + SGTIN.length + 3);
        event[end.length - 1] = 0x03; // status event
        // The event code sits right after the type byte, the SGTIN from end.length + 1, and the
        // bootloader version from end.length + 13.
        event[end.length] = RemoteLiveUpdateStatusEventCode.UPDATE_ABORT.getValue();
        System.arraycopy(SGTIN, 0, event, end.length + 1, SGTIN.length);
        System.arraycopy(new byte[] { 1, 2, 3 }, 0, event, end.length + 1 + SGTIN.length, 3);

        RemoteLiveUpdateStatusEventFrame parsed = (RemoteLiveUpdateStatusEventFrame) HomeMaticIPFrameFactory.parseFrameData(event);

        assertSame(RemoteLiveUpdateStatusEventCode.UPDATE_ABORT, parsed.getStatusEventCode());
        assertArrayEquals(SGTIN, parsed.getDeviceUnderUpdateSgtin());
        assertArrayEquals(new byte[] { 1, 2, 3 }, parsed.getBootloaderVersion());
    }

    @Test
    void shortOrUnknownRemoteLiveUpdateFramesTakeTheErrorPath() throws Exception {
        byte[] init = bytes(HomeMaticIPFrameFactory.createRemoteLiveUpdateInitFrame(ACCESS_POINT, DEVICE, (byte) 1, 600, 1, 4, 12, SGTIN));
        // The header is intact and only the init payload is one byte short, so the application
        // payload exception comes back.
        assertThrows(InvalidApplicationFramePayloadException.class,
                () -> HomeMaticIPFrameFactory.parseFrameData(Arrays.copyOf(init, init.length - 1)));

        byte[] end = bytes(HomeMaticIPFrameFactory.createRemoteLiveUpdateEndFrame(DEVICE, ACCESS_POINT, (byte) 3));
        byte[] unknownType = end.clone();
        // 0x0E in the type byte matches no live update frame type, so parsing fails at the enum.
        unknownType[end.length - 1] = 0x0E;
        assertThrows(InvalidEnumValueException.class, () -> HomeMaticIPFrameFactory.parseFrameData(unknownType));

        // Without its type byte the end frame has nothing to read after the header, which the
        // parser reports as a length exception.
        byte[] noPayload = Arrays.copyOf(end, end.length - 1);
        assertThrows(InvalidParameterLengthException.class, () -> HomeMaticIPFrameFactory.parseFrameData(noPayload));
    }
}
