/*
 * Sends an access point disconnect command to the "rf.out.hmip" event bus address, wrapped in a
 * DTO that carries the access point ID and this task's ID.
 */
package de.eq3.cbcs.server.core.task.eventbus;

import de.eq3.cbcs.hmipcommand.AccessPointDisconnectCommand;
import de.eq3.cbcs.server.core.vertx.dto.command.HmipCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.command.HmipCommandDTOFactory;
import de.eq3.cbcs.server.core.vertx.dto.task.WriterWorkerCommandDTO;
import de.eq3.cbcs.transaction.task.TaskAction;
import de.eq3.cbcs.transaction.task.TaskResult;

/**
 * Task for disconnecting the access point.
 */
public class AccessPointDisconnectTask extends EventBusTask {

	/*
	 * (non-Javadoc)
	 * @see de.eq3.cbcs.transaction.task.Task#execute()
	 */
	@Override
	public TaskResult execute() {
		HmipCommandDTO hmipCommandDTO = HmipCommandDTOFactory.createDTO(new AccessPointDisconnectCommand());
		WriterWorkerCommandDTO adapterCommandDTO = new WriterWorkerCommandDTO(getAccessPointId(), this.getId(), hmipCommandDTO);
		// No reply handler is given, so the task reports Finish at once without waiting for the
		// outcome.
		getVertx().eventBus().request("rf.out.hmip", adapterCommandDTO.toJson());

		return new TaskResult(TaskAction.Finish);
	}
}
