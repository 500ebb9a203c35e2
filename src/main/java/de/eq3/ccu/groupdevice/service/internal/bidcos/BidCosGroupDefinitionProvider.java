/*
 * Builds a fixed registry of BidCos group types in its constructor and serves it in two forms.
 * GroupDefinitions with their allowed member types go to the group library, and
 * BidCosGroupDefinitions with virtual channels and parameter mappings go to the virtual devices.
 * Both forms share the same GroupType object, and nothing is added after construction.
 */
package de.eq3.ccu.groupdevice.service.internal.bidcos;

import de.eq3.ccu.groupdevice.service.IBidCosGroupDefinitionProvider;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosParameterMapping;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelStatusParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualDeviceDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.MemberType;
import de.eq3.lib.groupadministration.AllowedGroupMemberTypeDefinition;
import de.eq3.lib.groupadministration.GroupDefinition;
import de.eq3.lib.groupadministration.GroupMemberType;
import de.eq3.lib.groupadministration.GroupType;
import de.eq3.lib.groupadministration.IGroupDefinitionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The BidCos group types of the CCU: the HomeMatic heating group of HM-CC-RT-DN radiator thermostats. Its virtual
 * device (HM-CC-VG-1) has the maintenance channel 0 and the climate control channel 1, whose values map to channel 4
 * and whose configuration maps to channel 0 of each thermostat.
 */
public class BidCosGroupDefinitionProvider implements IBidCosGroupDefinitionProvider, IGroupDefinitionProvider {
    private static final String HEATING_GROUP = "HomeMatic.heating";
    private static final String HEATING_GROUP_LABEL = "HomeMatic-Heizungssteuerung";
    private static final String RADIATOR_THERMOSTAT = "HM-CC-RT-DN";

    /**
     * Each list holds one entry for the heating type; the two entries are linked only by sharing
     * the same GroupType object.
     */
    private final List<BidCosGroupDefinition> bidCosGroupDefinitions = new ArrayList<>();
    private final List<GroupDefinition> groupDefinitions = new ArrayList<>();

    public BidCosGroupDefinitionProvider() {
        GroupType heatingGroupType = new GroupType(HEATING_GROUP, HEATING_GROUP_LABEL);
        heatingGroupType.setVersion(1);
        AllowedGroupMemberTypeDefinition thermostats = new AllowedGroupMemberTypeDefinition();
        thermostats.setGroupMemberType(new GroupMemberType(RADIATOR_THERMOSTAT));
        // At most eight thermostats may join one heating group.
        thermostats.setMaxCount(8);
        GroupDefinition heatingGroupDefinition = new GroupDefinition();
        heatingGroupDefinition.setGroupType(heatingGroupType);
        heatingGroupDefinition.setAllowedGroupMemberTypeDefinitions(new ArrayList<>(Collections.singletonList(thermostats)));
        groupDefinitions.add(heatingGroupDefinition);

        List<BidCosVirtualChannelParameter> config = new ArrayList<>();
        // Configuration parameters go to channel 0 of the thermostat under the same name; comfort
        // ranges from 5.0 to 30.5 °C with 21.0 as default, and the value after the unit sets the
        // tab order.
        config.add(new BidCosVirtualChannelParameter("TEMPERATURE_COMFORT", "FLOAT", 7, 5.0, 30.5, 21.0, "°C", 0, null,
                new ArrayList<>(), mapping(0, "TEMPERATURE_COMFORT")));
        config.add(new BidCosVirtualChannelParameter("TEMPERATURE_LOWERING", "FLOAT", 7, 5.0, 30.5, 17.0, "°C", 1, null,
                new ArrayList<>(), mapping(0, "TEMPERATURE_LOWERING")));
        List<BidCosVirtualChannelStatusParameter> values = new ArrayList<>();
        // Status parameters pass through status(), which maps each one to channel 4 of the
        // thermostat under its own name.
        values.add(status("ACTUAL_TEMPERATURE", "FLOAT", 5, -10.0, 56.0, 0.0, "°C", 0, null));
        values.add(status("SET_TEMPERATURE", "FLOAT", 7, 4.5, 30.5, 20.0, "°C", 1, null));
        // The range 0 to 3 matches the four entries of the value list.
        values.add(status("CONTROL_MODE", "ENUM", 5, 0, 3, 0, "", 2,
                Arrays.asList("AUTO-MODE", "MANU-MODE", "PARTY-MODE", "BOOST-MODE")));
        values.add(status("AUTO_MODE", "ACTION", 2, false, true, false, "", 3, null));
        values.add(status("MANU_MODE", "FLOAT", 2, 4.5, 30.5, 20.0, "°C", 4, null));
        values.add(status("BOOST_MODE", "ACTION", 2, false, true, false, "", 5, null));

        List<BidCosVirtualChannelDefinition> channels = new ArrayList<>();
        // The maintenance channel has no parameters, so it contributes nothing when member
        // paramsets are derived.
        channels.add(new BidCosVirtualChannelDefinition(0, "MAINTENANCE", new ArrayList<>(), new ArrayList<>()));
        channels.add(new BidCosVirtualChannelDefinition(1, "CLIMATECONTROL_RT_TRANSCEIVER", config, values));
        // The virtual device itself gets no parameters, and the empty maps mean no link role of
        // any member type is left out.
        bidCosGroupDefinitions.add(new BidCosGroupDefinition(heatingGroupType,
                new BidCosVirtualDeviceDefinition("HM-CC-VG-1", new ArrayList<>(), new ArrayList<>()), channels, new HashMap<>(), new HashMap<>()));
    }

    private static BidCosVirtualChannelStatusParameter status(String name, String type, int operations, Object min, Object max,
            Object defaultValue, String unit, int tabOrder, List<String> valueList) {
        // The argument after the tab order is always null here, and a null value list becomes an
        // empty one.
        return new BidCosVirtualChannelStatusParameter(name, type, operations, min, max, defaultValue, unit, tabOrder, null,
                valueList == null ? new ArrayList<>() : valueList, mapping(4, name));
    }

    /**
     * Every mapping targets the RADIATOR_THERMOSTAT type, the only member type the heating group
     * allows.
     */
    private static List<BidCosParameterMapping> mapping(int channel, String parameterName) {
        return Collections.singletonList(new BidCosParameterMapping(new MemberType(RADIATOR_THERMOSTAT), channel, parameterName));
    }

    @Override
    public List<BidCosGroupDefinition> getAllBidCosGroupDefinitions() {
        // Returns a new list on each call, so callers cannot add or remove registry entries,
        // though the definitions themselves are shared.
        return new ArrayList<>(bidCosGroupDefinitions);
    }

    @Override
    public List<GroupType> getAllPossibleGroupTypes() {
        // Collects the type of each group definition in list order, which here is only the heating
        // type.
        List<GroupType> groupTypes = new ArrayList<>();
        for (GroupDefinition groupDefinition : groupDefinitions) {
            groupTypes.add(groupDefinition.getGroupType());
        }
        return groupTypes;
    }

    @Override
    public List<GroupDefinition> getAllGroupDefinitions() {
        return new ArrayList<>(groupDefinitions);
    }
}
