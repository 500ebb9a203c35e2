/*
 * Carries the data the key server needs for an inclusion between this process and the key server
 * worker, as a Vert.x JsonObject. Two constructors build outgoing requests. The short one serves a
 * network key exchange with an access point. The long one serves a joining device: it chains to
 * the short one and then adds the version, address, sequence and mode fields. The no-argument
 * constructor followed by init rebuilds a request from JSON. toJson writes every field under the
 * same key that init reads, so init reads back what toJson wrote, with byte arrays travelling as
 * Base64 strings as JsonObject encodes them.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import io.vertx.core.json.JsonObject;

/**
 * Request to the key server worker ("keyserver.out.hmip"): the data of a joining device (or of an access point to be
 * exchanged or added as router) that the key server needs to hand out the network key.
 */
public class InclusionKeyServerRequestDTO {

	/**
	 * Local JSON key for the connected access point; when it is absent, init falls back to the
	 * access point ID.
	 */
	private static final String JSON_ELEMENT_CONNECTED_ACCESS_POINT_ID = "inclusion.connected.accesspoint.id";

	/**
	 * Key for the level; init reads 0 when it is missing, and the joining-device constructor
	 * always passes 0.
	 */
	private static final String JSON_ELEMENT_LEVEL = "inclusion.level";

	/**
	 * Key for the slot counter, defaulted like the level: 0 when missing, and 0 from the
	 * joining-device constructor.
	 */
	private static final String JSON_ELEMENT_SLOT_COUNTER = "inclusion.slot.counter";

	private String accessPointId;

	private String connectedAccessPointId;

	private byte[] joiningDeviceSgtin;

	private byte[] joiningDeviceNonce;

	private byte[] joiningDeviceMasterMic;

	private byte[] joiningDeviceLocalMic;

	private byte[] joiningDeviceKey;

	private byte[] joiningDeviceRouterAddress;

	private byte[] joiningDeviceAddress;

	private byte[] joiningDeviceNewAddress;

	/**
	 * Sequence number of the joining device; stays 0 when built by the short constructor and when
	 * the JSON lacks the key.
	 */
	private int joiningDeviceSequenceNumber;

	/**
	 * Kept as a single byte; init narrows the JSON integer to it.
	 */
	private byte joiningDeviceOperationMode;

	private byte[] joiningDeviceAuthenticationData;

	private byte[] accessControllerAuthenticationData;

	private byte[] networkKeyMic;

	/**
	 * Network key as encrypted for the access point (the NWK_AP key); the response carries a
	 * separate key encrypted for the joining device.
	 */
	private byte[] encryptedNetworkKey;

	private byte[] otkMic;

	private byte[] otk;

	private byte[] accessPointNonce;

	private int keyExchangeVersion;

	private int manufacturerFirmwareVersion;

	private int level;

	private int slotCounter;

	/**
	 * Used together with init to rebuild a request from JSON; until init runs, every reference
	 * field is null and every number is 0.
	 */
	public InclusionKeyServerRequestDTO() {

		super();
	}

	/**
	 * Request for a network key exchange with an access point (exchange of an access point, router inclusion).
	 */
	public InclusionKeyServerRequestDTO(final String accessPointId, final byte[] joiningDeviceSgtin, final byte[] joiningDeviceNonce,
			final byte[] joiningDeviceMasterMic, final byte[] networkKeyMic, final byte[] encryptedNetworkKey, final byte[] otkMic, final byte[] otk,
			final byte[] accessPointNonce, final int level, final int slotCounter) {

		this.accessPointId = accessPointId;
		// Both IDs start equal; in this class only init can make them differ, and only when the
		// JSON carries the connected access point key.
		this.connectedAccessPointId = accessPointId;
		this.joiningDeviceSgtin = joiningDeviceSgtin;
		this.joiningDeviceNonce = joiningDeviceNonce;
		this.joiningDeviceMasterMic = joiningDeviceMasterMic;
		this.networkKeyMic = networkKeyMic;
		this.encryptedNetworkKey = encryptedNetworkKey;
		this.otkMic = otkMic;
		this.otk = otk;
		this.accessPointNonce = accessPointNonce;
		this.level = level;
		this.slotCounter = slotCounter;
	}

