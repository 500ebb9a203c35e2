/*
 * Event bus task that sends the device's configuration pending notification through
 * VertxNotificationUtil when executed. It then finishes at once without waiting for any answer.
 */
package de.eq3.cbcs.server.core.task.eventbus;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.transaction.task.TaskAction;
import de.eq3.cbcs.transaction.task.TaskResult;

/**
 * Notifies the configuration pending state of the device after its configuration was changed.
 */
public class NotifyDeviceConfigurationPendingChangedTask extends EventBusTask {

	private final IDevice device;

	public NotifyDeviceConfigurationPendingChangedTask(IDevice device) {
		this.device = device;
	}

	@Override
	public TaskResult execute() {
		VertxNotificationUtil.createAndSendConfigPending(getVertx(), device);
		return new TaskResult(TaskAction.Finish);
	}
}
