/*
 * Immutable carrier of an access point id, a task id and an adapter command, with a JSON
 * constructor that mirrors toJson. The command is nested as its own JSON object, produced by
 * HmipCommandDTO.toJson and read back through the HmipCommandDTO JSON constructor.
 */
package de.eq3.cbcs.server.core.vertx.dto.task;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.server.core.vertx.dto.command.HmipCommandDTO;
import io.vertx.core.json.JsonObject;

/**
 * An adapter command of a task for the writer worker of an access point ("rf.out.hmip").
 */
public class WriterWorkerCommandDTO {

	private final String accessPointId;

	private final int taskId;

	private final HmipCommandDTO hmipCommandDTO;

	public WriterWorkerCommandDTO(final String accessPointId, final int taskId, final HmipCommandDTO hmipCommandDTO) {

		this.accessPointId = accessPointId;
		this.taskId = taskId;
		this.hmipCommandDTO = hmipCommandDTO;
	}

	public WriterWorkerCommandDTO(final JsonObject object) {

		// A missing task id becomes -1, and a missing command element is replaced by an empty
		// object before it reaches HmipCommandDTO, so that constructor never receives null.
		this(object.getString(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID), object.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_TASK_ID, -1),
				new HmipCommandDTO(object.getJsonObject(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_COMMAND, new JsonObject())));
	}

	public String getAccessPointId() {

		return this.accessPointId;
	}

	public int getTaskId() {

		return this.taskId;
	}

	public HmipCommandDTO getHmipCommandDTO() {

		return this.hmipCommandDTO;
	}

	public JsonObject toJson() {

		final JsonObject jsonObject = new JsonObject();

		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_TASK_ID, this.taskId);
		// Requires a non-null command, since its toJson is called.
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_COMMAND, this.hmipCommandDTO.toJson());

		return jsonObject;
	}
}
