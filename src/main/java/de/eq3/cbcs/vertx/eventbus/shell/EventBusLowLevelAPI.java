package de.eq3.cbcs.vertx.eventbus.shell;

import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointBlackListCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointExchangeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.BaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceExclusionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceInclusionWithKeyCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceRawApplicationFrameCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceUpdateCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.VirtualRemoteControlCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUCommandType;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUDeviceTypeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderCommandType;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderDeviceTypeCommandDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Provides direct access to send messages to event bus queues.
 */
public class EventBusLowLevelAPI {

	/**
	 * Special link partner ID denoting the central device.
	 */
	public final static String CENTRAL_DEVICE_LINK_PARTNER_ID = "CENTRAL_DEVICE";
	
	/**
	 * Both simulated incoming frame methods feed this queue, so changing it moves both.
	 */
	private static final String QUEUE_BACKBONE_IN = "backbone.in.hmip";

	private static final String JSON_ELEMENT_HOST = "HOST";

	private static final String JSON_ELEMENT_PORT = "PORT";

	/**
	 * Default local key of a device (all bytes 0xFF).
	 */
	public final static byte[] DEFAULT_DEVICE_LOCAL_KEY = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

	public enum NumberSystem {
		HEX, BASE32
	};

	/**
	 * Type of keys which can be sent to the access point to enable inclusion mode for a device with the given local key
	 */
	public enum KeyType {
		/**
		 * In enableInclusionMode, DEFAULT and LOCALKEY produce the same command, and MASTERKEY
		 * sends no key.
		 */
		LOCALKEY, MASTERKEY, DEFAULT, SERVICE
	}

	/**
	 * One static generator serves request IDs, the first sequence number and the virtual remote
	 * counter byte.
	 */
	private static SecureRandom reqRandom = new SecureRandom();

	/**
	 * Chosen once when the class loads and shared by every instance. It changes on each start, so
	 * it cannot be stored and matched after a restart.
	 */
	private static final String CALLER_ID_LOW_LEVEL_API = UUID.randomUUID().toString();

	private Vertx vertx;

	/**
	 * Advanced once per encrypted simulated frame. A long gives an 8-byte field and starts no
	 * higher than Integer.MAX_VALUE - 1.
	 */
	private long simulationSequenceNumber;

	/**
	 * Constructs a new instance with given vertx object
	 * 
	 * @param vertxInstance
	 *            Instance of the vertx application
	 */
	public EventBusLowLevelAPI(Vertx vertxInstance) {
		this.vertx = vertxInstance;

		// get a new random sequence number to start with.
		this.simulationSequenceNumber = nextRequestID();
	}

	/**
	 * Returns a random number between 0 and Integer.MAX_VALUE
	 * 
	 * @return a random number between 0 and Integer.MAX_VALUE
	 */
	public static int nextRequestID() {
		// The upper bound is exclusive, so results run from 0 to Integer.MAX_VALUE - 1 and are
		// never negative.
		return reqRandom.nextInt(Integer.MAX_VALUE);
	}

