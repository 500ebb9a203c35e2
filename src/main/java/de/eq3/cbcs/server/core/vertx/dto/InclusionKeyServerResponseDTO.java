/*
 * Carries the key server's answer together with the request it answers, so the receiver can match
 * the two from the message alone. The two constructors separate rejection from acceptance. init
 * and toJson move the object to and from JSON, nesting the request's own JSON under one key.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import io.vertx.core.json.JsonObject;

/**
 * Answer of the key server worker ("keyserver.in.hmip") to an {@link InclusionKeyServerRequestDTO}: the request it
 * answers and, if the key server accepted it, the network key encrypted for the joining device, its MIC and the key
 * server nonce.
 */
public class InclusionKeyServerResponseDTO {

	private static final String JSON_ELEMENT_REQUEST = "inclusion.request";

	/**
	 * MIC of the network key for the joining device. It is a different key from the request's
	 * network key MIC, so both can travel in one message.
	 */
	private static final String JSON_ELEMENT_NWK_MIC_JD = "inclusion.networkkey.mic.jd";

	private InclusionKeyServerRequestDTO inclusionRequest;

	private boolean accepted;

	private byte[] encryptedNetworkKey;

	private byte[] networkKeyMic;

	private byte[] keyServerNonce;

	private boolean keyModeLocal;

	/**
	 * Used with init; toJson needs the request object that init or a constructor sets.
	 */
	public InclusionKeyServerResponseDTO() {

		super();
	}

	/**
	 * A rejection of the request.
	 */
	public InclusionKeyServerResponseDTO(final InclusionKeyServerRequestDTO inclusionRequest, final boolean keyModeLocal) {

		// accepted keeps its default of false, and the key, MIC and nonce stay null.
		this.inclusionRequest = inclusionRequest;
		this.keyModeLocal = keyModeLocal;
	}

	/**
	 * An acceptance of the request with the key data for the joining device.
	 */
	public InclusionKeyServerResponseDTO(final InclusionKeyServerRequestDTO inclusionRequest, final byte[] encryptedNetworkKey,
			final byte[] networkKeyMic, final byte[] keyServerNonce, final boolean keyModeLocal) {

		this.inclusionRequest = inclusionRequest;
		this.accepted = true;
		this.encryptedNetworkKey = encryptedNetworkKey;
		this.networkKeyMic = networkKeyMic;
		this.keyServerNonce = keyServerNonce;
		this.keyModeLocal = keyModeLocal;
	}

	public InclusionKeyServerRequestDTO getInclusionRequest() {

		return this.inclusionRequest;
	}

	public boolean isAccepted() {

		return this.accepted;
	}

	public byte[] getEncryptedNetworkKey() {

		return this.encryptedNetworkKey;
	}

	public byte[] getNetworkKeyMic() {

		return this.networkKeyMic;
	}

	public byte[] getKeyServerNonce() {

		return this.keyServerNonce;
	}

	public boolean isKeyModeLocal() {

		return this.keyModeLocal;
	}

	public void init(final JsonObject object) {

		this.inclusionRequest = new InclusionKeyServerRequestDTO();
		// A missing request key decodes as an empty object, so inclusionRequest is not null after
		// init. Its IDs and arrays are then null and its numbers 0.
		this.inclusionRequest.init(object.getJsonObject(JSON_ELEMENT_REQUEST, new JsonObject()));
		// A missing flag counts as a rejection.
		this.accepted = object.getBoolean(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ACCEPTED, false);
		this.encryptedNetworkKey = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_JD);
		this.networkKeyMic = object.getBinary(JSON_ELEMENT_NWK_MIC_JD);
		this.keyServerNonce = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_KS);
		this.keyModeLocal = object.getBoolean(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_KEY_MODE_LOCAL, false);
	}

	public JsonObject toJson() {

		final JsonObject jsonObject = new JsonObject();

		jsonObject.put(JSON_ELEMENT_REQUEST, this.inclusionRequest.toJson());
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ACCEPTED, this.accepted);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_JD, this.encryptedNetworkKey);
		jsonObject.put(JSON_ELEMENT_NWK_MIC_JD, this.networkKeyMic);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_KS, this.keyServerNonce);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_KEY_MODE_LOCAL, this.keyModeLocal);

		return jsonObject;
	}
}
