/*
 * Wraps the raw bytes of a received application frame and converts them to and from a JSON object
 * under the key "rawFrameData". No task ID is carried, so the frame bytes are the only content.
 */
package de.eq3.cbcs.server.core.task.protocol;

import de.eq3.cbcs.server.core.task.ISerializableTaskResponse;
import de.eq3.cbcs.server.core.task.TaskResponseType;

import io.vertx.core.json.JsonObject;

/**
 * An application frame received from a device; every active {@link ApplicationTask} checks whether it
 * answers its sent frame.
 */
public class ApplicationTaskResponse implements ISerializableTaskResponse {

    private byte[] rawFrameData;

    public ApplicationTaskResponse() {
    }

    public ApplicationTaskResponse(byte[] rawFrameData) {
        this.rawFrameData = rawFrameData;
    }

    public byte[] getRawFrameData() {
        return rawFrameData;
    }

    @Override
    public TaskResponseType getTaskResponseType() {
        return TaskResponseType.APPLICATION;
    }

    @Override
    public JsonObject toJson() {
        return new JsonObject().put("rawFrameData", rawFrameData);
    }

    @Override
    public void fromJson(JsonObject json) {
        // An absent key yields a null array, not an empty one.
        rawFrameData = json.getBinary("rawFrameData");
    }
}