	/**
	 * Delete a device from the given access point with the given mode
	 * 
	 * @param accessPointID
	 *            ID of the access point used to work on
	 * @param sgtin
	 *            SGTIN of the device to delete
	 * @param deleteMode
	 *            Mode of the delete process to determine behavior
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void deleteDevice(final String accessPointID, final String sgtin, final DeviceDeleteMode deleteMode, final int requestID) {
		// Most commands silently send nothing when accessPointID is null. deleteMode must not be
		// null, or equals throws before anything is sent.
		if (accessPointID != null) {
			boolean sendExclusionRequest = true;
			// Force removes the device without sending an exclusion request. Every other mode
			// sends one.
			if (deleteMode.equals(DeviceDeleteMode.Force)) {
				sendExclusionRequest = false;
			}
			DeviceExclusionCommandDTO commandDTO = new DeviceExclusionCommandDTO(accessPointID, sgtin, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.DEVICE_EXCLUDE, sendExclusionRequest);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Writes values to given modes on a specific channel on a specific device on the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to work on
	 * @param channelIndex
	 *            Index of the channel to set the values for
	 * @param parameterValues
	 *            Values to write on the specific modes modeID = modeValue pairs
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void setValue(final String accessPointID, final String sgtin, 
			final int channelIndex, 
			final Map<String, Object> parameterValues, 
			final int requestID) {
		if (accessPointID != null) {
			DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(accessPointID, sgtin, channelIndex, CALLER_ID_LOW_LEVEL_API,
					requestID, BackendCommandType.DEVICE_VALUE_SET, parameterValues);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Writes values to given modes on a specific channel on a specific device on the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to work on
	 * @param channelIndex
	 *            Index of the channel to set the values for
	 * @param parameterValues
	 *            Values to write on the specific modes modeID = modeValue pairs
	 * @param requestID
	 *            Command request id for answer validation
	 * @param deviantAddress
	 *            Define a different channel address for the device.
	 */
	public void setValue(final String accessPointID, final String sgtin, 
			final int channelIndex, 
			final Map<String, Object> parameterValues, 
			final int requestID,
			final String deviantAddress) {
		if (accessPointID != null) {
			DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO(accessPointID, sgtin, channelIndex,
					CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, parameterValues ,deviantAddress );
			// Uses its own command type, so the deviant address travels with the values instead of
			// replacing sgtin.
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	
	/**
	 * Asks for service parameters on a specific device on the given access point.
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to work on
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void askServiceParameter(final String accessPointID, final String sgtin, final int requestID) {
		if (accessPointID != null) {
			DeviceCommandDTO deviceCommandDTO = new DeviceCommandDTO(accessPointID, sgtin, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.DEVICE_SERVICE_ASK);
			this.vertx.eventBus().request("backend.command.hmip", deviceCommandDTO.toJson());
		}
	}

	/**
	 * Asks for routing table entries on a specific device on the given access point.
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to work on
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void askRoutingTable(final String accessPointID, final String sgtin, final int requestID) {
		if (accessPointID != null) {
			DeviceCommandDTO deviceCommandDTO = new DeviceCommandDTO(accessPointID, sgtin, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.ROUTING_TABLE_ASK);
			this.vertx.eventBus().request("backend.command.hmip", deviceCommandDTO.toJson());
		}
	}

	/**
	 * Gets values of given modes on a specific channel on a specific device on the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to work on
	 * @param channelIndex
	 *            Index of the channel to get the values from
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void getValue(final String accessPointID, final String sgtin, 
			final int channelIndex, 
			final int requestID) {
		if (accessPointID != null) {
			DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPointID, sgtin, channelIndex, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.DEVICE_VALUE_GET);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Asks values of given modes on a specific channel on a specific device on the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to work on
	 * @param channelIndex
	 *            Index of the channel to get the values from
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void askValue(final String accessPointID, final String sgtin, final int channelIndex, final int requestID) {
		if (accessPointID != null) {
			DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPointID, sgtin, channelIndex, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.DEVICE_VALUE_ASK);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}
	
	/**
	 * Sets Config of given modes on a specific channel on a specific device on the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to work on
	 * @param channelIndex
	 *            Index of the channel to set the values for
	 * @param parameterValues
	 *            Values of the specific modes modeID = modeValue pairs
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void setConfig(final String accessPointID, final String sgtin, 
			final int channelIndex, 
			final Map<String, Object> parameterValues, 
			final int requestID) {
		if (accessPointID != null) {
			DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(accessPointID, sgtin, channelIndex, CALLER_ID_LOW_LEVEL_API,
					requestID, BackendCommandType.DEVICE_CONFIG_SET, parameterValues);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Gets Config of given modes on a specific channel on a specific device on the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to work on
	 * @param channelIndex
	 *            Index of the channel to get the values from
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void getConfig(final String accessPointID, final String sgtin, final int channelIndex, final int requestID) {
		if (accessPointID != null) {
			DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPointID, sgtin, channelIndex, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.DEVICE_CONFIG_GET);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	
	/**
	 * Asks Config of given modes on a specific channel on a specific device on the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to work on
	 * @param channelIndex
	 *            Index of the channel to get the values from
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void askConfig(final String accessPointID, final String sgtin, final int channelIndex, final int requestID) {
		if (accessPointID != null) {
			DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPointID, sgtin, channelIndex, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.DEVICE_CONFIG_ASK);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Clones Config from given modes on a specific channel on a specific device to a second specific device on the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to work on
	 * @param channelIndex
	 *            Index of the channel to get the values from
	 * @param linkPartnerDeviceID
	 *            SGTIN of the device to set config to
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void cloneConfig(final String accessPointID, final String sgtin, 
			final int channelIndex, 
			final String linkPartnerDeviceID,
			final int requestID) {
		if (accessPointID != null) {
			// channelIndex is passed twice, so the config is cloned to the same channel index on
			// the partner device.
			LinkCommandDTO commandDTO = new LinkCommandDTO(accessPointID, sgtin, channelIndex, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.DEVICE_CONFIG_CLONE, linkPartnerDeviceID, channelIndex);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Creates a Link between two devices on a given access point.
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtinAskingDevice
	 *            SGTIN of the master device asking for the link creation
	 * @param sgtinSecondDevice
	 *            SGTIN of the second device which should be linked
	 * @param channelIndex
	 *            Index of the channel of the asking device
	 * @param secondChannelIndex
	 *            Index of the channel of the second device
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void createLink(final String accessPointID, 
			final String sgtinAskingDevice, 
			final String sgtinSecondDevice, 
			final int channelIndex, 
			final int secondChannelIndex,
			final int requestID) {
		if (accessPointID != null) {
			LinkCommandDTO commandDTO = new LinkCommandDTO(accessPointID, sgtinAskingDevice, channelIndex, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.LINK_CREATE, sgtinSecondDevice, secondChannelIndex);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	
	/**
	 * Removes a Link between two devices on a specific channel on a given access point.
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the first device which should be linked
	 * @param sgtinSecondDevice
	 *            SGTIN of the second device which should be linked
	 * @param channelIndexMaster
	 *            Index of the master channel to be used for this action (Master is the first SGTIN parameter)
	 * @param channelIndexSlave
	 *            Index of the linked slave channel to be used for this action (Slave is the sgtinSecondDevice parameter)
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void removeLink(final String accessPointID, 
			final String sgtin, 
			final String sgtinSecondDevice,
			final int channelIndexMaster, 
			final int channelIndexSlave,
			final int requestID) {
		if (accessPointID != null) {
			LinkCommandDTO commandDTO = new LinkCommandDTO(accessPointID, sgtin, channelIndexMaster, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.LINK_REMOVE, sgtinSecondDevice, channelIndexSlave);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Creates a Link between a central device and a sensor device on a specific channel on a given access point.
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sensorSgtin
	 *            SGTIN of the sensor device which should be linked
	 * @param sensorChannelIndex
	 *            Index of the channel of the sensor device to be used
	 * @param centralChannelIndex
	 *            Index of the central channel to be linked
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void createCentralDeviceLink(final String accessPointID, final String sensorSgtin, 
			final int sensorChannelIndex, 
			final int centralChannelIndex,
			final int requestID) {
		if (accessPointID != null) {
			// The constant partner ID stands for the central device, and centralChannelIndex is
			// the partner channel.
			LinkCommandDTO commandDTO = new LinkCommandDTO(accessPointID, sensorSgtin, sensorChannelIndex, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.LINK_CREATE, CENTRAL_DEVICE_LINK_PARTNER_ID, centralChannelIndex);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	
	/**
	 * Removes a Link between a central device and a sensor device on a specific channel on a given access point.
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sensorSgtin
	 *            SGTIN of the sensor device which should be linked
	 * @param sensorChannelIndex
	 *            Index of the channel of the sensor device to be used
	 * @param centralChannelIndex
	 *            Index of the central channel to be linked
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void removeCentralDeviceLink(final String accessPointID, final String sensorSgtin, 
			final int sensorChannelIndex, 
			final int centralChannelIndex, 
			final int requestID) {
		if (accessPointID != null) {
			// Must use the same partner ID and channel pair as createCentralDeviceLink, or the
			// link to remove will not match.
			LinkCommandDTO commandDTO = new LinkCommandDTO(accessPointID, sensorSgtin, sensorChannelIndex, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.LINK_REMOVE, CENTRAL_DEVICE_LINK_PARTNER_ID, centralChannelIndex);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}
	
	/**
	 * Gets Links on a specific channel on a specific device on the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to work on
	 * @param channelIndex
	 *            Index of the channel to get the links from
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void getLinks(final String accessPointID, final String sgtin, final int channelIndex, final int requestID) {
		if (accessPointID != null) {
			DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPointID, sgtin, channelIndex, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.LINKS_GET);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	
	/**
	 * Asks Links on a specific channel on a specific device on the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to work on
	 * @param channelIndex
	 *            Index of the channel to get the links from
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void askLinks(final String accessPointID, final String sgtin, 
			final int channelIndex, 
			final int requestID) {
		if (accessPointID != null) {
			DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPointID, sgtin, channelIndex, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.LINKS_ASK);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Sets the link config defined by the parameter set between a specific channel on a specific device which is linked with a specific partner device on the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to work on
	 * @param channelIndex
	 *            Index of the channel to set the config of
	 * @param linkPartnerDeviceID
	 *            SGTIN of the device linked with the source channel
	 * @param linkPartnerChannelIndex
	 *            Index of the channel of the linked device to set config to
	 * @param parameterValues
	 *            Values of the specific modes modeID = modeValue pairs
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void setLinkConfig(final String accessPointID, final String sgtin, 
			final int channelIndex, 
			final String linkPartnerDeviceID, 
			final int linkPartnerChannelIndex,
			final Map<String, Object> parameterValues, 
			final int requestID) {
		if (accessPointID != null) {
			LinkValuesCommandDTO commandDTO = new LinkValuesCommandDTO(accessPointID, sgtin, channelIndex, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.LINK_CONFIG_SET, linkPartnerDeviceID, linkPartnerChannelIndex, parameterValues);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Gets the link config defined by the parameter set between a specific channel on a specific device which is linked with a specific partner device on the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to work on
	 * @param channelIndex
	 *            Index of the channel to get the config of
	 * @param linkPartnerDeviceID
	 *            SGTIN of the device linked with the source channel
	 * @param linkPartnerChannelIndex
	 *            Index of the channel of the linked device to get config from
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void getLinkConfig(final String accessPointID, 
			final String sgtin, 
			final int channelIndex, 
			final String linkPartnerDeviceID, 
			final int linkPartnerChannelIndex,
			final int requestID) {
		if (accessPointID != null) {
			LinkCommandDTO commandDTO = new LinkCommandDTO(accessPointID, sgtin, channelIndex, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.LINK_CONFIG_GET, linkPartnerDeviceID, linkPartnerChannelIndex);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}
	
	
	/**
	 * Asks the link config defined by the parameter set between a specific channel on a specific device which is linked with a specific partner device on the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to work on
	 * @param channelIndex
	 *            Index of the channel to get the config of
	 * @param linkPartnerDeviceID
	 *            SGTIN of the device linked with the source channel
	 * @param linkPartnerChannelIndex
	 *            Index of the channel of the linked device to get config from
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void askLinkConfig(final String accessPointID, 
			final String sgtin, 
			final int channelIndex, 
			final String linkPartnerDeviceID, 
			final int linkPartnerChannelIndex,
			final int requestID) {
		if (accessPointID != null) {
			LinkCommandDTO commandDTO = new LinkCommandDTO(accessPointID, sgtin, channelIndex, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.LINK_CONFIG_ASK, linkPartnerDeviceID, linkPartnerChannelIndex);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}
	/**
	 * Enables the inclusion mode for a device with the given key to join the given access point network
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to include
	 * @param requestID
	 *            Command request id for answer validation
	 * @param deviceInclusionKey
	 *            Key to be used to recognize and identify the device inside the network to include
	 * @param keyType
	 *            Type of the key to send
	 */
	public void enableInclusionMode(final String accessPointID, final String sgtin, final int requestID, final byte[] deviceInclusionKey,
			final KeyType keyType) {
		if (accessPointID != null) {
			ICommandDTO commandDTO;
			// keyType must not be null, since a switch on a null enum throws NullPointerException.
			switch (keyType) {
			case LOCALKEY:
				commandDTO = new DeviceInclusionWithKeyCommandDTO(accessPointID, sgtin, CALLER_ID_LOW_LEVEL_API, requestID,
						BackendCommandType.INCLUSION_ONE_WITH_KEY, deviceInclusionKey);
				break;
			case MASTERKEY:
				// MASTERKEY sends a plain device command, so deviceInclusionKey is ignored and may
				// be null.
				commandDTO = new DeviceCommandDTO(accessPointID, sgtin, CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.INCLUSION_ONE);
				break;
			case SERVICE:
				commandDTO = new DeviceInclusionWithKeyCommandDTO(accessPointID, sgtin, CALLER_ID_LOW_LEVEL_API, requestID,
						BackendCommandType.SERVICE_INCLUSION_ONE_WITH_KEY, deviceInclusionKey);
				break;
			// DEFAULT lands here and sends the same command as LOCALKEY. The key passed in is used
			// as given.
			default:
				commandDTO = new DeviceInclusionWithKeyCommandDTO(accessPointID, sgtin, CALLER_ID_LOW_LEVEL_API, requestID,
						BackendCommandType.INCLUSION_ONE_WITH_KEY, deviceInclusionKey);
			}

			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Stops the inclusion mode for all devices on the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void stopInclusionMode(final String accessPointID, final int requestID) {
		if (accessPointID != null) {
			AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointID, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.INCLUSION_STOP);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Gets all devices of the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void getAllDevices(final String accessPointID, final int requestID) {
		if (accessPointID != null) {
			AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointID, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.LIST_DEVICES);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Gets all access points.
	 * 
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void getAllAccessPoints(final int requestID) {
		// Needs no access point ID, so there is no null check and the command is always sent.
		BaseCommandDTO commandDTO = new BaseCommandDTO(CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.LIST_ACCESSPOINTS);
		this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
	}

	/**
	 * Sends a factory reset to the coprocessor of the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void resetAccessPointCoprocessor(final String accessPointID, final int requestID) {
		if (accessPointID != null) {
			AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointID, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.COPROCESSOR_FACTORY_RESET);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Gets the duty cycle usage from the coprocessor of the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void getDutyCycleAccessPointCoprocessor(final String accessPointID, final int requestID) {
		if (accessPointID != null) {
			AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointID, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Gets the default IP address from the coprocessor of the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void getDefaultIpAccessPointCoprocessor(final String accessPointID, final int requestID) {
		if (accessPointID != null) {
			AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointID, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.COPROCESSOR_GET_DEFAULT_IP);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Tells the coprocessor to re-add device link partners via the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void readdLinkPartnerAccessPointCoprocessor(final String accessPointID, final int requestID) {
		if (accessPointID != null) {
			AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointID, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.COPROCESSOR_READD_LINKPARTNER);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Enables the inclusion mode for all devices on the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void enableInclusionModeAllDevices(final String accessPointID, final int requestID) {
		if (accessPointID != null) {
			AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointID, CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.INCLUSION_ALL);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Restores the backup configs of a device channel
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param deviceID
	 *            SGTIN ID of the device to be used
	 * @param channelIndex
	 *            Index number of the channel of the device
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void restoreConfig(final String accessPointID, final String deviceID, final int channelIndex, final int requestID) {
		if (accessPointID != null) {
			DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPointID, deviceID, channelIndex, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.DEVICE_CONFIG_RESTORE);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Sends a live update command for a specific device
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param deviceID
	 *            SGTIN ID of the device to be used
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void liveUpdate(final String accessPointID, final String deviceID, final int requestID) {
		// There is no null check, so a null accessPointID is still put into the command and sent.
		DeviceCommandDTO commandDTO = new DeviceCommandDTO(accessPointID, deviceID, CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.DEVICE_LIVE_UPDATE);
		this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
	}

	/**
	 * Starts the firmware update process for a specific device using the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param deviceID
	 *            SGTIN ID of the device to be used
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void update(final String accessPointID, final String deviceID, final int requestID) {
		// There is no null check here either. The normal update leaves the firmware version unset.
		DeviceUpdateCommandDTO commandDTO = new DeviceUpdateCommandDTO(accessPointID, deviceID, CALLER_ID_LOW_LEVEL_API, requestID,
				BackendCommandType.DEVICE_DO_UPDATE);
		this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
	}

	/**
	 * Starts a forced firmware update process for a specific device using the given access point. The firmware version is set manually.
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param deviceID
	 *            SGTIN ID of the device to be used
	 * @param requestID
	 *            Command request id for answer validation
	 * @param availableFirmwareVersion
	 *            Firmware version to be updated to
	 */
	public void update(final String accessPointID, final String deviceID, final int requestID, final int availableFirmwareVersion) {
		DeviceUpdateCommandDTO commandDTO = new DeviceUpdateCommandDTO(accessPointID, deviceID, CALLER_ID_LOW_LEVEL_API, requestID,
				BackendCommandType.DEVICE_DO_UPDATE_FORCED);
		// The version is set after construction and before toJson, so it appears in the sent JSON.
		commandDTO.setAvailableFirmwareVersion(availableFirmwareVersion);
		this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
	}

	/**
	 * Cancels update for a given specific device using the given access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param deviceID
	 *            SGTIN ID of the device to be used
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void updateCancel(final String accessPointID, final String deviceID, final int requestID) {
		// Sent even when accessPointID is null.
		DeviceCommandDTO commandDTO = new DeviceCommandDTO(accessPointID, deviceID, CALLER_ID_LOW_LEVEL_API, requestID,
				BackendCommandType.DEVICE_DO_UPDATE_CANCEL_PENDING);
		this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
	}

	/**
	 * Starts a firmware update for an access point
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param nextRequestID
	 *            Request id (not sent with this command)
	 */
	public void updateAP(final String accessPointID, final int nextRequestID) {
		// This is a raw JsonObject on a separate address, not a backend command DTO. The caller ID
		// and the request ID are not included.
		JsonObject obj = new JsonObject();
		obj.put("accesspoint.id", accessPointID);

		obj.put("access.point.command", "access.point.command.firmware.update");
		this.vertx.eventBus().request("access.point.outgoing.direct.calls", obj);
	}

	/**
	 * Requests loading of the firmwares for a specific device type
	 * 
	 * @param deviceTypeId
	 *            Device type ID to load the firmwares for
	 * @param manufactuerCode
	 *            Manufacturer code to load the firmwares for
	 */
	public void loadFirmware(final int deviceTypeId, final int manufactuerCode) {
		FirmwareLoaderDeviceTypeCommandDTO initFirmwareUpdates = new FirmwareLoaderDeviceTypeCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_TYPE,
				new DeviceTypeMapKey(manufactuerCode, deviceTypeId));
		// publish delivers to every consumer on the address and expects no reply. Note the
		// parameter order: the key gets manufacturer code first, then device type, while this
		// method takes device type first.
		this.vertx.eventBus().publish("firmware.update.loader.command", initFirmwareUpdates.toJson());
	}

	/**
	 * Starts an access point exchange sending the original access point ID and the new access point ID
	 * 
	 * @param apOld
	 *            ID of the access point to be exchanged
	 * @param apNew
	 *            ID which will be used from now on
	 * @param nextRequestID
	 *            Command request id for answer validation
	 */
	public void accessPointExchangeInit(final String apOld, final String apNew, final int nextRequestID) {
		// There is no null check for either ID. apOld is the access point field of the command and
		// apNew its extra argument.
		AccessPointExchangeCommandDTO accessPointExchange = new AccessPointExchangeCommandDTO(apOld, CALLER_ID_LOW_LEVEL_API, nextRequestID, apNew);
		this.vertx.eventBus().request("backend.command.hmip", accessPointExchange.toJson());
	}

	/**
	 * Tries to load an access point from persistence
	 * 
	 * @param apId
	 *            id of the access point to be loaded.
	 * @param nextRequestID
	 *            Request id (not sent with this command)
	 */
	public void accessPointLoad(final String apId, final int nextRequestID) {
		final PersistenceAccessPointCommandDTO accessPointCommandDTO = new PersistenceAccessPointCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES, apId);
		// This is the only method here that attaches a reply handler. The other requests send and
		// ignore any reply.
		this.vertx.eventBus().request("persistence.hmip", accessPointCommandDTO.toJson(), new Handler<AsyncResult<Message<JsonObject>>>() {

			@Override
			public void handle(AsyncResult<Message<JsonObject>> event) {
				if (event.succeeded() && event.result().body() != null) {
					// The container is loaded only when the request succeeded, the body is
					// non-null and COUNT is above zero. A count of zero loads nothing and reports
					// nothing.
					int readCount = event.result().body().getInteger("COUNT");
					if (readCount > 0) {
						// access point found in persistence, load its container
						EventBusLowLevelAPI.this.vertx.eventBus().request("backend.persistence.container.load", accessPointCommandDTO.toJson());
					}
				}
			}
		});
	}

	/**
	 * Adds an access point to the backend blacklist sending the access point id and the request id. The reason parameter of the blacklist entry is fixed to 7.
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void addAccessPointToBlacklist(final String accessPointID, final int requestID) {
		if (accessPointID != null) {
			AccessPointBlackListCommandDTO commandDTO = new AccessPointBlackListCommandDTO(accessPointID, CALLER_ID_LOW_LEVEL_API, requestID);
			// The reason is a fixed string and cannot be set by the caller.
			commandDTO.setReasonParameter("7");
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Removes an access point from the backend blacklist.
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void removeAccessPointFromBlacklist(final String accessPointID, final int requestID) {
		if (accessPointID != null) {
			AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointID, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.ACCESSPOINT_BLACKLIST_REMOVE);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Reboots a given device addressed with the sgtin
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to be rebooted
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void rebootDevice(final String accessPointID, final String sgtin, final int requestID) {
		if (accessPointID != null) {
			DeviceCommandDTO commandDTO = new DeviceCommandDTO(accessPointID, sgtin, CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.DEVICE_REBOOT);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Sends an unconditional switch toggle to a switch actuator device with a given channel index addressed with the sgtin
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to use for the actuator
	 * @param channelIndex
	 *            Channel index of the device to use
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void sendUnconditionalSwitch(final String accessPointID, final String sgtin, final int channelIndex, final int requestID) {
		if (accessPointID != null) {
			DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPointID, sgtin, channelIndex, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.LINK_UNCONDITIONAL_SWITCH);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}
	
	
	
	/**
	 * Sends an unconditional switch from a virtual remote control to the given link partner devices
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param channelIndex
	 *            Channel index of the virtual remote control to use
	 * @param requestID
	 *            Command request id for answer validation
	 * @param linkParterDeviceIds
	 *            SGTINs of the link partner devices
	 */
	public void sendVirtualRemoteUnconditionalSwitch(final String accessPointID, final int channelIndex, final int requestID, final List<String> linkParterDeviceIds) {
		if (accessPointID != null) {
			// nextInt(250) yields 0-249, so the byte value is 1-250 and never 0. Values from 128
			// up turn negative as a Java byte; for example, 200 becomes -56.
			VirtualRemoteControlCommandDTO commandDTO = new VirtualRemoteControlCommandDTO(accessPointID, linkParterDeviceIds, channelIndex, false, (byte) (reqRandom.nextInt(250)+1),CALLER_ID_LOW_LEVEL_API, requestID);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}
	
	/**
	 * Sends the oem container down to the device
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to send to
	 * @param requestID
	 *            Command request id for answer validation
	 * @param oemContainerData
	 *            Data of the OEM container to send
	 */
	public void sendOemContainerCommand(final String accessPointID, final String sgtin, final int requestID, final byte[] oemContainerData) {
		if (accessPointID != null) {
			// The byte array is passed on as a raw application frame. The command type alone
			// separates OEM, EMC and test commands.
			DeviceRawApplicationFrameCommandDTO commandDTO = new DeviceRawApplicationFrameCommandDTO(accessPointID, sgtin, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.DEVICE_OEM_CONTAINER_SEND,oemContainerData);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}
	
	
	/**
	 * Sends an EMC command to the device
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to send to
	 * @param requestID
	 *            Command request id for answer validation
	 * @param emcCommandData
	 *            Data of the EMC command to send
	 */
	public void sendEmcCommand(final String accessPointID, final String sgtin, final int requestID, final byte[] emcCommandData) {
		if (accessPointID != null) {
			DeviceRawApplicationFrameCommandDTO commandDTO = new DeviceRawApplicationFrameCommandDTO(accessPointID, sgtin, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.DEVICE_EXECUTE_EMC_COMMAND,emcCommandData);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}
	
	/**
	 * Sends EMC data to the device
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to send to
	 * @param requestID
	 *            Command request id for answer validation
	 * @param emcData
	 *            Data of the EMC to send
	 */
	public void sendEmcData(final String accessPointID, final String sgtin, final int requestID, final byte[] emcData) {
		if (accessPointID != null) {
			DeviceRawApplicationFrameCommandDTO commandDTO = new DeviceRawApplicationFrameCommandDTO(accessPointID, sgtin, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.DEVICE_SEND_EMC_DATA,emcData);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}
	
	/**
	 * Sends an execute test step command to the device
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to send to
	 * @param requestID
	 *            Command request id for answer validation
	 * @param testStepData
	 *            Data of the test step command to send 
	 */
	public void sendExecuteTestStepCommand(final String accessPointID, final String sgtin, final int requestID, final byte[] testStepData) {
		if (accessPointID != null) {
			DeviceRawApplicationFrameCommandDTO commandDTO = new DeviceRawApplicationFrameCommandDTO(accessPointID, sgtin, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.DEVICE_EXECUTE_TEST_STEP,testStepData);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}
	
	
	/**
	 * Sends a set test state command to the device
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to send to
	 * @param requestID
	 *            Command request id for answer validation
	 * @param testStateData
	 *            Data of the test state to set
	 */
	public void sendSetTestStateCommand(final String accessPointID, final String sgtin, final int requestID, final byte[] testStateData) {
		if (accessPointID != null) {
			DeviceRawApplicationFrameCommandDTO commandDTO = new DeviceRawApplicationFrameCommandDTO(accessPointID, sgtin, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.DEVICE_SET_TEST_STATE,testStateData);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}
	
	
	/**
	 * Sends a test state request to the device
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to send to
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void sendReqeustTestStateCommand(final String accessPointID, final String sgtin, final int requestID) {
		if (accessPointID != null) {
			DeviceCommandDTO commandDTO = new DeviceCommandDTO(accessPointID, sgtin, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.DEVICE_GET_TEST_STATE);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}
	
	
	/**
	 * Sends a get routing information command to the device
	 * 
	 * @param accessPointID
	 *            ID of the access point to be used
	 * @param sgtin
	 *            SGTIN of the device to send to
	 * @param requestID
	 *            Command request id for answer validation
	 */
	public void sendGetRoutingInformationCommand(final String accessPointID, final String sgtin, final int requestID) {
		if (accessPointID != null) {
			DeviceCommandDTO commandDTO = new DeviceCommandDTO(accessPointID, sgtin, CALLER_ID_LOW_LEVEL_API, requestID,
					BackendCommandType.DEVICE_GET_ROUTING_INFORMATION);
			this.vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}
	
	/**
	 * Sends a firmware update check for a specific device type to reevaluate all devices of this type (e.g. after loading new firmwares)
	 * @param manufacturerCode manufacturercode of the device
	 * @param deviceTypeId device type id of the device
	 */
	public void sendFirmwareUpdateCheckDeviceType(final int manufacturerCode, final int deviceTypeId){
		// create message
		OTAUDeviceTypeCommandDTO otauDevicetypeCommandDTO = new OTAUDeviceTypeCommandDTO("Firmware.loader.database", -1, OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE, new DeviceTypeMapKey(manufacturerCode, deviceTypeId));
		// send message to firmware update subsystem which will again evaluate fitting devices
		this.vertx.eventBus().request("firmware.update.subsystem.command", otauDevicetypeCommandDTO.toJson());
	}
	
	/**
	 * Sends a simulated incoming backbone frame to the event bus. This method is for testing purpose only.
	 * 
	 * @param frameData
	 *            Complete backbone frame to be handled as incoming frame
	 */
	public void sendSimulatedLanRoutingFrame(final byte[] frameData){
		// The frame is sent unchanged, with a fixed loopback host and port, so it looks like a
		// local incoming backbone frame.
		JsonObject event = new JsonObject();
		// byte array of the content
		event.put("frame.data", frameData);
		// host address of sender
		event.put(JSON_ELEMENT_HOST, "127.0.0.1");
		// port of sender
		event.put(JSON_ELEMENT_PORT, 43438);
		// send message to event bus
		this.vertx.eventBus().request(QUEUE_BACKBONE_IN, event);
	}
	
	
	/**
	 * Sends a simulated outgoing backbone frame via the given access point.
	 * 
	 * @param accessPointID
	 *            ID of the access point to send the frame with
	 * @param frameData
	 *            Complete backbone frame to be sent
	 */
	public void sendSimulatedOutgoingLanRoutingFrame(final String accessPointID, final byte[] frameData){
		// This targets the outgoing RF address, not QUEUE_BACKBONE_IN, and carries the access
		// point ID instead of host and port.
		JsonObject event = new JsonObject();
		// byte array of the content
		event.put("frame.data", frameData);
		// access point to send the frame with
		event.put("accesspoint.id", accessPointID);
		// send message to event bus
		this.vertx.eventBus().request("rf.out.hmip.backbone", event);
	}
	
	
	
	/**
	 * Builds an encrypted backbone frame and sends it as simulated incoming frame to the event bus.
	 * 
	 * @param backboneKey
	 *            16 Byte Backbone Key for encryption - Provide the same key as for the device for which communication should take place
	 * @param source
	 *            3 bytes Address (MAC) of the sender.
	 * @param destination
	 *            3 bytes Address (MAC) of the destination.
	 * @param ipSource
	 *            3, 4 or 16 bytes address of the source.
	 * @param ipDestination
	 *            3, 4 or 16 bytes address of the destination.
	 * @param contentType
	 *            1 Byte of the content of the frame which is handled by the Payload decoder.
	 * @param unencryptedPayload
	 *            Payload of the message which will be encrypted.
	 * @exception InvalidParameterLengthException
	 *            Thrown if source or destination field length do not match the required length or the IP address combination is not supported.
	 */
	public void sendSimulatedLanRoutingFrame(final byte[] backboneKey, final byte[] source, final byte[] destination, final byte[] ipSource, final byte[] ipDestination, final byte contentType,
			final byte[] unencryptedPayload) throws InvalidParameterLengthException {
		// build frame magic
		// Set first byte aka BB (0x01)
		
		final byte BB_VERSION = 0x01;
		// This value is written both to the header and to authenticationData[3]. The two must stay
		// equal, or the receiver computes a different MIC.
		final byte HMIP_VERSION_HOP_LIMIT = (byte)0x8e;
		
		// The frame is laid out as follows. Byte 0 is the BB version, 1 the security/extension
		// field, 2 the content type and 3 the hop limit/version. Bytes 4-6 are the source MAC, 7-9
		// the destination MAC, 10-17 the sequence number and 18-25 the MIC. The encrypted data
		// starts at 26. All 100 bytes are for the frame; the header and MIC take 26 of them.
		ByteBuffer frameDataBuffer = ByteBuffer.allocate(100);
		
		// set frame header
		frameDataBuffer.put(BB_VERSION);

		
		// Both MAC lengths are checked before anything is sent. Throwing drops the partly filled
		// local buffer, and nothing goes on the event bus. The nonce and the authentication data
		// depend on exactly 3 bytes here.
		if (source.length != 3) {
			throw new InvalidParameterLengthException("MAC source address");
		}
		
		if (destination.length != 3) {
			throw new InvalidParameterLengthException("MAC destination address");
		}
		
		// The result has two parts. Bit 0x10 marks encryption and the low nibble encodes which IP
		// addresses follow and how long they are. For example, an encrypted frame with only a
		// 4-byte source gives 0x10 | 0x0b = 0x1b.
		byte temp = getSecurityAndAddressExtension(true, ipSource, ipDestination);
		
		// 0xFF is the rejection marker. No valid combination can produce it, because the largest
		// valid value is 0x1b.
		if (temp == (byte) 0xFF){
			throw new InvalidParameterLengthException("IP Addresses");
		}
		// The full value, including the 0x10 encryption bit, goes into the header. The
		// authentication data only gets its low nibble.
		frameDataBuffer.put(temp );
		
		// set content type
		frameDataBuffer.put(contentType);
		// set hop limit and version
		frameDataBuffer.put(HMIP_VERSION_HOP_LIMIT);
		// add source to header
		frameDataBuffer.put(source);
		// add destination to header
		frameDataBuffer.put(destination);

		// Post-increment means this frame uses the current value and the next frame gets value +
		// 1. The 8 bytes fill header bytes 10-17 and nonce bytes 5-12.
		byte[] sequenceNumber = ByteArrayUtils.getBytes(this.simulationSequenceNumber++, 8);
		// add sequence number to header
		frameDataBuffer.put(sequenceNumber);

		// build encrypted data complete
		ByteBuffer unencryptedDataBuffer = ByteBuffer.allocate(50);
		// add source IP
		if (ipSource != null && ipSource.length != 0) {
			unencryptedDataBuffer.put(ipSource);
		}
		// add destination IP
		if (ipDestination != null && ipDestination.length != 0) {
			unencryptedDataBuffer.put(ipDestination);
		}
		// add payload data
		unencryptedDataBuffer.put(unencryptedPayload);

		// The plaintext buffer holds 50 bytes, so addresses plus payload must fit in 50. With 19
		// bytes of addresses that leaves 31 bytes of payload; more makes ByteBuffer.put throw
		// BufferOverflowException.
		byte[] unencryptedData = ByteArrayUtils.getUsedData(unencryptedDataBuffer);

		// build nonce
		final byte[] nonce = new byte[13];
		// The nonce is 13 bytes. Bytes 0-1 stay zero, bytes 2-4 hold the source MAC and bytes 5-12
		// the sequence number, so 2 + 3 + 8 = 13.
		System.arraycopy(source, 0, nonce, 2, source.length);
		System.arraycopy(sequenceNumber, 0, nonce, 5, sequenceNumber.length);

		// calculate mic
		final byte[] authenticationData = new byte[7];
		// BB Version
		authenticationData[0] = 1;

		// Only the low nibble goes in, so the encryption bit is not part of the MIC input. For
		// example, 0x1b becomes 0x0b.
		authenticationData[1] = (byte)(temp & 0x0F);

		// Content Type
		authenticationData[2] = contentType;

		// Hop Limit and Version:
		authenticationData[3] = HMIP_VERSION_HOP_LIMIT;
		// The 7 bytes of authentication data are the BB version, the extension nibble, the content
		// type, the hop limit/version and the 3 destination MAC bytes. The source MAC is covered
		// through the nonce instead.
		System.arraycopy(destination, 0, authenticationData, 4, destination.length);

		// The MIC is computed over the plaintext with the same nonce used for encryption below.
		// The last argument requests an 8-byte MIC, which fills header bytes 18-25.
		byte[] mic = CbcMacAes.calculateMIC(backboneKey, unencryptedData, authenticationData, nonce, 8);

		// add MIC
		frameDataBuffer.put(mic);

		// Encryption uses the same key and nonce as the MIC. It must run on the same
		// unencryptedData bytes, or the MIC will not match.
		byte[] encryptedData = CbcMacAes.encryptOrDecrypt(backboneKey, unencryptedData, nonce);

		// add the encrypted data block to the frame
		frameDataBuffer.put(encryptedData);

		byte[] frameData = ByteArrayUtils.getUsedData(frameDataBuffer);

		// The event has the same shape as the one built by the raw sendSimulatedLanRoutingFrame,
		// so both enter the backbone queue the same way.
		JsonObject event = new JsonObject();
		// byte array of the content
		event.put("frame.data", frameData);
		// host address of sender
		event.put(JSON_ELEMENT_HOST, "127.0.0.1");
		// port of sender
		event.put(JSON_ELEMENT_PORT, 43438);
		// send message to event bus
		this.vertx.eventBus().request(QUEUE_BACKBONE_IN, event);
	}

	/**
	 * Determine the security and address extensions field by given values
	 * 
	 * @param encrypted
	 *            Flag if the payload field should be encoded (true) or not (false)
	 * @param ipSource
	 *            Source address - 3 Byte, 4 Byte for IPv4 or 16 Byte for IPv6
	 * @param ipDestination
	 *            Destination address - 3 Byte, 4 Byte for IPv4 or 16 Byte for IPv6
	 * @return value for the security and address extension field of the Backbone frame, or 0xFF if the address combination is not supported
	 */
	private byte getSecurityAndAddressExtension(final boolean encrypted, final byte[] ipSource, final byte[] ipDestination) {


		// build security and address extension field
		byte temp = (byte) (encrypted ? 0x10 : 0x00);

		// Null and empty address arrays count the same here and in sendSimulatedLanRoutingFrame,
		// which leaves both out of the plaintext. This branch yields only the encryption bit,
		// 0x10.
		if ((null == ipSource || ipSource.length == 0) && (null == ipDestination || ipDestination.length == 0)) {
			// No extension
			temp = (byte) (temp | 0x00);
		} else if ((null != ipSource && ipSource.length != 0) && (null == ipDestination || ipDestination.length == 0)) {
			// Source address only
			switch (ipSource.length) {
			case 3:
				temp = (byte) (temp | 0x03);
				break;
			case 4:
				// IPv4
				temp = (byte) (temp | 0x0b);
				break;
			case 16:
				// IPv6
				temp = (byte) (temp | 0x07);
				break;
			// An unlisted single-address length leaves only the encryption bit set, for example
			// 0x10. It does not return 0xFF, so the caller throws nothing in that case.
			default:
				// not a regular header
				break;
			}
		} else if ((null == ipSource || ipSource.length == 0) && null != ipDestination) {
			// Destination address only
			switch (ipDestination.length) {
			case 3:
				temp = (byte) (temp | 0x01);
				break;
			case 4:
				// IPv4
				temp = (byte) (temp | 0x08);
				break;
			case 16:
				// IPv6
				temp = (byte) (temp | 0x04);
				break;
			default:
				// not a regular header
				break;
			}
		} else {
			// source and destination address
			if (ipSource.length == 3 && ipDestination.length == 3) {
				temp = (byte) (temp | 0x02);
			} else if (ipSource.length == 3 && ipDestination.length == 16) {
				temp = (byte) (temp | 0x05);
			} else if (ipSource.length == 16 && ipDestination.length == 3) {
				temp = (byte) (temp | 0x06);
			} else if (ipSource.length == 3 && ipDestination.length == 4) {
				temp = (byte) (temp | 0x09);
			} else if (ipSource.length == 4 && ipDestination.length == 3) {
				temp = (byte) (temp | 0x0a);
			} else {
				// unsupported combination, indicate problem
				temp = (byte) 0xFF;
			}
		}
		// The possible results are 0x00-0x0b, or the same value with 0x10 set when encrypted, or
		// 0xFF for a rejected pair.
		return temp;
	}


}
