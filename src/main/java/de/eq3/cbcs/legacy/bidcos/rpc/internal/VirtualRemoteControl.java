/*
 * Emulates a virtual remote-control device for the legacy RPC API. It builds a device description
 * and one description per channel at construction, answers description and paramset queries, and
 * turns PRESS_SHORT/PRESS_LONG writes into an event for the parent plus a command on the Vert.x
 * event bus for linked peers. Link calls are forwarded to DeviceUtil with the VRC side rewritten
 * as CENTRAL_DEVICE:<channel>, and link infos coming back are rewritten to this VRC's id. A
 * per-channel link cache is rebuilt lazily whenever linkCacheValid is false, and
 * addLink/removeLink clear that flag. handleIDMigration moves older VRC entries in the backend to
 * this instance's id and records that in memory and optionally in a gate file.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.IBackendApi;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParameterDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.VirtualRemoteControlCommandDTO;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class represents a Virtual Remote Control (VRC).
 * 
 */
public class VirtualRemoteControl implements Shareable {

	/**
	 * Name of the Vert.x local shared map; the constructor stores the enabled flag there under
	 * VERTX_VRC_MAP_KEY_ENABLED.
	 */
	public static final String VERTX_VCR_MAP_IDENTIFIER = "LegacyAPIVirtualRemoteControlMap";

	public static final String VERTX_VRC_MAP_KEY_INSTANCE = "LegacyAPIVirtualRemoteControlInstanceKey";

	public static final String VERTX_VRC_MAP_KEY_ENABLED = "LegacyAPIVirtualRemoteControlEnabledKey";

	/**
	 * Same key the constructor reads, as a literal, for migrationGateEnabled.
	 */
	public static final String PROPERTY_LEGACY_API_VRC_MIGRATION_GATE_ENABLED = "Legacy.VirtualRemoteControl.MigrationGate.Enabled";

	/**
	 * Same key the constructor reads, as a literal, for migrationGateFilePath.
	 */
	public static final String PROPERTY_LEGACY_API_VRC_MIGRATION_GATE_FILE = "Legacy.VirtualRemoteControl.MigrationGate.File";

	private static final String DEVICE_TYPE = "HmIP-RCV-50";
	private static final String DEVICE_SUB_TYPE = "RCV50";
	/**
	 * Sentinel from getChannelIndexFromId for an id with no ":" suffix, i.e. the device itself
	 * rather than a channel.
	 */
	private static final int DEVICE_CHANNEL_INDEX = -1;
	/**
	 * Sentinel from getChannelIndexFromId for a suffix that is not a number or lies outside
	 * firstChannelIndex..lastChannelIndex; both sentinels are negative, so tests such as "> 0" or
	 * "> -1" treat them as "no channel".
	 */
	private static final int DEVICE_CHANNEL_PARSE_ERROR = -2;

	private static final String PRESS_SHORT = "PRESS_SHORT";
	private static final String PRESS_LONG = "PRESS_LONG";

	/**
	 * Combined with vrcNr to form the instance id, e.g. "HmIP-RCV-1" for the first instance built
	 * in the process.
	 */
	static final String DEVICE_ID_BASE = "HmIP-RCV-";
	public static final String MASTER = "MASTER";
	/**
	 * Builds peer addresses such as "CENTRAL_DEVICE:3" in the link methods.
	 */
	public static final String STRING_FORMAT_DEVICE_AND_CHANNEL = "%s:%s";

	/**
	 * Static counter shared by all instances; each constructor reads it and increments it under
	 * syncObj, so the second instance gets "HmIP-RCV-2" even if two are built concurrently.
	 */
	private static Integer vrcNr = 1;
	private static final Object syncObj = new Object();

	private final IEQ3Logger logger = EQ3LoggerFactory.getLogger(VirtualRemoteControl.class);

	private final VRCLegacyApiNotificationHandler notificationHandler;

	private final boolean virtualRemoteControlEnabled;

	private final String id;
	private final String address;
	private final String fullAccesspointId;

	/**
	 * Channel range read from properties; getChannelIndexFromId rejects indices outside it, and
	 * setValue and updateLinkCache compare against firstChannelIndex.
	 */
	private final int firstChannelIndex;
	private final int lastChannelIndex;
	/**
	 * Clamped to 0 when last < first; with the defaults 0 and 50 it is 51.
	 */
	private final int numberOfChannels;
	/**
	 * Only read back through getReservedChannelIndex.
	 */
	private final int reservedChannel;

	/**
	 * Built once by the constructor and handed out directly; getChannelDescriptions returns this
	 * same list object.
	 */
	private DeviceDescription deviceDescription;
	private List<DeviceDescription> channelDescriptions;
	private ParamsetDescription valuesParamsetDescription;

	/**
	 * Map with all links to other devices. Map key is the physical channel of the vrc, the map value contains the
	 * addresses of the connected devices
	 */
	private final HashMap<Integer, List<String>> linkCache = new HashMap<>();

	/**
	 * Map with event counter number for every physical channel.
	 */
	private final HashMap<Integer, Byte> eventCounter = new HashMap<>();
	/**
	 * False until the first updateLinkCache run and again after addLink/removeLink, so the next
	 * key press rebuilds the cache before looking up peers.
	 */
	private boolean linkCacheValid = false;

	/**
	 * Set only after a successful handleIDMigration in this process;
	 * isMigrationPerformedDuringRuntime may also consult the gate file.
	 */
	private boolean migrationPerformedDuringRuntime = false;
	private final boolean migrationGateEnabled;
	private final String migrationGateFilePath;

