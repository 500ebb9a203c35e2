package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;

/**
 * The production subsystem (0x06): executes the production tool commands (for example the generation of a device's
 * master or local key data) and answers with the data the TRX generated.
 */
public class ProductionSubsystem extends SubSystem {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ProductionSubsystem.class);

	static final byte RESPONSE = (byte) 0x80;

	public ProductionSubsystem() {
		super((byte) 0x06);
	}

	@Override
	public void handleMessage(ByteBuffer message, CommunicationData commData) {
		byte sequenceNumber = message.get();
		if (message.get() == RESPONSE) {
			handleResponse(sequenceNumber, message, commData);
		} else {
			logger.warn("AP {}: Unknown production command", commData.getAccessPointId());
		}
	}

	/**
	 * Sends a production tool command: [command type][command data].
	 */
	public void executeCommand(byte commandType, byte[] commandData, CommunicationData commData) throws Exception {
		prepareFrameBuffer(commData);
		ByteBuffer message = commData.getCommand(this).getMessage();
		message.put(commandType);
		message.put(commandData);
		writeFrame(commData);
	}

	@Override
	protected boolean parseResponseData(ByteBuffer data, HMIPTRXCommAdapterResponse response, CommunicationData commData) {
		byte[] responseData = new byte[data.remaining()];
		data.get(responseData);
		response.setResponsedata(responseData);
		return true;
	}
}
