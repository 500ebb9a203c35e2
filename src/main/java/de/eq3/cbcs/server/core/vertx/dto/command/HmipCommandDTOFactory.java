package de.eq3.cbcs.server.core.vertx.dto.command;

import de.eq3.cbcs.hmipcommand.ICommand;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Turns adapter commands into {@link HmipCommandDTO}s and back. The event bus of this server does not leave the
 * process, so a command is kept here under a handle until the writer worker takes it; a command nobody takes is
 * dropped after {@link #MAX_PENDING_MILLIS}.
 */
public final class HmipCommandDTOFactory {

	static final long MAX_PENDING_MILLIS = 10 * 60 * 1000L;

	private static final AtomicLong NEXT_HANDLE = new AtomicLong();

	private static final Map<Long, PendingCommand> PENDING_COMMANDS = new ConcurrentHashMap<>();

	private HmipCommandDTOFactory() {
	}

	/**
	 * @return the DTO that hands the given command to the writer worker
	 */
	public static HmipCommandDTO createDTO(final ICommand command) {

		if (command == null) {
			throw new IllegalArgumentException("command must not be null");
		}
		dropExpiredCommands();
		final long handle = NEXT_HANDLE.incrementAndGet();
		PENDING_COMMANDS.put(handle, new PendingCommand(command, System.currentTimeMillis()));
		return new HmipCommandDTO(command.getClass().getName(), handle);
	}

	/**
	 * @return the command the DTO stands for; a command can be taken once
	 * @throws IllegalStateException
	 *             if the command is not (or no longer) known
	 */
	public static ICommand createCommand(final HmipCommandDTO commandDTO) {

		final PendingCommand pendingCommand = PENDING_COMMANDS.remove(commandDTO.getCommandHandle());
		if (pendingCommand == null) {
			throw new IllegalStateException("Unknown or expired command " + commandDTO.getCommandClass() + " #" + commandDTO.getCommandHandle());
		}
		return pendingCommand.command;
	}

	private static void dropExpiredCommands() {

		final long oldest = System.currentTimeMillis() - MAX_PENDING_MILLIS;
		for (final Iterator<PendingCommand> iterator = PENDING_COMMANDS.values().iterator(); iterator.hasNext();) {
			if (iterator.next().created < oldest) {
				iterator.remove();
			}
		}
	}

	private static final class PendingCommand {

		private final ICommand command;

		private final long created;

		private PendingCommand(final ICommand command, final long created) {

			this.command = command;
			this.created = created;
		}
	}
}
