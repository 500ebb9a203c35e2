/*
 * Refuses to queue a pending-config placeholder transaction while another transaction for the same
 * device is already running configuration, exclusion or OTAU update frames. The check walks the
 * existing transactions, keeps those whose affected devices include the placeholder's single
 * device, and looks at the frame type of each one's first task. One match returns false, so the
 * placeholder is declined.
 */
package de.eq3.cbcs.server.core.transaction.constraint;

import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.server.core.task.protocol.SendFrameTask;
import de.eq3.cbcs.transaction.IQueueingConstraint;
import de.eq3.cbcs.transaction.Transaction;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.transaction.task.Task;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.List;

public class PendingConfigQueueingConstraint implements IQueueingConstraint {
	
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(PendingConfigQueueingConstraint.class);

	private final String accessPointId;
	
    public PendingConfigQueueingConstraint(String accessPointId) {
        this.accessPointId = accessPointId;
    }
	
	@Override
	public boolean isQueueingPossible(Transaction transaction, List<Transaction> existingTransactions) {
		// Only placeholder transactions are checked; every other transaction falls through to
		// true.
		if(transaction instanceof PendingConfigConstraintDummyTransaction) {
			PendingConfigConstraintDummyTransaction dummyTransaction = (PendingConfigConstraintDummyTransaction) transaction;
			String deviceId = dummyTransaction.getSingleAffectedDevice();
			for(Transaction existingTransaction : existingTransactions) {
				if(existingTransaction instanceof HmipTransaction) {
					HmipTransaction existingHmipTransaction = (HmipTransaction)existingTransaction;
					// Existing transactions with a null affected-device collection are skipped.
					// The task-count guard skips transactions with no tasks, so there is always a
					// first task to look up.
					if(existingHmipTransaction.getAffectedDevices() != null 
						&& existingHmipTransaction.getAffectedDevices().contains(deviceId)
						&& existingTransaction.getTasks().size() >= 1
					) {
						// Only the first task counts. For example, a transaction whose first task
						// is not a SendFrameTask passes, even if a later task sends a
						// configuration frame.
						Task existingTask = existingTransaction.getTask(existingTransaction.getFirstTaskId());
						if(existingTask instanceof SendFrameTask) {
							SendFrameCommand command = ((SendFrameTask) existingTask).getSendFrameCommand();
				    		switch(command.getFrame().getFrameType()) {
								case HMIP_APP_CONFIGURATION:						// transmits configuration
								case HMIP_APP_CONFIGURATION_CONFIGURATION_DATA_REQUEST:
								case HMIP_APP_CONFIGURATION_CONFIGURATION_END:
								case HMIP_APP_CONFIGURATION_CREATE_LINK:
								case HMIP_APP_CONFIGURATION_REMOVE_LINK:
								case HMIP_APP_CONFIGURATION_REPORT_LINK_PARTNER_PROBLEM:
								case HMIP_APP_CONFIGURATION_REPORT_SGTIN:
								case HMIP_APP_CONFIGURATION_REQUEST_CONFIG_UPDATE:
								case HMIP_APP_CONFIGURATION_REQUEST_LINK_PARTNER_LIST:
								case HMIP_APP_CONFIGURATION_REQUEST_SGTIN:
								case HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA:
								case HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST:
								case HMIP_APP_CONFIGURATION_SET_PARAMETER_BY_INDEX:
								case HMIP_APP_CONFIGURATION_SET_PARAMETER_BY_OFFSET:
								case HMIP_APP_CONFIGURATION_START_PARAMETER_SETTING:
								case HMIP_NM_DEVICE_EXCLUDE_CONCLUDE:				// excluding
								case HMIP_NM_DEVICE_EXCLUDE_READY:
								case HMIP_NM_DEVICE_EXCLUDE_REQUEST:
								case HMIP_APP_OTAU_UPDATE_DO:
									logger.debug("AP {}: Pending transaction already running for device: {} , frame type: {}", accessPointId, deviceId, command.getFrame().getFrameType().toString());
									return false;
								// Any other frame type ends the switch, and the loop goes on to
								// the next existing transaction.
								default:
				                    break;
				            }
						}
					}
				}
			}
		}
		// Reached when no existing transaction matched, including when the list of existing
		// transactions is empty.
		return true;
	}

}
