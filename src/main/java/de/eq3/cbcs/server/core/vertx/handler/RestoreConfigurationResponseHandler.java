/*
 * Takes a device's reported channel configuration and works out which values to save as defaults
 * and which to send back as pending configuration. The constructor picks one of three modes. Delta
 * mode keeps only reported values that differ from the description defaults, list mode keeps only
 * parameters of one list, and the last mode takes everything reported. The default map is
 * persisted. The pending map is persisted, the device is flagged and notified as config pending,
 * and the configuration is then sent if the device is reachable, otherwise a TRANSMISSION_PENDING
 * notification is published.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class RestoreConfigurationResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(RestoreConfigurationResponseHandler.class);

    private final Vertx vertx;
    private final IAccessPoint accessPoint;
    private final IDevice device;
    private final int channelIndex;
    private final String callerID;
    private final int requestID;
    private final boolean deltaToDefault;
    private final int filterListNumber;

    public RestoreConfigurationResponseHandler(Vertx vertx, IAccessPoint accessPoint, IDevice device, int channelIndex,
	    String callerID, int requestID, boolean deltaToDefault) {
	this.vertx = vertx;
	this.accessPoint = accessPoint;
	this.device = device;
	this.channelIndex = channelIndex;
	this.callerID = callerID;
	this.requestID = requestID;
	this.deltaToDefault = deltaToDefault;
	// -1 turns the list filter off, since that branch needs a number above 0.
	this.filterListNumber = -1;
    }

    public RestoreConfigurationResponseHandler(Vertx vertx, IAccessPoint accessPoint, IDevice device, int channelIndex,
	    String callerID, int requestID, int filterListNumber) {
	this.vertx = vertx;
	this.accessPoint = accessPoint;
	this.device = device;
	this.channelIndex = channelIndex;
	this.callerID = callerID;
	this.requestID = requestID;
	// deltaToDefault is false here so that the list-filter branch can be reached, because delta
	// mode is checked first.
	this.deltaToDefault = false;
	this.filterListNumber = filterListNumber;
    }

    @Override
    public void handle(AsyncResult<Message<JsonObject>> responseMessage) {
	Map<String, Object> pendingConfig = new HashMap<String, Object>();
	Map<String, Object> defaultConfig = new HashMap<String, Object>();

	// A failed request is only logged: nothing is persisted or sent, and no notification is
	// published.
	if (responseMessage.failed()) {
	    logger.debug("AP {}: device {} configuration request for channel {} failed: {}", accessPoint.getID(),
		    device.getID(), this.channelIndex, responseMessage.cause());
	    return;
	}

	if (deltaToDefault) {
	    // Anhand der zurückgemeldeten Config wird ermittelt, ob das Gerät überhaupt
	    // derart parametriert ist, dass ein Zurücksetzen vom Backend erforderlich ist.
	    final ConfigurationDescription configurationDescription = device.getChannel(this.channelIndex).getChannelDescription()
		    .getChannelTypeDescription().getConfigurationDescription();
	    // Reported keys that the channel's description does not know are skipped.
	    for (String key : responseMessage.result().body().fieldNames()) {
		Object value = responseMessage.result().body().getValue(key);
		final ConfigurationParameter parameter = configurationDescription.getParameter(key);
		if (parameter != null) {
		    final Object defaultValue = parameter.getDefaultValue();
		    if (isRestoreable(parameter)) {
			// A null default always counts as differing. equals can also fail across numeric
			// types, for example Integer 5 against Long 5.
			if (defaultValue == null || !value.equals(defaultValue)) {
			    if (defaultValue != null && value != null && defaultValue instanceof Number
				    && value instanceof Number) {
				// D.h. wenn der Vergleich unter Berücksichtigung des Ergebnistypen
				// fehlschlug, dann wenigstens nochmal num. auf Übereinstimmung
				// überprüfen

				final double doubleValueDefault = ((Number) defaultValue).doubleValue();
				final double doubleValue = ((Number) value).doubleValue();
				// For example, a reported 5 against a default of 5.0 matches and is dropped, while
				// 6 against 5.0 goes into both maps.
				if (doubleValueDefault != doubleValue) {
				    // Nun ist klar: Ein Reset ist erforderlich!
				    pendingConfig.put(key, value);
				    defaultConfig.put(key, defaultValue);
				}

			    } else {
				// For a mismatch that is not numeric, or a null default, the reported value
				// becomes pending and the default, possibly null, is saved.
				pendingConfig.put(key, value);
				defaultConfig.put(key, defaultValue);
			    }
			}
		    } else {
			// A parameter that cannot be restored is pending with its default value, and that
			// default is saved as well.
			pendingConfig.put(key, defaultValue);
			defaultConfig.put(key, defaultValue);
		    }
		}
	    }
	    // Parameters the device did not report are added only to the defaults, so they are never
	    // sent to the device.
	    for (ConfigurationParameter configurationParameter : configurationDescription.getParameters()) {
		String key = configurationParameter.getName();
		if (responseMessage.result().body().containsKey(key) == false) {
		    defaultConfig.put(key, configurationParameter.getDefaultValue());
		    logger.debug("AP {}: device {} add missing configuration parameter {} with value {}",
			    device.getAccessPoint().getID(), device.getID(), key, configurationParameter.getDefaultValue());
		}
	    }

	} else if (filterListNumber > 0) {
	    // Each reported key is looked up on the channel, and only parameters whose list number
	    // equals the filter are kept.
	    for (Map.Entry<String, Object> entry : responseMessage.result().body().getMap().entrySet()) {
		ConfigurationParameter parameter = this.device.getChannel(this.channelIndex)
			.getConfigurationParameter(entry.getKey());
		if (parameter.getListNumber() == filterListNumber) {
		    pendingConfig.put(entry.getKey(), entry.getValue());
		    final Object defaultValue = parameter.getDefaultValue();
		    defaultConfig.put(parameter.getName(), defaultValue);
		}
	    }
	} else {
	    // Every reported value becomes pending, and every parameter in the description gets its
	    // default saved.
	    pendingConfig.putAll(responseMessage.result().body().getMap());
	    final ConfigurationDescription configurationDescription = device.getChannel(this.channelIndex)
		    .getChannelDescription().getChannelTypeDescription().getConfigurationDescription();
	    for (ConfigurationParameter parameter : configurationDescription.getParameters()) {
		final Object defaultValue = parameter.getDefaultValue();
		defaultConfig.put(parameter.getName(), defaultValue);
	    }
	}

	// Either map can be empty, for example in delta mode when every reported value matches its
	// default and no parameter is missing.
	if (defaultConfig.size() > 0) {
	    PersistenceDeviceChannelValuesCommandDTO resetPersistenceCommandDTO = new PersistenceDeviceChannelValuesCommandDTO(
		    PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION_WITHOUT_OPTIMIZATION, device.getID(),
		    this.channelIndex, defaultConfig);
	    // No reply handler is given, so the outcome of the save is not observed here.
	    vertx.eventBus().request("persistence.hmip",
		    resetPersistenceCommandDTO.toJson());
	}

	if (pendingConfig.size() > 0) {
	    device.setDeviceConfigPending(true);
	    VertxNotificationUtil.createAndSendConfigPending(this.vertx, this.device);
	    PersistenceDeviceChannelValuesCommandDTO commandDTO = new PersistenceDeviceChannelValuesCommandDTO(
		    PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION,
		    device.getID(), this.channelIndex, pendingConfig);
	    this.vertx.eventBus().request("persistence.hmip", commandDTO.toJson());
	    // The access point is cast to ShareableHMIPAccessPoint, so any other IAccessPoint
	    // implementation throws here.
	    if (device.isReachable()) {
		SendConfigurationResponseHandler sendConfigurationResponseHandler = new SendConfigurationResponseHandler(
			vertx, (ShareableHMIPAccessPoint) this.accessPoint, this.device, this.callerID, this.requestID,
			this.channelIndex, pendingConfig);
		sendConfigurationResponseHandler.sendConfiguration();
	    } else {
		AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), callerID,
			requestID, BackendNotificationType.TRANSMISSION_PENDING);
		this.vertx.eventBus().publish("backend.notification.hmip",
			notification.toJson());
	    }
	}
    }

    /**
     * Returns false only for LOGIC_COMBINATION on the listed device types with firmware above the
     * threshold, and true for every other parameter.
     */
    private boolean isRestoreable(ConfigurationParameter parameter) {
	if ("LOGIC_COMBINATION".equals(parameter.getName())) {
	    // device types above firmware 2.0 whose LOGIC_COMBINATION is not reset
	    if (device.getFirmwareVersion() > 0x00020000
		    && (device.getDeviceType().getId() == 0x0106
			    || device.getDeviceType().getId() == 0x0107
			    || device.getDeviceType().getId() == 0x0111
			    || device.getDeviceType().getId() == 0x0146
			    || device.getDeviceType().getId() == 0x014a)
	    ) {
		// Ein Reset ist nicht möglich.
		return false;
	    }
	}
	return true;
    }
}
