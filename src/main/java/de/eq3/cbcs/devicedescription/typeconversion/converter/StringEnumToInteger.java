package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

/**
 * Type converters for converting "Strings" to "Integer" and back
 *
 */
public class StringEnumToInteger implements ITypeConverter {

  /**
   * Empty until a constructor sets it; every conversion indexes into it.
   */
  private String[] enumStrings = null;
  /**
   * Parallel to enumStrings: when set, entry i is the byte for string i and offset is ignored.
   */
  private int[]    enumValues  = null;
  private int      offset      = 0;

  /**
   * Constructor
   *
   * @param enumStrings the strings to use
   */
  public StringEnumToInteger(final String[] enumStrings) {
    this.enumStrings = enumStrings;
  }

  /**
   * @param enumStrings the strings to use
   * @param offset      the offset added to the string index
   */
  public StringEnumToInteger(final String[] enumStrings, final int offset) {
    this.enumStrings = enumStrings;
    this.offset = offset;
  }

  /**
   * @param enumStrings the enum/value strings to use
   * @param enumValues  the enum/value values to use
   */
  public StringEnumToInteger(final String[] enumStrings, final int[] enumValues) {
    this.enumStrings = enumStrings;
    this.enumValues = enumValues;
  }

  public String[] getEnumString() {
    return this.enumStrings;
  }

  @Override
  public byte[] convertLogicalToPhysical(final Object logicalValue)
    throws ConversionException {
    byte[] b = new byte[1];
    b[0] = 0;

    // A value matching no string returns 0, the same byte as index 0 without an offset. Only the
    // low 8 bits are kept, so index 255 with offset 1 gives 0.
    for (int i = 0; i < this.enumStrings.length; i++) {
      if (this.enumStrings[i].equals(logicalValue)) {
        if (this.enumValues != null) { // use the "enumStrings" as index and "enumValues" as real values
          b[0] = (byte) this.enumValues[i];
        } else {
          b[0] = (byte) (i + this.offset); // use the "enumStrings" as real values
        }
        return b;
      }
    }

    return b;
  }

  @Override
  public Object convertPhysicalToLogical(final byte[] physicalValue)
    throws ConversionException {
    Object ret = null;

    if (physicalValue.length != 1) {
      throw new ConversionException(StringEnumToInteger.class, true, null);
    }

    if (this.enumValues != null) {
      for (int i = 0; i < this.enumValues.length; i++) {
        // Compared as unsigned, so byte 0xFF matches an enumValues entry of 255; no match returns
        // null.
        if (this.enumValues[i] == (physicalValue[0] & 0xff)) {
          ret = this.enumStrings[i];
          return ret;
        }
      }
      return ret;
    }
    // Subtracting and then masking wraps below zero: byte 0x05 with offset 2 gives index 3, byte 0
    // with offset 1 gives 255, which throws ArrayIndexOutOfBoundsException for a shorter array.
    ret = this.enumStrings[(physicalValue[0] - this.offset) & 0xff];

    return ret;
  }
}