	/**
	 * Field order matters: id must be set before createDeviceDescription and the notification
	 * handler, because channel addresses derive from it. The channel range must be read before
	 * updateLinkCache, which parses link addresses against it. updateLinkCache runs last and
	 * passes this still-constructing instance to DeviceUtil.getAllLinks.
	 */
	public VirtualRemoteControl(String accessPointId, String accessPointAddress, Vertx vertx) {
		if (logger.isTraceEnabled()) {
			logger.trace("Genesis");
		}

		this.fullAccesspointId = accessPointId;

		// get next id for device and channels
		synchronized (syncObj) {
			this.id = DEVICE_ID_BASE + vrcNr;
			vrcNr++;
		}

		this.address = accessPointAddress;

		// read properties
		this.virtualRemoteControlEnabled = ServiceProperties.getBool("Legacy.VirtualRemoteControl.Enabled",
				Boolean.valueOf(false));

		this.firstChannelIndex = ServiceProperties.getInt("Legacy.VirtualRemoteControl.ChannelIndex.First", 0);
		this.lastChannelIndex = ServiceProperties.getInt("Legacy.VirtualRemoteControl.ChannelIndex.Last", 50);
		this.reservedChannel = ServiceProperties.getInt("Legacy.VirtualRemoteControl.ChannelIndex.Reserverd", 63);
		this.numberOfChannels = Math.max(0, lastChannelIndex - firstChannelIndex + 1);

		this.migrationGateEnabled = ServiceProperties.getBool(
				"Legacy.VirtualRemoteControl.MigrationGate.Enabled",
				Boolean.valueOf(false));

		this.migrationGateFilePath = ServiceProperties.get(
				"Legacy.VirtualRemoteControl.MigrationGate.File",
				"/etc/config/vrcMigrationGate");

		// Each new instance overwrites the shared enabled flag with its own property value.
		vertx.sharedData().getLocalMap(VERTX_VCR_MAP_IDENTIFIER).put(VERTX_VRC_MAP_KEY_ENABLED,
				Boolean.valueOf(virtualRemoteControlEnabled));

		createDeviceDescription();
		createValuesParamsetDescription();

		notificationHandler = new VRCLegacyApiNotificationHandler(fullAccesspointId, id, vertx);

		if (logger.isTraceEnabled()) {
			logger.trace("VirtualRemoteControl is " + (virtualRemoteControlEnabled ? "enabled" : "disabled"));
		}

		updateLinkCache(vertx);
	}

	/**
	 * Populates the device description attributes
	 */
	private void createDeviceDescription() {
		// Channels are created from 0 up to lastChannelIndex regardless of firstChannelIndex, so
		// list position equals channel index; getChannelDescription's fast path relies on this.
		this.channelDescriptions = new ArrayList<>();
		// With the default last index 50 this holds 51 names "HmIP-RCV-1:0" .. "HmIP-RCV-1:50"; a
		// negative last index gives an empty array and the loop does not run.
		final String[] channelNames = new String[Math.max(0, this.lastChannelIndex + 1)];

		// channel description loop
		for (int channelIndex = 0; channelIndex <= this.lastChannelIndex; channelIndex++) {
			this.channelDescriptions.add(createChannelDescription(channelIndex));

			channelNames[channelIndex] = this.id + ":" + channelIndex;
		}

		this.deviceDescription = new DeviceDescription();
		this.deviceDescription.setAddress(this.id);
		this.deviceDescription.setAesActive(1);
		this.deviceDescription.setAvailableFirmwareVersion("0.0.0");
		this.deviceDescription.setChildren(channelNames);
		this.deviceDescription.setDirection(0);
		this.deviceDescription.setFirmwareUpdateState("UP_TO_DATE");
		this.deviceDescription.setFirmwareVersion("1.0.0");
		this.deviceDescription.setFlags(9);
		this.deviceDescription.setIndex(0);
		this.deviceDescription.setParamSets(new String[] { MASTER });

		// Radio address is read from the bytes of the access point address; if that length is
		// rejected, the error is only logged and the radio address keeps DeviceDescription's
		// default.
		byte[] addressBytes = ByteArrayUtils.getBytes(this.address);
		try {
			this.deviceDescription.setRadioAddress(ByteArrayUtils.readInt(addressBytes, 0, addressBytes.length));
		} catch (InvalidParameterLengthException e) {
			if (this.logger.isErrorEnabled()) {
				this.logger.error("Error parsing device radio address.", e);
			}
		}
		this.deviceDescription.setRoaming(0);
		this.deviceDescription.setRxMode(1);
		this.deviceDescription.setSubtype(DEVICE_SUB_TYPE);
		this.deviceDescription.setTeamChannels(new String[] {});
		this.deviceDescription.setType(DEVICE_TYPE);
		this.deviceDescription.setUpdatable(false);
		this.deviceDescription.setVersion(1);
	}

	/**
	 * Creates the specified channel description.
	 * 
	 * @param index
	 *            the channel index
	 * @return channel description
	 */
	private DeviceDescription createChannelDescription(int index) {
		// Channel 0 is a maintenance channel with direction 0, no link source role and only MASTER
		// and VALUES. Every other channel is a KEY_TRANSCEIVER with direction 1, role
		// REMOTE_CONTROL and an extra LINK paramset.
		final boolean isMaintenanceChannel = (index == 0);

		final DeviceDescription channelDescription = new DeviceDescription();

		channelDescription.setAddress(this.id + ":" + index);
		channelDescription.setAesActive(1);
		channelDescription.setChildren(new String[0]);
		channelDescription.setDirection(isMaintenanceChannel ? 0 : 1);
		channelDescription.setFirmwareUpdateState("UP_TO_DATE");
		channelDescription.setFirmwareVersion("1.0.0");
		channelDescription.setFlags(9);
		channelDescription.setIndex(index);
		channelDescription.setLinkSourceRoles(isMaintenanceChannel ? null : "REMOTE_CONTROL");
		channelDescription.setParamSets(isMaintenanceChannel ? new String[] { MASTER, "VALUES" } : new String[] {
				MASTER,
				"VALUES",
				"LINK"
		});
		channelDescription.setParent(this.id);
		channelDescription.setParentType(DEVICE_TYPE);
		channelDescription.setRadioAddress(0);
		channelDescription.setRoaming(0);
		channelDescription.setRxMode(0);
		channelDescription.setTeamChannels(new String[0]);
		channelDescription.setType(isMaintenanceChannel ? "MAINTENANCE" : "KEY_TRANSCEIVER");
		channelDescription.setVersion(1);
		channelDescription.setUpdatable(false);

		return channelDescription;
	}