	/**
	 * Request for the network key of a joining device, from its inclusion request and the inclusion data that the
	 * adapter returned; the joining device's addresses, sequence number and operation mode are kept for its accept.
	 */
	public InclusionKeyServerRequestDTO(final String accessPointId, final byte[] joiningDeviceSgtin, final byte[] joiningDeviceNonce,
			final byte[] joiningDeviceMasterMic, final byte[] networkKeyMic, final byte[] encryptedNetworkKey, final byte[] otkMic, final byte[] otk,
			final byte[] accessPointNonce, final int keyExchangeVersion, final int manufacturerFirmwareVersion, final byte[] joiningDeviceAddress,
			final byte[] joiningDeviceNewAddress, final int joiningDeviceSequenceNumber, final byte joiningDeviceOperationMode,
			final byte[] joiningDeviceRouterAddress) {

		// Chains to the exchange constructor with level and slot counter 0, then fills in the
		// joining-device fields. On this path the local MIC, the device key and both
		// authentication data arrays stay null, and only init fills them.
		this(accessPointId, joiningDeviceSgtin, joiningDeviceNonce, joiningDeviceMasterMic, networkKeyMic, encryptedNetworkKey, otkMic, otk,
				accessPointNonce, 0, 0);
		this.keyExchangeVersion = keyExchangeVersion;
		this.manufacturerFirmwareVersion = manufacturerFirmwareVersion;
		this.joiningDeviceAddress = joiningDeviceAddress;
		this.joiningDeviceNewAddress = joiningDeviceNewAddress;
		this.joiningDeviceSequenceNumber = joiningDeviceSequenceNumber;
		this.joiningDeviceOperationMode = joiningDeviceOperationMode;
		this.joiningDeviceRouterAddress = joiningDeviceRouterAddress;
	}

	public String getAccessPointId() {

		return this.accessPointId;
	}

	public String getConnectedAccessPointId() {

		return this.connectedAccessPointId;
	}

	public byte[] getJoiningDeviceSgtin() {

		return this.joiningDeviceSgtin;
	}

	public byte[] getJoiningDeviceNonce() {

		return this.joiningDeviceNonce;
	}

	public byte[] getJoiningDeviceMasterMic() {

		return this.joiningDeviceMasterMic;
	}

	public byte[] getJoiningDeviceLocalMic() {

		return this.joiningDeviceLocalMic;
	}

	public byte[] getJoiningDeviceKey() {

		return this.joiningDeviceKey;
	}

	public byte[] getJoiningDeviceRouterAddress() {

		return this.joiningDeviceRouterAddress;
	}

	public byte[] getJoiningDeviceAddress() {

		return this.joiningDeviceAddress;
	}

	public byte[] getJoiningDeviceNewAddress() {

		return this.joiningDeviceNewAddress;
	}

	public int getJoiningDeviceSequenceNumber() {

		return this.joiningDeviceSequenceNumber;
	}

	public byte getJoiningDeviceOperationMode() {

		return this.joiningDeviceOperationMode;
	}

	public byte[] getOtkMic() {

		return this.otkMic;
	}

	public byte[] getOtk() {

		return this.otk;
	}

	public byte[] getJoiningDeviceAuthenticationData() {

		return this.joiningDeviceAuthenticationData;
	}

	public byte[] getAccessControllerAuthenticationData() {

		return this.accessControllerAuthenticationData;
	}

	public byte[] getNetworkKeyMic() {

		return this.networkKeyMic;
	}

	public byte[] getEncryptedNetworkKey() {

		return this.encryptedNetworkKey;
	}

	public byte[] getAccessPointNonce() {

		return this.accessPointNonce;
	}

	public int getKeyExchangeVersion() {

		return this.keyExchangeVersion;
	}

	public int getManufacturerFirmwareVersion() {

		return this.manufacturerFirmwareVersion;
	}

