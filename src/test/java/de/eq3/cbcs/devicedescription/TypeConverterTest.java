/*
 * Checks the type converters from logical values to bytes and back. It covers round trips, byte
 * layouts of partial bytes, padding and numeric strings, and how two configuration parameters
 * share one byte through their bit fields. It also checks that bad logical or physical input
 * raises ConversionException.
 */
package de.eq3.cbcs.devicedescription;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.converter.AsciiStringToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.BoolToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToDirectExecutionTime;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IPv4StringToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.NumericStringToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.UnicodeStringToInteger;

import org.junit.jupiter.api.Test;

class TypeConverterTest {

    /**
     * Converts to bytes and back. An equal result shows the converter reverses itself for that
     * value.
     */
    private static Object roundTrip(ITypeConverter<?, ?> converter, Object value) throws ConversionException {
        return converter.convertPhysicalToLogical(converter.convertLogicalToPhysical(value));
    }

    @Test
    void valuesSurviveTheWayToBytesAndBack() throws Exception {
        assertEquals(360, roundTrip(new IntegerToInteger(0.2, 0.0), 360));
        assertEquals(21.5, roundTrip(new DoubleToInteger(2.0, 0.0), 21.5));
        assertEquals(-5, roundTrip(new IntegerToSignedInteger(1.0, 0.0, 8), -5));
        assertEquals(Boolean.TRUE, roundTrip(new BoolToInteger(), Boolean.TRUE));
        assertEquals("192.168.0.17", roundTrip(new IPv4StringToInteger(), "192.168.0.17"));

        // Names map to explicit values, so "RIGHT" becomes 2 and not its index 1.
        StringEnumToInteger enumConverter = new StringEnumToInteger(new String[] {"LEFT", "RIGHT"}, new int[] {0, 2});
        assertArrayEquals(new byte[] {2}, enumConverter.convertLogicalToPhysical("RIGHT"));
        assertEquals("RIGHT", enumConverter.convertPhysicalToLogical(new byte[] {2}));
    }

    @Test
    void partialBytesOffsetsAndPaddingSurviveTheWayToBytesAndBack() throws Exception {
        // 12 bit signed values: the partial byte is the most significant one
        assertEquals(-5, roundTrip(new IntegerToSignedInteger(1.0, 0.0, 12), -5));
        assertEquals(49.5, roundTrip(new DoubleToSignedInteger(100.0, -5000.0, 12), 49.5));
        // The enum's extra argument must not keep "C" from coming back.
        assertEquals("C", roundTrip(new StringEnumToInteger(new String[] {"A", "B", "C"}, 1), "C"));
        // fixed length strings are padded with zero bytes
        assertEquals("abc", roundTrip(new AsciiStringToInteger(16), "abc"));
        assertEquals("abc", roundTrip(new UnicodeStringToInteger(16), "abc"));
        // a numeric string of its own length: an odd one ends in a filler nibble, an even one fills its bytes
        assertArrayEquals(new byte[] {(byte) 0xF3, 0x21}, new NumericStringToInteger().convertLogicalToPhysical("123"));
        assertArrayEquals(new byte[] {0x43, 0x21}, new NumericStringToInteger().convertLogicalToPhysical("1234"));
    }

    @Test
    void configurationParameterPlacesItsBitField() throws Exception {
        // a 14 bit value in the low 6 bits of one byte and all of the next
        ConfigurationParameter value = new ConfigurationParameter("VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
            new IOOperations(IOOperations.WRITE), null, 1, 157, 0, 1, 6, 90, 0, 16383);
        // 0x1234 fits the 14 bits (at most 16383). Its high part 0x12 fits the low 6 bits of the
        // first byte (0x3F at most), so the bytes are 12 34.
        byte[] placed = value.shiftLogicalToPhysical(value.getTypeConverter().convertLogicalToPhysical(0x1234));
        assertArrayEquals(new byte[] {0x12, 0x34}, placed);
        // a 2 bit unit in the top bits of the same first byte
        ConfigurationParameter unit = new ConfigurationParameter("UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
            new IOOperations(IOOperations.WRITE), new StringEnumToInteger(new String[] {"S", "M", "H"}), 1, 157, 6, 0,
            2, "M", "S", "H");
        // "H" is the third name, value 2. Shifted into the top 2 bits, 0b10 << 6 gives 0x80.
        assertArrayEquals(new byte[] {(byte) 0x80}, unit.shiftLogicalToPhysical(unit.getTypeConverter().convertLogicalToPhysical("H")));

        // Both fields in one stored pair, 0x92 0x34. Each parameter must pick out only its own
        // bits.
        byte[] stored = {(byte) (0x80 | 0x12), 0x34};
        assertEquals(0x1234, value.getTypeConverter().convertPhysicalToLogical(value.shiftPhysicalToLogical(stored)));
        assertEquals("H", unit.getTypeConverter().convertPhysicalToLogical(unit.shiftPhysicalToLogical(stored)));
    }

    @Test
    void invalidInputRaisesConversionException() {
        // Each input below is refused: text for an integer, a word other than a boolean, an octet
        // above 255, an address with three parts, a letter in a numeric string, a three-byte
        // execution time and a two-byte value for a two-name enum.
        assertThrows(ConversionException.class, () -> new IntegerToInteger().convertLogicalToPhysical("twelve"));
        assertThrows(ConversionException.class, () -> new BoolToInteger().convertLogicalToPhysical("yes"));
        assertThrows(ConversionException.class, () -> new IPv4StringToInteger().convertLogicalToPhysical("256.1.1.1"));
        assertThrows(ConversionException.class, () -> new IPv4StringToInteger().convertLogicalToPhysical("10.0.1"));
        assertThrows(ConversionException.class, () -> new NumericStringToInteger(2).convertLogicalToPhysical("12a4"));
        assertThrows(ConversionException.class,
            () -> new DoubleToDirectExecutionTime().convertPhysicalToLogical(new byte[] {1, 2, 3}));
        assertThrows(ConversionException.class,
            () -> new StringEnumToInteger(new String[] {"A", "B"}).convertPhysicalToLogical(new byte[] {0, 1}));
    }
}
