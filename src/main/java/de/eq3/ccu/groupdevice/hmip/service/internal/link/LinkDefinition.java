/*
 * Holds, in final fields, one link between a source and a target channel type, each tied to a
 * group member type, plus a self-link flag, an optional collection of dynamically configured
 * parameter names and an optional default JSON configuration.
 */
package de.eq3.ccu.groupdevice.hmip.service.internal.link;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.lib.groupadministration.GroupMemberType;

import io.vertx.core.json.JsonObject;

import java.util.Collection;

public class LinkDefinition {

    private final ChannelType sourceChannelType;
    private final GroupMemberType sourceGroupMemberType;
    private final ChannelType targetChannelType;
    private final GroupMemberType targetGroupMemberType;
    private final boolean selfLink;
    /**
     * May be null; the getter returns it as stored, so callers must handle null as well as an
     * empty collection.
     */
    private final Collection<String> dynamicConfiguredParameter;
    private final JsonObject defaultConfiguration;

    public LinkDefinition(ChannelType sourceChannelType, GroupMemberType sourceGroupMemberType, ChannelType targetChannelType,
            GroupMemberType targetGroupMemberType) {
        // The short form makes a non-self link with no dynamic parameters and no default
        // configuration, so isDynamicConfiguredLink is false and getDefaultConfiguration returns
        // null.
        this(sourceChannelType, sourceGroupMemberType, targetChannelType, targetGroupMemberType, false, null, null);
    }

    public LinkDefinition(ChannelType sourceChannelType, GroupMemberType sourceGroupMemberType, ChannelType targetChannelType,
            GroupMemberType targetGroupMemberType, boolean selfLink, Collection<String> dynamicConfiguredParameter, JsonObject defaultConfiguration) {
        this.sourceChannelType = sourceChannelType;
        this.sourceGroupMemberType = sourceGroupMemberType;
        this.targetChannelType = targetChannelType;
        this.targetGroupMemberType = targetGroupMemberType;
        this.selfLink = selfLink;
        this.dynamicConfiguredParameter = dynamicConfiguredParameter;
        this.defaultConfiguration = defaultConfiguration;
    }

    public ChannelType getSourceChannelType() {
        return sourceChannelType;
    }

    public GroupMemberType getSourceGroupMemberType() {
        return sourceGroupMemberType;
    }

    public ChannelType getTargetChannelType() {
        return targetChannelType;
    }

    public GroupMemberType getTargetGroupMemberType() {
        return targetGroupMemberType;
    }

    public boolean isSelfLink() {
        return selfLink;
    }

    public boolean isDynamicConfiguredLink() {
        // Null and empty collections both count as not dynamic; one or more names make the link
        // dynamic, which the group's dynamic-link filter relies on.
        return (this.dynamicConfiguredParameter != null && this.dynamicConfiguredParameter.size() > 0);
    }

    public Collection<String> getDynamicConfiguredParameter() {
        return dynamicConfiguredParameter;
    }

    public JsonObject getDefaultConfiguration() {
        return defaultConfiguration;
    }
}
