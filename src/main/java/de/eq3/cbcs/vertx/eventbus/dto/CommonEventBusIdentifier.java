package de.eq3.cbcs.vertx.eventbus.dto;

/**
 * Common identifier to describe fields. And used addresses
 */
public interface CommonEventBusIdentifier {

	// JSON ELEMENT LIST IDs
	/** Name of Json object having list of access points */
	public static final String JSON_ELEMENT_ACCESS_POINT_LIST = "list.accesspoint";
	/** Name of Json object having list of Devices */
	public static final String JSON_ELEMENT_DEVICE_LIST = "list.device";
	/** Name of Json object having list of Devices as IDs */
	public static final String JSON_ELEMENT_DEVICE_ID_LIST = "list.device.ids";
	/** Name of Json object having list of Link Partners */
	public static final String JSON_ELEMENT_LINK_LIST = "list.link";

	// JSON ELEMENT ACCESS POINT
	/** Name of access point JSON object for Access Point ID*/
	public static final String JSON_ELEMENT_ACCESS_POINT_ID = "accesspoint.id";
	/** Name of access point JSON object for Exchange Access Point ID*/
	public static final String JSON_ELEMENT_ACCESS_POINT_EXCHANGE_ID = "accesspoint.exchange.id";

	/** Name of JSON object for Access Point Inclusion mode */
	public static final String JSON_ELEMENT_ACCESS_POINT_INCLUSIONMODE = "accesspoint.inclusionmode";

	/** Name of JSON object for key press type */
	public static final String JSON_ELEMENT_ACCESS_POINT_KEYPRESS_TYPE = "accesspoint.keypresstype";

	/** key for duty cycle notification */
	public static final String JSON_ELEMENT_ACCESS_POINT_DUTY_CYCLE_VALUE = "accesspoint.dutycycle";

	/** key for carrier sense notification */
	public static final String JSON_ELEMENT_ACCESS_POINT_CARRIER_SENSE_VALUE = "accesspoint.carrier.sense";

	/** key for Access Point default IP */
	public static final String JSON_ELEMENT_ACCESS_POINT_DEFAULT_IP = "accesspoint.defaultip";
	/** boolean whether update is available */
	public static final String JSON_ELEMENT_ACCESS_POINT_UPDATE_AVAILABLE = "accesspoint.update.available";

	/** Package Version */
	public static final String JSON_ELEMENT_ACCESS_POINT_PACK_VERSION = "accesspoint.pack.version";

	/** Error type */
	public static final String JSON_ELEMENT_ACCESS_POINT_ERROR_TYPE = "accesspoint.error.type";

	/** key for Access Point live update progress */
	public static final String JSON_ELEMENT_ACCESS_POINT_LIVEUPDATE_PROGRESS = "accesspoint.liveupdate.progress";
	
	/** key for Access Point live update state */
	public static final String JSON_ELEMENT_ACCESS_POINT_LIVEUPDATE_STATE = "accesspoint.liveupdate.state";

	// JSON ELEMENT EXCLUSION HANDLING
	/** flag whether to send a request on exclusion */
	public static final String JSON_ELEMENT_EXCLUSION_SEND_REQUEST = "exclusion.sendRequest";

	// JSON ELEMENT DEVICE
	/** ID of Device */
	public static final String JSON_ELEMENT_DEVICE_ID = "device.id";

	/** Address of Device */
	public static final String JSON_ELEMENT_DEVICE_ADDRESS = "device.address";
	/** Type of Device */
	public static final String JSON_ELEMENT_DEVICE_TYPE = "device.type";
	/** Description of Device */
	public static final String JSON_ELEMENT_DEVICE_DESCR = "device.descr";

	/** Type ID of Device as int */
	public static final String JSON_ELEMENT_DEVICE_TYPE_ID = "device.type.id";

	/** Description ID of Device as int */
	public static final String JSON_ELEMENT_DEVICE_DESCRIPTION_ID = "device.descr.id";

	/** Firmware version of Device */
	public static final String JSON_ELEMENT_DEVICE_VERSION = "device.version";

	/** Available firmware version of Device */
	public static final String JSON_ELEMENT_DEVICE_AVAILABLE_VERSION = "device.availableversion";

	/** State of Device */
	public static final String JSON_ELEMENT_DEVICE_INCLUSIONSTATE = "device.inclusionstate";

	/** Update state of Device */
	public static final String JSON_ELEMENT_DEVICE_UPDATESTATE = "device.updatestate";

