/*
 * Keeps every group entry in memory in one JsonObject keyed by group id, loaded once from the file
 * when the handler is built, and answers event bus commands against it. Each write or delete first
 * changes that map and then rewrites the whole file. If the file write fails, the sender gets a
 * 500 failure, but the change made in memory is kept. Reads answer copies, so receivers cannot
 * change the held entries. handle is synchronized, so commands on one instance run one after
 * another.
 */
package de.eq3.ccu.server.internal;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Consumes "Group.Persistence.Command" and keeps the groups in one JSON file, an entry per "group.id":
 * "write" merges the command's fields into the entry, "delete" removes it, "read" answers the entry (or, without
 * a group id, {"groups": [all entries]}).
 */
public class GroupPersistenceHandler implements Handler<Message<JsonObject>> {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(GroupPersistenceHandler.class);

	private final File file;
	private final JsonObject groups;

	public GroupPersistenceHandler(File file) {
		this.file = file;
		// Loaded only here; later changes to the file on disk are not seen by this instance.
		this.groups = load(file);
	}

	private static JsonObject load(File file) {
		if (file.exists()) {
			try {
				// The whole file is parsed as one JSON object. A missing file gives an empty map.
				// An unreadable file or invalid JSON also gives an empty map, after logging.
				return new JsonObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} catch (IOException | RuntimeException e) {
				logger.error("The groups could not be read from " + file, e);
			}
		}
		return new JsonObject();
	}

	@Override
	public synchronized void handle(Message<JsonObject> message) {
		JsonObject command = message.body();
		String groupId = command.getString("group.id");
		switch (command.getString("command", "")) {
		case "write":
			// getJsonObject hands back the held entry itself, so the loop below changes it in
			// place; a new entry starts with only its id. Example: held
			// {"group.id":"INT0000001","a":1} and command
			// {"command":"write","group.id":"INT0000001","b":2} give
			// {"group.id":"INT0000001","a":1,"b":2}; fields missing from the command are kept.
			JsonObject entry = groups.getJsonObject(groupId, new JsonObject().put("group.id", groupId));
			for (String field : command.fieldNames()) {
				if (!"command".equals(field)) {
					entry.put(field, command.getValue(field));
				}
			}
			// Needed for a new entry; for an existing one it puts back the same object.
			groups.put(groupId, entry);
			try {
				save();
			} catch (UncheckedIOException e) {
				message.fail(500, e.getMessage());
				break;
			}
			message.reply(new JsonObject().put("group.id", groupId));
			break;
		case "delete":
			groups.remove(groupId);
			try {
				save();
			} catch (UncheckedIOException e) {
				message.fail(500, e.getMessage());
				break;
			}
			message.reply(new JsonObject().put("group.id", groupId));
			break;
		case "read":
			if (groupId == null) {
				JsonArray all = new JsonArray();
				for (String id : groups.fieldNames()) {
					all.add(groups.getJsonObject(id).copy());
				}
				message.reply(new JsonObject().put("groups", all));
			} else {
				message.reply(groups.getJsonObject(groupId, new JsonObject()).copy());
			}
			break;
		default:
			message.fail(400, "Unknown group persistence command " + command.getString("command"));
		}
	}

	/**
	 * The full map goes to "<name>.tmp" in the target's folder, and only a completely written
	 * temporary file is moved over the target.
	 */
	private void save() {
		try {
			File folder = file.getAbsoluteFile().getParentFile();
			// The result is ignored; if the folder cannot be made, the write below fails and
			// throws.
			folder.mkdirs();
			File temporary = new File(folder, file.getName() + ".tmp");
			Files.write(temporary.toPath(), groups.encodePrettily().getBytes(StandardCharsets.UTF_8));
			Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			logger.error("The groups could not be written to " + file, e);
			// Rethrown unchecked so handle can answer the command with 500.
			throw new UncheckedIOException("The groups could not be written to " + file, e);
		}
	}
}
