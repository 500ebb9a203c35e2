package de.eq3.cbcs.lib.communicationadapter;

import java.util.EnumSet;

/**
 * Options of the wired low level MAC. No caller names a wired option yet.
 */
public enum LowLevelMacWiredOption implements ILowLevelMacOption {
	;

	private final byte value;

	private LowLevelMacWiredOption(byte value) {
		this.value = value;
	}

	@Override
	public byte getValue() {
		return value;
	}

	public static EnumSet<LowLevelMacWiredOption> fromByte(byte options) {
		EnumSet<LowLevelMacWiredOption> set = EnumSet.noneOf(LowLevelMacWiredOption.class);
		for (LowLevelMacWiredOption option : values()) {
			if ((options & option.value) != 0) {
				set.add(option);
			}
		}
		return set;
	}
}
