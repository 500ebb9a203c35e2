/*
 * Builds and sends the host's commands for subsystem 0x0C and decodes what the TRX sends back:
 * command responses, route-check events and RSSI events. Each command method fills the command
 * buffer held in CommunicationData between prepareFrameBuffer and writeFrame. parseResponseData
 * picks the response layout from the command byte at index 2 of that pending buffer, so it relies
 * on the buffer still holding the command that was sent. Route checks are answered at once by a
 * write straight to the comm device. Route checks and RSSI events go to the listener from
 * setRouteToDestinationListener; without one the route state is 3 and RSSI events are dropped.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.dto.EncryptedNetworkKey;
import de.eq3.cbcs.lib.hmiptrxcommadapter.dto.InclusionData;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.backbone.IBackboneSubsysemHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;

/**
 * The backbone subsystem (0x0C) of a LAN routing capable TRX: backbone key, backbone inclusion and the route checks
 * the TRX asks the host for.
 */
public class BackboneSubsystem extends SubSystem {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(BackboneSubsystem.class);

	/**
	 * Command byte that follows the sequence number. RESPONSE, CHECK_ROUTE_EVENT and RSSI_EVENT
	 * arrive from the TRX, and ROUTE_STATE is the host's answer to a route check.
	 */
	static final byte ENABLE_ROUTING = 0x01;
	static final byte GET_BACKBONE_KEY = 0x02;
	static final byte SET_BACKBONE_KEY = 0x03;
	static final byte GET_ENCRYPTED_BACKBONE_KEY = 0x04;
	static final byte SET_ENCRYPTED_BACKBONE_KEY = 0x05;
	static final byte GET_BACKBONE_INCLUSION_ACCEPT_DATA = 0x06;
	static final byte GET_BACKBONE_INCLUSION_ACCEPT_DATA_LOCAL_KEY = 0x07;
	static final byte RESPONSE = 0x08;
	static final byte CHECK_ROUTE_EVENT = 0x09;
	static final byte ROUTE_STATE = 0x0A;
	static final byte RSSI_EVENT = 0x0B;

	/**
	 * When null, route checks get state 3 and RSSI events go nowhere.
	 */
	private IBackboneSubsysemHandler routeToDestinationListener;

	public BackboneSubsystem() {
		// Becomes getSubsystemType(), the first byte of every frame this subsystem writes, as in
		// the route answer.
		super((byte) 0x0C);
	}

	@Override
	public void handleMessage(ByteBuffer message, CommunicationData commData) {
		// The buffer arrives positioned past the subsystem byte. For 0C 55 09 12 34 56 this reads
		// sequence 0x55 and command 0x09, leaving the destination 12 34 56.
		byte sequenceNumber = message.get();
		switch (message.get()) {
		case RESPONSE:
			handleResponse(sequenceNumber, message, commData);
			break;
		case CHECK_ROUTE_EVENT: {
			// [destination 3]: answer with [destination 3][state], under the event's sequence number and apart from
			// the command buffer, so that the response to a pending command is still taken
			byte[] destination = new byte[3];
			message.get(destination);
			// State sent when no listener is set.
			int state = 3;
			if (routeToDestinationListener != null) {
				state = routeToDestinationListener.checkRouteToDestination(commData.getAccessPointId(), destination);
			}
			try {
				// 7 bytes: subsystem, sequence, ROUTE_STATE, 3 destination bytes and the state. A
				// check 0C 55 09 123456 with no listener is answered 0C 55 0A 123456 03.
				ByteBuffer answer = ByteBuffer.allocate(7);
				answer.put(getSubsystemType()).put(sequenceNumber);
				answer.put(ROUTE_STATE);
				answer.put(destination);
				answer.put((byte) state);
				// A failed write is only logged, so handleMessage returns normally and the TRX
				// gets no answer for this check.
				commData.getCommdevice().write(answer.array());
			} catch (Exception e) {
				logger.warn("AP " + commData.getAccessPointId() + ": could not answer route check", e);
			}
			break;
		}
		case RSSI_EVENT: {
			// [mac address 3][rssi]
			byte[] macAddress = new byte[3];
			message.get(macAddress);
			// The RSSI is passed on as a signed byte, as read.
			byte rssi = message.get();
			if (routeToDestinationListener != null) {
				routeToDestinationListener.handleRssiEvent(commData.getAccessPointId(), macAddress, rssi);
			}
			break;
		}
		default:
			// The rest of an unknown message is left unread.
			logger.warn("AP {}: Unknown backbone command", commData.getAccessPointId());
			break;
		}
	}

