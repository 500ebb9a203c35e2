/*
 * Holds a three-part firmware version and converts between the packed int, the dotted string and
 * the separate parts. Equality, ordering and hash all go through the packed int, so they agree.
 */
package de.eq3.cbcs.util.core;

/**
 * A firmware version major.minor.patch; as an int it is major << 16 | minor << 8 | patch.
 */
public class FirmwareVersion implements Comparable<FirmwareVersion> {

	private final int major;
	private final int minor;
	private final int patch;

	public FirmwareVersion(final int major, final int minor, final int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	public FirmwareVersion(final long version) {
		// Takes bits 16-23, 8-15 and 0-7; 0x010203 gives 1.2.3, and higher bits are ignored.
		this((int) (version >> 16) & 0xFF, (int) (version >> 8) & 0xFF, (int) version & 0xFF);
	}

	/**
	 * @param version
	 *            "major.minor.patch" (missing parts are 0)
	 */
	public FirmwareVersion(final String version) {
		// "1.4" gives 1.4.0; a part that is not a number throws NumberFormatException.
		final String[] parts = version.trim().split("\\.");
		major = Integer.parseInt(parts[0]);
		minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getPatch() {
		return patch;
	}

	public int getVersionAsInt() {
		return (major << 16) | (minor << 8) | patch;
	}

	public String getVersionAsMajorMinorPatch() {
		return major + "." + minor + "." + patch;
	}

	@Override
	public int compareTo(final FirmwareVersion other) {
		// The packed comparison orders by major, then minor, then patch, as long as each part
		// stays within 0 to 255.
		return Integer.compare(getVersionAsInt(), other.getVersionAsInt());
	}

	@Override
	public boolean equals(final Object other) {
		return other instanceof FirmwareVersion && ((FirmwareVersion) other).getVersionAsInt() == getVersionAsInt();
	}

	@Override
	public int hashCode() {
		return getVersionAsInt();
	}

	@Override
	public String toString() {
		return getVersionAsMajorMinorPatch();
	}
}