	/**
	 * Returns the device description of the specified channel
	 * 
	 * @param channelIndex
	 *            the channel index
	 * @return the {@code ChannelDescription}
	 */
	public DeviceDescription getChannelDescription(int channelIndex) {
		// Callers are expected to pass a non-negative index; getDeviceDescription only passes
		// parsed, range-checked indices.
		if (this.logger.isTraceEnabled()) {
			this.logger.trace(String.format("getChannelDescription(channelIndex=%d)", channelIndex));
		}

		// first be optimistic
		if (channelIndex < this.channelDescriptions.size()) {
			final DeviceDescription channelDescription = this.channelDescriptions.get(channelIndex);

			if ((channelDescription != null) && (channelDescription.getIndex() == channelIndex)) {
				if (this.logger.isTraceEnabled()) {
					this.logger.trace(String.format(
							"getChannelDescription(channelIndex=%d) - Channel description found by index",
							channelIndex));
				}

				return channelDescription;
			}
		}
		else {
			for (final DeviceDescription channelDescription : this.channelDescriptions) {
				if (channelDescription.getIndex() == channelIndex) {
					if (this.logger.isTraceEnabled()) {
						this.logger.trace(String.format(
								"getChannelDescription(channelIndex=%d) - Channel description found by search",
								channelIndex));
					}

					return channelDescription;
				}
			}
		}

		// empty description is better than null return value
		return new DeviceDescription();
	}

	/**
	 * Returns all channel descriptions.
	 * 
	 * @return a list of all channel descriptions
	 */
	public List<DeviceDescription> getChannelDescriptions() {
		if (this.logger.isTraceEnabled()) {
			this.logger.trace("getChannelDescriptions()");
		}

		// Returns the internal list itself, so changes made by a caller affect this instance.
		return this.channelDescriptions;
	}

	public DeviceDescription getDeviceDescription(String id) {
		if (this.logger.isTraceEnabled()) {
			this.logger.trace("getDeviceDescription()");
		}

		// Only the suffix after ":" is examined here; the serial before it is not compared with
		// this VRC's id.
		final int chIndex = getChannelIndexFromId(id);
		switch (chIndex) {

		case DEVICE_CHANNEL_PARSE_ERROR:
			throw NotificationUtil.getRpcRemoteException(new DeviceNotFoundException());

		case DEVICE_CHANNEL_INDEX:
			return this.deviceDescription;

		default:
			return getChannelDescription(chIndex);
		}

	}

	/**
	 * Returns the device description of the VRC.
	 * 
	 * @return the device description
	 */
	public DeviceDescription getDeviceDescription() {

		return this.deviceDescription;
	}

	public RpcStruct getParamsetDescription(String id, String paramset) {
		if (this.logger.isTraceEnabled()) {
			this.logger.trace(String.format("getParamsetDescription(id=%s, paramset=%s)", id, paramset));
		}

		// Unlike getDeviceDescription, this first checks that the serial is this VRC's, e.g.
		// "HmIP-RCV-2:3" on instance "HmIP-RCV-1" ends in DeviceNotFoundException.
		if (!this.isIdMatching(id)) {
			if (this.logger.isDebugEnabled()) {
				this.logger.trace("getParamsetDescription() - Called for not matching id=%s", id);
			}
			// Not for me we will throw an exception
			throw NotificationUtil.getRpcRemoteException(new DeviceNotFoundException());
		}

		// The branches below mirror the paramset lists from createChannelDescription. For example,
		// "HmIP-RCV-1:5" with VALUES returns the shared PRESS_SHORT/PRESS_LONG description, while
		// "HmIP-RCV-1" with MASTER returns an empty one. Any unlisted paramset name yields an
		// unknown-paramset RPC exception.
		int channel = getChannelIndexFromId(id);

		if (channel > 0) {
			// ["MASTER","VALUES","LINK"]
			if ((MASTER.equals(paramset)) || ("LINK".equals(paramset))) {
				return new ParamsetDescription(new RpcStruct());
			}

			if ("VALUES".equals(paramset)) {
				return this.valuesParamsetDescription;
			}
			throw NotificationUtil.getUnknownParamsetRpcRemoteException(paramset);
		}

		// Channel 0 only reaches this branch when firstChannelIndex is 0 or lower; otherwise it
		// parses to -2 and ends in DeviceNotFoundException.
		if ((channel == 0)) {
			// ["MASTER","VALUES"]
			if ((MASTER.equals(paramset)) || ("VALUES".equals(paramset))) {
				return new ParamsetDescription(new RpcStruct());
			}
			throw NotificationUtil.getUnknownParamsetRpcRemoteException(paramset);
		}

		if (channel == -1) {
			// ["MASTER"]
			if (MASTER.equals(paramset)) {
				return new ParamsetDescription(new RpcStruct());
			}
			throw NotificationUtil.getUnknownParamsetRpcRemoteException(paramset);
		}

		if (channel == -2) {
			throw NotificationUtil.getRpcRemoteException(new DeviceNotFoundException());
		}

		throw NotificationUtil.getRpcRemoteException((JsonObject) null);

	}

