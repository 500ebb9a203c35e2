/*
 * Extends a dynamic command with a list index and a start/end range for a parameter list, which
 * are serialised under three dotted keys. The list index is an Integer, so an absent value stays
 * null through init and toJson, while the range bounds are single bytes that default to 0. Neither
 * constructor sets the range, so only init fills the start and end values.
 */
package de.eq3.cbcs.server.core.vertx.dto.ts;

import io.vertx.core.json.JsonObject;

public class TransactionSubsystemDynamicStartCommandDTO extends TransactionSubsystemDynamicCommandDTO {

    private Integer listIndex;

    private byte indexStart;

    private byte indexEnd;

    public TransactionSubsystemDynamicStartCommandDTO() {

        super();
    }

    public TransactionSubsystemDynamicStartCommandDTO(final String accessPointId, final String deviceId, final TransactionSubsystemCommandType commandType, final String callerId, final int requestId, final int channelIndex) {

        super(accessPointId, deviceId, commandType, callerId, requestId, channelIndex);
    }

    public TransactionSubsystemDynamicStartCommandDTO(final String accessPointId, final String deviceId, final TransactionSubsystemCommandType commandType, final String callerId, final int requestId, final int channelIndex, final int listIndex) {

        super(accessPointId, deviceId, commandType, callerId, requestId, channelIndex);
        this.listIndex = listIndex;
    }

    public Integer getListIndex() {

        return this.listIndex;
    }

    public byte getIndexStart() {

        return this.indexStart;
    }

    public byte getIndexEnd() {

        return this.indexEnd;
    }

    @Override
    public void init(final JsonObject object) {

        super.init(object);

        // getInteger returns null when the key is missing, which keeps listIndex null rather than
        // 0.
        this.listIndex = object.getInteger("parameter.list.index");
        // Values above 127 wrap when they are narrowed: a JSON value of 200 is held here as -56.
        this.indexStart = object.getInteger("parameter.list.index.start", 0).byteValue();
        this.indexEnd = object.getInteger("parameter.list.index.end", 0).byteValue();
    }

    @Override
    public JsonObject toJson() {

        final JsonObject jsonObject = super.toJson();

        jsonObject.put("parameter.list.index", this.listIndex);
        jsonObject.put("parameter.list.index.start", this.indexStart);
        jsonObject.put("parameter.list.index.end", this.indexEnd);

        return jsonObject;
    }
}
