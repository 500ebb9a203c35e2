package de.eq3.cbcs.protocol.hmip;

import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.ACCESS_POINT;
import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.DEVICE;
import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.eq3.cbcs.protocol.hmip.application.AnswerType;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ApplicationFramesTest {

    @Test
    void shortOrUnknownApplicationFramesTakeTheErrorPath() throws Exception {
        byte[] answer = bytes(HomeMaticIPFrameFactory.createAnswer(DEVICE, ACCESS_POINT, false, (byte) 9, false, AnswerType.ACK));

        // the header parses, the payload is cut: the exception still carries the header for the NAK
        InvalidApplicationFramePayloadException cut = assertThrows(InvalidApplicationFramePayloadException.class,
                () -> HomeMaticIPFrameFactory.parseFrameData(Arrays.copyOf(answer, answer.length - 1)));
        assertArrayEquals(DEVICE, cut.getApplicationHeader().getSource());

        // unknown answer type
        byte[] unknownAnswer = answer.clone();
        unknownAnswer[unknownAnswer.length - 1] = 0x55;
        assertThrows(InvalidApplicationFramePayloadException.class, () -> HomeMaticIPFrameFactory.parseFrameData(unknownAnswer));

        // the header itself is cut
        assertThrows(de.eq3.cbcs.util.core.InvalidParameterLengthException.class,
                () -> HomeMaticIPFrameFactory.parseFrameData(Arrays.copyOf(answer, 5)));

        // unknown frame content type
        assertThrows(InvalidEnumValueException.class, () -> HomeMaticIPFrameFactory.parseFrameData(new byte[] { 0x0F, 0, 0, 1, 2, 3, 4, 5, 6 }));
    }
}
