/*
 * Marks an unreachable target address as an error response of type ADDRESS_UNREACH. The task ID,
 * the notification type and their JSON form come from NotificationTaskResponse.
 */
package de.eq3.cbcs.server.core.task.targetinterface;

import de.eq3.cbcs.server.core.task.TaskResponseType;
import de.eq3.cbcs.server.core.task.common.NotificationTaskResponse;
import de.eq3.cbcs.transaction.hmip.task.IErrorTaskResponse;

/**
 * The target address of the task cannot be reached.
 */
public class AddressUnreachTaskResponse extends NotificationTaskResponse implements IErrorTaskResponse {

    public AddressUnreachTaskResponse() {
    }

    @Override
    public TaskResponseType getTaskResponseType() {
        return TaskResponseType.ADDRESS_UNREACH;
    }
}
