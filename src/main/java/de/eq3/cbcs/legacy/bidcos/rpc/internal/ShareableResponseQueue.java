package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The queue in which a waiting RPC call receives the backend's replies to its request id
 * (kept in the local maps "legacy.response.queue" and "legacy.service.response.queue").
 */
public class ShareableResponseQueue implements Shareable {

    private final LinkedBlockingQueue<JsonObject> queue = new LinkedBlockingQueue<>();

    public void put(JsonObject response) throws InterruptedException {
        queue.put(response);
    }

    /**
     * @return the next reply, or null when none arrived in the given time
     */
    public JsonObject poll(long timeout, TimeUnit unit) throws InterruptedException {
        return queue.poll(timeout, unit);
    }
}
