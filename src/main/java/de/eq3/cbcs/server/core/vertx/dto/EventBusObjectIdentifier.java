package de.eq3.cbcs.server.core.vertx.dto;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

/*
 * Interface for Event Bus Object identificators
 */
public interface EventBusObjectIdentifier extends CommonEventBusIdentifier {

	/** Json Identifier Frame Data */
	public static final String JSON_ELEMENT_FRAME_DATA = "frame.data";
	/** Json Identifier Frame Timestamp */
	public static final String JSON_ELEMENT_FRAME_TIMESTAMP = "frame.timestamp";
	/** Json Identifier Inclusion Encrypted Network Key Access Point */
	public static final String JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP = "inclusion.networkkey.encrypted.ap";
	/** Json Identifier Inclusion Nonce AP */
	public static final String JSON_ELEMENT_INCLUSION_NONCE_AP = "inclusion.nonce.ap";
	/** Json Identifier Inclusion Address */
	public static final String JSON_ELEMENT_INCLUSION_JD_ADDRESS = "inclusion.joining.device.address";
	/** Json Identifier Inclusion New Address */
	public static final String JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS = "inclusion.joining.device.newaddress";
	/** Json Identifier Inclusion Routing Address */
	public static final String JSON_ELEMENT_INCLUSION_JD_ROUTER_ADDRESS = "inclusion.joining.device.router.address";
	/** Json Identifier Inclusion Address Sequence Number */
	public static final String JSON_ELEMENT_INCLUSION_JD_SEQUENCE_NUMBER = "inclusion.joining.device.sequence.number";
	/** Json Identifier Inclusion OTK MIC */
	public static final String JSON_ELEMENT_INCLUSION_OTK_MIC = "inclusion.mic.otk";
	/** Json Identifier Inclusion OTK */
	public static final String JSON_ELEMENT_INCLUSION_OTK = "inclusion.otk";
	/** Json Identifier Inclusion Joining Device MIC */
	public static final String JSON_ELEMENT_INCLUSION_MIC_JD = "inclusion.mic.jd";
	/** Json Identifier Inclusion Joining Device MIC Local */
	public static final String JSON_ELEMENT_INCLUSION_MIC_JD_LOCAL = "inclusion.mic.jd.local";
	/** Json Identifier Inclusion Joining Device Nonce */
	public static final String JSON_ELEMENT_INCLUSION_NONCE_JD = "inclusion.nonce.jd";
	/** Json Identifier Inclusion Key Server Nonce */
	public static final String JSON_ELEMENT_INCLUSION_NONCE_KS = "inclusion.nonce.ks";
	/** Json Identifier Inclusion Network Key MIC */
	public static final String JSON_ELEMENT_INCLUSION_NWK_MIC = "inclusion.networkkey.mic";
	/** Json Identifier Inclusion Network Key Joining Device */
	public static final String JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_JD = "inclusion.networkkey.encrypted.jd";
	/** Json Identifier Inclusion Joining Device SGTIN */
	public static final String JSON_ELEMENT_INCLUSION_JD_SGTIN = "inclusion.joining.device.id";
	/** Json Identifier Inclusion Joining Device Operation Mode */
	public static final String JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE = "inclusion.joining.device.operation.mode";
	/** Json Identifier Inclusion Key Negotiation Mode Local */
	public static final String JSON_ELEMENT_INCLUSION_KEY_MODE_LOCAL = "inclusion.key.mode.local";
	/** Json Identifier Inclusion Accepted */
	public static final String JSON_ELEMENT_INCLUSION_ACCEPTED = "inclusion.accepted";
	/** Json Identifier Inclusion Key Server Response */
	public static final String JSON_ELEMENT_INCLUSION_KEY_SERVER_RESPONSE = "inclusion.key.server.response";
	/** Json Identifier Inclusion Authentication Data Access Point */
	public static final String JSON_ELEMENT_INCLUSION_AUTHENTICATION_DATA_AC = "inclusion.authentication.data.ac";
	/** Json Identifier Inclusion Authentication Data Joining Device */
	public static final String JSON_ELEMENT_INCLUSION_AUTHENTICATION_DATA_JD = "inclusion.authentication.data.jd";
	/** Json Identifier Persistence System Command */
	public static final String JSON_ELEMENT_PERSISTENCE_COMMAND = "persistence.command";
	/** Json Identifier Firmware Update Notification */
	public static final String JSON_ELEMENT_FIRMWARE_UPDATE_NOTIFICATION = "firmwareupdate.notification";
	/** Json Identifier Firmware Live Update Start Update Response */
	public static final String JSON_ELEMENT_FIRMWARE_LIVE_UPDATE_START_UPDATE_RESPONSE_CODE = "liveupdate.start.update.response";
	/** Json Identifier Firmware Update Load Selection */
	public static final String JSON_ELEMENT_FIRMWARE_UPDATE_LOAD_SELECTION = "firmwareupdate.loadselection";
	/** Json Identifier Access Point Command */
	public static final String JSON_ELEMENT_ACCESS_POINT_COMMAND = "access.point.command";
	/** Json Identifier Access Point Firmware Update Command */
	public static final String JSON_ELEMENT_ACCESS_POINT_COMMAND_FIRMWARE_UPDATE = "access.point.command.firmware.update";
	/** Json Identifier Access Point Device Configuration Command */
	public static final String JSON_ELEMENT_ACCESS_POINT_COMMAND_CONFIGURATION = "access.point.command.configuration";
	/** Json Identifier Access Point Router Configuration Command */
	public static final String JSON_ELEMENT_ACCESS_POINT_COMMAND_ROUTER_CONFIGURATION = "access.point.command.router.configuration";
	/** Json Identifier Access Point Enable Routing Command */
	public static final String JSON_ELEMENT_ACCESS_POINT_COMMAND_ENABLE_ROUTING = "access.point.command.enable.routing";
	/** Json Identifier Access Point Close Command */
	public static final String JSON_ELEMENT_ACCESS_POINT_COMMAND_CLOSE = "access.point.command.close";
	/** Json Identifier RFD Event Proxy Command Type */
	public static final String JSON_ELEMENT_RFD_EVENT_PROXY_COMMAND_TYPE = "backend.rfd.event.proxy.command.type";
	/** Json Identifier RFD Event Proxy Command Value */
	public static final String JSON_ELEMENT_RFD_EVENT_PROXY_COMMAND_VALUE = "backend.rfd.event.proxy.command.type";
	/** Json Identifier Persistence Transaction Identifier */
	public static final String JSON_ELEMENT_TRANSACTION_ID = "transaction.id";
	/** Json Identifier Transaction Task ID */
	public static final String JSON_ELEMENT_TASK_ID = "task.id";
	/** Json Identifier Task Response */
	public static final String JSON_ELEMENT_TASK_RESPONSE = "task.response";
	/** Json Identifier Task Response Type */
	public static final String JSON_ELEMENT_TASK_RESPONSE_TYPE = "task.response.type";
	/** Json Identifier Task Response Reply Expected */
	public static final String JSON_ELEMENT_REPLY_EXPECTED = "task.response.reply.expected";
	/** Json Identifier Task Succeeded */
	public static final String JSON_ELEMENT_TASK_SUCCEEDED = "task.succeeded";
	/** Json Identifier Response Data */
	public static final String JSON_ELEMENT_RESPONSE_DATA = "response.data";
	/** Json Identifier Frame Type */
	public static final String JSON_ELEMENT_FRAME_TYPE = "frame.type";
	/** Json Identifier Raw Frame Data */
	public static final String JSON_ELEMENT_RAW_FRAME_DATA = "frame.data.raw";
	/** Json Identifier Error Message */
	public static final String JSON_ELEMENT_ERROR_MESSAGE = "error.message";
	/** Json Identifier Temporary Error */
	public static final String JSON_ELEMENT_TEMPORARY_ERROR = "error.temporary";
	/** Json Identifier Maximum Number Of Retries */
	public static final String JSON_ELEMENT_MAX_RETRIES = "task.retries.max";
	/** Json Identifier Device Unreachable Flag */
	public static final String JSON_ELEMENT_FLAG_UNREACH = "flag.device.unreach";
	/** Json Identifier Waiting Flag */
	public static final String JSON_ELEMENT_FLAG_WAIT = "flag.wait";
	/** Queue Name: Keyserver Incoming (Response) HmIP */
	public static final String QUEUE_KEYSERVER_RESPONSE_HMIP = "keyserver.in.hmip";
	/** Queue Name: Keyserver Outgoing (Request) HmIP */
	public static final String QUEUE_KEYSERVER_REQUEST_HMIP = "keyserver.out.hmip";
	/** Queue Name: Keyserver Outgoing (Request) HmIP to router only */
	public static final String QUEUE_KEYSERVER_REQUEST_HMIP_ROUTER = "keyserver.out.hmip.router";
	/** Queue Name: RF Gateway Outgoing (Command) HmIP */
	public static final String QUEUE_RF_OUT_HMIP = "rf.out.hmip";
	/** Queue Name: Backbone Gateway Outgoing (Command) HmIP */
	public static final String QUEUE_RF_OUT_HMIP_BACKBONE = "rf.out.hmip.backbone";
	/** Queue Name: Backbone Gateway Outgoing (Command) Precompiled Messages */
	public static final String QUEUE_RF_OUT_HMIP_BACKBONE_PRECOMPILED = "rf.out.hmip.backbone.precompiled";
	/** Queue Name: Backbone Outgoing Route Management HmIP */
	public static final String QUEUE_OUT_HMIP_BACKBONE_ROUTE_MANAGEMENT = "out.hmip.backbone.route.management";
	/** Queue Name: RF Outgoing Route Management HmIP */
	public static final String QUEUE_OUT_HMIP_RF_ROUTE_MANAGEMENT = "out.hmip.rf.route.management";
	/** Queue Name: RF Gateway Incoming (Response) HmIP */
	public static final String QUEUE_RF_IN_HMIP = "rf.in.hmip";
	/** Queue Name: Router Incoming (Response) HmIP */
	public static final String QUEUE_ROUTING_IN_HMIP = "routing.in.hmip";
	/** Queue Name: Router Control (Control Commands) */
	public static final String QUEUE_ROUTING_CONTROL_HMIP = "routing.control.hmip";
	/** Queue Name: Firmware Update Response */
	public static final String QUEUE_FIRMWARE_UPDATE_HANDLER_RESPONSE = "firmware.update.handler.response";
	/** Queue Name: Firmware Live Update Response */
	public static final String QUEUE_FIRMWARE_LIVE_UPDATE_HANDLER_RESPONSE = "firmware.live.update.handler.response";
	/** Queue Name: Firmware Update Notification */
	public static final String QUEUE_FIRMWARE_UPDATE_NOTIFICATION = "firmware.update.notification";
	/** Queue Name: Firmware Live Update Notification */
	public static final String QUEUE_FIRMWARE_LIVE_UPDATE_NOTIFICATION = "firmware.live.update.notification";
	/** Queue Name: Firmware Live Update Subsystem Command */
	public static final String QUEUE_FIRMWARE_LIVE_UPDATE_SUB_COMMAND = "firmware.live.update.subsystem.command";
	/** Queue Name: Firmware Live Update Start Command Response */
	public static final String QUEUE_FIRMWARE_LIVE_UPDATE_START_COMMAND_RESPONSE = "firmware.live.update.subsystem.start.command.response";
	/** Queue Name: Transaction Subsystem */
	public static final String QUEUE_TRANSACTION_SUBSYSTEM = "transaction.subsystem";
	/** Queue Name: Persistence */
	public static final String QUEUE_PERSISTENCE_HMIP = "persistence.hmip";
	/** Queue Name: Persistence Proxy Control */
	public static final String QUEUE_PERSISTENCE_HMIP_PROXY_CONTROL = "persistence.hmip.proxy.control";
	/** Queue Name: HAP Outgoing Direct Call */
	public static final String QUEUE_HAP_OUTGOING_DIRECT_CALLS = "access.point.outgoing.direct.calls";
	/** Queue Name: RFD Event Proxy Control */
	public static final String QUEUE_RFD_EVENT_PROXY_CONTROL = "backend.rfd.event.proxy.control";
	/** Queue Name: RFD Device Accesspoint Change */
	public static final String QUEUE_RFD_DEVICE_ACCESSPOINT_CHANGE = "rfd.device.accesspoint.change";
	/** Queue Name: RFD Device Accesspoint Change Out */
	public static final String QUEUE_RFD_DEVICE_ACCESSPOINT_CHANGE_OUT = "rfd.device.accesspoint.change.out";
	/** Queue Name: RFD Device Accesspoint Change Internal */
	public static final String QUEUE_RFD_DEVICE_ACCESSPOINT_CHANGE_INTERNAL = "rfd.device.accesspoint.change.internal";
	/** Shared Map Name: Access Point to communication adapter mapping */
	public static final String SHARED_MAP_HMIP_ACCESSPOINTID_COMMADAPTER = "localserver.hmip.trx.comm.adapter";
	/** Shared Map Name: Access Point to HmIP access point (accesspoint and routers) table */
	public static final String SHARED_MAP_HMIP_ACCESSPOINTID_ACCESSPOINT = "devicemanagement.hmip.accesspoints";
	/** Shared Map Name: Access Point ID to router access point ID table */
	public static final String SHARED_MAP_HMIP_ACCESSPOINTID_ROUTER_ACCESSPOINTID = "devicemanagement.hmip.accesspoints.router";
	/**
	 * Shared Map Name: Access Point ID to inter access point route management flag
	 */
	public static final String SHARED_MAP_HMIP_ACCESSPOINTID_ROUTE_MANAGEMENT = "devicemanagement.hmip.accesspoints.route.management";
	/** Shared Map Name: Access Point ID to router meta data table */
	public static final String SHARED_MAP_HMIP_ACCESSPOINTID_ROUTER_META_DATA = "devicemanagement.hmip.accesspoint.router.meta.data";
	/** Shared Map Name: Device ID to device table */
	public static final String SHARED_MAP_HMIP_DEVICEID_DEVICE = "devicemanagement.hmip.devices";
	/** Shared Map Name: Device Types */
	public static final String SHARED_MAP_HMIP_DEVICETYPES = "devicemanagement.hmip.devicetypes";
	/** Shared Map Name: Firmware Images */
	public static final String SHARED_MAP_HMIP_FIRMWARE_IMAGES = "server.core.vertx.firmwareimages";
	/** Shared Map Name: All Available Firmware Device Types */
	public static final String SHARED_MAP_HMIP_FIRMWARE_DIVERGENT_DEVICETYPES = "server.core.vertx.divergentdevicetypes";
	/** Shared Map Name: Legacy Response Queue */
	public static final String SHARED_MAP_LEGACY_RESPONSE_QUEUE = "legacy.response.queue";
	/** Shared Map Name: Legacy Clients */
	public static final String SHARED_MAP_LEGACY_CLIENTS = "legacy.clients";
	/** Backend scheduler shutdown */
	public static final String QUEUE_BACKEND_SCHEDULER_SHUTDOWN = "scheduler.shutdown";
	/** Shared map: accesspoint exchange meta data */
	public static final String SHARED_MAP_HMIP_ACCESSPOINTID_EXCHANGE_METADATA = "server.hmip.core.access.point.exchange.metadata";
	/** Shared Map Name: Rule Meta Data */
	public static final String SHARED_MAP_RULE_META_DATA = "rule.meta.data.map";
	/** Queue Name: Rule Eventbus Base Handler */
	public static final String QUEUE_NAME_RULE_HANDLER = "rule.handler";
	/** Json Identifier: Rule Account ID */
	public static final String JSON_ELEMENT_RULE_ACCOUNT_ID = "rule.account.id";
	/** Json Identifier: Rule Object ID */
	public static final String JSON_ELEMENT_RULE_OBJECT_ID = "rule.object.id";
	/** Json Identifier: Rule Command */
	public static final String JSON_ELEMENT_RULE_COMMAND = "rule.command";
	/** Json Identifier: Rule Type */
	public static final String JSON_ELEMENT_RULE_TYPE = "rule.type";
}
