package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

/**
 * Data rates of the wired low level MAC. No caller names a data rate yet.
 */
public enum LowLevelMacWiredDataRate {
	;

	private final byte value;

	private LowLevelMacWiredDataRate(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}
}