	/**
	 * Examples with the default range 0..50: "HmIP-RCV-1:7" gives 7, "HmIP-RCV-1" gives -1, and
	 * both "HmIP-RCV-1:x" and "HmIP-RCV-1:51" give -2. Because the split limit is 2, "a:b:c"
	 * leaves "b:c" as the suffix, which fails to parse and gives -2. deviceId must be non-null,
	 * since the split happens outside the try.
	 */
	private int getChannelIndexFromId(String deviceId) {
		if (this.logger.isTraceEnabled()) {
			this.logger.trace(String.format("getChannelIndexFromId(deviceId=%s)", deviceId));
		}

		final String errorLogPattern = "getChannelIndexFromId() returning %d";

		// omit device serial
		final String[] parts = deviceId.split(":", 2);

		if (parts.length == 2) {
			try {
				// extract index
				final int i = Integer.parseInt(parts[1]);

				// but range check is needed
				final int retVal = ((i < this.firstChannelIndex) || (i > this.lastChannelIndex)) ? DEVICE_CHANNEL_PARSE_ERROR : i;

				if (this.logger.isTraceEnabled()) {
					this.logger.trace(String.format("getChannelIndexFromId() returning %d", retVal));
				}

				return retVal;
			} catch (final Exception e) {
				// just do nothing >> return error code
				if (this.logger.isTraceEnabled()) {
					this.logger.trace(String.format(errorLogPattern, DEVICE_CHANNEL_PARSE_ERROR));
				}

				return DEVICE_CHANNEL_PARSE_ERROR;
			}
		}
		else if (parts.length == 1) {
			if (this.logger.isTraceEnabled()) {
				this.logger.trace(String.format(errorLogPattern, DEVICE_CHANNEL_INDEX));
			}

			return DEVICE_CHANNEL_INDEX;
		}
		else {
			return DEVICE_CHANNEL_PARSE_ERROR;
		}
	}

	/**
	 * Exact comparison of the part before the first ":" with the id, so "HmIP-RCV-10:3" does not
	 * match "HmIP-RCV-1". An id starting with ":" (i == 0) is compared as a whole.
	 */
	public boolean isIdMatching(String deviceId) {
		// omit channel suffix
		int i = deviceId.indexOf(":");
		if (i > 0) {
			String serial = deviceId.substring(0, i);
			return id.equals(serial);
		}
		else {
			return id.equals(deviceId);
		}

	}

	/**
	 * Built once in the constructor; the same object is returned for VALUES of every key channel,
	 * so callers share it.
	 */
	private void createValuesParamsetDescription() {
		// "PRESS_SHORT"
		ParameterDescription pressShort = new ParameterDescription(new RpcStruct());

		// "flags": "1",
		// "control": "BUTTON.SHORT",
		// "default": false,
		// "max": true,
		// "id": "PRESS_SHORT",
		// "min": false,
		// "type": "ACTION",
		// "operations": "6"
		pressShort.setControl("BUTTON.SHORT");
		pressShort.setDataType("ACTION");
		pressShort.setDefaultValue(Boolean.valueOf(false));
		pressShort.setFlags(1);
		pressShort.setIdentifier(PRESS_SHORT);
		pressShort.setMaximumValue(Boolean.valueOf(true));
		pressShort.setMinimumValue(Boolean.valueOf(false));
		pressShort.setOperations(6);

		// "PRESS_LONG"
		ParameterDescription pressLong = new ParameterDescription(new RpcStruct());

		// {
		// "flags": "1",
		// "control": "BUTTON.LONG",
		// "default": false,
		// "max": true,
		// "id": "PRESS_LONG",
		// "min": false,
		// "type": "ACTION",
		// "operations": "6"
		// },
		pressLong.setControl("BUTTON.LONG");
		pressLong.setDataType("ACTION");
		pressLong.setDefaultValue(Boolean.valueOf(false));
		pressLong.setFlags(1);
		pressLong.setIdentifier(PRESS_LONG);
		pressLong.setMaximumValue(Boolean.valueOf(true));
		pressLong.setMinimumValue(Boolean.valueOf(false));
		pressLong.setOperations(6);

		ParamsetDescription paramsetDescription = new ParamsetDescription(new RpcStruct());
		paramsetDescription.setParameterDesciption(PRESS_SHORT, pressShort);
		paramsetDescription.setParameterDesciption(PRESS_LONG, pressLong);

		this.valuesParamsetDescription = paramsetDescription;

	}

	/**
	 * The channel is included only for indices ≥ 0, and the result is lowercased. Example:
	 * "HmIP-RCV-1:3" with "VALUES" gives "hmip-rcv-50_3_values", and "HmIP-RCV-1" with "MASTER"
	 * gives "hmip-rcv-50_master". A parse error (-2) also omits the channel.
	 */
	public String getParamsetId(String deviceId, String parameterSetType) throws DeviceNotFoundException {
		if (!isIdMatching(deviceId)) {
			throw new DeviceNotFoundException();
		}

		final int channelIndex = getChannelIndexFromId(deviceId);
		StringBuilder sb = new StringBuilder();
		sb.append(DEVICE_TYPE);

		if (channelIndex > -1) {
			sb.append("_");
			sb.append(channelIndex);
		}

		sb.append("_");
		sb.append(parameterSetType);

		return sb.toString().toLowerCase();
	}

	/**
	 * Getter for parameter set of the VRC. Depending on the call it is forwarded with the central device address or
	 * not. Therefore the return value is a boolean
	 * 
	 * @param address
	 * @param paramSetType
	 * @param requestId
	 * @param vertx
	 * @return boolean true if the call was forwarded
	 * @throws AccessPointNotFoundException
	 * @throws DeviceNotFoundException
	 */