	/**
	 * Overwrites every field, so a reused object keeps nothing from before. Keys missing from the
	 * JSON give null for strings and arrays, and the stated default for numbers.
	 */
	public void init(final JsonObject object) {

		this.accessPointId = object.getString(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
		// Falls back to the access point ID read just above, so JSON without the connected key
		// yields two equal IDs, the same as the constructors set.
		this.connectedAccessPointId = object.getString(JSON_ELEMENT_CONNECTED_ACCESS_POINT_ID, this.accessPointId);
		// getBinary decodes the Base64 string that toJson wrote; a missing key gives null.
		this.joiningDeviceSgtin = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_SGTIN);
		this.joiningDeviceNonce = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_JD);
		this.joiningDeviceMasterMic = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_MIC_JD);
		this.joiningDeviceLocalMic = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_MIC_JD_LOCAL);
		this.joiningDeviceKey = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_KEY);
		this.joiningDeviceRouterAddress = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_ROUTER_ADDRESS);
		this.joiningDeviceAddress = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_ADDRESS);
		this.joiningDeviceNewAddress = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS);
		this.joiningDeviceSequenceNumber = object.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_SEQUENCE_NUMBER, 0);
		// byteValue keeps only the low eight bits: a JSON value of 300 (0x12C) becomes 0x2C, that
		// is 44, and 255 becomes -1.
		this.joiningDeviceOperationMode = object.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE, 0).byteValue();
		this.joiningDeviceAuthenticationData = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_AUTHENTICATION_DATA_JD);
		this.accessControllerAuthenticationData = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_AUTHENTICATION_DATA_AC);
		this.networkKeyMic = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NWK_MIC);
		this.encryptedNetworkKey = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP);
		this.otkMic = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK_MIC);
		this.otk = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK);
		this.accessPointNonce = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_AP);
		// Both versions default to 0 when absent, the same value the short constructor leaves them
		// at.
		this.keyExchangeVersion = object.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_KEY_EXCHANGE, 0);
		this.manufacturerFirmwareVersion = object.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_VERSION, 0);
		this.level = object.getInteger(JSON_ELEMENT_LEVEL, 0);
		this.slotCounter = object.getInteger(JSON_ELEMENT_SLOT_COUNTER, 0);
	}

	/**
	 * Writes every field, including null IDs and arrays, so the receiver always sees the full key
	 * set that init expects.
	 */
	public JsonObject toJson() {

		final JsonObject jsonObject = new JsonObject();

		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);
		jsonObject.put(JSON_ELEMENT_CONNECTED_ACCESS_POINT_ID, this.connectedAccessPointId);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_SGTIN, this.joiningDeviceSgtin);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_JD, this.joiningDeviceNonce);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_MIC_JD, this.joiningDeviceMasterMic);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_MIC_JD_LOCAL, this.joiningDeviceLocalMic);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_KEY, this.joiningDeviceKey);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_ROUTER_ADDRESS, this.joiningDeviceRouterAddress);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_ADDRESS, this.joiningDeviceAddress);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS, this.joiningDeviceNewAddress);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_SEQUENCE_NUMBER, this.joiningDeviceSequenceNumber);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE, this.joiningDeviceOperationMode);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_AUTHENTICATION_DATA_JD, this.joiningDeviceAuthenticationData);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_AUTHENTICATION_DATA_AC, this.accessControllerAuthenticationData);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NWK_MIC, this.networkKeyMic);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP, this.encryptedNetworkKey);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK_MIC, this.otkMic);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK, this.otk);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_AP, this.accessPointNonce);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_KEY_EXCHANGE, this.keyExchangeVersion);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_VERSION, this.manufacturerFirmwareVersion);
		// Level and slot counter are written for joining-device requests as well, where they are
		// 0.
		jsonObject.put(JSON_ELEMENT_LEVEL, this.level);
		jsonObject.put(JSON_ELEMENT_SLOT_COUNTER, this.slotCounter);

		return jsonObject;
	}
}