	@Override
	protected boolean parseResponseData(ByteBuffer data, HMIPTRXCommAdapterResponse response, CommunicationData commData) {
		// The pending command decides the layout and the expected length. A length that doesn't
		// match returns false and sets no response data.
		switch (commData.getCommand(this).getMessage().get(2)) {
		case GET_BACKBONE_KEY:
			if (data.remaining() != 16) {
				return false;
			}
			byte[] key = new byte[16];
			data.get(key);
			response.setResponsedata(key);
			return true;
		case GET_ENCRYPTED_BACKBONE_KEY:
			// 66 = 16 + 4 + 4 + 13 + 13 + 16, read in the same order that setEncryptedBackboneKey
			// writes them.
			if (data.remaining() != 66) {
				return false;
			}
			byte[] encNwk2 = new byte[16];
			byte[] micNwk2 = new byte[4];
			byte[] micNwk = new byte[4];
			byte[] nonceNwk = new byte[13];
			byte[] nonceNwk2 = new byte[13];
			byte[] otk = new byte[16];
			data.get(encNwk2).get(micNwk2).get(micNwk).get(nonceNwk).get(nonceNwk2).get(otk);
			response.setResponsedata(new EncryptedNetworkKey(encNwk2, micNwk2, micNwk, nonceNwk, nonceNwk2, otk));
			return true;
		case GET_BACKBONE_INCLUSION_ACCEPT_DATA:
		case GET_BACKBONE_INCLUSION_ACCEPT_DATA_LOCAL_KEY:
			// 36 = 16 + 4 + 4 + 4 + 8, the same for both inclusion variants.
			if (data.remaining() != 36) {
				return false;
			}
			byte[] apEncNwk = new byte[16];
			byte[] apEncMic = new byte[4];
			byte[] otkEncMic = new byte[4];
			byte[] nonceAP = new byte[4];
			byte[] otkAP = new byte[8];
			data.get(apEncNwk).get(apEncMic).get(otkEncMic).get(nonceAP).get(otkAP);
			response.setResponsedata(new InclusionData(apEncNwk, apEncMic, otkEncMic, nonceAP, otkAP));
			return true;
		// Commands such as ENABLE_ROUTING or the key setters carry no response data and are
		// accepted as they are.
		default:
			return true;
		}
	}

	public void enableRouting(boolean on, CommunicationData commData) throws Exception {
		prepareFrameBuffer(commData);
		// One data byte: 1 switches routing on, 0 switches it off.
		commData.getCommand(this).getMessage().put(ENABLE_ROUTING).put((byte) (on ? 1 : 0));
		writeFrame(commData);
	}

	public void getBackboneKey(CommunicationData commData) throws Exception {
		sendDatalessCommand(GET_BACKBONE_KEY, commData);
	}

	public void setBackboneKey(CommunicationData commData, byte[] key) throws Exception {
		prepareFrameBuffer(commData);
		// The key's length is not checked here. Every byte of the array is written.
		commData.getCommand(this).getMessage().put(SET_BACKBONE_KEY).put(key);
		writeFrame(commData);
	}

	public void getEncryptedBackboneKey(CommunicationData commData) throws Exception {
		sendDatalessCommand(GET_ENCRYPTED_BACKBONE_KEY, commData);
	}

	public void setEncryptedBackboneKey(EncryptedNetworkKey key, CommunicationData commData) throws Exception {
		prepareFrameBuffer(commData);
		// Field order matches the 66-byte layout parsed for GET_ENCRYPTED_BACKBONE_KEY.
		commData.getCommand(this).getMessage().put(SET_ENCRYPTED_BACKBONE_KEY).put(key.getEncNwk2()).put(key.getMicNwk2())
				.put(key.getMicNwk()).put(key.getNonceNwk()).put(key.getNonceNwk2()).put(key.getOtk());
		writeFrame(commData);
	}

	public void getBackboneInclusionAcceptData(byte[] sgtin, byte[] jdNonceA, byte[] jdOtk, byte[] authenticationData,
			byte requestedInclusionData, byte[] additionalInclusionData, CommunicationData commData) throws Exception {
		// Passing null as the local key sends the variant without one, with command 0x06.
		writeInclusionAcceptRequest(GET_BACKBONE_INCLUSION_ACCEPT_DATA, sgtin, jdNonceA, jdOtk, authenticationData,
				requestedInclusionData, additionalInclusionData, null, commData);
	}

	public void getBackboneInclusionAcceptData(byte[] sgtin, byte[] jdNonceA, byte[] jdOtk, byte[] authenticationData,
			byte requestedInclusionData, byte[] additionalInclusionData, byte[] localKey, CommunicationData commData)
			throws Exception {
		writeInclusionAcceptRequest(GET_BACKBONE_INCLUSION_ACCEPT_DATA_LOCAL_KEY, sgtin, jdNonceA, jdOtk,
				authenticationData, requestedInclusionData, additionalInclusionData, localKey, commData);
	}

	private void writeInclusionAcceptRequest(byte command, byte[] sgtin, byte[] jdNonceA, byte[] jdOtk,
			byte[] authenticationData, byte requestedInclusionData, byte[] additionalInclusionData, byte[] localKey,
			CommunicationData commData) throws Exception {
		prepareFrameBuffer(commData);
		ByteBuffer message = commData.getCommand(this).getMessage();
		// Authentication data is written before the SGTIN, unlike the parameter order. The TRX
		// reads fields by position, so this order must be kept.
		message.put(command).put(authenticationData).put(sgtin).put(jdNonceA).put(jdOtk).put(requestedInclusionData)
				.put(additionalInclusionData);
		// Only the 0x07 variant appends the local key.
		if (localKey != null) {
			message.put(localKey);
		}
		writeFrame(commData);
	}

	public void setRouteToDestinationListener(IBackboneSubsysemHandler listener) {
		// Replaces any earlier listener. Passing null brings back the default state 3 and drops
		// RSSI events.
		this.routeToDestinationListener = listener;
	}
}
