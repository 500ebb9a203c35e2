/*
 * Stores text as one byte per character for characters up to 0xFF, and turns such bytes back into
 * text. With a fixed length, shorter text is padded with zero bytes and longer text is rejected;
 * without one, the array is exactly as long as the text. Reading back drops trailing zero bytes,
 * so "AB" with length 4 becomes 41 42 00 00 and returns as "AB". Any failure, including a null
 * value, is rethrown as a ConversionException.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

/**
 * Type converters for converting "Strings" to "UnicodeStrings" and back
 */
public class UnicodeStringToInteger implements ITypeConverter {

  private final int length;

  private static final int MAX_UNICODE_NUMBER = 0xFF;

  public UnicodeStringToInteger() {
    this.length = 0;
  }

  public UnicodeStringToInteger(final int length) {
    this.length = length;
  }

  @Override
  public byte[] convertLogicalToPhysical(final Object logicalValue)
    throws ConversionException {
    // The ConversionExceptions thrown inside this try are caught below and wrapped again, so
    // callers always receive one wrapped in another.
    try {
      final String value = logicalValue.toString();
      if (this.length > 0 && value.length() > this.length) {
        throw new ConversionException(UnicodeStringToInteger.class, true);
      }
      // A length of 0 means no fixed length: the array takes the text's own length.
      final int byteArrayLength = this.length > 0 ? this.length : value.length();

      final byte[] unicodePositions = new byte[byteArrayLength];
      for (int i = 0; i < byteArrayLength && i < value.length(); i++) {
        // A surrogate pair yields a code point above 0xFF, so any character outside that range is
        // rejected here.
        final int unicodeCodePoint = value.codePointAt(i);
        if (unicodeCodePoint > MAX_UNICODE_NUMBER) {
          throw new ConversionException(UnicodeStringToInteger.class, true);
        }
        unicodePositions[i] = (byte) unicodeCodePoint;
      }
      return unicodePositions;
    } catch (final Exception e) {
      throw new ConversionException(UnicodeStringToInteger.class, true, e);
    }
  }

  @Override
  public Object convertPhysicalToLogical(final byte[] physicalValue)
    throws ConversionException {
    try {
      // An empty array is forced into the catch so that it is reported as a conversion failure.
      if (physicalValue.length == 0) {
        throw new ArrayIndexOutOfBoundsException(0);
      }
      int end = physicalValue.length;
      // Strips only trailing zeros; a zero byte in the middle is kept as a NUL character.
      while (end > 0 && physicalValue[end - 1] == 0) {
        end--;
      }
      final char[] resultString = new char[end];
      for (int i = 0; i < end; i++) {
        resultString[i] = (char) (physicalValue[i] & 0xFF);
      }
      return new String(resultString);
    } catch (final Exception e) {
      throw new ConversionException(UnicodeStringToInteger.class, false, e);
    }
  }
}
