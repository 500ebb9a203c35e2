package de.eq3.cbcs.vertx.eventbus.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.BaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;

import java.util.Arrays;
import java.util.List;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.jackson.JacksonCodec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Every backend command and notification type turns from its JSON into its DTO class, the way BackendCommandHandler
 * and the notification consumers read them, and back into the same JSON.
 */
class BackendDTORoundTripTest {

	private static final JacksonCodec CODEC = new JacksonCodec();

	private static final List<String> HANDLED_CATEGORIES = Arrays.asList("device", "link", "accesspoint", "virtualremotecontrol");

	/** A message that holds every field any command or notification DTO reads, as it arrives over the event bus. */
	private static JsonObject message() {

		final JsonObject deviceType = new JsonObject().put("label", "HmIP-BROLL").put("id", 0x0107).put("manufacturer", 1)
				.put("updatable", true).put("type", "BROLL");
		final JsonObject deviceDescription = new JsonObject().put("id", "HmIP-BROLL").put("type", "BROLL").put("description", "blind actuator")
				.put("version", 3);
		final JsonObject device = new JsonObject().put("device.id", "3014F711A0000000000000001").put("device.type", deviceType)
				.put("device.descr", deviceDescription).put("device.version", 0x010203).put("device.availableversion", 0x010204)
				.put("device.inclusionstate", "INCLUDED").put("device.updatestate", "UP_TO_DATE").put("device.liveupdatestate", "UP_TO_DATE")
				.put("device.live.server.update.state", "UP_TO_DATE");

		final JsonObject message = new JsonObject()
				.put("caller.id", "test").put("request.id", 17)
				.put("accesspoint.id", "3014F711A0000000000000000").put("accesspoint.exchange.id", "3014F711A0000000000000009")
				.put("accesspoint.router.id", "3014F711A0000000000000008").put("accesspoint.blacklist.reason", "7")
				.put("accesspoint.emc.command.type", 2).put("accesspoint.emc.command.data", new byte[] { 1, 2 })
				.put("accesspoint.production.tool.command.type", 1).put("accesspoint.production.tool.command.data", new byte[] { 3, 4 })
				.put("accesspoint.carrier.sense", 0.25).put("accesspoint.dutycycle", 12.5).put("accesspoint.error.type", "RADIO")
				.put("accesspoint.update.available", true).put("accesspoint.pack.version", "2.1.0").put("accesspoint.keypresstype", 1)
				.put("accesspoint.liveupdate.state", "DATA_TRANSFER").put("accesspoint.liveupdate.progress", 42.5).put("accesspoint.defaultip", 0x0A000001)
				.put("device.id", "3014F711A0000000000000001").put("device.channel", 3)
				.put("device2.id", "3014F711A0000000000000002").put("device2.channel", 4)
				.put("device.type.id", 0x0107).put("device.descr.id", 12).put("device.availableversion", 0x010204)
				.put("device.type", deviceType).put("device.descr", deviceDescription)
				.put("device.updatestate", "UP_TO_DATE").put("device.liveupdatestate", "UP_TO_DATE")
				.put("device.live.server.update.state", "UP_TO_DATE").put("device.configuration.pending", true)
				.put("device.parameter.name", "LEVEL").put("exclusion.sendRequest", true)
				.put("device.parameters.values", new JsonObject().put("LEVEL", 0.5).put("ON", true))
				.put("device.parameters.channel.values", new JsonObject().put("1", new JsonObject().put("STATE", true)))
				.put("deviant.address", "123456").put("inclusion.joining.device.key", new byte[] { 5, 6, 7 })
				.put("application.frame.raw.payload", new byte[] { 8, 9 }).put("productiontool.generated.key", new byte[] { 10, 11 })
				.put("central.device.command.type", 1).put("application.sequence.number", 5).put("application.response.requested", true)
				.put("list.device.ids", new JsonArray().add("3014F711A0000000000000001").add("3014F711A0000000000000002"))
				.put("virtualremotecontrol.longpress", true).put("virtualremotecontrol.eventcounter", 7)
				.put("list.device", new JsonArray().add(device))
				.put("list.accesspoint", new JsonArray().add(new JsonObject().put("accesspoint.id", "3014F711A0000000000000000")
						.put("accesspoint.inclusionmode", "MODE_ALL").put("accesspoint.lanrouter.state", "NONE")))
				.put("list.link", new JsonArray().add(new JsonObject().put("device.id", "3014F711A0000000000000002").put("device.channel", 4)));
		return asText(message);
	}

