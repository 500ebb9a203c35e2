/*
 * Keeps the value shown on display channels in step with the device channels they are linked to,
 * all through Vert.x event bus messages and the shared device maps. A registration request stores,
 * per access point, which partner channels feed which display channel. Each backend status
 * notification for a partner channel then becomes one update request per registered display on the
 * request address. The display handler reads the partner values, builds a DISPLAY_DATA_STRING (a
 * level percentage, or a packed thermostat line for thermostat input channels) and sends it as a
 * DEVICE_VALUE_SET command. If the display device is gone or no longer included, the handler asks
 * for its registrations to be removed.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.ProcessState;
import de.eq3.cbcs.devicemanagement.HMIPChannel;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.interfacedefinition.endpoints.RFDDisplayUpdateStatusRegistrationRequest;
import de.eq3.cbcs.server.core.interfacedefinition.endpoints.RFDDisplayUpdateStatusRequest;
import de.eq3.cbcs.server.core.interfacedefinition.endpoints.RFDDisplayUpdateStatusUnregistrationRequest;
import de.eq3.cbcs.server.core.internal.displayupdate.AccessPointDisplayRegistrations;
import de.eq3.cbcs.server.core.internal.displayupdate.DeviceChannelIdentifier;
import de.eq3.cbcs.server.core.internal.displayupdate.LinkPartnerHmipChannel;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles requests for updating RFD Display status information with a certain device.
 *
 */
public class DisplayUpdateStatusHandler extends AbstractVerticle {

    /**
     * These blanks fill the slot of a missing value with the same width the formatted value would
     * take (one, two and four characters), so later fields of the thermostat line keep their
     * positions.
     */
    private static final String EMPTY_SINGLE_CHAR_VALUE = " ";
    private static final String EMPTY_HUMIDITY = "  ";
    private static final String EMPTY_TEMPERATURE = "    ";

    private IEQ3Logger logger = EQ3LoggerFactory.getLogger(getClass());

    /**
     * Both maps come from Vert.x shared data in start and are looked up by access point ID and
     * device ID; every handler reads them, so they must be assigned before any consumer is
     * registered.
     */
    private LocalMap<String, ShareableHMIPAccessPoint> accessPoints;
    private LocalMap<String, ShareableHMIPDevice> devices;
    /**
     * When true, shading levels are shown as 100 minus the level; start sets it to the negation of
     * the Lan.Routing.Enabled property, so it is true unless that property is true.
     */
    private boolean shadingInverted = false;

    /**
     * Used with a rounded long, so a level of 0.7 becomes "70 %".
     */
    private static final String LEVEL_FORMATTER = "%d %%";
    private static final String PROCESSING = new String(new byte[]{(byte) 0x91}, StandardCharsets.UTF_8);
    private static final String TEMPERATURE_FORMATTER = "%4.1f";
    private static final String HUMIDITY_FORMATTER = "%2d";

    /**
     * Supplies the random int handed to each DeviceChannelValuesCommandDTO built here.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Keyed by access point ID; each entry maps a partner channel (device ID and channel index) to
     * the display channels that must refresh when it changes, and is created lazily on first
     * registration.
     */
    private ConcurrentHashMap<String, AccessPointDisplayRegistrations> accessPointDisplayRegistrationsMap;

    public DisplayUpdateStatusHandler() {
        accessPointDisplayRegistrationsMap = new ConcurrentHashMap<>();
    }

    @Override
    public void start() throws Exception {
        super.start();

        // The maps are fetched before the consumers below are registered, because every handler
        // dereferences them on its first message.
        accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");

        // Each address gets its own consumer; the display handler also sends to the request and
        // unregister addresses itself, so work loops back through the event bus.
        vertx.eventBus().consumer("/rfd/display/update/status/request",
                displayHandler);
        vertx.eventBus().consumer("/rfd/display/update/status/deregister/request",
                registrationHandler);
        vertx.eventBus().consumer("/rfd/display/update/status/unregister/request",
                unregistrationHandler);

        vertx.eventBus().consumer("backend.notification.hmip", backendNotificationHandler);

        shadingInverted = !ServiceProperties.getBool("Lan.Routing.Enabled", Boolean.valueOf(false));

        logger.info("SYSTEM: {} Verticle or Worker started", getClass().getSimpleName());
    }

