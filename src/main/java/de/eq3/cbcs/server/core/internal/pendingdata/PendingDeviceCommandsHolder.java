/*
 * Holds the commands still pending for one device on one access point, in a copy-on-write list
 * whose iterators work on a snapshot. A new command with the same channel, request id and caller
 * id as a stored one counts as a retry of the stored command. Otherwise it replaces a stored
 * command on the same channel that shares at least one parameter key, or is simply added.
 * checkAndRemoveCommand drops a command by its application sequence number.
 */
package de.eq3.cbcs.server.core.internal.pendingdata;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PendingDeviceCommandsHolder {

	private final String accessPointId;
	private final String deviceId;
	private final List<PendingDeviceChannelValuesCommand> pendingDeviceChannelValuesCommands;

	public PendingDeviceCommandsHolder(String accessPointId, String deviceId) {
		this.pendingDeviceChannelValuesCommands = new CopyOnWriteArrayList<>();
		this.accessPointId = accessPointId;
		this.deviceId = deviceId;
	}

	public String getAccessPointId() {
		return this.accessPointId;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	/**
	 * Returns the internal list itself, so changes made by callers affect this holder.
	 */
	public List<PendingDeviceChannelValuesCommand> getPendingDeviceChannelValuesCommands() {
		return pendingDeviceChannelValuesCommands;
	}

	/**
	 * Counts only commands whose isRetryAllowed is true. A list holding only commands that refuse
	 * retries reports false.
	 */
	public boolean hasPendingCommands() {
		for (PendingDeviceChannelValuesCommand command : this.pendingDeviceChannelValuesCommands) {
			if(command.isRetryAllowed()) {
				return true;
			}
		}

		return false;
	}

	public void addPendingDeviceChannelValuesCommand(PendingDeviceChannelValuesCommand command) {
		PendingDeviceChannelValuesCommand retryCommand = null;
		PendingDeviceChannelValuesCommand duplicateCommand = null;

		for(PendingDeviceChannelValuesCommand tempCommand : this.pendingDeviceChannelValuesCommands) {

			if(command.getChannelIndex() == tempCommand.getChannelIndex() && command.getRequestId() == tempCommand.getRequestId() && command.getCallerId().equals(tempCommand.getCallerId())) {
				retryCommand = tempCommand;
				break;
			} else if (command.getChannelIndex() == tempCommand.getChannelIndex()) {

				Set<String> tempParameterKey = tempCommand.getDeviceParameterKeys();
				Set<String> parameterKey = command.getDeviceParameterKeys();
				boolean duplicatedKeys = false;
				for(String key : parameterKey) {
					if(tempParameterKey.contains(key)) {
						duplicatedKeys = true;
						break;
					}
				}

				if(duplicatedKeys) {
					duplicateCommand = tempCommand;
					break;
				}
			}
		}

		//A duplicated command is removed and set again as new
		if(duplicateCommand != null) {
			this.pendingDeviceChannelValuesCommands.remove(duplicateCommand);
		}

		// Retry allowed or new command set
		if(retryCommand != null) {
			// Each loop branch breaks on its match, so at most one of retryCommand and
			// duplicateCommand is set. A retry keeps the stored object and takes the new sequence
			// number, so a later checkAndRemoveCommand with that number finds it. The incoming
			// object is dropped.
			retryCommand.incrementRetryCounter();
			retryCommand.setApplicationSequenceNumber(command.getApplicationSequenceNumber());
		} else {
			this.pendingDeviceChannelValuesCommands.add(command);
		}
	}

	/**
	 * Removes only the first command with this sequence number. If none matches, remove(null)
	 * finds nothing and the list is unchanged.
	 */
	public void checkAndRemoveCommand(byte applicationSequencenumber) {
		PendingDeviceChannelValuesCommand removedCommand = null;
		for(PendingDeviceChannelValuesCommand command : this.pendingDeviceChannelValuesCommands) {
			if(command.getApplicationSequenceNumber() == applicationSequencenumber) {
				removedCommand = command;
				break;
			}
		}

		this.pendingDeviceChannelValuesCommands.remove(removedCommand);
	}
}
