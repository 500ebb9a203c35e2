/*
 * Checks that the frame factory turns application frames back into what it built, and that
 * malformed bytes end in the right exception. Frames are built with the factory or by hand and
 * turned into bytes with the shared helpers. They are then parsed either directly or through
 * roundTrip. The error test derives every bad input from one valid answer, either by cutting it
 * short or by overwriting one byte. Which exception comes back depends on the layer the change
 * hits: the header, the content type or the payload.
 */
package de.eq3.cbcs.protocol.hmip;

import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.ACCESS_POINT;
import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.DEVICE;
import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.bytes;
import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.roundTrip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.eq3.cbcs.protocol.hmip.application.AnswerType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.StatusData;
import de.eq3.cbcs.protocol.hmip.application.StatusDataType;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ApplicationFramesTest {

    @Test
    void shortOrUnknownApplicationFramesTakeTheErrorPath() throws Exception {
        // A valid ACK from the device to the access point; the cases below derive each bad input
        // from these bytes, taking off the last byte or overwriting it.
        byte[] answer = bytes(HomeMaticIPFrameFactory.createAnswer(DEVICE, ACCESS_POINT, false, (byte) 9, false, AnswerType.ACK));

        // the header parses, the payload is cut: the exception still carries the header for the NAK
        InvalidApplicationFramePayloadException cut = assertThrows(InvalidApplicationFramePayloadException.class,
                () -> HomeMaticIPFrameFactory.parseFrameData(Arrays.copyOf(answer, answer.length - 1)));
        assertArrayEquals(DEVICE, cut.getApplicationHeader().getSource());

        // unknown answer type
        byte[] unknownAnswer = answer.clone();
        // Only the last byte changes and the header stays intact, so the parser fails at the
        // payload and not at the header or the content type.
        unknownAnswer[unknownAnswer.length - 1] = 0x55;
        assertThrows(InvalidApplicationFramePayloadException.class, () -> HomeMaticIPFrameFactory.parseFrameData(unknownAnswer));

        // the header itself is cut
        assertThrows(de.eq3.cbcs.util.core.InvalidParameterLengthException.class,
                () -> HomeMaticIPFrameFactory.parseFrameData(Arrays.copyOf(answer, 5)));

        // unknown frame content type
        assertThrows(InvalidEnumValueException.class, () -> HomeMaticIPFrameFactory.parseFrameData(new byte[] { 0x0F, 0, 0, 1, 2, 3, 4, 5, 6 }));
    }

    @Test
    void statusExtensionsAndTheUpdateCommandParseAsTheyWereBuilt() throws Exception {
        StatusFrame status = new StatusFrame(new ApplicationHeader(DEVICE, ACCESS_POINT, false, false, ApplicationFrameType.STATUS, (byte) 5));
        // A single EXTENSION entry with an empty data array, so the parser has to accept a status
        // entry that carries no data bytes.
        status.getStatusData().add(new StatusData((byte) 1, StatusDataType.EXTENSION, 1, new byte[0]));
        StatusFrame parsed = roundTrip(status);
        assertEquals(StatusDataType.EXTENSION, parsed.getStatusData().get(0).getType());

        // the image MAC of the do update command comes back as it went out
        byte[] doUpdate = bytes(HomeMaticIPFrameFactory.createOtauDoUpdateCommandFrame(ACCESS_POINT, DEVICE, false, (byte) 7,
                new byte[] { (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD }, ListenerMode.PERMANENT_LISTENER));
        // Compares the whole byte arrays, so every field of the command has to survive the parse
        // and rebuild, not only the image MAC.
        assertArrayEquals(doUpdate, bytes(HomeMaticIPFrameFactory.parseFrameData(doUpdate)));
    }
}