    /**
     * Parses each backend notification twice: first as a base DTO to read its type, then as the
     * specific DTO for that type; other notification types are ignored.
     */
    Handler<io.vertx.core.eventbus.Message<JsonObject>> backendNotificationHandler = message -> {
        INotificationDTO notificationDTO = new BaseNotificationDTO();
        notificationDTO.init(message.body());

        // A single status report carries one channel index, so at most one partner key is looked
        // up.
        if (notificationDTO.getNotificationType() == BackendNotificationType.RECEIVED_STATUS_DATA) {
            DeviceChannelValuesNotificationDTO deviceChannelValuesNotificationDTO = new DeviceChannelValuesNotificationDTO();
            deviceChannelValuesNotificationDTO.init(message.body());
            int channelIndex = deviceChannelValuesNotificationDTO.getChannelIndex();

            String deviceId = deviceChannelValuesNotificationDTO.getDeviceId();
            String accessPointId = deviceChannelValuesNotificationDTO.getAccessPointId();
            // Notifications from access points with no registered display are dropped here, before
            // any per-channel lookup.
            AccessPointDisplayRegistrations accessPointDisplayRegistrations = accessPointDisplayRegistrationsMap.get(accessPointId);
            if (accessPointDisplayRegistrations != null) {
                handleIncomingStateIfNecessary(deviceId, accessPointId, accessPointDisplayRegistrations, channelIndex);
            }
        } else if (notificationDTO.getNotificationType() == BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION) {
            // A transaction report lists several channels of one device; each channel is handled
            // as if it had arrived alone, so one display linked to two of them gets two update
            // requests.
            DeviceChannelsValuesNotificationDTO deviceChannelsValuesNotificationDTO = new DeviceChannelsValuesNotificationDTO();
            deviceChannelsValuesNotificationDTO.init(message.body());

            String deviceId = deviceChannelsValuesNotificationDTO.getDeviceId();
            String accessPointId = deviceChannelsValuesNotificationDTO.getAccessPointId();
            AccessPointDisplayRegistrations accessPointDisplayRegistrations = accessPointDisplayRegistrationsMap.get(accessPointId);

            if (accessPointDisplayRegistrations != null) {
                for (Integer channelIndexObject : deviceChannelsValuesNotificationDTO.getChannels()) {
                    int channelIndex = channelIndexObject;
                    handleIncomingStateIfNecessary(deviceId, accessPointId, accessPointDisplayRegistrations, channelIndex);
                }
            }
        }
    };

    /**
     * Turns a partner channel change into display refreshes: it asks the access point's
     * registrations which display channels depend on this device channel and sends one update
     * request per display to the request address, where displayHandler recomputes the text.
     */
    private void handleIncomingStateIfNecessary(String deviceId,
                                                String accessPointId,
                                                AccessPointDisplayRegistrations accessPointDisplayRegistrations,
                                                int channelIndex) {
        // A null result means no display is linked to this channel, and nothing is sent.
        Set<DeviceChannelIdentifier> displayChannels = accessPointDisplayRegistrations.getRegisteredDisplayChannels(deviceId, channelIndex);

        if (displayChannels != null) {

            for (DeviceChannelIdentifier displayChannel : displayChannels) {
                RFDDisplayUpdateStatusRequest displayUpdateStatusRequest = new RFDDisplayUpdateStatusRequest(accessPointId,
                        displayChannel.getDeviceId(),
                        displayChannel.getChannelIndex());
                // The request is not answered inline; displayHandler consumes it asynchronously.
                vertx.eventBus().request("/rfd/display/update/status/request",
                        JsonObject.mapFrom(displayUpdateStatusRequest));
            }
        }
    }


