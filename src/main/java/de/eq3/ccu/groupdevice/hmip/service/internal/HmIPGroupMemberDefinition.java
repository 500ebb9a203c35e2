/*
 * Defines the member types a heating group can hold and builds the list of how many members of
 * each type one group may contain. The provider in the same package gives every member it creates
 * one of these type constants.
 */
package de.eq3.ccu.groupdevice.hmip.service.internal;

import de.eq3.lib.groupadministration.AllowedGroupMemberTypeDefinition;
import de.eq3.lib.groupadministration.GroupMemberType;

import java.util.ArrayList;
import java.util.List;

/**
 * Definitions of the HmIP group member types and their allowed counts
 *
 */
public class HmIPGroupMemberDefinition {

    /**
     * These shared instances are handed to each GroupMember the provider creates, rather than new
     * type objects being built per member.
     */
    public static final GroupMemberType WALLMOUNTED_THERMOSTAT_MEMBER_TYPE = new GroupMemberType("WALLMOUNTED_THERMOSTAT");
    public static final GroupMemberType RADIATOR_THERMOSTAT_MEMBER_TYPE = new GroupMemberType("RADIATOR_THERMOSTAT");
    public static final GroupMemberType SENSOR_WINDOW_MEMBER_TYPE = new GroupMemberType("SENSOR_WINDOW");
    public static final GroupMemberType SWITCH_MEMBER_TYPE = new GroupMemberType("SWITCH_ACTUATOR");
    public static final GroupMemberType REMOTE_CONTROL_MEMBER_TYPE = new GroupMemberType("REMOTE_CONTROL");
    public static final GroupMemberType FLOOR_HEATING_MEMBER_TYPE = new GroupMemberType("FLOOR_HEATING");

    /**
     * Builds a fresh list on every call, so a caller may change it without affecting later
     * results. It holds one definition per type, in declaration order. The limits are one
     * wall-mounted thermostat, ten floor heating members, and eight each for radiator thermostats,
     * window sensors, switches and remote controls.
     */
    public static List<AllowedGroupMemberTypeDefinition> getHeatingGroupAllowedGroupMemberTypes() {
        List<AllowedGroupMemberTypeDefinition> allowedGroupMemberTypeDefinitions = new ArrayList<>();
        AllowedGroupMemberTypeDefinition wth = new AllowedGroupMemberTypeDefinition();
        wth.setGroupMemberType(WALLMOUNTED_THERMOSTAT_MEMBER_TYPE);
        wth.setMaxCount(1);
        allowedGroupMemberTypeDefinitions.add(wth);
        AllowedGroupMemberTypeDefinition trv = new AllowedGroupMemberTypeDefinition();
        trv.setGroupMemberType(RADIATOR_THERMOSTAT_MEMBER_TYPE);
        trv.setMaxCount(8);
        allowedGroupMemberTypeDefinitions.add(trv);
        AllowedGroupMemberTypeDefinition swd = new AllowedGroupMemberTypeDefinition();
        swd.setGroupMemberType(SENSOR_WINDOW_MEMBER_TYPE);
        swd.setMaxCount(8);
        allowedGroupMemberTypeDefinitions.add(swd);
        AllowedGroupMemberTypeDefinition sw = new AllowedGroupMemberTypeDefinition();
        sw.setGroupMemberType(SWITCH_MEMBER_TYPE);
        sw.setMaxCount(8);
        allowedGroupMemberTypeDefinitions.add(sw);
        AllowedGroupMemberTypeDefinition rc = new AllowedGroupMemberTypeDefinition();
        rc.setGroupMemberType(REMOTE_CONTROL_MEMBER_TYPE);
        rc.setMaxCount(8);
        allowedGroupMemberTypeDefinitions.add(rc);
        AllowedGroupMemberTypeDefinition fal = new AllowedGroupMemberTypeDefinition();
        fal.setGroupMemberType(FLOOR_HEATING_MEMBER_TYPE);
        fal.setMaxCount(10);
        allowedGroupMemberTypeDefinitions.add(fal);
        return allowedGroupMemberTypeDefinitions;
    }


}
