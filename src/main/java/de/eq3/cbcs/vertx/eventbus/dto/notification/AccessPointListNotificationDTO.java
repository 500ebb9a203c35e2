/*
 * Notification that carries a list of access points. It builds directly on the base notification,
 * so it has no single access-point id of its own. init maps each JSON array element to an
 * AccessPointDTO, and toJson maps each one back in order.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.objects.AccessPointDTO;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import java.util.ArrayList;
import java.util.List;

public class AccessPointListNotificationDTO extends BaseNotificationDTO {

	private List<AccessPointDTO> accessPointDTOs;

	public AccessPointListNotificationDTO() {

		super();
	}

	public AccessPointListNotificationDTO(final String callerId, final int requestId, final BackendNotificationType notificationType, final List<AccessPointDTO> accessPointDTOs) {

		super(callerId, requestId, notificationType);
		this.accessPointDTOs = accessPointDTOs;
	}

	public List<AccessPointDTO> getAccessPointDTOs() {

		return this.accessPointDTOs;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		this.accessPointDTOs = new ArrayList<>();
		// A missing array gives an empty list. An element that is not a JSON object makes the cast
		// throw.
		for (final Object accessPoint : object.getJsonArray(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_LIST, new JsonArray())) {
			this.accessPointDTOs.add(new AccessPointDTO((JsonObject) accessPoint));
		}
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		final JsonArray accessPoints = new JsonArray();
		// Needs a non-null list, set by the full constructor or by init.
		for (final AccessPointDTO accessPointDTO : this.accessPointDTOs) {
			accessPoints.add(accessPointDTO.toJson());
		}
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_LIST, accessPoints);

		return jsonObject;
	}
}
