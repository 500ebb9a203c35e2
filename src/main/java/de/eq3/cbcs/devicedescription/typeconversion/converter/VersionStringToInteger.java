/*
 * Converts dotted version strings to one byte per part and back. "1.2.3" becomes 01 02 03, and 01
 * 02 03 becomes "1.2.3". Parse errors, a null value and an empty array all end in a
 * ConversionException.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

/**
 * Type converters for converting "Strings" to "VersionStrings" and back
 *
 */
public class VersionStringToInteger implements ITypeConverter {

  @Override
  public byte[] convertLogicalToPhysical(final Object logicalValue)
    throws ConversionException {
    try {
      final String[] parts = logicalValue.toString().split("\\.");
      final byte[] b = new byte[parts.length];
      for (int i = 0; i < b.length; i++) {
        // Each part keeps only its low 8 bits, so "256" is stored as 0 and "300" as 44. A part
        // that isn't a number, such as the single empty part of "", makes parseInt throw.
        b[i] = (byte) (Integer.parseInt(parts[i]) & 0xff);
      }
      return b;
    } catch (final Exception e) {
      throw new ConversionException(VersionStringToInteger.class, true, e);
    }
  }

  @Override
  public Object convertPhysicalToLogical(final byte[] physicalValue)
    throws ConversionException {
    try {
      if (physicalValue.length == 0) {
        throw new ArrayIndexOutOfBoundsException(0);
      }
      String version = "";
      for (int i = 0; i < physicalValue.length; i++) {
        // Bytes are read as unsigned, so 0xFF prints as 255, not -1.
        version += physicalValue[i] & 0xff;
        if (i + 1 < physicalValue.length) {
          version += ".";
        }
      }
      return version;
    } catch (final Exception e) {
      throw new ConversionException(VersionStringToInteger.class, false, e);
    }
  }
}
