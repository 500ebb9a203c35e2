/*
 * Builds the HmIP heating group type and the layout of its virtual group device once, in the
 * constructor, from device-type descriptions that other code has placed in a Vert.x shared local
 * map, and serves them through the group-definition provider interface. initHmIPGroupTypes reads
 * channel descriptions through the two lookup helpers. It merges their configuration and state
 * parameters into combined group channels, attaches aggregations over sets of member types, and
 * assembles link definitions between the channel types of members. The results go into two maps
 * keyed by group type. Nothing writes to these maps after construction, so every getter call sees
 * the same content.
 */
package de.eq3.ccu.groupdevice.hmip.service.internal;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.LinkTimeBase;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.ccu.groupdevice.hmip.service.internal.aggregation.BooleanPositiveAggregation;
import de.eq3.ccu.groupdevice.hmip.service.internal.aggregation.UniquePriorizedMemberTypeAggregation;
import de.eq3.ccu.groupdevice.hmip.service.internal.aggregation.WindowStateAggregation;
import de.eq3.ccu.groupdevice.hmip.service.internal.aggregation.WindowStateAggregationWithTilt;
import de.eq3.ccu.groupdevice.hmip.service.internal.link.HmIPGroupLinkDefinition;
import de.eq3.ccu.groupdevice.hmip.service.internal.link.LinkDefinition;
import de.eq3.lib.groupadministration.GroupDefinition;
import de.eq3.lib.groupadministration.GroupMemberType;
import de.eq3.lib.groupadministration.GroupType;
import de.eq3.lib.groupadministration.IGroupDefinitionProvider;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HmIPGroupDefinitionProvider implements IGroupDefinitionProvider {
    private static final String HMIP_HEATING_CONTROL_LABEL = "HmIP-Heizungssteuerung";
    private static final String HMIP_HEATING_GROUP = "hmip.heating.group";
    /**
     * One constant feeds both the GroupType version and the group device description, so the two
     * always carry the same version.
     */
    private static final int HMIP_HEATING_GROUP_VERSION = 0x00020000;
    private static final String HMIP_HEATING_GROUP_TYPE = "HmIP-HEATING";

    /**
     * Holds the group definitions handed out by the getters; with the constructor shown it has
     * exactly one entry, for the heating group type.
     */
    private final Map<GroupType, GroupDefinition> hmipGroupDefinitions;
    /**
     * Holds the virtual group device layout for each group type; getGroupDeviceDescription reads
     * it.
     */
    private final Map<GroupType, HmIPGroupDeviceDescription> hmipGroupVirtualDeviceDescriptions;

    /**
     * Both maps must exist before initHmIPGroupTypes runs, because that method puts its results
     * into them.
     */
    public HmIPGroupDefinitionProvider(Vertx vertx) {
        this.hmipGroupDefinitions = new HashMap<>();
        this.hmipGroupVirtualDeviceDescriptions = new HashMap<>();
        this.initHmIPGroupTypes(vertx);
    }

    private void initHmIPGroupTypes(Vertx vertx) {
        // Every DeviceTypeMapKey looked up below must already be filled in by other code; a
        // missing key gives null, and the helpers then fail with a NullPointerException when they
        // dereference it.
        LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.devicetypes");
        GroupType heatingGroupType = new GroupType(HmIPGroupDefinitionProvider.HMIP_HEATING_GROUP,
                HmIPGroupDefinitionProvider.HMIP_HEATING_CONTROL_LABEL);
        heatingGroupType.setVersion(HmIPGroupDefinitionProvider.HMIP_HEATING_GROUP_VERSION);
        GroupDefinition heatingGroupDefinition = new GroupDefinition();

        heatingGroupDefinition.setGroupType(heatingGroupType);
        heatingGroupDefinition
                .setAllowedGroupMemberTypeDefinitions(HmIPGroupMemberDefinition.getHeatingGroupAllowedGroupMemberTypes());
        // The definition is stored under the group type it carries, and getAllPossibleGroupTypes
        // later returns that key.
        this.hmipGroupDefinitions.put(heatingGroupDefinition.getGroupType(), heatingGroupDefinition);

        // allMember covers all six member types; the sets below are subsets used to limit each
        // aggregation to the members that have the parameter.
        Set<GroupMemberType> allMember = new HashSet<>();
        allMember.add(HmIPGroupMemberDefinition.RADIATOR_THERMOSTAT_MEMBER_TYPE);
        allMember.add(HmIPGroupMemberDefinition.REMOTE_CONTROL_MEMBER_TYPE);
        allMember.add(HmIPGroupMemberDefinition.SENSOR_WINDOW_MEMBER_TYPE);
        allMember.add(HmIPGroupMemberDefinition.WALLMOUNTED_THERMOSTAT_MEMBER_TYPE);
        allMember.add(HmIPGroupMemberDefinition.SWITCH_MEMBER_TYPE);
        allMember.add(HmIPGroupMemberDefinition.FLOOR_HEATING_MEMBER_TYPE);

        // lowBatMember leaves out the switch and floor heating member types, so LOW_BAT is
        // aggregated only over the other four.
        Set<GroupMemberType> lowBatMember = new HashSet<>();
        lowBatMember.add(HmIPGroupMemberDefinition.RADIATOR_THERMOSTAT_MEMBER_TYPE);
        lowBatMember.add(HmIPGroupMemberDefinition.REMOTE_CONTROL_MEMBER_TYPE);
        lowBatMember.add(HmIPGroupMemberDefinition.SENSOR_WINDOW_MEMBER_TYPE);
        lowBatMember.add(HmIPGroupMemberDefinition.WALLMOUNTED_THERMOSTAT_MEMBER_TYPE);

        Set<GroupMemberType> thermostatMember = new HashSet<>();
        thermostatMember.add(HmIPGroupMemberDefinition.RADIATOR_THERMOSTAT_MEMBER_TYPE);
        thermostatMember.add(HmIPGroupMemberDefinition.WALLMOUNTED_THERMOSTAT_MEMBER_TYPE);

        Set<GroupMemberType> windowMember = new HashSet<>();
        windowMember.add(HmIPGroupMemberDefinition.SENSOR_WINDOW_MEMBER_TYPE);

        Set<GroupMemberType> switchMember = new HashSet<>();
        switchMember.add(HmIPGroupMemberDefinition.SWITCH_MEMBER_TYPE);

        Set<GroupMemberType> floorHeatingMember = new HashSet<>();
        floorHeatingMember.add(HmIPGroupMemberDefinition.FLOOR_HEATING_MEMBER_TYPE);

        List<HmIPGroupChannelDescription> channelDescriptions = new ArrayList<>();

        // Channel 0 of five device types is read, each with target index 0; these five
        // descriptions serve only as inputs to the merged maintenance channel below.
        HmIPGroupChannelDescription wthMaintenanceChannelDescription = this
                .getChannelDescriptionFromHmIPDevice(deviceTypesMap.get(new DeviceTypeMapKey(1, 0x0129)), 0, 0);
        HmIPGroupChannelDescription trvMaintenanceChannelDescription = this
                .getChannelDescriptionFromHmIPDevice(deviceTypesMap.get(new DeviceTypeMapKey(1, 0x010D)), 0, 0);
        HmIPGroupChannelDescription psMaintenanceChannelDescription = this
                .getChannelDescriptionFromHmIPDevice(deviceTypesMap.get(new DeviceTypeMapKey(1, 0x0107)), 0, 0);
        HmIPGroupChannelDescription rhsMaintenanceChannelDescription = this
                .getChannelDescriptionFromHmIPDevice(deviceTypesMap.get(new DeviceTypeMapKey(1, 0x011E)), 0, 0);
        HmIPGroupChannelDescription wrcMaintenanceChannelDescription = this
                .getChannelDescriptionFromHmIPDevice(deviceTypesMap.get(new DeviceTypeMapKey(1, 0x0105)), 0, 0);
        // The two names listed here are left out of the merged maintenance configuration.
        Set<String> ignoredMaintenanceConfigParameter = new HashSet<>();
        ignoredMaintenanceConfigParameter.add("LOW_BAT_LIMIT");
        ignoredMaintenanceConfigParameter.add("ROUTER_MODULE_ENABLED");
        // Merge order matters: a later description overwrites a parameter of the same name, so for
        // a name present in all five the definition from the wth description, passed last, is
        // kept.
        ConfigurationDescription maintenanceConfigurationDescription = this.getMergedConfigurationDescription(
                ignoredMaintenanceConfigParameter, wrcMaintenanceChannelDescription,
                rhsMaintenanceChannelDescription, trvMaintenanceChannelDescription, psMaintenanceChannelDescription,
                wthMaintenanceChannelDescription);
        // These four state parameters are dropped from the merged maintenance state.
        Set<String> ignoredMaintenanceParameter = new HashSet<>();
        ignoredMaintenanceParameter.add("RSSI_DEVICE");
        ignoredMaintenanceParameter.add("RSSI_PEER");
        ignoredMaintenanceParameter.add("OPERATING_VOLTAGE");
        ignoredMaintenanceParameter.add("ACTUAL_TEMPERATURE");
        StateDescription maintenanceStateDescription = this.getMergedStateDescription(ignoredMaintenanceParameter,
                wrcMaintenanceChannelDescription, rhsMaintenanceChannelDescription, trvMaintenanceChannelDescription,
                psMaintenanceChannelDescription, wthMaintenanceChannelDescription);
        // The merged channel takes its channel type and its index from the ps description; that
        // index is 0, the target index passed when it was read.
        HmIPGroupChannelDescription maintenanceChannelDescription = new HmIPGroupChannelDescription(
                psMaintenanceChannelDescription.getChannelType(), maintenanceConfigurationDescription,
                maintenanceStateDescription, psMaintenanceChannelDescription.getIndex());

        // Each aggregation is built from a state parameter name and a member-type set; UNREACH,
        // DUTY_CYCLE, CONFIG_PENDING and UPDATE_PENDING use all six member types.
        maintenanceChannelDescription
                .addAggregation(new BooleanPositiveAggregation("UNREACH", allMember));
        maintenanceChannelDescription
                .addAggregation(new BooleanPositiveAggregation("DUTY_CYCLE", allMember));
        maintenanceChannelDescription
                .addAggregation(new BooleanPositiveAggregation("CONFIG_PENDING", allMember));
        maintenanceChannelDescription
                .addAggregation(new BooleanPositiveAggregation("UPDATE_PENDING", allMember));
        maintenanceChannelDescription
                .addAggregation(new BooleanPositiveAggregation("LOW_BAT", lowBatMember));
        // ERROR_OVERHEAT is tied to the switch set only, and SABOTAGE to the window sensor set
        // only.
        maintenanceChannelDescription.addAggregation(new BooleanPositiveAggregation("ERROR_OVERHEAT", switchMember));
        maintenanceChannelDescription.addAggregation(new BooleanPositiveAggregation("SABOTAGE", windowMember));

        channelDescriptions.add(maintenanceChannelDescription);

        // Channel 1 of two device types is read with target index 1, which becomes the thermostat
        // group channel.
        HmIPGroupChannelDescription wthChannelDescription = this
                .getChannelDescriptionFromHmIPDevice(deviceTypesMap.get(new DeviceTypeMapKey(1, 0x0129)), 1, 1);
        HmIPGroupChannelDescription trvChannelDescription = this
                .getChannelDescriptionFromHmIPDevice(deviceTypesMap.get(new DeviceTypeMapKey(1, 0x010D)), 1, 1);
        // An empty ignore set keeps every parameter; because trv is passed last, its definition
        // wins wherever both descriptions share a name.
        ConfigurationDescription configurationDescription = this
                .getMergedConfigurationDescription(new HashSet<>(), wthChannelDescription, trvChannelDescription);
        StateDescription stateDescription = this.getMergedStateDescription(new HashSet<>(), wthChannelDescription,
                trvChannelDescription);
        // Channel type and index 1 come from the wth description, not the trv description.
        HmIPGroupChannelDescription thermostatChannel = new HmIPGroupChannelDescription(
                wthChannelDescription.getChannelType(), configurationDescription, stateDescription,
                wthChannelDescription.getIndex());

        thermostatChannel.addAggregation(new BooleanPositiveAggregation("PARTY_MODE", thermostatMember));
        thermostatChannel.addAggregation(new BooleanPositiveAggregation("BOOST_MODE", thermostatMember));
        // These three aggregations are built with the wall-mounted thermostat member type as an
        // extra argument beside the thermostat set.
        thermostatChannel.addAggregation(new UniquePriorizedMemberTypeAggregation("ACTUAL_TEMPERATURE",
                thermostatMember, HmIPGroupMemberDefinition.WALLMOUNTED_THERMOSTAT_MEMBER_TYPE));
        thermostatChannel.addAggregation(new UniquePriorizedMemberTypeAggregation("ACTIVE_PROFILE", thermostatMember,
                HmIPGroupMemberDefinition.WALLMOUNTED_THERMOSTAT_MEMBER_TYPE));
        thermostatChannel.addAggregation(new UniquePriorizedMemberTypeAggregation("HUMIDITY", thermostatMember,
                HmIPGroupMemberDefinition.WALLMOUNTED_THERMOSTAT_MEMBER_TYPE));
        thermostatChannel.addAggregation(new WindowStateAggregation("WINDOW_STATE", thermostatMember));

        channelDescriptions.add(thermostatChannel);

        // Source channel 5 of this device type is placed as group channel 2 with no aggregation
        // attached.
        channelDescriptions.add(
                this.getChannelDescriptionFromHmIPDevice(deviceTypesMap.get(new DeviceTypeMapKey(1, 0x0129)), 5, 2));

        // Source channel 1 becomes group channel 3, and its STATE is aggregated over the window
        // sensor set only.
        HmIPGroupChannelDescription windowChannel = this
                .getChannelDescriptionFromHmIPDevice(deviceTypesMap.get(new DeviceTypeMapKey(1, 0x011E)), 1, 3);
        windowChannel.addAggregation(new WindowStateAggregationWithTilt("STATE", windowMember));
        channelDescriptions.add(windowChannel);

        // Source channel 2 becomes group channel 4.
        HmIPGroupChannelDescription switchChannel = this
                .getChannelDescriptionFromHmIPDevice(deviceTypesMap.get(new DeviceTypeMapKey(1, 0x0107)), 2, 4);
        switchChannel.addAggregation(new BooleanPositiveAggregation("STATE", switchMember));

        channelDescriptions.add(switchChannel);

        // Source channel 1 is read at target index 5; only its type, configuration and index are
        // kept below.
        HmIPGroupChannelDescription rcChannelDescription = this
                .getChannelDescriptionFromHmIPDevice(deviceTypesMap.get(new DeviceTypeMapKey(1, 0x0105)), 1, 5);
        // The state description is replaced by an empty one, so group channel 5 exposes no state
        // parameters.
        channelDescriptions.add(new HmIPGroupChannelDescription(rcChannelDescription.getChannelType(),
                rcChannelDescription.getConfigurationDescription(), new StateDescription(new HashSet<>()),
                rcChannelDescription.getIndex()));

        // Source channel 2 becomes group channel 6, the last entry; the list order 0 to 6 matches
        // the target indices given.
        HmIPGroupChannelDescription floorHeatingChannel = this
                .getChannelDescriptionFromHmIPDevice(deviceTypesMap.get(new DeviceTypeMapKey(1, 0x0115)), 2, 6);
        floorHeatingChannel.addAggregation(new BooleanPositiveAggregation("STATE", floorHeatingMember));
        floorHeatingChannel.addAggregation(new BooleanPositiveAggregation("HUMIDITY_LIMITER", floorHeatingMember));
        floorHeatingChannel.addAggregation(new BooleanPositiveAggregation("EXTERNAL_CLOCK", floorHeatingMember));
        floorHeatingChannel.addAggregation(new BooleanPositiveAggregation("DEW_POINT_ALARM", floorHeatingMember));
        floorHeatingChannel.addAggregation(new BooleanPositiveAggregation("EMERGENCY_OPERATION", floorHeatingMember));
        floorHeatingChannel.addAggregation(new BooleanPositiveAggregation("FROST_PROTECTION", floorHeatingMember));
        channelDescriptions.add(floorHeatingChannel);

        // Link configuration parameters are collected here keyed by name, so a later put with the
        // same name replaces an earlier one.
        HashMap<String, ConfigurationParameter> deviceConfigurationParameters = new HashMap<>();
        // Link configuration of source channel 6 of this device type supplies the six parameters
        // named below.
        ConfigurationDescription wthRcLinkConfigurationDescription = this.getChannelLinkConfigurationDescriptionFromHmIPDevice(
                deviceTypesMap.get(new DeviceTypeMapKey(1, 0x0129)), 6);
        Set<String> rcLinkParameter = new HashSet<>();
        String[] wthRcParmaeterNames = new String[] { "LONG_CONTROL_MODE_RC", "LONG_DELTA_TEMPERATURE",
                "LONG_TEMPERATURE_RC", "SHORT_CONTROL_MODE_RC", "SHORT_DELTA_TEMPERATURE", "SHORT_TEMPERATURE_RC" };

        // Each name is recorded in rcLinkParameter, which both remote-control link definitions
        // later receive.
        for (String paramName : wthRcParmaeterNames) {
            rcLinkParameter.add(paramName);
            ConfigurationParameter configurationParameter = wthRcLinkConfigurationDescription.getParameter(paramName);
            deviceConfigurationParameters.put(configurationParameter.getName(), configurationParameter);
        }

        Set<String> switchLinkParameter = new HashSet<>();
        ConfigurationDescription psLinkConfigurationDescription = this.getChannelLinkConfigurationDescriptionFromHmIPDevice(
                deviceTypesMap.get(new DeviceTypeMapKey(1, 0x0107)), 3);

        // A copy of SHORT_ON_TIME_BASE whose default is the enum constant name, passed as a String
        // rather than as the enum value.
        ConfigurationParameter onTimeBaseConfigurationParameter = this.clone(
                psLinkConfigurationDescription.getParameter("SHORT_ON_TIME_BASE"), LinkTimeBase.BASE_1_M.name());
        deviceConfigurationParameters.put(onTimeBaseConfigurationParameter.getName(), onTimeBaseConfigurationParameter);

        // Same for SHORT_ON_TIME_FACTOR with default 5; both defaults equal the values in the
        // switch link JSON at the wth-to-switch link.
        ConfigurationParameter onTimeFactorConfigurationParameter = this
                .clone(psLinkConfigurationDescription.getParameter("SHORT_ON_TIME_FACTOR"), 5);
        deviceConfigurationParameters.put(onTimeFactorConfigurationParameter.getName(),
                onTimeFactorConfigurationParameter);

        Set<String> falLinkParameter = new HashSet<>();
        // Link configuration of source channel 2 of this device type supplies the floor heating
        // link parameters.
        ConfigurationDescription falLinkConfigurationDescription = this
                .getChannelLinkConfigurationDescriptionFromHmIPDevice(
                        deviceTypesMap.get(new DeviceTypeMapKey(1, 0x0115)), 2);

        // Every parameter of that link configuration is taken, with none filtered, and its name is
        // kept for both floor heating link definitions.
        for (ConfigurationParameter configparameter : falLinkConfigurationDescription.getParameters()) {
            falLinkParameter.add(configparameter.getName());
            deviceConfigurationParameters.put(configparameter.getName(), configparameter);
        }

        // These two names are added before the switch link definition that uses this set is built.
        switchLinkParameter.add("SHORT_ON_TIME_BASE");
        switchLinkParameter.add("SHORT_ON_TIME_FACTOR");
        // The group device's own configuration description is built from a new, empty map.
        ConfigurationDescription deviceConfigurationDescription = new ConfigurationDescription(
                new HashMap<String, ConfigurationParameter>());

        // In each entry a channel type is followed by the member type it belongs to, for the
        // source first and then for the target.
        List<LinkDefinition> heatingLinkDefinition = new ArrayList<>();
        heatingLinkDefinition.add(new LinkDefinition(ChannelType.HEATING_CLIMATECONTROL_TRANSCEIVER,
                HmIPGroupMemberDefinition.RADIATOR_THERMOSTAT_MEMBER_TYPE, ChannelType.HEATING_CLIMATECONTROL_RECEIVER,
                HmIPGroupMemberDefinition.RADIATOR_THERMOSTAT_MEMBER_TYPE));
        heatingLinkDefinition.add(new LinkDefinition(ChannelType.HEATING_ROOM_TH_TRANSCEIVER,
                HmIPGroupMemberDefinition.RADIATOR_THERMOSTAT_MEMBER_TYPE, ChannelType.HEATING_CLIMATECONTROL_RECEIVER,
                HmIPGroupMemberDefinition.WALLMOUNTED_THERMOSTAT_MEMBER_TYPE));
        heatingLinkDefinition.add(new LinkDefinition(ChannelType.HEATING_CLIMATECONTROL_TRANSCEIVER,
                HmIPGroupMemberDefinition.WALLMOUNTED_THERMOSTAT_MEMBER_TYPE, ChannelType.HEATING_ROOM_TH_RECEIVER,
                HmIPGroupMemberDefinition.RADIATOR_THERMOSTAT_MEMBER_TYPE));
        heatingLinkDefinition.add(new LinkDefinition(ChannelType.HEATING_CLIMATECONTROL_CL_TRANSMITTER,
                HmIPGroupMemberDefinition.WALLMOUNTED_THERMOSTAT_MEMBER_TYPE, ChannelType.HEATING_CLIMATECONTROL_CL_RECEIVER,
                HmIPGroupMemberDefinition.RADIATOR_THERMOSTAT_MEMBER_TYPE));
        // Both the shutter-contact and the rotary-handle source channel types of window sensors
        // link to the same receiver type, once on radiator thermostats and once on wall-mounted
        // thermostats.
        heatingLinkDefinition.add(new LinkDefinition(ChannelType.SHUTTER_CONTACT_TRANSCEIVER,
                HmIPGroupMemberDefinition.SENSOR_WINDOW_MEMBER_TYPE,
                ChannelType.HEATING_SHUTTER_CONTACT_RECEIVER,
                HmIPGroupMemberDefinition.RADIATOR_THERMOSTAT_MEMBER_TYPE));
        heatingLinkDefinition.add(new LinkDefinition(ChannelType.ROTARY_HANDLE_TRANSCEIVER,
                HmIPGroupMemberDefinition.SENSOR_WINDOW_MEMBER_TYPE,
                ChannelType.HEATING_SHUTTER_CONTACT_RECEIVER,
                HmIPGroupMemberDefinition.RADIATOR_THERMOSTAT_MEMBER_TYPE));
        heatingLinkDefinition.add(new LinkDefinition(ChannelType.SHUTTER_CONTACT_TRANSCEIVER,
                HmIPGroupMemberDefinition.SENSOR_WINDOW_MEMBER_TYPE,
                ChannelType.HEATING_SHUTTER_CONTACT_RECEIVER,
                HmIPGroupMemberDefinition.WALLMOUNTED_THERMOSTAT_MEMBER_TYPE));
        heatingLinkDefinition.add(new LinkDefinition(ChannelType.ROTARY_HANDLE_TRANSCEIVER,
                HmIPGroupMemberDefinition.SENSOR_WINDOW_MEMBER_TYPE,
                ChannelType.HEATING_SHUTTER_CONTACT_RECEIVER,
                HmIPGroupMemberDefinition.WALLMOUNTED_THERMOSTAT_MEMBER_TYPE));
        // The seven-argument form adds a boolean, the set of link parameter names and an optional
        // JsonObject of link values, null here.
        heatingLinkDefinition.add(new LinkDefinition(ChannelType.KEY_TRANSCEIVER,
                HmIPGroupMemberDefinition.REMOTE_CONTROL_MEMBER_TYPE, ChannelType.HEATING_KEY_RECEIVER,
                HmIPGroupMemberDefinition.RADIATOR_THERMOSTAT_MEMBER_TYPE, false, rcLinkParameter, null));
        heatingLinkDefinition.add(new LinkDefinition(ChannelType.KEY_TRANSCEIVER,
                HmIPGroupMemberDefinition.REMOTE_CONTROL_MEMBER_TYPE, ChannelType.HEATING_KEY_RECEIVER,
                HmIPGroupMemberDefinition.WALLMOUNTED_THERMOSTAT_MEMBER_TYPE, false, rcLinkParameter, null));
        // Fixed link values for the wth-to-switch link; the time base and time factor entries
        // match the defaults given to the cloned parameters above.
        JsonObject wthSwitchLinkConfiguration = new JsonObject(
                "{\"SHORT_CT_OFF\":\"VALUE_GE_HI\",\"SHORT_CT_OFFDELAY\":\"VALUE_GE_HI\",\"SHORT_CT_ON\":\"VALUE_GE_HI\",\"SHORT_CT_ONDELAY\":\"VALUE_L_LO\",\"SHORT_ON_TIME_BASE\":\"BASE_1_M\",\"SHORT_ON_TIME_FACTOR\":5,\"SHORT_JT_OFF\":\"ON\",\"SHORT_JT_ON\":\"ON\",\"SHORT_JT_OFFDELAY\":\"ON\",\"SHORT_JT_ONDELAY\":\"OFF\"}");
        heatingLinkDefinition.add(new LinkDefinition(ChannelType.HEATING_CLIMATECONTROL_SWITCH_TRANSMITTER,
                HmIPGroupMemberDefinition.WALLMOUNTED_THERMOSTAT_MEMBER_TYPE,
                ChannelType.SWITCH_VIRTUAL_RECEIVER, HmIPGroupMemberDefinition.SWITCH_MEMBER_TYPE,
                false, switchLinkParameter, wthSwitchLinkConfiguration));
        // The same falLinkParameter set is used for links to the two floor heating receiver
        // channel types.
        heatingLinkDefinition.add(new LinkDefinition(ChannelType.CLIMATECONTROL_FLOOR_TRANSMITTER,
                HmIPGroupMemberDefinition.WALLMOUNTED_THERMOSTAT_MEMBER_TYPE,
                ChannelType.CLIMATECONTROL_FLOOR_TRANSCEIVER, HmIPGroupMemberDefinition.FLOOR_HEATING_MEMBER_TYPE, false,
                falLinkParameter, null));
        heatingLinkDefinition.add(new LinkDefinition(ChannelType.CLIMATECONTROL_FLOOR_TRANSMITTER,
                HmIPGroupMemberDefinition.WALLMOUNTED_THERMOSTAT_MEMBER_TYPE,
                ChannelType.CLIMATECONTROL_FLOOR_PUMP_TRANSCEIVER,
                HmIPGroupMemberDefinition.FLOOR_HEATING_MEMBER_TYPE, false,
                falLinkParameter, null));

        // Combines the seven group channels, the device configuration, the shared version
        // constant, the type string and the link definitions.
        HmIPGroupDeviceDescription heatingDeviceDescription = new HmIPGroupDeviceDescription(channelDescriptions,
                deviceConfigurationDescription, HMIP_HEATING_GROUP_VERSION, HMIP_HEATING_GROUP_TYPE,
                new HmIPGroupLinkDefinition(heatingLinkDefinition));

        // Stored under heatingGroupType, the same object that was set on the group definition.
        this.hmipGroupVirtualDeviceDescriptions.put(heatingGroupType, heatingDeviceDescription);
    }

    /**
     * Copies every attribute of the parameter except the default, which is replaced by newDefault.
     * If the constructor throws NoSuchTypeConverterException, the original parameter is returned
     * unchanged, so its old default stays in effect.
     */
    private ConfigurationParameter clone(ConfigurationParameter parameter, Object newDefault) {
        ConfigurationParameter clone;

        try {
            clone = new ConfigurationParameter(parameter.getName(), parameter.getLogicalType(),
                    parameter.getPhysicalType(), parameter.getIoOperations(), parameter.getTypeConverter(),
                    parameter.getListNumber(), parameter.getIndexByte(), parameter.getIndexBit(),
                    parameter.getLengthByte(), parameter.getLengthBit(), newDefault, parameter.getMinValue(),
                    parameter.getMaxValue());
        } catch (NoSuchTypeConverterException e) {
            clone = parameter;
        }

        return clone;
    }

    /**
     * Merges the configuration parameters of all given channels into one description keyed by name
     * and skips ignored names. For duplicates the last channel wins: with channels (A, B) both
     * holding X, B's X is kept.
     */
    private ConfigurationDescription getMergedConfigurationDescription(Set<String> ignoredParameter,
            HmIPGroupChannelDescription... channelDescriptions) {
        HashMap<String, ConfigurationParameter> configurationParameters = new HashMap<>();

        for (HmIPGroupChannelDescription channelDescription : channelDescriptions) {
            for (ConfigurationParameter configurationParameter : channelDescription.getConfigurationDescription()
                    .getParameters()) {
                if (!ignoredParameter.contains(configurationParameter.getName())) {
                    configurationParameters.put(configurationParameter.getName(), configurationParameter);
                }
            }
        }

        ConfigurationDescription configurationDescription = new ConfigurationDescription(configurationParameters);
        return configurationDescription;
    }

    /**
     * Same merge for state parameters: parameters are keyed by name, ignored names are skipped,
     * and the last channel wins on duplicates.
     */
    private StateDescription getMergedStateDescription(Set<String> ignoredParameter,
            HmIPGroupChannelDescription... channelDescriptions) {
        HashMap<String, StateParameter> stateParameters = new HashMap<>();

        for (HmIPGroupChannelDescription channelDescription : channelDescriptions) {
            for (StateParameter stateParameter : channelDescription.getStateDescription().getParameters()) {
                if (!ignoredParameter.contains(stateParameter.getName())) {
                    stateParameters.put(stateParameter.getName(), stateParameter);
                }
            }
        }

        StateDescription stateDescription = new StateDescription(stateParameters);
        return stateDescription;
    }

    /**
     * Looks up a device type through getDeviceTypeByVersion with the fixed argument 16777215. It
     * takes the channel at sourceChannelIndex by list position, so an index out of range makes
     * List.get throw. The group channel reuses that channel's type, configuration and state but
     * gets targetChannelIndex as its index.
     */
    private HmIPGroupChannelDescription getChannelDescriptionFromHmIPDevice(
            ShareableDeviceTypeList shareableDeviceTypeList, int sourceChannelIndex, int targetChannelIndex) {
        DeviceType latestDescription = shareableDeviceTypeList.getDeviceTypeByVersion(16777215);
        ChannelDescription sourceChannelDescription = latestDescription.getDeviceDescription()
                .getChannelDescriptionList().get(sourceChannelIndex);
        HmIPGroupChannelDescription channelDescription = new HmIPGroupChannelDescription(
                sourceChannelDescription.getChannelTypeDescription().getChannelType(),
                sourceChannelDescription.getChannelTypeDescription().getConfigurationDescription(),
                sourceChannelDescription.getChannelTypeDescription().getStateDescription(), targetChannelIndex);
        return channelDescription;
    }

    /**
     * Uses the same device-type lookup and list-position access as the helper above, but returns
     * only the channel type's link configuration description.
     */
    private ConfigurationDescription getChannelLinkConfigurationDescriptionFromHmIPDevice(
            ShareableDeviceTypeList shareableDeviceTypeList, int sourceChannelIndex) {
        DeviceType latestDescription = shareableDeviceTypeList.getDeviceTypeByVersion(16777215);
        ChannelDescription sourceChannelDescription = latestDescription.getDeviceDescription()
                .getChannelDescriptionList().get(sourceChannelIndex);
        return sourceChannelDescription.getChannelTypeDescription().getLinkConfigurationDescription();
    }

    /**
     * Returns a new list on each call, so a caller changing it does not touch the internal map.
     */
    @Override
    public List<GroupType> getAllPossibleGroupTypes() {
        List<GroupType> groupTypes = new ArrayList<>();

        groupTypes.addAll(this.hmipGroupDefinitions.keySet());

        return groupTypes;
    }

    /**
     * Also builds a fresh list, here from the map values.
     */
    @Override
    public List<GroupDefinition> getAllGroupDefinitions() {
        List<GroupDefinition> groupDefinitions = new ArrayList<>();

        groupDefinitions.addAll(this.hmipGroupDefinitions.values());

        return groupDefinitions;
    }

    /**
     * Returns null for any group type that was not registered in the constructor.
     */
    public HmIPGroupDeviceDescription getGroupDeviceDescription(GroupType type) {
        return this.hmipGroupVirtualDeviceDescriptions.get(type);
    }
}
