package de.eq3.cbcs.transaction.hmip;

import de.eq3.cbcs.transaction.IdGenerator;
import de.eq3.cbcs.transaction.Transaction;
import de.eq3.cbcs.transaction.hmip.task.HmipTask;

import io.vertx.core.Vertx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A transaction executed by the transaction manager of one access point. It is built with the
 * {@code with...} methods and names the devices it affects.
 */
public class HmipTransaction extends Transaction {

    private final String accessPointId;

    private final List<HmipTask> tasks = new ArrayList<>();

    private final Set<String> affectedDevices = new LinkedHashSet<>();

    private volatile Vertx vertx;

    public HmipTransaction(String accessPointId, HmipTransactionPriority priority, String callerId) {
        super(priority.getValue(), callerId);
        this.accessPointId = accessPointId;
    }

    public HmipTransaction withTask(HmipTask task) {
        if (tasks.size() < IdGenerator.MAX_NUMBER_OF_TASKS) {
            task.setId(IdGenerator.getTaskId(getId(), tasks.size()));
        }
        task.setTransaction(this);
        tasks.add(task);
        return this;
    }

    public HmipTransaction withTasks(Collection<? extends HmipTask> tasks) {
        for (HmipTask task : tasks) {
            withTask(task);
        }
        return this;
    }

    public HmipTransaction withRequestId(int requestId) {
        setRequestId(requestId);
        return this;
    }

    public HmipTransaction withDevice(String deviceId) {
        affectedDevices.add(deviceId);
        return this;
    }

    public HmipTransaction withDevices(Collection<String> deviceIds) {
        affectedDevices.addAll(deviceIds);
        return this;
    }

    /**
     * @param timeToLive seconds after its creation in which the transaction must have been started
     * @return this transaction
     */
    public HmipTransaction withTimeToLive(int timeToLive) {
        setTimeToLive(timeToLive);
        return this;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public Set<String> getAffectedDevices() {
        return Collections.unmodifiableSet(affectedDevices);
    }

    public boolean isSingleAffectedDevice() {
        return affectedDevices.size() == 1;
    }

    /**
     * @return the only affected device, {@code null} if the transaction affects none or several devices
     */
    public String getSingleAffectedDevice() {
        return isSingleAffectedDevice() ? affectedDevices.iterator().next() : null;
    }

    @Override
    public List<HmipTask> getTasks() {
        return Collections.unmodifiableList(tasks);
    }

    @Override
    public HmipTask getTask(int taskId) {
        return (HmipTask) super.getTask(taskId);
    }

    /**
     * @return the Vert.x of the transaction manager that runs this transaction
     */
    public Vertx getVertx() {
        return vertx;
    }

    public void setVertx(Vertx vertx) {
        this.vertx = vertx;
    }
}
