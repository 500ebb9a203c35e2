package de.eq3.cbcs.protocol.hmip.application;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The time zone a device gives when it asks the time master for the current time.
 */
public class TimeMasterRequestData {

    private final TimeZone timeZone;

    public TimeMasterRequestData(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /** @return the current time in the device's time zone */
    public GregorianCalendar getCurrentLocalTime() {
        return new GregorianCalendar(timeZone);
    }

    /** @return whether daylight saving time is in effect now in the device's time zone */
    public boolean isDaylightSavingTime() {
        return timeZone.inDaylightTime(new Date());
    }
}
