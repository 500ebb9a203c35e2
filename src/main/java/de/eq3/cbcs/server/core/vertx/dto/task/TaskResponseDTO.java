/*
 * Wraps an access point id, a task response and a reply flag for the event bus. The JSON form
 * stores the response's type name next to the response's own JSON. The JSON constructor uses that
 * name to create an instance of the right class with createTaskResponseInstance, then fills it
 * through fromJson. The reply flag is the only mutable field and changes only through
 * withReplyExpected.
 */
package de.eq3.cbcs.server.core.vertx.dto.task;

import de.eq3.cbcs.server.core.task.ISerializableTaskResponse;
import de.eq3.cbcs.server.core.task.TaskResponseType;
import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

/**
 * The response of an access point to a task, for the transaction management verticle of the access point.
 */
public class TaskResponseDTO {

	private final String accessPointId;

	private final ISerializableTaskResponse taskResponse;

	private boolean replyExpected;

	public TaskResponseDTO(final String accessPointId, final ISerializableTaskResponse taskResponse) {

		this.accessPointId = accessPointId;
		this.taskResponse = taskResponse;
	}

	public TaskResponseDTO(final JsonObject object) {

		this.accessPointId = object.getString(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
		// valueOf throws IllegalArgumentException for an unknown name and NullPointerException
		// when the type element is absent, so such a message cannot be turned into a DTO.
		this.taskResponse = TaskResponseType.valueOf(object.getString(EventBusObjectIdentifier.JSON_ELEMENT_TASK_RESPONSE_TYPE))
				.createTaskResponseInstance();
		// An absent payload reaches fromJson as an empty object, not null.
		this.taskResponse.fromJson(object.getJsonObject(EventBusObjectIdentifier.JSON_ELEMENT_TASK_RESPONSE, new JsonObject()));
		// Defaults to false, matching a sender that never called withReplyExpected.
		this.replyExpected = object.getBoolean(EventBusObjectIdentifier.JSON_ELEMENT_REPLY_EXPECTED, false);
	}

	/**
	 * Marks that the sender waits for a reply once the response has been processed.
	 *
	 * @return this DTO
	 */
	public TaskResponseDTO withReplyExpected() {

		this.replyExpected = true;
		return this;
	}

	public String getAccessPointId() {

		return this.accessPointId;
	}

	public ISerializableTaskResponse getTaskResponse() {

		return this.taskResponse;
	}

	public boolean isReplyExpected() {

		return this.replyExpected;
	}

	public JsonObject toJson() {

		final JsonObject jsonObject = new JsonObject();

		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);
		// Writes the enum name so valueOf in the JSON constructor restores the same type.
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_TASK_RESPONSE_TYPE, this.taskResponse.getTaskResponseType().name());
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_TASK_RESPONSE, this.taskResponse.toJson());
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_REPLY_EXPECTED, this.replyExpected);

		return jsonObject;
	}
}
