package de.eq3.cbcs.vertx.eventbus.firmware.update.dto;

import io.vertx.core.shareddata.Shareable;

/**
 * Key of a device type (manufacturer code and device type id) in the shared maps of device types and firmware images.
 */
public class DeviceTypeMapKey implements Shareable {

	private int manufacturerCode;

	private int deviceTypeId;

	/** For Kryo. */
	protected DeviceTypeMapKey() {

		super();
	}

	public DeviceTypeMapKey(final int manufacturerCode, final int deviceTypeId) {

		this.manufacturerCode = manufacturerCode;
		this.deviceTypeId = deviceTypeId;
	}

	public int getManufacturerCode() {

		return this.manufacturerCode;
	}

	public int getDeviceTypeId() {

		return this.deviceTypeId;
	}

	@Override
	public int hashCode() {

		return 31 * this.manufacturerCode + this.deviceTypeId;
	}

	@Override
	public boolean equals(final Object obj) {

		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DeviceTypeMapKey)) {
			return false;
		}
		final DeviceTypeMapKey other = (DeviceTypeMapKey) obj;
		return this.manufacturerCode == other.manufacturerCode && this.deviceTypeId == other.deviceTypeId;
	}

	@Override
	public String toString() {

		return String.format("%d/0x%04X", this.manufacturerCode, this.deviceTypeId);
	}
}