	/** The JSON as it reads after travelling as text: binary data base64 encoded, numbers as JSON numbers. */
	private static JsonObject asText(final JsonObject json) {

		return (JsonObject) CODEC.fromString(CODEC.toString(json));
	}

	/** Each field the DTO writes holds what the message held. */
	private static void assertWrittenAsRead(final JsonObject message, final JsonObject written) {

		final JsonObject decoded = asText(written);
		for (final String key : decoded.fieldNames()) {
			assertEquals(message.getValue(key), decoded.getValue(key), key);
		}
	}

	@ParameterizedTest
	@EnumSource(BackendCommandType.class)
	void commandTurnsIntoItsDTOAndBack(final BackendCommandType commandType) {

		final JsonObject message = message().put("command", commandType.getValue());

		ICommandDTO commandDTO = new BaseCommandDTO();
		commandDTO.init(message);
		assertSame(commandType, commandDTO.getCommandType());
		commandDTO = commandDTO.getCommandType().getCommandDTO();
		commandDTO.init(message);

		assertSame(commandType.getCommandDTO().getClass(), commandDTO.getClass());
		assertEquals("test", commandDTO.getCallerId());
		assertEquals(17, commandDTO.getRequestId());
		assertWrittenAsRead(message, commandDTO.toJson());

		final ICommandDTO readBack = commandType.getCommandDTO();
		readBack.init(asText(commandDTO.toJson()));
		assertEquals(asText(commandDTO.toJson()), asText(readBack.toJson()));
	}

	@ParameterizedTest
	@EnumSource(BackendNotificationType.class)
	void notificationTurnsIntoItsDTOAndBack(final BackendNotificationType notificationType) {

		final JsonObject message = message().put("notification.type", notificationType.getValue());

		INotificationDTO notificationDTO = new BaseNotificationDTO();
		notificationDTO.init(message);
		assertSame(notificationType, notificationDTO.getNotificationType());
		notificationDTO = notificationDTO.getNotificationType().getNotificationDTO();
		notificationDTO.init(message);

		assertSame(notificationType.getNotificationDTO().getClass(), notificationDTO.getClass());
		assertSame(notificationType, notificationDTO.getNotificationType());
		assertWrittenAsRead(message, notificationDTO.toJson());

		final INotificationDTO readBack = notificationType.getNotificationDTO();
		readBack.init(asText(notificationDTO.toJson()));
		assertEquals(asText(notificationDTO.toJson()), asText(readBack.toJson()));
	}

	@Test
	void commandWithoutOrWithUnknownTypeIsNoHandledCommand() {

		for (final JsonObject message : Arrays.asList(message(), message().put("command", "device.teleport"))) {
			ICommandDTO commandDTO = new BaseCommandDTO();
			commandDTO.init(message);
			commandDTO = commandDTO.getCommandType().getCommandDTO();
			commandDTO.init(message);

			// BackendCommandHandler dispatches by category and drops a command of type UNKNOWN (no category)
			assertSame(BackendCommandType.UNKNOWN, commandDTO.getCommandType());
			assertSame(BaseCommandDTO.class, commandDTO.getClass());
			assertFalse(HANDLED_CATEGORIES.contains(commandDTO.getCommandType().getCategory()));
		}
	}
}
