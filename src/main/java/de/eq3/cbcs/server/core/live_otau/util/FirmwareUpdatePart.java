package de.eq3.cbcs.server.core.live_otau.util;

/**
 * One part of a firmware image as it is sent in a remote live update: the part number, its data and
 * whether it closes a firmware page.
 */
public class FirmwareUpdatePart {

	private final int partNumber;
	private final byte[] partData;
	private final boolean pageEnd;

	public FirmwareUpdatePart(int partNumber, byte[] partData, boolean pageEnd) {
		this.partNumber = partNumber;
		this.partData = partData;
		this.pageEnd = pageEnd;
	}

	public byte[] getPartData() {
		return partData;
	}

	public boolean isPageEnd() {
		return pageEnd;
	}

	@Override
	public String toString() {
		return "FirmwareUpdatePart[" + partNumber + ", " + partData.length + " bytes" + (pageEnd ? ", page end]" : "]");
	}
}
