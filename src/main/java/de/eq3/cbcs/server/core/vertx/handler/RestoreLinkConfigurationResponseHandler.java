package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.InternalLinkDescription;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.backend.WrongAccessPointException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashMap;
import java.util.Map;

/**
 * This class handler restore link configuration request. It manage the
 * extraction of the data send in the response and the transmit of the restore
 * transaction or in the case of failures, the correction of the current link
 * configuration. The correction is only necessary if the restore is not
 * successful and the link is already present with not restored configuration.
 * 
 */
public class RestoreLinkConfigurationResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {

	/** Logger */
	private static IEQ3Logger logger = EQ3LoggerFactory
			.getLogger(RestoreLinkConfigurationResponseHandler.class);

	/** The vert.x */
	private final Vertx vertx;

	/** The access point on which the configuration will be restore */
	private final IAccessPoint accessPoint;

	/** The source device */
	private final IDevice device;

	/** The source channel index */
	private final int channelIndex;

	/** The partner */
	private final LinkPartner linkPartner;

	/** The caller ID */
	private final String callerID;

	/** The request ID */
	private final int requestID;

	/** True if only the parameters deviating from the defaults are restored, else false */
	private final boolean deltaToDefault;

	/** Support of internal link deviant */
	private Map<String, ConfigurationParameter> internalLinkDeviantParmater = new HashMap<>();

