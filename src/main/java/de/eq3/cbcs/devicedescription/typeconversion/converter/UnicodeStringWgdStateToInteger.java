package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.util.core.ByteArrayUtils;

/**
 * Type converters for converting "Strings" to "UnicodeStrings" and back
 * for WGD State
 *
 */
public class UnicodeStringWgdStateToInteger implements ITypeConverter {

  private final int length;

  private static final int MAX_UNICODE_NUMBER = 0xFF;

  public UnicodeStringWgdStateToInteger() {
    this.length = 0;
  }

  public UnicodeStringWgdStateToInteger(final int length) {
    this.length = length;
  }

  @Override
  public byte[] convertLogicalToPhysical(final Object logicalValue)
    throws ConversionException {
    try {
      String value = logicalValue.toString();
      if (this.length > 0 && value.length() > this.length) {
        throw new ConversionException(UnicodeStringWgdStateToInteger.class, true);
      }
      int byteArrayLength = this.length > 0 ? this.length : value.length();

      // characters after the first 14 are a hex string, two characters per byte
      if (value.length() > 14) {
        byteArrayLength = ((value.length() - 14) / 2) + 14;
      }
      final byte[] unicodePositions = new byte[byteArrayLength];
      for (int i = 0; i < byteArrayLength && i < value.length() && i < 14; i++) {
        final int unicodeCodePoint = value.codePointAt(i);
        if (unicodeCodePoint > MAX_UNICODE_NUMBER) {
          throw new ConversionException(UnicodeStringWgdStateToInteger.class, true);
        }
        unicodePositions[i] = (byte) unicodeCodePoint;
      }
      if (value.length() > 14) {
        final byte[] hexValue = ByteArrayUtils.getBytes(value.substring(14));
        for (int i = 0; i < hexValue.length; i++) {
          unicodePositions[14 + i] = hexValue[i];
        }
      }
      return unicodePositions;
    } catch (final Exception e) {
      throw new ConversionException(UnicodeStringWgdStateToInteger.class, true, e);
    }
  }

  @Override
  public Object convertPhysicalToLogical(final byte[] physicalValue)
    throws ConversionException {
    try {
      if (physicalValue.length == 0) {
        throw new ArrayIndexOutOfBoundsException(0);
      }
      final char[] resultString = new char[physicalValue.length];
      for (int i = 0; i < physicalValue.length; i++) {
        resultString[i] = (char) (physicalValue[i] & 0xFF);
      }
      return new String(resultString);
    } catch (final Exception e) {
      throw new ConversionException(UnicodeStringWgdStateToInteger.class, false, e);
    }
  }
}