	/** State of Device regarding live update */
	public static final String JSON_ELEMENT_DEVICE_LIVEUPDATESTATE = "device.liveupdatestate";
	
	/** State of Device regarding live server update */
	public static final String JSON_ELEMENT_DEVICE_LIVE_SERVER_UPDATE_STATE = "device.live.server.update.state";

	/** Device Channel Index for which Notification was generated */
	public static final String JSON_ELEMENT_DEVICE_CHANNEL_INDEX = "device.channel";

	/** ID of the second Device for which operation has to be performed */
	public static final String JSON_ELEMENT_DEVICE_II_ID = "device2.id";

	/**
	 * Device Channel Index of the second Device for which operation has to be performed
	 */
	public static final String JSON_ELEMENT_DEVICE_II_CHANNEL_INDEX = "device2.channel";

	// JSON HMIP ROOT ITEM
	/** Name of JSON Object transmitting a command.*/
	public static final String JSON_ELEMENT_HMIP_COMMAND = "command";

	/** Name of Request ID */
	public static final String JSON_ELEMENT_HMIP_REQUEST_ID = "request.id";

	/** Name of Caller ID */
	public static final String JSON_ELEMENT_HMIP_CALLER_ID = "caller.id";

	/** Name of JSON Object for notification type.*/
	public static final String JSON_ELEMENT_HMIP_NOTIFICATION_TYPE = "notification.type";

	/** Name of JSON Object of List of channel values.*/
	public static final String JSON_ELEMENT_HMIP_DEVICE_CHANNEL_VALUES = "device.parameters.channel.values";

	/** Name of JSON object as list of values. */
	public static final String JSON_ELEMENT_HMIP_DEVICE_VALUES = "device.parameters.values";

	/** Name of JSON Object as parameter name */
	public static final String JSON_ELEMENT_HMIP_PARAMETER_NAME = "device.parameter.name";

	/** Name of JSON Object as parameter value. */
	public static final String JSON_ELEMENT_HMIP_PARAMETER_VALUE = "device.parameter.value";

	/** Name of JSON element as joining device key (inclusion). */
	public static final String JSON_ELEMENT_INCLUSION_JD_KEY = "inclusion.joining.device.key";

	/** Name of JSON element as joining key exchange (inclusion). */
	public static final String JSON_ELEMENT_INCLUSION_KEY_EXCHANGE = "inclusion.joining.key.exchange";

	/** Name of JSON Object for subsystem commands. */
	public static final String JSON_ELEMENT_SUBSYSTEM_COMMAND = "subsystem.command";

	// Deviant frame/domain handling
	/** Name of JSON Object for deviant address. */
	public static final String JSON_ELEMENT_HMIP_DEVIANT_ADDRESS = "deviant.address";

	/** Name of JSON Object containing List of Device addresses */
	public static final String JSON_ELEMENT_DEVICE_ADDRESS_LIST = "list.device.addresses";

	/** Key in JSON object for raw payload of application frame */
	public static final String JSON_ELEMENT_APPLICATION_FRAME_RAW_PAYLOAD = "application.frame.raw.payload";

	/** Key generated for production tool */
	public static final String JSON_ELEMENT_PRODUCTION_TOOL_GENERATED_KEY = "productiontool.generated.key";

	// EventBus queue addresses
	/**
	 * EventBus Queue. Command queue for backend commands.
	 */
	public static final String QUEUE_BACKEND_COMMAND_HMIP = "backend.command.hmip";
	/**
	 * EventBus Queue. Backend notification queue.
	 */
	public static final String QUEUE_BACKEND_NOTIFICATION_HMIP = "backend.notification.hmip";
	/**
	 * EventBus Queue. Adapter notification queue.
	 */
	public static final String QUEUE_ADAPTER_NOTIFICATION_HMIP = "adapter.notification.hmip";

	/**
	 * EventBus Queue. Device commands for subsystems.
	 */
	public static final String QUEUE_CENTRAL_DEVICE_COMMAND_SUBSYSTEMS = "central.device.command.subsystems";

	/**
	 * EventBus Queue. Duplicate of the device commands for subsystems.
	 */
	public static final String QUEUE_CENTRAL_DEVICE_COMMAND_SUBSYSTEMS_DUPLICATE = "central.device.command.subsystems.duplicate";

	// Shared maps Address keys
	/**
	 * Shared Data Map key for the HmIP device keys.
	 */
	public static final String SHARED_MAP_HMIP_DEVICEID_KEY = "devicemanagment.hmip.devices.keys";

}
