/*
 * Encodes a state string whose first 14 characters are stored one byte each and whose remaining
 * characters are read as hex, two characters per byte. An 18-character value gives 14 character
 * bytes plus 2 hex bytes, 16 in total. Reading back turns the first 14 bytes into characters and
 * each later byte into two uppercase hex digits, with no stripping of zero bytes. Failures are
 * rethrown as ConversionException; decoding fails on an empty array.
 */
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
      // The maximum-length check compares the whole string, hex part included, against the fixed
      // length.
      if (this.length > 0 && value.length() > this.length) {
        throw new ConversionException(UnicodeStringWgdStateToInteger.class, true);
      }
      int byteArrayLength = this.length > 0 ? this.length : value.length();

      // characters after the first 14 are a hex string, two characters per byte
      if (value.length() > 14) {
        // Replaces any fixed length, so the size comes only from the string. An odd hex tail
        // rounds down: 19 characters give (5 / 2) + 14 = 16 bytes.
        byteArrayLength = ((value.length() - 14) / 2) + 14;
      }
      final byte[] unicodePositions = new byte[byteArrayLength];
      // Only the first 14 characters are range-checked and copied here; when the string is shorter
      // than the array, the remaining bytes stay zero.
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
          // Hex bytes start at offset 14, right after the character part.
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
      // bytes after the first 14 are rendered as a hex string, two characters per byte
      final StringBuilder resultString = new StringBuilder();
      for (int i = 0; i < physicalValue.length; i++) {
        if (i < 14) {
          resultString.append((char) (physicalValue[i] & 0xFF));
        } else {
          // Masking with 0xFF keeps negative bytes in the range 00 to FF: the byte -1 becomes
          // "FF".
          resultString.append(String.format("%02X", physicalValue[i] & 0xFF));
        }
      }
      return resultString.toString();
    } catch (final Exception e) {
      throw new ConversionException(UnicodeStringWgdStateToInteger.class, false, e);
    }
  }
}