	public boolean getParamset(String address, String paramSetType, int requestId, Vertx vertx)
			throws AccessPointNotFoundException, DeviceNotFoundException {
		if (this.logger.isTraceEnabled()) {
			this.logger.trace("getParamset(address={}, paramSetType={}, requestId={},...", address, paramSetType,
					requestId);
		}

		// peer is this VRC and channel > 0 >> forward with the central device address
		if (isIdMatching(paramSetType) && getChannelIndexFromId(address) > 0) {
			int index = getChannelIndexFromId(paramSetType);
			if (index > 0) {
				String replacement = String.format("%s:%d", "CENTRAL_DEVICE", index);
				if (this.logger.isTraceEnabled()) {
					this.logger.trace("forwardind to DeviceUtil.getParamset(address={}, paramSetType={}, requestId={},...", address, replacement, requestId);
				}
				DeviceUtil.getParameterSet(address, replacement, requestId, vertx);
				return true;
			}
		}

		return false;

	}

	public Object getValue(String address, String key, Integer mode) {
		if (this.logger.isTraceEnabled()) {
			this.logger.trace("getValue(address={}, key={}, mode={})", address, key, mode != null ? mode : "");
		}

		// Returns a new plain Object whatever the arguments.
		return new Object();
	}

	/**
	 * push parameter set
	 * 
	 * @param address
	 * @param parameterSetType
	 * @param parameterSet
	 * @throws DeviceNotFoundException
	 */
	public boolean putParamset(String address, String parameterSetType, RpcStruct parameterSet, int requestID,
			Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {

		if (this.logger.isTraceEnabled()) {
			this.logger.trace("getParamset(address={}, parameterSetType={}, parameterSet, requestId={},...", address,
					parameterSetType, parameterSet, requestID);
		}

		// peer is this VRC and channel > 0 >> forward with the central device address
		if (isIdMatching(parameterSetType) && getChannelIndexFromId(address) > 0) {
			int index = getChannelIndexFromId(parameterSetType);
			if (index > 0) {
				String replacement = String.format("%s:%d", "CENTRAL_DEVICE", index);
				if (this.logger.isTraceEnabled()) {
					this.logger.trace("forwardind to DeviceUtil.getParamset(address={}, parameterSetType={}, parameterSet={}, requestId={},...", address, replacement, parameterSet, requestID);
				}
				DeviceUtil.putParameterSet(address, replacement, parameterSet, requestID, vertx);
				return true;
			}
		}

		// in case of emulated device caught by VALUES we will send events
		else if (isIdMatching(address) && ("VALUES".equals(parameterSetType))) {
			if (this.logger.isTraceEnabled()) {
				this.logger.trace("putParamset called for VALUES");
			}

			// iterate over complete struct
			for (Map.Entry<String, Object> entry : parameterSet.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();

				setValue(address, key, value, requestID, vertx);
			}

		}

		return false;
	}

	public void setValue(String address, String valueKey, Object value, int requestID, Vertx vertx)
			throws DeviceNotFoundException {
		final int index = getChannelIndexFromId(address);

		// The sentinels -1 and -2 fall below the default firstChannelIndex 0, so device-level or
		// unparsable addresses are ignored without error, while channel 0 passes. Any key other
		// than the two press keys yields an RPC exception.
		if (index >= this.firstChannelIndex) {
			if (PRESS_SHORT.equals(valueKey)) {
				handleKeyPress(requestID, valueKey, value, index, false, vertx);
			}
			else if (PRESS_LONG.equals(valueKey)) {
				handleKeyPress(requestID, valueKey, value, index, true, vertx);
			}
			else {
				throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
			}
		}
	}

	private void handleKeyPress(int requestID, String valueKey, Object value, int channelIndex, boolean isLongPress,
			Vertx vertx)
			throws DeviceNotFoundException {
		if (this.logger.isTraceEnabled()) {
			this.logger.trace("handleKeyPress()");
		}

		try {
			// first we trigger the key press event for our parent (if there is one)
			if (this.logger.isTraceEnabled()) {
				this.logger.trace("handleKeyPress() - triggering key press event");
			}

			// The parent event is sent first; if it fails with DeviceNotFoundException, that is
			// rethrown as an RPC exception and no peer command is sent.
			this.notificationHandler.sendEvent(requestID, channelIndex, valueKey, value);

		} catch (final DeviceNotFoundException e) {
			throw NotificationUtil.getRpcRemoteException(e);
		}

		// then we trigger the key press for our peers (if there are)
		if (!this.linkCacheValid) {
			updateLinkCache(vertx);
		}

		// Only channels with at least one stored link partner send a command to peers.
		if (this.linkCache.containsKey(channelIndex)) {
			if (this.logger.isTraceEnabled()) {
				this.logger.trace("handleKeyPress() - Sending command to crRFD");
			}

			// get the destination addresses for the peers
			List<String> linkPartnerAddresses = this.linkCache.get(channelIndex);

			// The counter is advanced only when a command is actually sent, so presses on unlinked
			// channels do not consume numbers.
			byte eventCounterForEvent = getNextEventCounter(channelIndex);
			sendVirtualRemoteControlCommand(linkPartnerAddresses, channelIndex, isLongPress,
					requestID, eventCounterForEvent, vertx);

		}
		else {
			if (this.logger.isTraceEnabled()) {
				this.logger.trace("handleKeyPress() - No link in cache for channel {}", channelIndex);
			}
		}
	}

	private void sendVirtualRemoteControlCommand(List<String> linkPartners, int vrcChannelIndex, boolean isLongPress,
			int requestID,
			byte eventCounter, Vertx vertx) throws DeviceNotFoundException {
		if (this.logger.isTraceEnabled()) {
			this.logger.trace("sendVirtualRemoteControlCommand() called for channel {}", vrcChannelIndex);
		}

		// get all distinct link partner device ids. The channel will be completely ignored here!
		List<String> linkParterDeviceIds = new LinkedList<>();

		// Partner channel addresses are reduced to distinct device ids, so two partner channels
		// resolving to the same device id yield a single entry.
		for (String linkPartner : linkPartners) {
			String devId = DeviceUtil.getDeviceID(linkPartner, vertx);
			if (!linkParterDeviceIds.contains(devId)) {
				linkParterDeviceIds.add(devId);
			}
		}

		// create DTO object
		VirtualRemoteControlCommandDTO commandDTO =
				new VirtualRemoteControlCommandDTO(this.fullAccesspointId, linkParterDeviceIds, vrcChannelIndex,
						isLongPress,
						eventCounter, "legacy", requestID);

		// send message
		vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());

	}

