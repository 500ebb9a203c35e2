/*
 * Device-channel notification that lists the link partners of a channel. init builds one
 * LinkPartnerDTO per element of the link-list JSON array, and toJson serializes each one back into
 * a new array in the same order.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import java.util.ArrayList;
import java.util.List;

public class DeviceChannelLinksNotificationDTO extends DeviceChannelNotificationDTO {

	private List<LinkPartnerDTO> linkPartnerDTOs;

	public DeviceChannelLinksNotificationDTO() {

		super();
	}

	public DeviceChannelLinksNotificationDTO(final String accessPointId, final String deviceId, final int channelIndex, final String callerId, final int requestId, final BackendNotificationType notificationType, final List<LinkPartnerDTO> linkPartnerDTOs) {

		super(accessPointId, deviceId, channelIndex, callerId, requestId, notificationType);
		this.linkPartnerDTOs = linkPartnerDTOs;
	}

	public List<LinkPartnerDTO> getLinkPartnerDTOs() {

		return this.linkPartnerDTOs;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		this.linkPartnerDTOs = new ArrayList<>();
		// A missing array gives an empty list. Every element must be a JSON object, or the cast
		// throws ClassCastException.
		for (final Object linkPartner : object.getJsonArray(CommonEventBusIdentifier.JSON_ELEMENT_LINK_LIST, new JsonArray())) {
			this.linkPartnerDTOs.add(new LinkPartnerDTO((JsonObject) linkPartner));
		}
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		final JsonArray linkPartners = new JsonArray();
		// linkPartnerDTOs must be non-null, so a default-constructed instance needs init or the
		// full constructor before this call.
		for (final LinkPartnerDTO linkPartnerDTO : this.linkPartnerDTOs) {
			linkPartners.add(linkPartnerDTO.toJson());
		}
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_LINK_LIST, linkPartners);

		return jsonObject;
	}
}
