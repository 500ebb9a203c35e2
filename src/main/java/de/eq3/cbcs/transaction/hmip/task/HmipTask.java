package de.eq3.cbcs.transaction.hmip.task;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.transaction.task.Task;
import de.eq3.cbcs.transaction.task.TaskExecutionMode;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

/**
 * A task of a {@link HmipTransaction}; it reaches Vert.x and the access point through its transaction.
 */
public abstract class HmipTask extends Task {

    private HmipTransaction transaction;

    protected HmipTask() {
    }

    protected HmipTask(TaskExecutionMode executionMode) {
        super(executionMode);
    }

    public HmipTransaction getTransaction() {
        return transaction;
    }

    public void setTransaction(HmipTransaction transaction) {
        this.transaction = transaction;
    }

    public Vertx getVertx() {
        return transaction.getVertx();
    }

    public String getAccessPointId() {
        return transaction.getAccessPointId();
    }

    /**
     * @return the access point that executes the transaction, {@code null} if it is not known (any more)
     */
    public ShareableHMIPAccessPoint getAccessPoint() {
        LocalMap<String, ShareableHMIPAccessPoint> accessPoints =
                getVertx().sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        return accessPoints.get(getAccessPointId());
    }
}
