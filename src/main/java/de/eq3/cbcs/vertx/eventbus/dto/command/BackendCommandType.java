/*
 * Maps each backend command to a dotted event-bus address string and to the payload object that
 * command carries. The text before the first dot is the command's category, which getCategory
 * extracts and which equals one of the BACKEND_COMMAND_CATEGORY_* constants for every constant
 * except UNKNOWN. getByValue turns an incoming address string back into a constant, and
 * getCommandDTO then yields a fresh, empty DTO of the matching class. Unrecognized strings fall
 * back to UNKNOWN, whose getCommandDTO result is a plain BaseCommandDTO.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

public enum BackendCommandType {

	/**
	 * The dotted string, not the constant's name or its position in this list, decides the
	 * category, e.g. ROUTING_TABLE_ASK sits among link and blacklist entries but its value starts
	 * with device.
	 */
	FIRMWARE_UPDATE_LOAD_ALL("common.firmware.load.all"), 
	FIRMWARE_UPDATE_LOAD_TYPE("common.firmware.load.type"), 
	FIRMWARE_UPDATE_LOAD_TYPES("common.firmware.load.types"), 
	LIST_ACCESSPOINTS("common.accesspoints.list"),
	
	LIST_DEVICES("accesspoint.devices.list"), 
	INCLUSION_ALL("accesspoint.inclusion.all"), 
	INCLUSION_ONE("accesspoint.inclusion.one"), 
	INCLUSION_ONE_WITH_KEY("accesspoint.inclusion.one.key"), 
	SERVICE_INCLUSION_ONE_WITH_KEY("accesspoint.service.inclusion.one.key"), 
	INCLUSION_STOP("accesspoint.inclusion.stop"), 
	COPROCESSOR_FACTORY_RESET("accesspoint.coprocessor.reset"), 
	COPROCESSOR_GET_DUTY_CYCLE("accesspoint.coprocessor.dutycylce"),
	COPROCESSOR_GET_CARRIER_SENSE("accesspoint.coprocessor.carriersense"),
	COPROCESSOR_GET_DEFAULT_IP("accesspoint.coprocessor.defaultIp"),
	COPROCESSOR_READD_LINKPARTNER("accesspoint.coprocessor.linkpartner.set"), 
	ACCESSPOINT_GET_ADAPTER_MIC("accesspoint.adapter.mic.get"),
	
	ACCESSPOINT_EXCHANGE_INIT("accesspoint.exchange.init"),
	ACCESSPOINT_ROUTER_INIT("accesspoint.router.init"),

	DEVICE_EXCLUDE("device.exclude"), 
	DEVICE_VALUE_SET("device.value.set"),
	DEVICE_VALUE_SET_DEVIANT_ADDRESS("device.value.set.deviant.address"), 
	DEVICE_VALUE_GET("device.value.get"), 
	DEVICE_VALUE_ASK("device.value.ask"), 
	DEVICE_SERVICE_ASK("device.service.ask"), 
	DEVICE_CONFIG_SET("device.config.set"), 
	DEVICE_CONFIG_GET("device.config.get"), 
	DEVICE_CONFIG_ASK("device.config.ask"), 
	DEVICE_CONFIG_RESTORE("device.config.restore"), 
	DEVICE_CONFIG_CLONE("device.config.clone"), 
	DEVICE_DO_UPDATE("device.update.do"),
	DEVICE_DO_UPDATE_FORCED("device.update.do.forced"),
	DEVICE_DO_UPDATE_CANCEL_PENDING("device.update.do.pending.cancel"),
	DEVICE_LISTENER_MODE_UPDATE("device.listener.mode.update"), 
	DEVICE_REBOOT("device.reboot"),
	DEVICE_OEM_CONTAINER_SEND("device.oem.container.send"),
	DEVICE_EXECUTE_TEST_STEP("device.execute.test.step"),
	DEVICE_SET_TEST_STATE("device.set.test.state"),
	DEVICE_GET_TEST_STATE("device.get.test.state"),
	DEVICE_EXECUTE_EMC_COMMAND("device.execute.emc.command"),
	DEVICE_SEND_EMC_DATA("device.send.emc.data"),
	DEVICE_GET_ROUTING_INFORMATION("device.get.routing.information"),
	DEVICE_LIVE_UPDATE("device.update.live"),
	DEVICE_RETRIGGER_INLCUSION_REQUEST("device.retrigger.inclusion.requests"), 
	

	LINK_CREATE("link.create"), 
	LINK_CREATE_CONFIG("link.create.config"), 
	LINK_CREATE_CONFIG_UNIDIRECTIONAL("link.create.config.unidirectional"), 
	LINK_REMOVE("link.remove"), 
	LINKS_GET("link.list"), 
	LINKS_ASK("link.ask"), 
	LINK_CONFIG_SET("link.config.set"), 
	LINK_CONFIG_GET("link.config.get"), 
	LINK_CONFIG_ASK("link.config.ask"), 
	LINK_UNCONDITIONAL_SWITCH("link.switch.unconditional"), 
	LINK_UNCONDITIONAL_SWITCH_LONG_PRESS("link.switch.unconditional.long.press"),
	
	ROUTING_TABLE_ASK("device.routing.table.ask"), 
	ACCESSPOINT_BLACKLIST_ADD("accesspoint.blacklist.add"),
	ACCESSPOINT_BLACKLIST_REMOVE("accesspoint.blacklist.remove"),
	
	VIRTUAL_REMOTE_CONTROL_UNCONDITIONAL_SWITCH_MULTI_DEVICE("virtualremotecontrol.switch.unconditional.switch.multi.device"), 
	
	ACCESSPOINT_EMC_COMMAND("accesspoint.emc.command"),
	
	ACCESSPOINT_PRODUCTION_TOOL_COMMAND("accesspoint.production.tool.command"),

	/**
	 * UNKNOWN is the fallback of getByValue; its value contains no separator, so getCategory
	 * returns that value unchanged.
	 */
	UNKNOWN("");
	
	/**
	 * Each category name equals the text before the first separator in the matching constants'
	 * values, e.g. DEVICE_REBOOT gives "device", so getCategory output can be compared against
	 * these constants.
	 */
	public final static String BACKEND_COMMAND_CATEGORY_COMMON = "common";
	public final static String BACKEND_COMMAND_CATEGORY_ACCESS_POINT = "accesspoint";
	public final static String BACKEND_COMMAND_CATEGORY_DEVICE = "device";
	public final static String BACKEND_COMMAND_CATEGORY_LINK = "link";
	public final static String BACKEND_COMMAND_CATEGORY_VIRTUAL_REMOTE_CONTROL = "virtualremotecontrol";
	public final static String BACKEND_COMMAND_SEPERATOR = ".";

	private final String value;

	private BackendCommandType(final String value) {

		this.value = value;
	}

	/**
	 * Linear scan over all constants comparing with equals, so matching is exact and
	 * case-sensitive; a null or unlisted string such as "device.value" matches nothing and yields
	 * UNKNOWN rather than an exception.
	 */
	public static BackendCommandType getByValue(final String value) {

		for (final BackendCommandType commandType : BackendCommandType.values()) {

			if (commandType.getValue().equals(value)) {

				return commandType;
			}
		}

		return BackendCommandType.UNKNOWN;
	}

	public String getValue() {

		return this.value;
	}
	
	/**
	 * "accesspoint.coprocessor.reset" has its first dot at index 11, giving "accesspoint". The
	 * check is > 0 rather than >= 0, so a value with no dot, or one starting with a dot, is
	 * returned whole.
	 */
	public String getCategory() {
		
		final int seperatorIndex = this.value.indexOf(BackendCommandType.BACKEND_COMMAND_SEPERATOR);
		
		if (seperatorIndex > 0) {
			
			return this.value.substring(0, seperatorIndex);
		}
		
		return this.value;
	}
	
	/**
	 * Creates a new DTO on every call, so a caller can fill it without touching any other caller's
	 * instance. Several commands share a class, e.g. DEVICE_VALUE_SET and DEVICE_CONFIG_SET both
	 * get DeviceChannelValuesCommandDTO, while their GET and ASK variants get
	 * DeviceChannelCommandDTO.
	 */
	public ICommandDTO getCommandDTO() {

		switch (this) {

		case ACCESSPOINT_BLACKLIST_ADD: {

			return new AccessPointBlackListCommandDTO();
		}
		case VIRTUAL_REMOTE_CONTROL_UNCONDITIONAL_SWITCH_MULTI_DEVICE: {

			return new VirtualRemoteControlCommandDTO();
		}
		case LINKS_ASK:
		case LINKS_GET:
		
		case DEVICE_CONFIG_GET:
		case DEVICE_CONFIG_ASK:
		case DEVICE_CONFIG_RESTORE:
		
		case DEVICE_VALUE_GET:
		case DEVICE_VALUE_ASK: {

			return new DeviceChannelCommandDTO();
		}
		case DEVICE_CONFIG_SET: {

			return new DeviceChannelValuesCommandDTO();
		}
		case DEVICE_VALUE_SET: {

			return new DeviceChannelValuesCommandDTO();
		}
		case DEVICE_VALUE_SET_DEVIANT_ADDRESS: {

			return new DeviceChannelValuesDeviantAddressCommandDTO();
		}
		// These access-point commands share AccessPointCommandDTO, as do
		// ACCESSPOINT_GET_ADAPTER_MIC and ACCESSPOINT_BLACKLIST_REMOVE further down;
		// ACCESSPOINT_BLACKLIST_ADD instead gets AccessPointBlackListCommandDTO.
		case COPROCESSOR_FACTORY_RESET:
		case COPROCESSOR_GET_DEFAULT_IP:
		case COPROCESSOR_GET_DUTY_CYCLE: 
		case COPROCESSOR_GET_CARRIER_SENSE: 
		case COPROCESSOR_READD_LINKPARTNER:

		case LIST_DEVICES:

		case INCLUSION_STOP:
		case INCLUSION_ALL: {

			return new AccessPointCommandDTO();
		}
		case INCLUSION_ONE_WITH_KEY:
		case SERVICE_INCLUSION_ONE_WITH_KEY: {

			return new DeviceInclusionWithKeyCommandDTO();
		}
		case ACCESSPOINT_EXCHANGE_INIT: {
			
			return new AccessPointExchangeCommandDTO();
		}
		case ACCESSPOINT_ROUTER_INIT: {
			
			return new AccessPointRouterCommandDTO();
		}
		case DEVICE_EXCLUDE: {

			return new DeviceExclusionCommandDTO();
		}
		// INCLUSION_ONE gets the plain DeviceCommandDTO, while the keyed inclusion variants above
		// get DeviceInclusionWithKeyCommandDTO.
		case INCLUSION_ONE:

		case DEVICE_DO_UPDATE_CANCEL_PENDING:
			
		case DEVICE_SERVICE_ASK:
			
		case ROUTING_TABLE_ASK:
		
		case DEVICE_LISTENER_MODE_UPDATE:
		case DEVICE_REBOOT:
		case DEVICE_GET_TEST_STATE:
		case DEVICE_GET_ROUTING_INFORMATION:
		case DEVICE_LIVE_UPDATE:
		case DEVICE_RETRIGGER_INLCUSION_REQUEST: {

			return new DeviceCommandDTO();
		}
		case DEVICE_DO_UPDATE:
		case DEVICE_DO_UPDATE_FORCED: {

			return new DeviceUpdateCommandDTO();
		}
		case FIRMWARE_UPDATE_LOAD_ALL: {

			return new BaseCommandDTO();
		}
		case ACCESSPOINT_GET_ADAPTER_MIC: {
			
			return new AccessPointCommandDTO();
		}
		case ACCESSPOINT_BLACKLIST_REMOVE: {
			
			return new AccessPointCommandDTO();
		}
		case FIRMWARE_UPDATE_LOAD_TYPE: {

			return new DeviceTypeCommandDTO();
		}
		case FIRMWARE_UPDATE_LOAD_TYPES: {

			return new DeviceDescriptionCommandDTO();
		}
		case DEVICE_CONFIG_CLONE:

		case LINK_CREATE:
		case LINK_REMOVE:
		
		case LINK_CONFIG_GET:
		case LINK_CONFIG_ASK: {

			return new LinkCommandDTO();
		}
		case LINK_CONFIG_SET:
		case LINK_CREATE_CONFIG:
		case LINK_CREATE_CONFIG_UNIDIRECTIONAL: {

			return new LinkValuesCommandDTO();
		}
		case ACCESSPOINT_EMC_COMMAND: {
			
			return new AccessPointEmcCommandDTO();
		}
		case ACCESSPOINT_PRODUCTION_TOOL_COMMAND: {

			return new AccessPointProductionToolCommandDTO();
		}
		// LINK_UNCONDITIONAL_SWITCH reuses the channel DTO of the read commands; its long-press
		// variant has no case and falls to the default.
		case LINK_UNCONDITIONAL_SWITCH: {

			return new DeviceChannelCommandDTO();
		}
		case DEVICE_SEND_EMC_DATA:
		case DEVICE_EXECUTE_EMC_COMMAND:
		case DEVICE_SET_TEST_STATE: 
		case DEVICE_OEM_CONTAINER_SEND: 
		case DEVICE_EXECUTE_TEST_STEP: {
			
			return new DeviceRawApplicationFrameCommandDTO();
		}
		// Reached by LIST_ACCESSPOINTS, LINK_UNCONDITIONAL_SWITCH_LONG_PRESS and UNKNOWN; a
		// constant added without its own case also lands here and gets a bare BaseCommandDTO.
		default: {

			return new BaseCommandDTO();
		}
		}
	}
}
