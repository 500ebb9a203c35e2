package de.eq3.cbcs.protocol.hmip;

import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.ACCESS_POINT;
import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.DEVICE;
import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.bytes;
import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.roundTrip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.protocol.hmip.application.AnswerFrame;
import de.eq3.cbcs.protocol.hmip.application.AnswerType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionActionType;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionData;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionDataType;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionTime;
import de.eq3.cbcs.protocol.hmip.application.LevelCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusData;
import de.eq3.cbcs.protocol.hmip.application.StatusDataType;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ApplicationFramesTest {

    @Test
    void statusFrameParsesBackToItsValues() throws Exception {
        StatusFrame status = new StatusFrame(new ApplicationHeader(DEVICE, ACCESS_POINT, false, false, ApplicationFrameType.STATUS, (byte) 7));
        status.setLowBat(true);
        status.setRssiValue((byte) -60);
        status.setStatusData(new ArrayList<>(Arrays.asList(
                new StatusData((byte) 1, StatusDataType.LEVEL, 1, new byte[] { (byte) 0xC8 }),
                new StatusData((byte) 2, StatusDataType.TEMPERATURE, 1, new byte[] { 0x00, (byte) 0xD2 }))));

        StatusFrame parsed = roundTrip(status);

        assertEquals(HomeMaticIPFrameType.HMIP_APP_STATUS, parsed.getFrameType());
        ApplicationHeader header = (ApplicationHeader) parsed.getHeader();
        assertArrayEquals(DEVICE, header.getSource());
        assertArrayEquals(ACCESS_POINT, header.getDestination());
        assertEquals(7, header.getApplicationSequencenumber());
        assertSame(MacSecurityControl.MAC_SECURITY_ENABLED, header.getMacSecurityControl());
        assertTrue(parsed.isLowBat());
        assertEquals((byte) -60, parsed.getRssiValue());
        assertEquals(2, parsed.getStatusData().size());
        assertSame(StatusDataType.TEMPERATURE, parsed.getStatusData().get(1).getType());
        assertArrayEquals(new byte[] { 0x00, (byte) 0xD2 }, parsed.getStatusData().get(1).getValueData());
    }

    @Test
    void directExecutionCommandsParseBackToTheirValues() throws Exception {
        DirectExecutionCommandFrame start = HomeMaticIPFrameFactory.createDirectExecutionExecutionStartCommand(ACCESS_POINT, DEVICE,
                true, false, (byte) 3, (byte) 4, (byte) 0x64, new DirectExecutionTime((byte) 2, 150));
        start.setOnTime(new DirectExecutionTime((byte) 0, 5));

        DirectExecutionCommandFrame parsedStart = roundTrip(start);
        assertSame(DirectExecutionActionType.EXECUTION_START, parsedStart.getActionType());
        assertEquals(4, parsedStart.getChannelNumber());
        assertEquals(0x64, parsedStart.getLevel());
        assertArrayEquals(new DirectExecutionTime((byte) 2, 150).getRawData(), parsedStart.getTimeSpan().getRawData());
        assertEquals(5, parsedStart.getOnTime().getFactor());
        assertTrue(((ApplicationHeader) parsedStart.getHeader()).isApplicationResponseRequested());

        DirectExecutionCommandFrame specific = HomeMaticIPFrameFactory.createDirectExecutionCommand(ACCESS_POINT, DEVICE, true, false,
                (byte) 5, (byte) 1, DirectExecutionActionType.THERMOSTATIC_RADIATOR_VALVE);
        specific.getDeviceSpecificData().add(new DirectExecutionData(DirectExecutionDataType.TEMPERATURE_SET_POINT, new byte[] { 0x2A }));
        specific.getDeviceSpecificData().add(new DirectExecutionData(DirectExecutionDataType.DURATION, new byte[] { 0x40, 0x10 }));

        DirectExecutionCommandFrame parsedSpecific = roundTrip(specific);
        assertSame(DirectExecutionActionType.THERMOSTATIC_RADIATOR_VALVE, parsedSpecific.getActionType());
        assertEquals(2, parsedSpecific.getDeviceSpecificData().size());
        assertSame(DirectExecutionDataType.DURATION, parsedSpecific.getDeviceSpecificData().get(1).getDataType());
        assertArrayEquals(new byte[] { 0x40, 0x10 }, parsedSpecific.getDeviceSpecificData().get(1).getData());
    }

    @Test
    void answerAndSwitchCommandsParseBackToTheirValues() throws Exception {
        AnswerFrame answer = roundTrip(HomeMaticIPFrameFactory.createAnswer(DEVICE, ACCESS_POINT, false, (byte) 9, true, AnswerType.NAK_BUSY));
        assertSame(AnswerType.NAK_BUSY, answer.getAnswerType());
        assertTrue(answer.isConfigPending());
        assertFalse(((ApplicationHeader) answer.getHeader()).isApplicationResponseRequested());

        LevelCommandFrame level = roundTrip(HomeMaticIPFrameFactory.createLevelCommand(ACCESS_POINT, DEVICE, false, (byte) 1, (byte) 2, true,
                (byte) 17, (byte) 0x50));
        assertEquals(2, level.getChannelNumber());
        assertTrue(level.isLongPress());
        assertEquals(17, level.getKeystrokeCounter());
        assertEquals(0x50, level.getLevel());
    }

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