	/**
	 * Adds a link. "sender" or "receiver" is the virtual remote control; its channel is forwarded as a channel of the
	 * central device.
	 * 
	 * @param sender
	 * @param receiver
	 * @param name
	 * @param description
	 * @param requestId
	 * @param vertx
	 * @return
	 * @throws DeviceNotFoundException
	 * @throws AccessPointNotFoundException
	 */
	public int addLink(String sender, String receiver, String name, String description, int requestId, Vertx vertx)
			throws AccessPointNotFoundException, DeviceNotFoundException {

		// The side that matches this VRC is rewritten to CENTRAL_DEVICE:<channel>, and the other
		// side is passed on as the physical device. Example: sender "HmIP-RCV-1:3", receiver
		// "ABC:4" forwards as physical "ABC:4" and central "CENTRAL_DEVICE:3". If both sides
		// match, the sender branch wins; if neither matches, DeviceNotFoundException is thrown.
		String addressPhysicalDevice = "";
		String addressCentralDevice = "";

		if (isIdMatching(sender)) {
			addressCentralDevice =
					String.format(STRING_FORMAT_DEVICE_AND_CHANNEL, "CENTRAL_DEVICE", getChannelIndexFromId(sender));
			addressPhysicalDevice = receiver;
		}
		else if (isIdMatching(receiver)) {
			addressPhysicalDevice = sender;
			addressCentralDevice =
					String.format(STRING_FORMAT_DEVICE_AND_CHANNEL, "CENTRAL_DEVICE", getChannelIndexFromId(receiver));
		}
		else {
			throw new DeviceNotFoundException();
		}

		if (this.logger.isTraceEnabled()) {
			this.logger.trace("addLink(sender={}, receiver={}) called.", sender, receiver);
			this.logger.trace("Forwarding call: DeviceUtil.addLink(addressPhysicalDevice={}, addressCentralDevice={})",
					addressPhysicalDevice,
					addressCentralDevice);
		}

		// Invalidated before forwarding, so the cache is rebuilt on the next press even if the
		// forwarded call throws.
		this.linkCacheValid = false;
		return DeviceUtil.addLink(addressPhysicalDevice, addressCentralDevice, name, description, requestId, vertx);

	}

	public int removeLink(String sender, String receiver, int requestID, Vertx vertx)
			throws AccessPointNotFoundException, DeviceNotFoundException {
		// Same mapping of VRC side to CENTRAL_DEVICE:<channel> as addLink, and the link cache is
		// invalidated the same way.
		String addressPhysicalDevice = "";
		String addressCentralDevice = "";

		if (isIdMatching(sender)) {
			addressCentralDevice =
					String.format(STRING_FORMAT_DEVICE_AND_CHANNEL, "CENTRAL_DEVICE", getChannelIndexFromId(sender));
			addressPhysicalDevice = receiver;
		}
		else if (isIdMatching(receiver)) {
			addressPhysicalDevice = sender;
			addressCentralDevice =
					String.format(STRING_FORMAT_DEVICE_AND_CHANNEL, "CENTRAL_DEVICE", getChannelIndexFromId(receiver));
		}
		else {
			throw new DeviceNotFoundException();
		}

		if (this.logger.isTraceEnabled()) {
			this.logger.trace("removeLink(sender={}, receiver={}) called.", sender, receiver);
			this.logger.trace(
					"Forwarding call: DeviceUtil.removeLink(addressPhysicalDevice={}, addressCentralDevice={})",
					addressPhysicalDevice,
					addressCentralDevice);
		}

		this.linkCacheValid = false;
		return DeviceUtil.removeLink(addressPhysicalDevice, addressCentralDevice, requestID, vertx);
	}

	public boolean isVirtualRemoteControlEnabled() {
		return this.virtualRemoteControlEnabled;
	}

	public int getReservedChannelIndex() {
		return this.reservedChannel;
	}

	public LinkShortInfo getLinkInfo(String sender, String receiver, Vertx vertx) throws DeviceNotFoundException {
		// Unlike addLink, when neither side matches, both addresses stay empty strings and the
		// call is still forwarded.
		String addrSender = "";
		String addrReceiver = "";

		if (isIdMatching(sender)) {
			addrSender =
					String.format(STRING_FORMAT_DEVICE_AND_CHANNEL, "CENTRAL_DEVICE", getChannelIndexFromId(sender));
			addrReceiver = receiver;
		}
		else if (isIdMatching(receiver)) {
			addrSender = sender;
			addrReceiver =
					String.format(STRING_FORMAT_DEVICE_AND_CHANNEL, "CENTRAL_DEVICE", getChannelIndexFromId(receiver));
		}

		if (this.logger.isTraceEnabled()) {
			this.logger.trace("getLinkInfo(sender={}, receiver={}) called.", sender, receiver);
			this.logger.trace("Forwarding call: DeviceUtil.getLinkInfo(addrSender={}, addrReceiver={})", addrSender,
					addrReceiver);
		}

		return DeviceUtil.getLinkInfo(addrSender, addrReceiver, vertx);

	}

