/*
 * Holds the address of the device that sent a network management frame and the type of that frame,
 * and converts both to and from JSON. The frame type is stored as the name of its enum constant
 * and is left out when null, so a missing type survives the round trip as null.
 */
package de.eq3.cbcs.server.core.task.protocol;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.server.core.task.ISerializableTaskResponse;
import de.eq3.cbcs.server.core.task.TaskResponseType;

import io.vertx.core.json.JsonObject;

/**
 * A network management frame received from a device; every active {@link NetworkManagementTask} checks
 * whether it answers its sent frame.
 */
public class NetworkManagementTaskResponse implements ISerializableTaskResponse {

    private byte[] deviceAddress;

    private HomeMaticIPFrameType receivedFrameType;

    public NetworkManagementTaskResponse() {
    }

    public NetworkManagementTaskResponse(byte[] deviceAddress, HomeMaticIPFrameType receivedFrameType) {
        this.deviceAddress = deviceAddress;
        this.receivedFrameType = receivedFrameType;
    }

    public byte[] getDeviceAddress() {
        return deviceAddress;
    }

    public HomeMaticIPFrameType getReceivedFrameType() {
        return receivedFrameType;
    }

    @Override
    public TaskResponseType getTaskResponseType() {
        return TaskResponseType.NETWORK_MANAGEMENT;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject().put("deviceAddress", deviceAddress);
        if (receivedFrameType != null) {
            json.put("receivedFrameType", receivedFrameType.name());
        }
        return json;
    }

    @Override
    public void fromJson(JsonObject json) {
        deviceAddress = json.getBinary("deviceAddress");
        String type = json.getString("receivedFrameType");
        // valueOf throws IllegalArgumentException for a name that is not a constant of
        // HomeMaticIPFrameType, so the writing side and the reading side must share the same enum
        // constants.
        receivedFrameType = type == null ? null : HomeMaticIPFrameType.valueOf(type);
    }
}
