package de.eq3.cbcs.server.core.framehandling;

/**
 * Which status notifications the handling of an incoming frame publishes.
 */
public class NotificationSettings {

	/** Notify also values that did not change. */
	private boolean notifyUnchangedStatus;

	/** Notify each changed channel status at once. */
	private final boolean notifyChannelStatusAtomic;

	/** Notify the changed channel status collected per transaction. */
	private final boolean notifyChannelStatusTransaction;

	public NotificationSettings(boolean notifyUnchangedStatus, boolean notifyChannelStatusAtomic,
			boolean notifyChannelStatusTransaction) {
		this.notifyUnchangedStatus = notifyUnchangedStatus;
		this.notifyChannelStatusAtomic = notifyChannelStatusAtomic;
		this.notifyChannelStatusTransaction = notifyChannelStatusTransaction;
	}

	public boolean isNotifyUnchangedStatusEnabled() {
		return notifyUnchangedStatus;
	}

	public void setNotifyUnchangedStatus(boolean notifyUnchangedStatus) {
		this.notifyUnchangedStatus = notifyUnchangedStatus;
	}

	public boolean isNotifyChannelStatusAtomicEnabled() {
		return notifyChannelStatusAtomic;
	}

	public boolean isNotifyChannelStatusTransactionEnabled() {
		return notifyChannelStatusTransaction;
	}
}
