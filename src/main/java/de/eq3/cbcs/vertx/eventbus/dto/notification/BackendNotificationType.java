/*
 * Gives every backend notification kind a fixed integer code and selects the DTO class used to
 * carry each kind. getByValue turns a received code into a constant, and getNotificationDTO then
 * returns a new, empty DTO whose fields are filled afterwards, as
 * AccessPointDefaultIpNotificationDTO does in its init. Codes are not contiguous: 32 to 39 and 55
 * belong to no constant, so getByValue maps them, like any other unlisted code, to UNKNOWN.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

public enum BackendNotificationType {

	/**
	 * UNKNOWN carries -1, which no real code uses since all others are zero or more;
	 * getByValue(-1) returns it just as any unmatched code does.
	 */
	UNKNOWN(-1),
	
	RESPONSE_ACK(0), 

	RESPONSE_NAK(1), 

	TIMEOUT(2), 

	AP_BUSY(3), 

	UNKNOWN_ACCESS_POINT(4), UNKNOWN_DEVICE(5), 
	
	WRONG_ACCESS_POINT(6), 
	
	UNKNOWN_PARAMETER(7), INVALID_PARAMETER_VALUE(8), 

	RESPONSE_CONFIG_DATA(9), 

	RESPONSE_STATUS_DATA(10), 

	INVALID_CHANNEL(11), 

	UNREACH(12), STACK_BUSY(13), 

	DUTY_CYCLE(14), 

	SUBSYSTEM_GET_LINKS_FINISHED(15), 

	SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED(16), 

	TRANSMISSION_PENDING(17), 

	INVALID_DEVICE_TYPE(18), 

	RESPONSE_DEVICE_LIST(19), 

	RESPONSE_ACCESSPOINT_LIST(20), 

	RESPONSE_LINK_LIST(21), RESPONSE_SERVICE_DATA(22), 

	RESPONSE_SERVICE_DATA_FINISHED(23), 

	RESPONSE_ROUTING_TABLE(24), 

	MISSING_NON_OPTIONAL_PARAMETER(25), 

	RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED(26), 

	RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL(27),
	
	RESPONSE_ACCESSPOINT_ROUTER_KEY_EXCHANGE_REJECTED(28), 

	RESPONSE_ACCESSPOINT_ROUTER_KEY_EXCHANGE_SUCCESSFULL(29),

	RESPONSE_PRODUCTION_TOOL_KEY_GENERATION(30), 

	ROUTING_BUSY(31), 

	DEVICE_INCLUDED(40), 

	DEVICE_EXCLUDED(41), 

	RECEIVED_STATUS_DATA(42),

	RECEIVED_CONFIG_DATA(43), 

	DEVICE_REINCLUDED(44), 

	ACCESS_POINT_DISCONNECTED(45), 

	ACCESS_POINT_CONNECTED(46), 

	ACCESS_POINT_KEYPRESS(47), 

	DEVICE_READY_FOR_UPDATE(48), 

	DUTY_CYCLE_EVENT(49),

	DEVICE_INCLUSION_REQUESTED(50), CENTRAL_DEVICE_COMMAND(51), 

	ACCESS_POINT_FIRMWARE_INFORMATION(52),

	ACCESS_POINT_RESET(53), 
	
	ACCESS_POINT_INCLUSION_MODE_ACTIVE(54), ACCESS_POINT_INCLUSION_MODE_INACTIVE(56), DEVICE_INCLUSION_REJECTED(57), 
	
	DEVICE_UPDATE_STATE_CHANGED(58), 

	DEFAULT_IP_EVENT(59), 

	DEVICE_CONFIGURATION_PENDING_CHANGED(60), 

	ACCESS_POINT_ERROR(61),
	
	RECEIVED_ACCESS_POINT_STATUS_DATA(62), 
	
	DEVICE_REMOVED_FROM_ACCESS_POINT(63), 
	
	CARRIER_SENSE_EVENT(64), 
	
	LIVE_UPDATE_STATE_CHANGED(65), 
	
	RECEIVED_STATUS_DATA_TRANSACTION(66), 
	
	OEM_CONTAINER_EVENT(67), 
	
	REPORT_DEVICE_TEST_RESULT(68), 
	
	REPORT_DEVICE_TEST_STATE(69), 
	
	EMC_DATA_EVENT(70), 
	
	TRANSACTION_EXPIRED(71), 
	
	TRANSACTION_DISCARDED_FOR_UNREACHABLE_DEVICE(72), 
	
	TRANSACTION_CLEANED_UP(73), 
	
	TRANSACTION_DECLINED_DUE_TO_LIVE_UPDATE(74),
	
	ERROR(75),
	
	ACCESSPOINT_UPDATING(76),
	
	ACCESSPOINT_UPDATEDONE(77),
	
	ACCESSPOINT_UPDATEABORTED(78),
	
	DEVICEMANAGEMENT_INITIALIZING(79),
	
	DEVICEMANAGEMENT_INITIALIZED(80),
	
	DEVICEMANAGEMENT_INITIALIZATION_FAILED(81),
	
	DEVICE_MOVED(82),
	
	DEVICE_JOINED(83),
	
	DEVICE_DISCOVERED(84),
	
	DEVICE_DATA_CHANGED(85),
	
	DEVICE_PRESS_UPDATE(86),
	
	CONNECTION_LOST(87),
	
	CONNECTION_RECONNECTED(88);

	/**
	 * Codes must stay unique: getByValue returns the first constant in declaration order whose
	 * code matches, so a duplicate would hide the later constant.
	 */
	private final int value;

	private BackendNotificationType(final int value) {

		this.value = value;
	}

	/**
	 * Linear scan over values(); e.g. 59 yields DEFAULT_IP_EVENT and 55 yields UNKNOWN.
	 */
	public static BackendNotificationType getByValue(final int value) {

		for (final BackendNotificationType commandType : BackendNotificationType.values()) {

			if (commandType.getValue() == value) {

				return commandType;
			}
		}

		return BackendNotificationType.UNKNOWN;
	}

	public int getValue() {

		return this.value;
	}

	/**
	 * Returns a new instance per call. Several kinds share a class, e.g. RECEIVED_STATUS_DATA,
	 * RECEIVED_CONFIG_DATA, RESPONSE_STATUS_DATA, RESPONSE_CONFIG_DATA and
	 * RECEIVED_ACCESS_POINT_STATUS_DATA all get DeviceChannelValuesNotificationDTO, whereas
	 * RECEIVED_STATUS_DATA_TRANSACTION gets the separate DeviceChannelsValuesNotificationDTO.
	 */
	public INotificationDTO getNotificationDTO() {

		switch (this) {

		case ACCESS_POINT_ERROR:
			return new AccessPointErrorNotificationDTO();
		
		case LIVE_UPDATE_STATE_CHANGED:
			return new AccessPointLiveUpdateNotificationDTO();
		case RECEIVED_ACCESS_POINT_STATUS_DATA: {
			
			return new DeviceChannelValuesNotificationDTO();
		}
		// Connection, reset and inclusion-mode events get the same plain
		// AccessPointNotificationDTO as the response and transaction outcomes in the next group.
		case ACCESS_POINT_RESET:
		case ACCESS_POINT_CONNECTED:
		case ACCESS_POINT_DISCONNECTED:
		case ACCESS_POINT_INCLUSION_MODE_ACTIVE:
		case ACCESS_POINT_INCLUSION_MODE_INACTIVE: {

			return new AccessPointNotificationDTO();
		}
		case AP_BUSY:
		case DUTY_CYCLE:
		case INVALID_CHANNEL:
		case INVALID_DEVICE_TYPE:
		case INVALID_PARAMETER_VALUE:
		case RESPONSE_ACK:
		case RESPONSE_NAK:
		case STACK_BUSY:
		case SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED:
		case SUBSYSTEM_GET_LINKS_FINISHED:
		case TIMEOUT:
		case TRANSMISSION_PENDING: 
		case UNKNOWN_ACCESS_POINT:
		case UNKNOWN_DEVICE:
		case WRONG_ACCESS_POINT:
		case TRANSACTION_EXPIRED: 
		case TRANSACTION_CLEANED_UP:
		case TRANSACTION_DECLINED_DUE_TO_LIVE_UPDATE: {

			return new AccessPointNotificationDTO();
		}
		case DEVICE_CONFIGURATION_PENDING_CHANGED: {

			return new DeviceConfigurationPendingNotificationDTO();			
		}
		case RECEIVED_STATUS_DATA_TRANSACTION: {
			
			return new DeviceChannelsValuesNotificationDTO();
		}
		// Inclusion events and the device list response share AccessPointDevicesNotificationDTO;
		// exclusion, removal, rejection and unreachability use DeviceNotificationDTO instead.
		case RESPONSE_DEVICE_LIST:
		case DEVICE_INCLUDED:
		case DEVICE_REINCLUDED:
		case DEVICE_READY_FOR_UPDATE: {

			return new AccessPointDevicesNotificationDTO();
		}
		case DEVICE_REMOVED_FROM_ACCESS_POINT:
		case TRANSACTION_DISCARDED_FOR_UNREACHABLE_DEVICE: 
		case DEVICE_INCLUSION_REJECTED:
		case DEVICE_EXCLUDED:
		case UNREACH: {

			return new DeviceNotificationDTO();
		}
		case DUTY_CYCLE_EVENT: {
			
			return new AccessPointDutyCycleNotificationDTO();
		}
		case OEM_CONTAINER_EVENT:
		case REPORT_DEVICE_TEST_RESULT:
		case REPORT_DEVICE_TEST_STATE:
		case EMC_DATA_EVENT: {
			
			return new DeviceRawApplicationFrameNotificationDTO();
		}
		case RESPONSE_SERVICE_DATA_FINISHED:
		case RESPONSE_SERVICE_DATA:
		case RESPONSE_ROUTING_TABLE: {
		
			return new DeviceValuesNotificationDTO();
		}
		case CARRIER_SENSE_EVENT: {
			
			return new AccessPointCarrierSenseNotificationDTO();
		}
		case RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL:
		case RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED:
		case RESPONSE_ACCESSPOINT_ROUTER_KEY_EXCHANGE_SUCCESSFULL: 
		case RESPONSE_ACCESSPOINT_ROUTER_KEY_EXCHANGE_REJECTED: {
			
			return new AccessPointExchangeNotificationDTO();
		}
		case RECEIVED_STATUS_DATA: {

			return new DeviceChannelValuesNotificationDTO();
		}
		case RESPONSE_PRODUCTION_TOOL_KEY_GENERATION: {
			
			return new ProductionToolKeyGenerationNotificationDTO();
		}
		case DEFAULT_IP_EVENT: {

			return new AccessPointDefaultIpNotificationDTO();
		}

		case RESPONSE_ACCESSPOINT_LIST: {

			return new AccessPointListNotificationDTO();
		}
		case RESPONSE_LINK_LIST:
			{

			return new DeviceChannelLinksNotificationDTO();
		}
		case RECEIVED_CONFIG_DATA: 
		
		case RESPONSE_STATUS_DATA:
		case RESPONSE_CONFIG_DATA: {

			return new DeviceChannelValuesNotificationDTO();
		}
		// These two parameter errors get DeviceChannelParameterNotificationDTO, whereas
		// INVALID_PARAMETER_VALUE goes to the plain AccessPointNotificationDTO above.
		case UNKNOWN_PARAMETER:
		case MISSING_NON_OPTIONAL_PARAMETER: {

			return new DeviceChannelParameterNotificationDTO();
		}
		case DEVICE_INCLUSION_REQUESTED: {
			
			return new DeviceInclusionRequestedNotificationDTO();
		}
		case ACCESS_POINT_KEYPRESS: {

			return new AccessPointKeyPressNotificationDTO();
		}
		case ACCESS_POINT_FIRMWARE_INFORMATION:

			return new AccessPointFirmwareInformationNotificationDTO();

		case CENTRAL_DEVICE_COMMAND:
			
			return new CentralDeviceCommandNotificationDTO();
		
		case DEVICE_UPDATE_STATE_CHANGED:
			
			return new DeviceUpdateStateNotificationDTO();
		
		// Reached by UNKNOWN, ROUTING_BUSY and every constant from ERROR (75) through
		// CONNECTION_RECONNECTED (88), which all get a bare BaseNotificationDTO; a new constant
		// without a case lands here too.
		default:
			
			return new BaseNotificationDTO();
		}
	}
}
