/*
 * Packs a date string in the pattern yyyy_MM_dd HH:mm into four bytes and unpacks it again. One
 * formatter is shared by both directions and locked before each use, because SimpleDateFormat is
 * not thread-safe. The time of day is kept in five-minute steps across the first two bytes,
 * followed by the day, the month and the year minus 2000.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The Class DateStringToInteger maps a date value to a byte array.
 */
public class DateStringToInteger implements ITypeConverter {
    
    /** The date time pattern. */
    public static final String DATE_TIME_PATTERN = "yyyy_MM_dd HH:mm";
    
    /** The date format for the timestamp. */
    private final static SimpleDateFormat DF = new SimpleDateFormat(DATE_TIME_PATTERN);

    /* (non-Javadoc)
     * @see de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter#convertLogicalToPhysical(java.lang.Object)
     */
    @Override
    public byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException {
        byte[] data = new byte [4];
        try {
            Date date;
            synchronized (DF) {
                date = DF.parse(logicalValue.toString());
            }
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            // Counts five-minute steps since midnight, rounding up when the minutes leave a
            // remainder of 3 or 4; for example, 14:37 gives 168 + 7 = 175 steps, since 37 % 5 is
            // 2.
            int timeOfDay = calendar.get(GregorianCalendar.HOUR_OF_DAY)*12;
            timeOfDay += calendar.get(GregorianCalendar.MINUTE)/5;
            if ((calendar.get(GregorianCalendar.MINUTE)%5) > 2) {
                timeOfDay++;
            }

            // The first byte holds the steps halved, in ten-minute units, and the high bit of the
            // second byte keeps the odd step, leaving the low bits for the day; 175 steps on the
            // 15th give 87 and 0x8F.
            data[0] = (byte) (timeOfDay>>1);
            data[1] = (byte) (((timeOfDay&1) << 7) | (calendar.get(GregorianCalendar.DAY_OF_MONTH)));
            data[2] = (byte) (calendar.get(GregorianCalendar.MONTH)+1);
            data[3] = (byte) (calendar.get(GregorianCalendar.YEAR) - 2000);
        } catch (ParseException e) {
            throw new ConversionException(DateStringToInteger.class, true, e);
        }
        return data;
    }

    /* (non-Javadoc)
     * @see de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter#convertPhysicalToLogical(byte[])
     */
    @Override
    public Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException {
        String result = "";
        try{

            if(physicalValue.length != 4) {
                throw new ArrayIndexOutOfBoundsException(4);
            }

            // Reverses the packing: 87 tens of minutes plus five for the set high bit give 875
            // minutes, read as 14:35, so the exact minute within a step is lost.
            int time = (physicalValue[0] & 0xff) * 10;
            if ((physicalValue[1] & 0x80) != 0) {
                time += 5;
            }
            int hour = time / 60;
            int minute = time % 60;
            int day = physicalValue[1] & 0x3f;
            int month = (physicalValue[2] &0xff) - 1;
            int year = (physicalValue[3] & 0xff) + 2000;
            GregorianCalendar calendar = new GregorianCalendar(year, month, day, hour, minute);

            synchronized (DF) {
                result = DF.format(calendar.getTime());
            }

        } catch(Exception e) {
            throw new ConversionException(DateStringToInteger.class, false, e);
        }

        return result;
    }

}
