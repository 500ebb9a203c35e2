/*
 * Names a link partner by device id and channel index, reusing the device id and channel index
 * keys of the other device messages. An absent channel element reads as 0, which cannot be told
 * apart from a real channel 0, and an absent id reads as null.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

/**
 * A link partner (device and channel) of a device channel.
 */
public class LinkPartnerDTO {

	private final String linkPartnerId;

	private final int channelIndex;

	public LinkPartnerDTO(final String linkPartnerId, final int channelIndex) {

		this.linkPartnerId = linkPartnerId;
		this.channelIndex = channelIndex;
	}

	public LinkPartnerDTO(final JsonObject object) {

		this(object.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID),
				object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX, 0));
	}

	public String getLinkPartnerId() {

		return this.linkPartnerId;
	}

	public int getChannelIndex() {

		return this.channelIndex;
	}

	public JsonObject toJson() {

		return new JsonObject().put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID, this.linkPartnerId)
				.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX, this.channelIndex);
	}
}
