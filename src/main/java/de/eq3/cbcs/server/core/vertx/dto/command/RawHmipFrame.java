/*
 * Carries an already encoded HmIP frame as its frame type plus raw header and payload bytes, so it
 * can be passed between nodes without parsing. The constructor and setters store the byte arrays,
 * and getRawFrameData joins header then payload into one buffer.
 */
package de.eq3.cbcs.server.core.vertx.dto.command;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPHeader;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

import org.apache.commons.lang.NotImplementedException;

/**
 * Implementation of a direct HmIP frame that can be sent "as is" from one
 * Vertx node to another
 */
public class RawHmipFrame implements IHomeMaticIPFrame {

	/** Logger */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(RawHmipFrame.class);

	/** Frame Type */
	private final HomeMaticIPFrameType frameType;

	/** HmIP Header */
	private byte[] header;

	/** HmIP Payload */
	private byte[] payload;

	/**
	 * C'tor
	 * 
	 * @param frameType
	 * @param header
	 * @param payload
	 */
	public RawHmipFrame(HomeMaticIPFrameType frameType, byte[] header, byte[] payload) {
		this.frameType = frameType;
		this.header = header;
		this.payload = payload;
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return frameType;
	}

	@Override
	public IHomeMaticIPHeader getHeader() {
		throw new NotImplementedException();
	}

	@Override
	public void setHeader(IHomeMaticIPHeader header) {
		try {
			// Keeps only the used bytes of the header's raw data; if that conversion fails, the
			// error is logged and the earlier header bytes stay in place.
			this.header = ByteArrayUtils.getUsedData(header.getRawHeaderData());
		} catch (InvalidParameterLengthException e) {
			logger.error("Error while converting header to bytes", e);
		}

	}

	@Override
	public byte[] getPayload() throws InvalidParameterLengthException {
		return payload;
	}

	@Override
	public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
		this.payload = payload;
	}

	@Override
	public ByteBuffer getRawFrameData() throws InvalidParameterLengthException {
		// The buffer is not flipped, so with a 10-byte header and 20-byte payload its position is
		// 30 and its limit 250. Together the parts must fit in 250 bytes, or the put throws.
		ByteBuffer buffer = ByteBuffer.allocate(250);
		buffer.put(header);

		// A null payload yields a frame of header bytes only.
		if (payload != null) {
			buffer.put(payload);
		}
		return buffer;
	}
}
