/*
 * Converts strings to UTF-8 byte arrays and back. With no fixed length the bytes get one extra
 * zero byte at the end, so "ab" becomes 61 62 00. With a fixed length the bytes are cut to that
 * length or padded with zeros. Decoding reads the whole array as UTF-8, so trailing zero bytes
 * come back as NUL characters. All failures are rethrown as ConversionException.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Type converters for converting "Strings" to "UTF8Strings" and back
 *
 */
public class Utf8StringToInteger implements ITypeConverter {

  private static final Charset STRING_CHARSET = StandardCharsets.UTF_8;

  /**
   * Zero means no fixed length; this field is package-visible, not private.
   */
  final int length;

  public Utf8StringToInteger() {
    this.length = 0;
  }

  public Utf8StringToInteger(final int length) {
    this.length = length;
  }

  @Override
  public byte[] convertLogicalToPhysical(final Object logicalValue)
    throws ConversionException {
    try {
      final String value = logicalValue.toString();
      final byte[] temp = value.getBytes(STRING_CHARSET);
      int length = this.length;
      if (length == 0) {
        // The extra slot stays zero and ends the string.
        length = temp.length + 1;
      }
      final byte[] result = new byte[length];
      // A fixed length shorter than the encoding cuts the bytes at that length, even in the middle
      // of a multi-byte character.
      for (int i = 0; i < result.length && i < temp.length; i++) {
        result[i] = temp[i];
      }
      return result;
    } catch (final Exception e) {
      throw new ConversionException(Utf8StringToInteger.class, true, e);
    }
  }

  @Override
  public Object convertPhysicalToLogical(final byte[] physicalValue)
    throws ConversionException {
    try {
      if (physicalValue.length == 0) {
        throw new ArrayIndexOutOfBoundsException(0);
      }
      return new String(physicalValue, STRING_CHARSET);
    } catch (final Exception e) {
      throw new ConversionException(Utf8StringToInteger.class, false, e);
    }
  }
}
