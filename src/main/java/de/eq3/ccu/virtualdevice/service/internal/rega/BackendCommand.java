package de.eq3.ccu.virtualdevice.service.internal.rega;

import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

import java.util.concurrent.BlockingQueue;

/**
 * A call of ReGa that a worker ("HM_BACKEND_WORKER") runs; its result goes into the queue the caller waits on.
 */
public abstract class BackendCommand implements Shareable {

	private final BlockingQueue<JsonObject> resultQueue;

	protected BackendCommand(BlockingQueue<JsonObject> resultQueue) {
		this.resultQueue = resultQueue;
	}

	/**
	 * Runs the command and puts its result (or its error) into the queue.
	 */
	public void execute() {
		JsonObject result;
		try {
			result = run();
		} catch (RuntimeException e) {
			result = new JsonObject().put("error", String.valueOf(e.getMessage()));
		}
		resultQueue.offer(result);
	}

	protected abstract JsonObject run();
}