	/**
	 * The Constructor.
	 * 
	 * @param vertx
	 *            The vert.x environment
	 * @param accessPoint
	 *            The access point on which the configuration will be restore
	 * @param device
	 *            The source device
	 * @param channelIndex
	 *            The source channel index
	 * @param linkPartner
	 *            The partner
	 * @param callerID
	 *            The caller ID
	 * @param requestID
	 *            The request ID
	 * @param deltaToDefault
	 *            True if only the parameters deviating from the defaults are restored, else false
	 */
	@SuppressWarnings("nls")
	public RestoreLinkConfigurationResponseHandler(Vertx vertx, IAccessPoint accessPoint, IDevice device, int channelIndex, LinkPartner linkPartner,
			String callerID, int requestID, boolean deltaToDefault) {
		this.vertx = vertx;
		this.accessPoint = accessPoint;
		this.device = device;
		this.channelIndex = channelIndex;
		this.linkPartner = linkPartner;
		this.callerID = callerID;
		this.requestID = requestID;
		this.deltaToDefault = deltaToDefault;

		// Checking for internal links
		// If there is a configuration for the deviant parameters we use this ones
		if (linkPartner.getLinkPartnerID().equals(device.getID())) {
			// For an internal link the partner is this same device. Its deviant parameters replace
			// the link description entries of the same name. The target set is used when this
			// channel is the link target, and the source set when it is the link source. If
			// several descriptions match, later entries overwrite earlier ones with the same name.
			for (InternalLinkDescription internalLinkDescription : device.getDeviceDescription().getInternalLinkDescriptionList()) {
				if (internalLinkDescription.getSourceIndex() == linkPartner.getChannelIndex() && internalLinkDescription.getTargetIndex() == channelIndex) {
					for (ConfigurationParameter configurationParameter : internalLinkDescription.getDeviantTargetParameters()) {
						internalLinkDeviantParmater.put(configurationParameter.getName(), configurationParameter);
					}
				} else {
					if (internalLinkDescription.getTargetIndex() == linkPartner.getChannelIndex() && internalLinkDescription.getSourceIndex() == channelIndex) {
						for (ConfigurationParameter configurationParameter : internalLinkDescription.getDeviantSourceParameters()) {
							internalLinkDeviantParmater.put(configurationParameter.getName(), configurationParameter);
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("nls")
	@Override
	public void handle(AsyncResult<Message<JsonObject>> responseMessage) {
		Map<String, Object> pendingConfig = new HashMap<>();
		Map<String, Object> defaultConfig = new HashMap<>();

		// A failed fetch only logs at debug level. No link state, persistence entry or
		// notification is changed.
		if (responseMessage.failed()) {
			logger.debug("AP {}: could not fetch stored link configuration for device {}", this.accessPoint.getID(), this.device.getID());
			return;
		}

		// If to default is requested we remove all default parameters from
		// restored config
		if (deltaToDefault) {
			ConfigurationDescription configurationDescription = this.device.getChannel(this.channelIndex).getChannelDescription().getChannelTypeDescription()
					.getLinkConfigurationDescription();

			// Only keys present in the stored configuration are looked at. Keys with no
			// description and no deviant entry are dropped, so they are never restored.
			for (String key : responseMessage.result().body().fieldNames()) {
				Object value = responseMessage.result().body().getValue(key);
				ConfigurationParameter parameter = configurationDescription.getParameter(key);

				// A deviant entry replaces the link description entry, so its default value
				// decides whether the stored value counts as a delta.
				if (internalLinkDeviantParmater.containsKey(key)) {
					parameter = internalLinkDeviantParmater.get(key);
				}

				// If this parameter is known and the values are not the same we add it to pending config
				if (parameter != null) {

					// When specialHandling returns true it has already filled both maps for this
					// key, so the default comparison below must not run.
					boolean skipParameter = specialHandling(configurationDescription, responseMessage.result().body(), key, value, parameter, pendingConfig,
							defaultConfig);
					Object defaultValue = parameter.getDefaultValue();

					if (!skipParameter) {
						if (defaultValue == null || !value.equals(defaultValue)) {
							// Stored JSON numbers and description defaults may differ in boxed
							// type. For example, Integer 5 and Double 5.0 are not equal(), but as
							// doubles they are equal and are not restored.
							if (defaultValue != null && value != null && defaultValue instanceof Number && value instanceof Number) {
								// For numeric parameter we compare double values to
								// prevent
								// type mismatch
								if (((Number) defaultValue).doubleValue() != ((Number) value).doubleValue()) {
									pendingConfig.put(key, value);
									defaultConfig.put(key, defaultValue);
								}
							} else {
								// A parameter without a default value always counts as deviating
								// and is always restored.
								pendingConfig.put(key, value);
								defaultConfig.put(key, defaultValue);
							}
						}
					}
				}
			}
		} else {
			// If all parameters restore is requested we just put the response
			// JsonObject to the map
			pendingConfig.putAll(responseMessage.result().body().getMap());

			// Furthermore we have to identify all default parameters to put
			// this back
			ConfigurationDescription configurationDescription = this.device.getChannel(this.channelIndex).getChannelDescription().getChannelTypeDescription()
					.getLinkConfigurationDescription();
			for (ConfigurationParameter parameter : configurationDescription.getParameters()) {
				Object defaultValue = parameter.getDefaultValue();
				defaultConfig.put(parameter.getName(), defaultValue);
			}
		}

		// The defaults are persisted as the link values before any pending config is stored. If
		// the restore does not complete, an already present link falls back to defaults instead of
		// keeping the overwritten values. No reply is awaited.
		if (defaultConfig.size() > 0) {
			// If there are parameters with default values we put them in the persistence for
			// the case that there is already a link and is would be overwrite. We have to restore the
			// old config.
			PersistenceDeviceLinkValuesCommandDTO resetPersistenceCommandDTO = new PersistenceDeviceLinkValuesCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_LINK, this.device.getID(), this.channelIndex, this.linkPartner.getLinkPartnerID(),
					this.linkPartner.getChannelIndex(), defaultConfig);
			this.vertx.eventBus().request("persistence.hmip", resetPersistenceCommandDTO.toJson());
		}

		if (pendingConfig.size() > 0) {
			// There are parameters to restore, so the link has to be configured

			// First we correct the state of the link partner
			for (LinkPartner link : this.device.getChannel(this.channelIndex).getLinkPartners()) {
				if (link.getChannelIndex() == linkPartner.getChannelIndex() && link.getLinkPartnerID().equals(linkPartner.getLinkPartnerID())) {
					link.setState(LinkState.TO_BE_CONFIGURED);
				}

			}
			// Runs after the partner states are set, so the device's pending flag reflects the new
			// TO_BE_CONFIGURED state.
			this.device.updateLinkConfigPending();

			// Next we store the configuration
			PersistenceDeviceLinkValuesCommandDTO commandDTO = new PersistenceDeviceLinkValuesCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION, this.device.getID(), this.channelIndex,
					this.linkPartner.getLinkPartnerID(), this.linkPartner.getChannelIndex(), pendingConfig);
			// The pending config is persisted before sending, so it is kept if the device is
			// unreachable now and the transmission stays pending.
			this.vertx.eventBus().request("persistence.hmip", commandDTO.toJson());

			// If the source device is reachable we send the configuration, else
			// we notify that the transmission is pending
			if (this.device.isReachable()) {
				// The access point must be a ShareableHMIPAccessPoint, otherwise this cast throws
				// ClassCastException.
				SendLinkConfigurationResponseHandler sendConfigurationResponseHandler = new SendLinkConfigurationResponseHandler(this.vertx,
						(ShareableHMIPAccessPoint) this.accessPoint, this.device, this.callerID, this.requestID, this.channelIndex, this.linkPartner,
						pendingConfig);
				sendConfigurationResponseHandler.sendConfiguration();
			} else {
				AccessPointNotificationDTO notification = new AccessPointNotificationDTO(this.accessPoint.getID(), this.callerID, this.requestID,
						BackendNotificationType.TRANSMISSION_PENDING);
				this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
			}
		} else {
			// No pending configuration is left, so we trigger the creation
			// of the link
			try {
				// No delta is left, or the stored configuration was empty, so the link is only
				// created. getDevice throws rather than returning null for an unknown device or a
				// foreign access point.
				IDevice secondDevice = getDevice((ShareableHMIPAccessPoint) this.accessPoint, this.linkPartner.getLinkPartnerID());

				if (secondDevice != null) {
					// Create the transaction for restoring the link
					HmipTransaction transaction = TransactionTaskFactory.createCreateLinkTransaction((ShareableHMIPAccessPoint) this.accessPoint, this.device,
							this.channelIndex, secondDevice, this.linkPartner.getChannelIndex(), this.callerID, this.requestID, this.linkPartner.getState(),
							true, true);

					TransactionManagement.queueTransaction(this.vertx, transaction);
				}
			} catch (DeviceNotFoundException | WrongAccessPointException | InvalidParameterLengthException e) {
				// These failures are only logged, and no backend notification is published.
				logger.debug("AP {}: could not restore link for device {}", this.accessPoint.getID(), this.device.getID());
			}
		}
	}

	/**
	 * Special handling of some parameters
	 * 
	 * @param configurationDescription
	 *            The configuration description of the device
	 * @param oldConfiguration
	 *            The old configuration fetched from the device
	 * @param key
	 *            The key of the current parameter
	 * @param value
	 *            The value of the parameter
	 * @param parameter
	 *            The configuration parameter description
	 * @param pendingConfig
	 *            The pending configuration
	 * @param defaultConfig
	 *            The default configuration
	 * @return True if the current parameter is to be skipped
	 */
	private boolean specialHandling(ConfigurationDescription configurationDescription, JsonObject oldConfiguration, String key, Object value,
			ConfigurationParameter parameter, Map<String, Object> pendingConfig, Map<String, Object> defaultConfig) {
		// Moves the stored LONG_MAX_TIME_FIRST_DIR value to LONG_MAX_TIME_FIRST_DIR_SLATS for
		// configurations stored before the slats parameter existed. Both keys go to pendingConfig
		// even when the values equal their defaults, so the link is always configured in this
		// case.
		boolean skipRegularRestore = false;

		// If LONG_MAX_TIME_FIRST_DIR_SLATS is described but missing in the old configuration,
		// LONG_MAX_TIME_FIRST_DIR gets its default and its old value is restored to
		// LONG_MAX_TIME_FIRST_DIR_SLATS
		if ("LONG_MAX_TIME_FIRST_DIR".equals(key) && (configurationDescription.getParameter("LONG_MAX_TIME_FIRST_DIR_SLATS") != null)
				&& (oldConfiguration.getValue("LONG_MAX_TIME_FIRST_DIR_SLATS") == null)) {

			skipRegularRestore = true;
			pendingConfig.put("LONG_MAX_TIME_FIRST_DIR", parameter.getDefaultValue());
			defaultConfig.put("LONG_MAX_TIME_FIRST_DIR", parameter.getDefaultValue());

			// Not null, because the condition above already checked that this parameter is
			// described.
			ConfigurationParameter parameterSlats = configurationDescription.getParameter("LONG_MAX_TIME_FIRST_DIR_SLATS");
			pendingConfig.put("LONG_MAX_TIME_FIRST_DIR_SLATS", value);
			defaultConfig.put("LONG_MAX_TIME_FIRST_DIR_SLATS", parameterSlats.getDefaultValue());

		}

		return skipRegularRestore;
	}

	/**
	 * Try to find the required device on the given access point. If the device is not known a {@link DeviceNotFoundException} is thrown, if it
	 * belongs to another access point a {@link WrongAccessPointException} is thrown.
	 * 
	 * @param accessPoint
	 *            The access point on which the device should be stored
	 * @param deviceID
	 *            the device id
	 * @return The device
	 * @throws DeviceNotFoundException
	 *             If the device is not known
	 * @throws WrongAccessPointException
	 *             if the device belongs to another access point
	 */
	protected IDevice getDevice(ShareableHMIPAccessPoint accessPoint, String deviceID) throws DeviceNotFoundException, WrongAccessPointException {
		// get the device details
		LocalMap<String, ShareableHMIPDevice> deviceMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");

		// The shared map is keyed by device ID and holds the devices of all access points.
		IDevice device = deviceMap.get(deviceID);
		if (device == null) {
			throw new DeviceNotFoundException();
		}

		// Access points are compared by ID, not by identity.
		if (!device.getAccessPoint().getID().equals(accessPoint.getID())) {
			throw new WrongAccessPointException();
		}
		return device;
	}

}
