package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Time info. Payload: [0] time info type, then
 * <pre>
 * type 0x00 (current time): [1] daylight saving state (1 standard, 2 daylight saving time), [2] year - 2000,
 *                           [3] month (1..12), [4] day, [5] hour, [6] minute, [7] second,
 *                           [8] standard offset to UTC in quarter hours (signed)
 * type 0x01 (time request): [1..] optional time zone id (US-ASCII, e.g. "Europe/Berlin")
 * </pre>
 */
public class TimeInfoFrame extends MacFrame {

    private static final byte TYPE_CURRENT_TIME = 0x00;
    private static final byte TYPE_TIME_REQUEST = 0x01;
    private static final int TIME_LENGTH = 7;
    private static final int QUARTER_HOUR_MILLIS = 15 * 60 * 1000;

    private byte timeInfoType = TYPE_CURRENT_TIME;
    private byte daylightSavingState;
    private final byte[] timeInfo = new byte[TIME_LENGTH];
    private TimeMasterRequestData requestData;

    public TimeInfoFrame(ApplicationHeader header) {
        super(header);
    }

    /**
     * Makes this a current time frame with date, time and standard UTC offset of the calendar.
     */
    public void setTimeInfoToCurrentTime(GregorianCalendar calendar) {
        timeInfoType = TYPE_CURRENT_TIME;
        timeInfo[0] = (byte) (calendar.get(Calendar.YEAR) - 2000);
        timeInfo[1] = (byte) (calendar.get(Calendar.MONTH) + 1);
        timeInfo[2] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        timeInfo[3] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        timeInfo[4] = (byte) calendar.get(Calendar.MINUTE);
        timeInfo[5] = (byte) calendar.get(Calendar.SECOND);
        timeInfo[6] = (byte) (calendar.get(Calendar.ZONE_OFFSET) / QUARTER_HOUR_MILLIS);
    }

    public byte getTimeInfoType() {
        return timeInfoType;
    }

    public void setDaylightSavingState(byte daylightSavingState) {
        this.daylightSavingState = daylightSavingState;
    }

    /** @return the time zone of a time request, null if the request gave none */
    public TimeMasterRequestData getRequestData() {
        return requestData;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        if (timeInfoType == TYPE_TIME_REQUEST) {
            return new byte[] { timeInfoType };
        }
        byte[] payload = new byte[2 + TIME_LENGTH];
        payload[0] = timeInfoType;
        payload[1] = daylightSavingState;
        System.arraycopy(timeInfo, 0, payload, 2, TIME_LENGTH);
        return payload;
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        requireLength(payload, 1);
        timeInfoType = payload[0];
        requestData = null;
        if (timeInfoType == TYPE_TIME_REQUEST) {
            if (payload.length > 1) {
                String zoneId = new String(ByteArrayUtils.readToEnd(payload, 1), StandardCharsets.US_ASCII);
                requestData = new TimeMasterRequestData(TimeZone.getTimeZone(zoneId));
            }
        } else if (timeInfoType == TYPE_CURRENT_TIME) {
            requireLength(payload, 2 + TIME_LENGTH);
            daylightSavingState = payload[1];
            System.arraycopy(payload, 2, timeInfo, 0, TIME_LENGTH);
        } else {
            throw new InvalidEnumValueException(String.format("Unknown Time Info Type: 0x%X", timeInfoType));
        }
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_TIME_INFO;
    }
}