	public void setLinkInfo(String sender, String receiver, String name, String description, Vertx vertx)
			throws DeviceNotFoundException {
		// Same mapping as getLinkInfo, including forwarding empty addresses when neither side
		// matches.
		String addrSender = "";
		String addrReceiver = "";

		if (isIdMatching(sender)) {
			addrSender =
					String.format(STRING_FORMAT_DEVICE_AND_CHANNEL, "CENTRAL_DEVICE", getChannelIndexFromId(sender));
			addrReceiver = receiver;
		}
		else if (isIdMatching(receiver)) {
			addrSender = sender;
			addrReceiver =
					String.format(STRING_FORMAT_DEVICE_AND_CHANNEL, "CENTRAL_DEVICE", getChannelIndexFromId(receiver));
		}

		if (this.logger.isTraceEnabled()) {
			this.logger.trace("setLinkInfo(sender={}, receiver={}) called.", sender, receiver);
			this.logger.trace("Forwarding call: DeviceUtil.setLinkInfo(addrSender={}, addrReceiver={})", addrSender,
					addrReceiver);
		}

		DeviceUtil.setLinkInfo(addrSender, addrReceiver, name, description, vertx);

	}

	/**
	 * Replaces the central device prefix of the receiver, or else of the sender, with the id of this VRC.
	 * 
	 * @param linkInfo
	 * @return the patched link info
	 */
	public LinkInfo patchLinkInfo(LinkInfo linkInfo) {
		// Only one side is rewritten, and the receiver is checked first. Example: receiver
		// "CENTRAL_DEVICE:3" becomes "HmIP-RCV-1:3" and the sender is then left untouched. The
		// LinkInfo is modified in place and also returned.
		if (linkInfo.getReceiver() != null && linkInfo.getReceiver().startsWith("CENTRAL_DEVICE")) {
			linkInfo.setReceiver(linkInfo.getReceiver().replace("CENTRAL_DEVICE", this.id));
		}
		else {
			if (linkInfo.getSender() != null && linkInfo.getSender().startsWith("CENTRAL_DEVICE")) {
				linkInfo.setSender(linkInfo.getSender().replace("CENTRAL_DEVICE", this.id));
			}

		}

		return linkInfo;

	}

	/**
	 * Rewrites each array element in place; links is assumed non-null.
	 */
	public void patchLinks(LinkInfo[] links) {
		for (LinkInfo link : links) {
			patchLinkInfo(link);
		}
	}

	public String[] getLinkPeers(String address, Vertx vertx) throws DeviceNotFoundException {
		// Any address of this VRC, with or without channel, is queried under the bare id.
		if (isIdMatching(address)) {
			return DeviceUtil.getLinkPeers(this.id, vertx);
		}
		else {
			return DeviceUtil.getLinkPeers(address, vertx);
		}

	}

	public LinkInfo[] getLinkInfosForPhysicalDeviceAddress(Integer flags, Vertx vertx) {

		// Keeps only links whose sender is the central device, rewritten to this VRC's id; links
		// where the central device is the receiver are dropped. getSender is assumed non-null for
		// every link.
		final LinkInfo[] allLinkInfos = DeviceUtil.getAllLinks(flags, vertx, this);
		final List<LinkInfo> filteredLinkInfos = new LinkedList<>();

		for (final LinkInfo li : allLinkInfos) {
			if (li.getSender().startsWith("CENTRAL_DEVICE")) {
				filteredLinkInfos.add(patchLinkInfo(li));
			}
		}

		return filteredLinkInfos.toArray(new LinkInfo[filteredLinkInfos.size()]);
	}

	public void updateLinkCache(Vertx vertx) {
		// Reads all links with flags 0 and rebuilds the cache from them.
		updateLinkCache(DeviceUtil.getAllLinks(Integer.valueOf(0), vertx, this));
	}

	/**
	 * The link cache is a map with all links to other devices. Map key is the physical channel of the vrc, the map value contains the addresses of the channels to which the vrc can send events.
	 * 
	 * @param linkInfos
	 */
	private void updateLinkCache(LinkInfo[] linkInfos) {
		if (this.logger.isTraceEnabled()) {
			this.logger.trace("updateLinkCache()");
		}

		// The cache is cleared first, so links deleted elsewhere disappear from it.
		this.linkCache.clear();

		for (final LinkInfo linkInfo : linkInfos) {
			// The sender may use either the CENTRAL_DEVICE form or this VRC's id. Both sides are
			// parsed against this VRC's own channel range, so with defaults a receiver channel
			// above 50 becomes -2 and is skipped, as is receiver channel 0. Example: links
			// CENTRAL_DEVICE:3→ABC:1 and CENTRAL_DEVICE:3→DEF:2 give {3: [ABC:1, DEF:2]}.
			if ((linkInfo.getSender().startsWith("CENTRAL_DEVICE")) || (isIdMatching(linkInfo.getSender()))) {
				final int ourChannel = getChannelIndexFromId(linkInfo.getSender());
				final int partnerChannel = getChannelIndexFromId(linkInfo.getReceiver());

				if ((ourChannel >= this.firstChannelIndex) && (partnerChannel > 0)) {
					if (this.logger.isTraceEnabled()) {
						this.logger.trace("updateLinkCache() - adding link {}:{} -> {}", this.id, ourChannel,
								linkInfo.getReceiver());
					}

					if (this.linkCache.containsKey(ourChannel)) {
						// we already have a link partner stored, so add this one too
						this.linkCache.get(ourChannel).add(linkInfo.getReceiver());
					}
					else {
						// it is the first partner, so create the list
						final List<String> list = new LinkedList<String>();
						list.add(linkInfo.getReceiver());
						this.linkCache.put(Integer.valueOf(ourChannel), list);
					}
				}
			}
		}

		this.linkCacheValid = true;
	}

