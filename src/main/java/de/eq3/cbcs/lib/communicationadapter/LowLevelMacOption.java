/*
 * Maps bits of the low level MAC options byte to enum constants and back.
 */
package de.eq3.cbcs.lib.communicationadapter;

import java.util.EnumSet;

public enum LowLevelMacOption implements ILowLevelMacOption {
	FREQUENCY_BITRATE_869_50K((byte) 0x01);

	private final byte value;

	private LowLevelMacOption(byte value) {
		this.value = value;
	}

	@Override
	public byte getValue() {
		return value;
	}

	/**
	 * @return the options whose bits are set in the given options byte
	 */
	public static EnumSet<LowLevelMacOption> fromByte(byte options) {
		// Bits without a constant are dropped: 0x03 gives {FREQUENCY_BITRATE_869_50K}, because
		// only bit 0x01 is defined, and 0x00 gives an empty set.
		EnumSet<LowLevelMacOption> set = EnumSet.noneOf(LowLevelMacOption.class);
		for (LowLevelMacOption option : values()) {
			if ((options & option.value) != 0) {
				set.add(option);
			}
		}
		return set;
	}
}
