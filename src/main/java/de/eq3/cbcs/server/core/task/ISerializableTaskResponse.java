package de.eq3.cbcs.server.core.task;

import de.eq3.cbcs.transaction.task.ITaskResponse;

import io.vertx.core.json.JsonObject;

/**
 * A task response that can be sent over the event bus. {@link #getTaskResponseType()} names the class
 * ({@link TaskResponseType#createTaskResponseInstance()} creates an empty instance), {@link #toJson()} writes
 * the fields and {@link #fromJson(JsonObject)} reads them back into an empty instance.
 */
public interface ISerializableTaskResponse extends ITaskResponse {

    TaskResponseType getTaskResponseType();

    JsonObject toJson();

    void fromJson(JsonObject json);
}
