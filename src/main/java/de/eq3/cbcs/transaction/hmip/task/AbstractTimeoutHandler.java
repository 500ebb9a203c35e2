package de.eq3.cbcs.transaction.hmip.task;

import io.vertx.core.Handler;

/**
 * The timer handler that an {@link AsynchronousHmipTask} arms when it is executed; it fires when the
 * task did not get its answer within {@link AsynchronousHmipTask#getTimeout()}.
 */
public abstract class AbstractTimeoutHandler implements Handler<Long> {
}
