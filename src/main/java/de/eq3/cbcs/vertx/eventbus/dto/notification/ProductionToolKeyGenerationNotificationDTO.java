/*
 * Carries a generated key as bytes for an access point, next to the access point notification
 * fields, and moves it to and from JSON as binary.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class ProductionToolKeyGenerationNotificationDTO extends AccessPointNotificationDTO {

	private byte[] generatedKey;

	public ProductionToolKeyGenerationNotificationDTO() {

		super();
	}

	public ProductionToolKeyGenerationNotificationDTO(final String accessPointId, final byte[] generatedKey, final String callerId, final int requestId, final BackendNotificationType notificationType) {

		super(accessPointId, callerId, requestId, notificationType);
		// Keeps the caller's array itself; no copy is taken.
		this.generatedKey = generatedKey;
	}

	public byte[] getGeneratedKey() {

		return this.generatedKey;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// No default is given here, unlike the frame payload, so an absent element leaves the key
		// null.
		this.generatedKey = object.getBinary(CommonEventBusIdentifier.JSON_ELEMENT_PRODUCTION_TOOL_GENERATED_KEY);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_PRODUCTION_TOOL_GENERATED_KEY, this.generatedKey);

		return jsonObject;
	}
}