	/**
	 * Returns the current value and stores its successor; the first call for a channel returns 0
	 * and stores 1. Byte arithmetic wraps, so after 127 the next stored value is -128, and the
	 * sequence continues up to -1 and then 0.
	 */
	private byte getNextEventCounter(int channelIndex) {
		if (this.eventCounter.containsKey(channelIndex)) {
			final byte retVal = this.eventCounter.get(channelIndex);
			byte newCounter = retVal;

			this.eventCounter.put(channelIndex, ++newCounter);
			return retVal;
		}

		this.eventCounter.put(channelIndex, (byte) 0x01);
		return 0;

	}

	/**
	 * If any description already carries this instance's id, the input is returned unchanged.
	 * Otherwise descriptions whose type or parent type is HmIP-RCV-50 are collected for deletion,
	 * and the first device-level one supplies oldId. Example: backend entries "HmIP-RCV-1" and its
	 * channels, seen by instance "HmIP-RCV-2", give oldId "HmIP-RCV-1", and all of those addresses
	 * are deleted. Other descriptions are kept.
	 */
	DeviceDescription[] handleIDMigration(String interfaceId, IBackendApi backendClient,
			DeviceDescription[] backendDescriptions) {

		try {
			if ((backendDescriptions != null) && (backendDescriptions.length > 0)) {
				String oldId = null;
				List<String> oldDevAdresses = new LinkedList<>();
				List<DeviceDescription> migratedBackendDescriptions = new ArrayList<>(backendDescriptions.length);

				for (DeviceDescription backendDescription : backendDescriptions) {
					if (!id.equals(backendDescription.getAddress())) {
						if (DEVICE_TYPE.equals(backendDescription.getType())
								|| DEVICE_TYPE.equals(backendDescription.getParentType())) {
							if (oldId == null && DEVICE_TYPE.equals(backendDescription.getType())) {
								oldId = backendDescription.getAddress();
							}

							if (logger.isTraceEnabled()) {
								logger.trace("handleIDMigration(): {} must be migrated.",
										backendDescription.getAddress());
							}

							oldDevAdresses.add(backendDescription.getAddress());

						}
						else {
							migratedBackendDescriptions.add(backendDescription);
						}
					}
					else {
						if (logger.isTraceEnabled()) {
							logger.trace("handleIDMigration(): Already migrated.");
						}
						return backendDescriptions;
					}
				}

				// If only channel entries of an old VRC were found, oldId stays null and the input
				// is returned after a warning.
				if (oldId != null && !oldId.isEmpty()) {
					if (logger.isDebugEnabled()) {
						logger.debug("handleIDMigration(): Migration of VCR started.");
					}

					final List<DeviceDescription> newDevDescriptions = new LinkedList<>();
					newDevDescriptions.add(getDeviceDescription());
					newDevDescriptions.addAll(getChannelDescriptions());

					// Backend calls run in this order: announce the new device and channels,
					// replace oldId with id, then delete the old addresses. If one of them throws,
					// the earlier calls have already happened, the flag stays false and the
					// original array is returned.
					backendClient.newDevices(interfaceId,
							newDevDescriptions.toArray(new DeviceDescription[0]));
					migratedBackendDescriptions.addAll(newDevDescriptions);

					backendClient.replaceDevice(interfaceId, oldId, id);
					backendClient.deleteDevices(interfaceId, oldDevAdresses.toArray(new String[0]));

					if (logger.isDebugEnabled()) {
						logger.debug("handleIDMigration(): Migration of VCR finished.");
					}

					migrationPerformedDuringRuntime = true;

					createMigrationGateFile();

					return migratedBackendDescriptions.toArray(new DeviceDescription[0]);

				}

				if (logger.isWarnEnabled()) {
					logger.warn("handleIDMigration(): Cannot perform migration since old id was not determinable");
				}

				return backendDescriptions;

			}

			return backendDescriptions;

		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("Caught ex", e);
			}
		}

		return backendDescriptions;
	}

	/**
	 * Combines the in-memory flag with the gate file when the gate is enabled, so a migration from
	 * an earlier run still counts after a restart.
	 */
	public boolean isMigrationPerformedDuringRuntime() {
		boolean performed = migrationPerformedDuringRuntime;
		if (migrationGateEnabled) {
			performed = performed || migrationGateFileExists();
		}

		if (logger.isDebugEnabled()) {
			logger.debug("isMigrationPerformedDuringRuntime(): " + performed);
		}

		return performed;
	}

	// keeps the migration state across restarts via the file system
	private void createMigrationGateFile() {
		// Does nothing when the gate is disabled; an existing file is left as it is, and any
		// failure is only logged.
		if (migrationGateEnabled) {
			try {
				File file = new File(migrationGateFilePath);

				if (!file.exists()) {
					boolean created = file.createNewFile();

					if (!created) {
						if (logger.isWarnEnabled()) {
							logger.warn("createMigrationGateFile() - File could not be created.");
						}
					}
				}
			} catch (Exception e) {
				if (logger.isWarnEnabled()) {
					logger.warn("Caught exception while creating VRCGate file.", e);
				}
			}
		}
	}

	/**
	 * Only existence is checked; the file content is never read.
	 */
	private boolean migrationGateFileExists() {
		return new File(migrationGateFilePath).exists();
	}

	public boolean isMigrationGateEnabled() {
		return migrationGateEnabled;
	}
}
