/*
 * Carries a dynamic transaction subsystem command together with the raw frame bytes that answer
 * it, and converts it to and from the JSON used on the Vert.x event bus. The superclass fields are
 * written and read first, then the frame bytes under one extra key, so that toJson and init stay
 * symmetric.
 */
package de.eq3.cbcs.server.core.vertx.dto.ts;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

public class TransactionSubsystemDynamicResponseCommandDTO extends TransactionSubsystemDynamicCommandDTO {

    private byte[] frameData;

    public TransactionSubsystemDynamicResponseCommandDTO() {

        super();
    }

    public TransactionSubsystemDynamicResponseCommandDTO(final String accessPointId, final String deviceId, final TransactionSubsystemCommandType commandType, final String callerId, final int requestId, final int channelIndex, final byte[] frameData) {

        super(accessPointId, deviceId, commandType, callerId, requestId, channelIndex);
        this.frameData = frameData;
    }

    public byte[] getFrameData() {

        return this.frameData;
    }

    @Override
    public void init(final JsonObject object) {

        super.init(object);

        // getBinary decodes the Base64 string that JsonObject keeps for a byte array; a missing
        // key leaves frameData null.
        this.frameData = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_DATA);
    }

    @Override
    public JsonObject toJson() {

        final JsonObject jsonObject = super.toJson();

        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_DATA, this.frameData);

        return jsonObject;
    }
}