    /**
     * The registration method behind the registration event handler.
     */
    @SuppressWarnings("cast")
    private Handler<Message<JsonObject>> registrationHandler = (Message<JsonObject> message) -> {
        // Registers a display channel under each of its resolved link partners, so a later status
        // change of a partner reaches it through handleIncomingStateIfNecessary.
        RFDDisplayUpdateStatusRegistrationRequest registrationRequest = ((RFDDisplayUpdateStatusRegistrationRequest) message.body()
                .mapTo(RFDDisplayUpdateStatusRegistrationRequest.class));
        String deviceId = registrationRequest.deviceId;
        String accessPointId = registrationRequest.accessPointId;
        int channelIndex = registrationRequest.channelIndex;

        ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointId);
        ShareableHMIPDevice device = devices.get(deviceId);
        // Unknown access points or devices are ignored without a reply.
        if (accessPoint != null && device != null) {
            HMIPChannel channel = (HMIPChannel) device.getChannel(channelIndex);

            // Only channels that have link partners and a DISPLAY_DATA_STRING state parameter can
            // be registered; any other channel leaves the map untouched.
            if (channel != null && channel.getLinkPartners().size() != 0 && channel.getStateParameter("DISPLAY_DATA_STRING") != null) {
                AccessPointDisplayRegistrations accessPointDisplayRegistrations =
                        accessPointDisplayRegistrationsMap.get(accessPointId);
                // The per access point registration object is created on first use and stored
                // before partners are added to it.
                if (accessPointDisplayRegistrations == null) {
                    accessPointDisplayRegistrations = new AccessPointDisplayRegistrations(accessPointId);
                    accessPointDisplayRegistrationsMap.put(accessPointId, accessPointDisplayRegistrations);
                }

                // Thermostat input channels are linked to a device's climate control channel
                // rather than to the partner's named channel index; see getLinkPartnerChannel.
                boolean thermostatStateChannel =
                        channel.getChannelDescription().getChannelTypeDescription().getChannelType() ==
                                ChannelType.DISPLAY_THERMOSTAT_INPUT_TRANSMITTER;
                DeviceChannelIdentifier displayChannel = new DeviceChannelIdentifier(deviceId, channelIndex);

                for (LinkPartner partner : channel.getLinkPartners()) {

                    // Partners whose device is unknown, or whose channel type is not handled,
                    // resolve to null and are skipped.
                    LinkPartnerHmipChannel partnerChannel = getLinkPartnerChannel(partner, thermostatStateChannel);

                    // Links marked TO_BE_REMOVED are not registered, so a link being deleted stops
                    // triggering updates.
                    if (partnerChannel != null && partner.getState() != LinkState.TO_BE_REMOVED) {
                        accessPointDisplayRegistrations.registerDisplay(partnerChannel.getDeviceId(),
                                partnerChannel.getChannelIndex(),
                                displayChannel);
                    }
                }

            }
        }
    };


    Handler<Message<JsonObject>> unregistrationHandler = (Message<JsonObject> message) -> {
        // Mirrors the registration handler but removes entries, and falls back to removing every
        // entry of the display when the device or access point is gone.
        RFDDisplayUpdateStatusUnregistrationRequest deregistrationRequest = message.body()
                .mapTo(RFDDisplayUpdateStatusUnregistrationRequest.class);
        String deviceId = deregistrationRequest.deviceId;
        String accessPointId = deregistrationRequest.accessPointId;
        int channelIndex = deregistrationRequest.channelIndex;

        ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointId);
        ShareableHMIPDevice device = devices.get(deviceId);
        AccessPointDisplayRegistrations accessPointDisplayRegistrations = accessPointDisplayRegistrationsMap.get(
                accessPointId);

        // Without registrations for the access point there is nothing to remove, so both branches
        // require them.
        if (accessPoint != null && device != null && accessPointDisplayRegistrations != null) {
            HMIPChannel channel = (HMIPChannel) device.getChannel(channelIndex);

            if (channel != null && channel.getLinkPartners().size() != 0 && channel.getStateParameter(
                    "DISPLAY_DATA_STRING") != null) {


                boolean thermostatStateChannel =
                        channel.getChannelDescription().getChannelTypeDescription().getChannelType() ==
                                ChannelType.DISPLAY_THERMOSTAT_INPUT_TRANSMITTER;
                DeviceChannelIdentifier displayChannel = new DeviceChannelIdentifier(deviceId, channelIndex);

                for (LinkPartner partner : channel.getLinkPartners()) {

                    LinkPartnerHmipChannel partnerChannel = getLinkPartnerChannel(partner, thermostatStateChannel);

                    // Unlike registration, links in TO_BE_REMOVED state are still unregistered
                    // here, so entries made before the link was marked are cleared.
                    if (partnerChannel != null) {
                        accessPointDisplayRegistrations.unregisterDisplay(partnerChannel.getDeviceId(),
                                partnerChannel.getChannelIndex(),
                                displayChannel);
                    }
                }
            }
        } else if (accessPointDisplayRegistrations != null) {
            // Device or access point no longer known: remove all registrations of the display channel without checking link partners
            DeviceChannelIdentifier displayChannel = new DeviceChannelIdentifier(deviceId, channelIndex);
            accessPointDisplayRegistrations.unregisterCompleteDisplay(displayChannel);
        }
    };


    /**
     * Handles the dispatching event.
     */
    @SuppressWarnings("cast")
    Handler<Message<JsonObject>> displayHandler = (Message<JsonObject> message) -> {
        // Recomputes and sends the text for one display channel, or requests its unregistration
        // when the display device is missing or not included.
        RFDDisplayUpdateStatusRequest updateRequest = message.body()
                .mapTo(RFDDisplayUpdateStatusRequest.class);
        String deviceId = updateRequest.deviceId;
        String accessPointId = updateRequest.accessPointId;
        int channelIndex = updateRequest.channelIndex;

        ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointId);
        ShareableHMIPDevice device = devices.get(deviceId);
        // Every condition here, including INCLUDED, must hold; failing any one of them leads to
        // the unregister request in the else branch.
        if (accessPoint != null && device != null && device.getChannel(channelIndex) != null
                && device.getInclusionState() == InclusionState.INCLUDED
        ) {
            HMIPChannel channel = (HMIPChannel) device.getChannel(channelIndex);

            // A channel without DISPLAY_DATA_STRING gets no update and, unlike the outer checks,
            // does not trigger unregistration.
            if (channel != null && channel.getStateParameter("DISPLAY_DATA_STRING") != null) {

                boolean thermostatStateChannel =
                        channel.getChannelDescription().getChannelTypeDescription().getChannelType() ==
                                ChannelType.DISPLAY_THERMOSTAT_INPUT_TRANSMITTER;

                // Partner channels are resolved anew on each request from the channel's current
                // link partners, not from the stored registrations.
                Set<LinkPartnerHmipChannel> partnerChannels = getRelevantLinkPartnerChannel(channel);

                // The channel type picks the text format: the packed thermostat line or a single
                // level percentage.
                if (thermostatStateChannel) {
                    updateShownThermostatState(deviceId, accessPointId, channelIndex, partnerChannels);
                } else {
                    updateShownState(deviceId, accessPointId, channelIndex, partnerChannels);
                }

            }
        } else { // There is a problem -> device can no longer be found or is no longer included
            // The unregister request carries the display's own IDs, so unregistrationHandler can
            // drop its entries even though the device is no longer in the map.
            RFDDisplayUpdateStatusUnregistrationRequest displayUpdateStatusUnregistrationRequest =
                    new RFDDisplayUpdateStatusUnregistrationRequest(accessPointId,
                            deviceId,
                            channelIndex);
            vertx.eventBus().request("/rfd/display/update/status/unregister/request",
                    JsonObject.mapFrom(displayUpdateStatusUnregistrationRequest));
        }
    };

    /**
     * Resolves every link partner of a display channel to its partner channel, skipping nulls; a
     * set merges partners that resolve to an equal channel.
     */
    private Set<LinkPartnerHmipChannel> getRelevantLinkPartnerChannel(HMIPChannel channel) {
        boolean thermostatStateChannel =
                channel.getChannelDescription().getChannelTypeDescription().getChannelType() ==
                        ChannelType.DISPLAY_THERMOSTAT_INPUT_TRANSMITTER;
        Set<LinkPartnerHmipChannel> partnerChannels = new HashSet<>();
        for (LinkPartner partner : channel.getLinkPartners()) {
            LinkPartnerHmipChannel partnerChannel = getLinkPartnerChannel(partner, thermostatStateChannel);
            if (partnerChannel != null) {
                partnerChannels.add(partnerChannel);
            }
        }

        return partnerChannels;
    }

    @SuppressWarnings("cast")
    private void updateShownState(String deviceId,
                                  String accessPointId,
                                  int channelIndex,
                                  Set<LinkPartnerHmipChannel> partnerChannels) {

        // The loop keeps one winning value across all partners, with iteration order from the
        // HashSet; the first non-null value becomes the start value.
        IParameterValue aggregatedValue = null;
        boolean shadingLink = false;
        boolean processing = false;

        for (LinkPartnerHmipChannel linkPartnerChannel : partnerChannels) {
            HMIPChannel partnerChannel = linkPartnerChannel.getChannel();

            // Shading partners are shutter or blind transmitters and shading receivers; one
            // shading partner marks the whole link as shading.
            boolean shadingPartner = isShadingChannel(partnerChannel);

            shadingLink |= shadingPartner;

            IParameterValue partnerValue = null;
            // A partner reporting PROCESS as NOT_STABLE marks the group as moving; it is only
            // shown when the link is also shading.
            if (partnerChannel.getStateParameter("PROCESS") != null &&
                    partnerChannel.getParameterValue(
                            "PROCESS") != null && ProcessState.NOT_STABLE.name().equals(
                    partnerChannel.getParameterValue("PROCESS").getValue())) {
                processing = true;
            }
            // LEVEL takes priority over STATE when a partner has both.
            if (partnerChannel.getStateParameter("LEVEL") != null) {
                partnerValue = partnerChannel.getParameterValue("LEVEL");
            } else if (partnerChannel.getStateParameter("STATE") != null) {
                partnerValue = partnerChannel.getParameterValue("STATE");
            }

            if (partnerValue != null && aggregatedValue == null) {
                aggregatedValue = partnerValue;
            } else if (partnerValue != null && aggregatedValue != null && partnerValue.getValue() != null) {

                // For numeric values a shading partner wins when its level is lower and any other
                // partner wins when its level is higher; with levels 0.3 and 0.7 a dimmer link
                // keeps 0.7, a shutter link keeps 0.3. A number replaces a Boolean start value
                // unless that Boolean is TRUE, and a TRUE partner value always replaces the
                // current one.
                if (partnerValue.getValue() instanceof Number) {
                    if (aggregatedValue.getValue() instanceof Number) {
                        Number aggregatedNumber = (Number) aggregatedValue.getValue();
                        Number partnerNumber = (Number) partnerValue.getValue();
                        if (shadingPartner && aggregatedNumber.doubleValue() > partnerNumber.doubleValue()) {
                            aggregatedValue = partnerValue;
                        } else if (!shadingPartner && aggregatedNumber.doubleValue() < partnerNumber.doubleValue()) {
                            aggregatedValue = partnerValue;
                        }
                    } else if (aggregatedValue.getValue() instanceof Boolean) {
                        if (!Boolean.TRUE.equals(aggregatedValue.getValue())) {
                            aggregatedValue = partnerValue;
                        }
                    }
                } else if (partnerValue.getValue() instanceof Boolean) {
                    if (Boolean.TRUE.equals(partnerValue.getValue())) {
                        aggregatedValue = partnerValue;
                    }
                }

            }
        }

        Map<String, Object> parameters = new HashMap<>();

        // The moving state takes precedence over any level for shading links.
        if (processing && shadingLink) {
            parameters.put("DISPLAY_DATA_STRING", PROCESSING);
        } else if (aggregatedValue == null) {
            parameters.put("DISPLAY_DATA_STRING", EMPTY_SINGLE_CHAR_VALUE);
        } else if (aggregatedValue.getValue() instanceof Number) {
            // Levels are fractions, scaled to percent: 0.3 becomes 30.0.
            double value = ((Number) aggregatedValue.getValue()).doubleValue() * 100;
            // With inversion on, a shading level of 0.3 is shown as 100 - 30 = 70.
            if (shadingLink && shadingInverted) {
                value = 100 - value;
            }
            // Math.round yields a long, matching the %d in LEVEL_FORMATTER; 69.6 is shown as "70
            // %".
            parameters.put("DISPLAY_DATA_STRING", String.format(LEVEL_FORMATTER, Math.round(value)));
        } else if (aggregatedValue.getValue() instanceof Boolean) {
            // Switch states are shown as fully on or off percentages.
            parameters.put("DISPLAY_DATA_STRING",
                    (Boolean.TRUE.equals(aggregatedValue.getValue()) ? "100 %" : "0 %"));
        }

        // The map stays empty only when the winning value is neither Number nor Boolean; then no
        // command is sent.
        if (!parameters.isEmpty()) {
            DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(accessPointId,
                    deviceId,
                    channelIndex,
                    getClass().getSimpleName(),
                    RANDOM.nextInt(),
                    BackendCommandType.DEVICE_VALUE_SET,
                    parameters);
            vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Builds a fixed-position line from climate values of the partner channels and always sends
     * it, using blanks for each missing value.
     */
    private void updateShownThermostatState(String deviceId,
                                            String accessPointId,
                                            int channelIndex,
                                            Set<LinkPartnerHmipChannel> partnerChannels) {

        Double actualTemperature = null;
        Integer humidity = null;
        Double setPointTemperature = null;
        String windowState = null;
        Integer activeProfile = null;
        Integer setPointMode = null;
        Boolean boost = null;
        String heatingCooling = null;
        Double concentration = null;

        // Each getter returns the partner's value when it is present and of the right type,
        // otherwise the value found so far; with several partners the last one in set order that
        // has a value wins.
        for (LinkPartnerHmipChannel linkPartnerChannel : partnerChannels) {
            HMIPChannel partnerChannel = linkPartnerChannel.getChannel();

            // The same helper fills actual temperature, set point and CO2 concentration.
            actualTemperature = getDoubleParameterValue(actualTemperature, partnerChannel, "ACTUAL_TEMPERATURE");
            humidity = getIntegerParameterValue(humidity, partnerChannel, "HUMIDITY");
            setPointTemperature = getDoubleParameterValue(setPointTemperature, partnerChannel,
                    "SET_POINT_TEMPERATURE");
            windowState = getEnumStringParameterValue(windowState, partnerChannel, "WINDOW_STATE");
            activeProfile = getIntegerParameterValue(activeProfile, partnerChannel, "ACTIVE_PROFILE");
            setPointMode = getIntegerParameterValue(setPointMode, partnerChannel, "SET_POINT_MODE");
            boost = getBooleanParameterValue(boost, partnerChannel, "BOOST_MODE");
            heatingCooling = getEnumStringParameterValue(heatingCooling, partnerChannel, "HEATING_COOLING");
            concentration = getDoubleParameterValue(concentration, partnerChannel, "CONCENTRATION");

        }

        Map<String, Object> parameters = new HashMap<>();

        // Fill the display data string
        StringBuilder sb = new StringBuilder();

        // Field order defines the layout: actual temperature (4), humidity (2), set point (4),
        // window (1), mode (1), boost (1), heating or cooling (1), then the CO2 hex only if
        // present. For 21.5, 45, 20.0, CLOSED, mode 0 with profile 1, no boost and HEATING the
        // result is "21,54520,0C1 H".
        addTemperature(actualTemperature, sb);
        addHumidity(humidity, sb);
        addTemperature(setPointTemperature, sb);
        addWindowState(windowState, sb);
        addSetPointMode(activeProfile, setPointMode, sb);
        addBoostMode(boost, sb);
        addHeatingCoolingState(heatingCooling, sb);
        addCo2Concentration(concentration, sb);

        // Set the parameter
        parameters.put("DISPLAY_DATA_STRING", sb.toString());

        // Unlike updateShownState, this command is sent even when every field is blank.
        DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(accessPointId,
                deviceId,
                channelIndex,
                getClass().getSimpleName(),
                RANDOM.nextInt(),
                BackendCommandType.DEVICE_VALUE_SET,
                parameters);
        vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
    }

    /**
     * Keeps currentValue when the parameter is missing or not numeric; a numeric value is cast to
     * Integer.
     */
    private Integer getIntegerParameterValue(Integer currentValue, HMIPChannel partnerChannel,
                                             String parameterIdentifier) {
        IParameterValue parameterValue = partnerChannel.getParameterValue(parameterIdentifier);
        if (parameterValue != null && parameterValue.getValue() instanceof Number) {
            return (Integer) parameterValue.getValue();
        }
        return currentValue;
    }

    /**
     * Keeps currentValue when the parameter is missing or not numeric; a numeric value is cast to
     * Double.
     */
    private Double getDoubleParameterValue(Double currentValue, HMIPChannel partnerChannel,
                                           String parameterIdentifier) {
        IParameterValue parameterValue = partnerChannel.getParameterValue(parameterIdentifier);
        if (parameterValue != null && parameterValue.getValue() instanceof Number) {
            return (Double) parameterValue.getValue();
        }
        return currentValue;
    }

    /**
     * Keeps currentValue unless the parameter holds a Boolean.
     */
    private Boolean getBooleanParameterValue(Boolean currentValue, HMIPChannel partnerChannel,
                                             String parameterIdentifier) {
        IParameterValue parameterValue = partnerChannel.getParameterValue(parameterIdentifier);
        if (parameterValue != null && parameterValue.getValue() instanceof Boolean) {
            return (Boolean) parameterValue.getValue();
        }
        return currentValue;
    }

    /**
     * Enum parameters are compared by their string value, so only String values are taken.
     */
    private String getEnumStringParameterValue(String currentValue, HMIPChannel partnerChannel,
                                               String parameterIdentifier) {
        IParameterValue parameterValue = partnerChannel.getParameterValue(parameterIdentifier);
        if (parameterValue != null && parameterValue.getValue() instanceof String) {
            return (String) parameterValue.getValue();
        }
        return currentValue;
    }

    /**
     * "%2d" pads one digit to two characters: 7 becomes " 7"; three digits widen the field.
     */
    private void addHumidity(Integer humidity, StringBuilder sb) {
        if (humidity != null) {
            sb.append(String.format(HUMIDITY_FORMATTER, humidity));
        } else {
            sb.append(EMPTY_HUMIDITY);
        }
    }

    /**
     * German locale gives a decimal comma: 21.5 becomes "21,5" and 5.0 becomes " 5,0"; values of
     * 100 or more take five characters.
     */
    protected void addTemperature(Double temperature, StringBuilder sb) {
        if (temperature != null) {
            sb.append(String.format(Locale.GERMAN, TEMPERATURE_FORMATTER, temperature));
        } else {
            sb.append(EMPTY_TEMPERATURE);
        }
    }

    /**
     * Maps OPEN, CLOSED and TILTED to one letter; any other or missing state is a blank.
     */
    private void addWindowState(String windowState, StringBuilder sb) {
        if ("OPEN".equals(windowState)) {
            sb.append("O");
        } else if ("CLOSED".equals(windowState)) {
            sb.append("C");
        } else if ("TILTED".equals(windowState)) {
            sb.append("T");
        } else {
            sb.append(" ");
        }
    }

    /**
     * Mode 0 shows the active profile number, or A without one; 1 shows M and 2 shows P; any other
     * or missing mode is a blank. A profile of 10 or more takes two characters and shifts the
     * fields after it.
     */
    private void addSetPointMode(Integer activeProfile, Integer setPointMode, StringBuilder sb) {
        if (setPointMode != null && setPointMode == 0) {
            if (activeProfile != null) {
                sb.append(activeProfile);
            } else {
                sb.append("A");
            }
        } else if (setPointMode != null && setPointMode == 1) {
            sb.append("M");
        } else if (setPointMode != null && setPointMode == 2) {
            sb.append("P");
        } else {
            sb.append(" ");
        }
    }

    /**
     * Only an explicit TRUE shows B; false and null both give a blank.
     */
    private void addBoostMode(Boolean boost, StringBuilder sb) {
        if (Boolean.TRUE.equals(boost)) {
            sb.append("B");
        } else {
            sb.append(" ");
        }
    }

    /**
     * HEATING shows H and COOLING shows C; anything else is a blank.
     */
    private void addHeatingCoolingState(String heatingCooling, StringBuilder sb) {
        if ("HEATING".equals(heatingCooling)) {
            sb.append("H");
        } else if ("COOLING".equals(heatingCooling)) {
            sb.append("C");
        } else {
            sb.append(" ");
        }
    }

    /**
     * The concentration is truncated to an int and turned into two bytes and then a hex string,
     * both by ByteArrayUtils; when it is null nothing is appended, so the line is shorter.
     */
    private void addCo2Concentration(Double concentration, StringBuilder sb) {
        if (concentration != null) {
            int concentrationAsInt = concentration.intValue();
            byte[] concentrationByte = ByteArrayUtils.getBytes(concentrationAsInt, 2);
            sb.append(ByteArrayUtils.getHexString(concentrationByte));
        }
    }

    /**
     * Returns null when the partner's device is not in the shared map; otherwise thermostat
     * displays get the partner's climate control channel and all others the channel at the
     * partner's index, which may also be null.
     */
    private LinkPartnerHmipChannel getLinkPartnerChannel(LinkPartner partner, boolean thermostatStateChannel) {
        LinkPartnerHmipChannel partnerChannel;
        ShareableHMIPDevice partnerDevice = devices.get(partner.getLinkPartnerID());
        if (partnerDevice != null) {
            int channelIndex = partner.getChannelIndex();
            // For thermostat displays the link's channel index is not used.
            if (thermostatStateChannel) {
                partnerChannel = getThermostatChannel(partnerDevice);
            } else {
                partnerChannel = getChannel(partnerDevice, channelIndex);
            }

            return partnerChannel;
        }
        return null;
    }

    /**
     * Compares the channel type against the three shading types; a match makes the aggregation
     * keep the lowest level.
     */
    private boolean isShadingChannel(HMIPChannel partnerChannel) {
        return partnerChannel.getChannelDescription().getChannelTypeDescription().getChannelType() ==
                ChannelType.SHUTTER_TRANSMITTER || partnerChannel.getChannelDescription().getChannelTypeDescription().getChannelType() ==
                ChannelType.BLIND_TRANSMITTER || partnerChannel.getChannelDescription().getChannelTypeDescription().getChannelType() ==
                ChannelType.SHADING_RECEIVER;
    }

    /**
     * Resolves a partner channel by type: virtual receivers defer to the channel one index below,
     * which is resolved by the same switch; transmitter and the listed receiver types are returned
     * as they are; any other type yields null.
     */
    private LinkPartnerHmipChannel getChannel(ShareableHMIPDevice partnerDevice, int channelIndex) {
        HMIPChannel channel = (HMIPChannel) partnerDevice.getChannel(channelIndex);

        switch (channel.getChannelDescription().getChannelTypeDescription().getChannelType()) {

            // For example, a dimmer virtual receiver at index 5 is resolved as the channel at
            // index 4.
            case ACOUSTIC_SIGNAL_VIRTUAL_RECEIVER:
            case BLIND_VIRTUAL_RECEIVER:
            case DIMMER_VIRTUAL_RECEIVER:
            case SERVO_VIRTUAL_RECEIVER:
            case SHUTTER_VIRTUAL_RECEIVER:
                return getChannel(partnerDevice, channelIndex - 1);//virtual receivers are merged with the
                // channel above
            case SWITCH_VIRTUAL_RECEIVER:
                return getChannel(partnerDevice, channelIndex - 1);

            // Only these types, and the virtual receivers resolved to them, can feed a display
            // level.
            case ACOUSTIC_SIGNAL_TRANSMITTER:
            case BLIND_TRANSMITTER:
            case DIMMER_TRANSMITTER:
            case SERVO_TRANSMITTER:
            case SHUTTER_TRANSMITTER:
                return new LinkPartnerHmipChannel(partnerDevice.getID(), channelIndex, channel);
            case SWITCH_TRANSMITTER:
                return new LinkPartnerHmipChannel(partnerDevice.getID(), channelIndex, channel);
            case OPTICAL_SIGNAL_RECEIVER:
            case UNIVERSAL_LIGHT_RECEIVER:
            case SHADING_RECEIVER:
                return new LinkPartnerHmipChannel(partnerDevice.getID(), channelIndex, channel);
            case SIMPLE_SWITCH_RECEIVER:
                return new LinkPartnerHmipChannel(partnerDevice.getID(), channelIndex, channel);
            case ANALOG_OUTPUT_TRANSCEIVER:
                return new LinkPartnerHmipChannel(partnerDevice.getID(), channelIndex, channel);

            // A null here drops the partner from registration and from the value aggregation.
            default:
                return null;
        }
    }

    /**
     * Scans channel indices from 0 to the channel list size minus one and returns the first
     * climate control transceiver, or null when the device has none.
     */
    private LinkPartnerHmipChannel getThermostatChannel(ShareableHMIPDevice partnerDevice) {
        for (int i = 0; i < partnerDevice.getChannelList().size(); i++) {
            HMIPChannel channel = (HMIPChannel) partnerDevice.getChannel(i);
            if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() ==
                    ChannelType.HEATING_CLIMATECONTROL_TRANSCEIVER
            ) {
                return new LinkPartnerHmipChannel(partnerDevice.getID(), i, channel);
            }
        }
        return null;
    }


}
