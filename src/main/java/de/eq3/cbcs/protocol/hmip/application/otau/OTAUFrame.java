/*
 * Encodes and decodes the application payload of an over-the-air update frame. The first byte
 * carries the OTAU frame type in its low nibble and a pause flag in bit 0x10, and the type then
 * selects which fields follow. setPayload fills the fields from received bytes, while
 * generatePayload builds bytes from them; getPayload and getRawFrameData both go through
 * generatePayload. getFrameType maps the OTAU type onto the protocol-wide frame type. The type
 * must be set, by its setter or by setPayload, before encoding or asking for the frame type,
 * because both switch on it.
 */
package de.eq3.cbcs.protocol.hmip.application.otau;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class OTAUFrame extends MacFrame {

	/**
	 * type of the OTA update frame
	 */
	private OTAUFrameType otauFrameType;

	/**
	 * Offset of an update data chunk. Only the low 20 bits travel on the wire, as 4 bits in the
	 * byte shared with updateId plus two full bytes, so 0x0A1234 fits but 0x1A1234 loses its top
	 * nibble.
	 */
	private int updateFrameAddress;
	private int manufacturerCode;
	private int deviceType;
	private int dataSize;
	/**
	 * Update identifier. UPDATE_DATA, UPDATE_CONTINUE and UPDATE_END carry it in the high nibble
	 * of one byte, so only 0..15 survive there; UPDATE_INIT reads it back as a low nibble.
	 */
	private int updateId;
	private int firmwareVersionMajor;
	private int firmwareVersionMinor;
	private int firmwareVersionPatch;
	private ListenerMode listenerMode;
	private byte[] imageMac;
	/**
	 * Chunk bytes of an UPDATE_DATA frame; encoding copies it from position 0 up to its limit.
	 */
	private ByteBuffer updateData;
	private OTAUStatus answer;
	/**
	 * Sent and read as bit 0x10 of the first byte, independently of the frame type.
	 */
	private boolean pause;



	public OTAUFrame(ApplicationHeader header) {
		super(header);
		// The header object passed in is changed, so the caller's header also carries the low MAC
		// QoS flag after construction.
		header.setMacQoSLow(true);
	}

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public ByteBuffer getUpdateData() {
		return updateData;
	}

	public void setUpdateData(ByteBuffer updateData) {
		this.updateData = updateData;
	}

	/**
	 * @return the otauFrameType
	 */
	public OTAUFrameType getOTAUFrameType() {
		return otauFrameType;
	}

	/**
	 * @param otauFrameType
	 *            the otauFrameType to set
	 */
	public void setOTAUFrameType(OTAUFrameType otauFrameType) {
		this.otauFrameType = otauFrameType;
	}

	public int getUpdateFrameAddress() {
		return updateFrameAddress;
	}

	public void setUpdateFrameAddress(int updateFrameAddress) {
		this.updateFrameAddress = updateFrameAddress;
	}

	public int getManufacturerCode() {
		return manufacturerCode;
	}

	public void setManufacturerCode(int manufacturerCode) {
		this.manufacturerCode = manufacturerCode;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getDataSize() {
		return dataSize;
	}

	public void setDataSize(int firmwareSize) {
		this.dataSize = firmwareSize;
	}

	public int getUpdateId() {
		return updateId;
	}

	public void setUpdateId(int updateId) {
		this.updateId = updateId;
	}

	public int getFirmwareVersionMajor() {
		return firmwareVersionMajor;
	}

	public void setFirmwareVersionMajor(int firmwareVersionMajor) {
		this.firmwareVersionMajor = firmwareVersionMajor;
	}

	public int getFirmwareVersionMinor() {
		return firmwareVersionMinor;
	}

	public void setFirmwareVersionMinor(int firmwareVersionMinor) {
		this.firmwareVersionMinor = firmwareVersionMinor;
	}

	public int getFirmwareVersionPatch() {
		return firmwareVersionPatch;
	}

	public void setFirmwareVersionPatch(int firmwareVersionPatch) {
		this.firmwareVersionPatch = firmwareVersionPatch;
	}

	public OTAUStatus getAnswer() {
		return answer;
	}

	public void setAnswer(OTAUStatus answer) {
		this.answer = answer;
	}

	public byte[] getImageMac() {
		return imageMac;
	}

	public void setImageMac(byte[] imageMac) {
		this.imageMac = imageMac;
	}

	/**
	 * Returns the object as byte data
	 *
	 * @return Byte data
	 * @throws InvalidParameterLengthException
	 */
	@Override
	public byte[] getPayload() throws InvalidParameterLengthException {
		// Bytes come from generatePayload and are passed through ByteArrayUtils.getUsedData before
		// returning.
		return ByteArrayUtils.getUsedData(this.generatePayload());
	}

	/**
	 * Reads the object from binary data
	 *
	 * @param payload
	 *            Binary OTA update frame
	 * @throws InvalidEnumValueException
	 * @throws InvalidParameterLengthException
	 */
	@Override
	public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
		try {
			int index = 0;

			// Only the low nibble selects the type. An unlisted value such as 0x08 makes
			// getByValue throw InvalidEnumValueException, which is not wrapped here.
			otauFrameType = OTAUFrameType.getByValue(payload[index] & 0xf);

			// index moves past the type byte here, not on the line above, so each case starts
			// reading at offset 1. Example: a first byte of 0x11 gives UPDATE_DATA with pause
			// true.
			if((payload[index++] & 0x10) != 0) pause = true;
			else pause = false;

			switch (otauFrameType) {
			case UPDATE_INIT:
				// Multi-byte fields are big-endian. UPDATE_INIT needs 15 bytes: type, 2
				// manufacturer, 4 device type, 3 version, 4 size and 1 id. Anything after that is
				// ignored.
				manufacturerCode = ((payload[index++]&0xff) << 8) | (payload[index++] & 0xff);
				deviceType = ((payload[index++]&0xff) << 24) | ((payload[index++]&0xff) << 16) | ((payload[index++]&0xff) << 8) | ((payload[index++]&0xff));
				firmwareVersionMajor = payload[index++]&0xff;
				firmwareVersionMinor = payload[index++]&0xff;
				firmwareVersionPatch = payload[index++]&0xff;
				dataSize = ((payload[index++]&0xff) << 24) | ((payload[index++]&0xff) << 16) | ((payload[index++]&0xff) << 8) | ((payload[index++]&0xff));
				updateId = payload[index++] & 0x0f;

				break;

			case UPDATE_DATA:
				// Reads the shared byte without advancing, so the next line reuses it for the top
				// address bits. Example: bytes 0x3A 0x12 0x34 give updateId 3 and address
				// 0x0A1234.
				updateId = (payload[index] & 0xf0) >> 4;
				updateFrameAddress = ((payload[index++] & 0x0f) << 16) | ((payload[index++] & 0xff) << 8) | (payload[index++] & 0xff);

				// The buffer is sized exactly to the remaining bytes and is left with its position
				// at the end, which is why generatePayload rewinds it before copying. When no
				// bytes remain, the chunk is empty.
				updateData = ByteBuffer.allocate(payload.length-index);
				updateData.put(payload, index, payload.length-index);
				break;

			case UPDATE_DO:
				// Everything after the type byte is taken as the image MAC, whatever its length.
				imageMac = Arrays.copyOfRange(payload, index, payload.length);
				break;

			case UPDATE_STATUS:
				// OTAUStatus receives the whole payload, type byte included, not just the bytes
				// after index.
				answer = new OTAUStatus(payload);
				break;

			case UPDATE_CONTINUE:
				updateId = (payload[index] & 0xf0) >> 4;
				updateFrameAddress = ((payload[index++] & 0x0f) << 16) | ((payload[index++] & 0xff) << 8) | (payload[index++] & 0xff);
				break;

			case UPDATE_END:
				updateId = (payload[index] & 0xf0) >> 4;
				break;

			case REPORT_AVAILABLE_VERSION:
				firmwareVersionMajor = payload[index++]&0xff;
				firmwareVersionMinor = payload[index++]&0xff;
				firmwareVersionPatch = payload[index++]&0xff;
				break;

			case UPDATE_START:
				firmwareVersionMajor = payload[index++]&0xff;
				firmwareVersionMinor = payload[index++]&0xff;
				firmwareVersionPatch = payload[index++]&0xff;
				break;

			// UNSOLICITED lands here, and only the type and pause flag are kept.
			default:
				break;
			}
		} catch (IndexOutOfBoundsException ex) {
			// Any read past the end of a short or empty payload ends here and is reported as a
			// length error. Fields set before the failure keep their new values.
			throw new InvalidParameterLengthException("Otau frame has invalid payload length", ex);
		}
	}

	/**
	 * Returns the object as a ByteBuffer
	 *
	 * @throws InvalidParameterLengthException
	 */
	@Override
	public ByteBuffer getRawFrameData() throws InvalidParameterLengthException {
		// Header bytes come first and the payload is appended after them; the returned buffer's
		// position is left just past the last payload byte.
		ByteBuffer bb = this.getHeader().getRawHeaderData();
		byte[] payload = ByteArrayUtils.getUsedData(this.generatePayload());
		bb.put(payload);

		return bb;
	}

	/**
	 * Returns the frame type
	 */
	@Override
	public HomeMaticIPFrameType getFrameType() {
		// UNSOLICITED has no specific mapping and falls through to the generic HMIP_APP_OTAU type.
		switch (otauFrameType) {
		case UPDATE_INIT:
			return HomeMaticIPFrameType.HMIP_APP_OTAU_INIT;
		case UPDATE_DATA:
			return HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_DATA;
		case UPDATE_DO:
			return HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_DO;
		case UPDATE_STATUS:
			return HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_STATUS;
		case UPDATE_CONTINUE:
			return HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_CONTINUE;
		case UPDATE_END:
			return HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_END;

		case REPORT_AVAILABLE_VERSION:
			return HomeMaticIPFrameType.HMIP_APP_OTAU_REPORT_AVAILABLE_VERSION;
		case UPDATE_START:
			return HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_START;

		default:
			return HomeMaticIPFrameType.HMIP_APP_OTAU;
		}
	}

	/**
	 * Generate OTA update frame
	 * @throws InvalidParameterLengthException
	 */
	protected ByteBuffer generatePayload() throws InvalidParameterLengthException {
		// Fixed 250-byte buffer. An UPDATE_DATA chunk larger than 246 bytes, or an oversized
		// imageMac, makes put throw BufferOverflowException, which is not caught. The returned
		// buffer's position marks how many bytes were written.
		ByteBuffer data = ByteBuffer.allocate(250);

		if (this.isPause()) {
			data.put((byte) (this.otauFrameType.getValue() | 0x10));	// set pause flag
		} else {
			data.put(this.otauFrameType.getValue());
		}

		switch (otauFrameType) {
		case UPDATE_INIT:
			data.put((byte) ((manufacturerCode >> 8)&0xff));
			data.put((byte) (manufacturerCode&0xff));

			data.put((byte) ((deviceType >> 24)&0xff));
			data.put((byte) ((deviceType >> 16)&0xff));
			data.put((byte) ((deviceType >> 8)&0xff));
			data.put((byte) ((deviceType >> 0)&0xff));

			data.put((byte) (firmwareVersionMajor&0xff));
			data.put((byte) (firmwareVersionMinor&0xff));
			data.put((byte) (firmwareVersionPatch&0xff));

			data.put((byte) ((dataSize >> 24)&0xff));
			data.put((byte) ((dataSize >> 16)&0xff));
			data.put((byte) ((dataSize >> 8)&0xff));
			data.put((byte) ((dataSize >> 0)&0xff));

			data.put((byte) (updateId&0xff));
			break;
		case UPDATE_DATA:
			// Packs updateId into the high nibble and address bits 16..19 into the low nibble, the
			// inverse of the decode in setPayload.
			data.put((byte) ((updateId << 4) & 0xf0 | (updateFrameAddress >> 16) & 0x0f));
			data.put((byte) ((updateFrameAddress >> 8)&0xff));
			data.put((byte) ((updateFrameAddress >> 0)&0xff));
			// Without the rewind, a buffer just filled by setPayload has no remaining bytes and
			// the chunk would be sent empty. After the copy, updateData's position sits at its
			// limit again.
			updateData.rewind();
			data.put(updateData);
			break;
		case UPDATE_DO:
			// imageMac, answer and updateData must be set for their frame types, since a null
			// there fails with NullPointerException.
			data.put(imageMac);
			break;
		case UPDATE_STATUS:
			data.put(answer.getSerialData());
			break;
		case UPDATE_CONTINUE:
			data.put((byte) ((updateId << 4) & 0xf0 | (updateFrameAddress >> 16) & 0x0f));
			data.put((byte) ((updateFrameAddress >> 8)&0xff));
			data.put((byte) ((updateFrameAddress >> 0)&0xff));
			break;
		case UPDATE_END:
			// Only the id nibble is sent; the low nibble stays zero.
			data.put((byte) ((updateId << 4) & 0xf0));
			break;
		case REPORT_AVAILABLE_VERSION:
			data.put((byte) (firmwareVersionMajor&0xff));
			data.put((byte) (firmwareVersionMinor&0xff));
			data.put((byte) (firmwareVersionPatch&0xff));
			break;
		case UPDATE_START:
			data.put((byte) (firmwareVersionMajor&0xff));
			data.put((byte) (firmwareVersionMinor&0xff));
			data.put((byte) (firmwareVersionPatch&0xff));
			break;
		default:
			break;
		}
		return data;
	}

	/**
	 * Getter for listener mode
	 *
	 * @return the listenerMode
	 */
	public ListenerMode getListenerMode() {
		return listenerMode;
	}

	/**
	 * @param listenerMode
	 *            the listenerMode to set
	 */
	public void setListenerMode(ListenerMode listenerMode) {
		this.listenerMode = listenerMode;
	}

}
