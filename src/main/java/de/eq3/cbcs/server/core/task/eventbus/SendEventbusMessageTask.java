package de.eq3.cbcs.server.core.task.eventbus;

import de.eq3.cbcs.transaction.task.TaskAction;
import de.eq3.cbcs.transaction.task.TaskResult;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Publishes a message on an event bus address once the transaction reaches this task.
 */
public class SendEventbusMessageTask extends EventBusTask {

	private final Map<String, Object> message;

	private final String eventbusTopic;

	public SendEventbusMessageTask(Map<String, Object> message, String eventbusTopic) {
		this.message = message;
		this.eventbusTopic = eventbusTopic;
	}

	@Override
	public TaskResult execute() {
		getVertx().eventBus().publish(eventbusTopic, new JsonObject(message));
		return new TaskResult(TaskAction.Finish);
	}
}
