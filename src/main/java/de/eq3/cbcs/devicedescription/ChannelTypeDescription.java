/*
 * Builds the view of one channel type and version as a device uses it. The constructor reads the
 * definition keys from the state, configuration and link singletons and lets the device's deviant
 * keys override them in resolve. It looks each key up in the parameter factory tables, then reads
 * the link role and link types from the link singleton. The singletons must be filled before
 * construction: for a key they lack, only the deviant parameters are used, the role is NONE and
 * there are no link types. Apart from maxLinksHint, nothing changes after construction.
 */
package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeDefinitionsConfiguration;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeDefinitionsLinks;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeDefinitionsState;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.ConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.StateParameterFactory;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A channel type in a given definition version, as a device uses it: the channel type definition's state,
 * configuration and link parameters (read by the ChannelTypeReader), with the device's deviant parameters in
 * place of the definition's ones of the same name, resolved through the parameter factories.
 */
public class ChannelTypeDescription {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ChannelTypeDescription.class);

    private final ChannelType channelType;
    private final String channelTypeVersion;
    private final ConfigurationDescription configurationDescription;
    private final StateDescription stateDescription;
    private final ConfigurationDescription linkConfigurationDescription;
    private final LinkRole linkRole;
    private final List<LinkType> linkTypes;
    /**
     * The only mutable field; it is set after construction and read only by toString.
     */
    private String maxLinksHint;

    public ChannelTypeDescription(ChannelType channelType, String channelTypeVersion,
        List<ParameterMapKey> deviantConfigurationParameters, List<ParameterMapKey> deviantStateParameters,
        List<ParameterMapKey> deviantLinkConfigurationParameters) {

        this.channelType = channelType;
        this.channelTypeVersion = channelTypeVersion;
        // Every lookup below uses this key, built from the enum constant's name and the version
        // string.
        ChannelTypeMapKey key = new ChannelTypeMapKey(channelType.name(), channelTypeVersion);

        // Fetched once and used for both the configuration and the link parameters, so link keys
        // are looked up among configuration parameters.
        HashMap<ParameterMapKey, ConfigurationParameter> configurationParameters = ConfigurationParameterFactory
            .getConfigurationParameterList();
        this.configurationDescription = new ConfigurationDescription(resolve(key, "configuration",
            ChannelTypeDefinitionsConfiguration.get().getParameterKeys(key), deviantConfigurationParameters,
            configurationParameters));
        this.stateDescription = new StateDescription(resolve(key, "state",
            ChannelTypeDefinitionsState.get().getParameterKeys(key), deviantStateParameters,
            StateParameterFactory.getStateParameterList()));
        this.linkConfigurationDescription = new ConfigurationDescription(resolve(key, "link",
            ChannelTypeDefinitionsLinks.get().getLinkConfiguration(key), deviantLinkConfigurationParameters,
            configurationParameters));

        // A null role means the link singleton has no entry for the key, which is reported as a
        // missing definition; the role then falls back to NONE.
        String role = ChannelTypeDefinitionsLinks.get().getLinkRole(key);
        if (role == null) {
            logger.warn("SYSTEM: no channel type definition for {}", key);
        }
        this.linkRole = parseLinkRole(key, role);

        this.linkTypes = new ArrayList<>();
        // Each name is trimmed and then matched case-sensitively: " SWITCH" gives SWITCH, while
        // "switch" is logged and skipped. A null list leaves linkTypes empty.
        List<String> linkTypeNames = ChannelTypeDefinitionsLinks.get().getLinkTypes(key);
        if (linkTypeNames != null) {
            for (String linkTypeName : linkTypeNames) {
                try {
                    this.linkTypes.add(LinkType.valueOf(linkTypeName.trim()));
                } catch (IllegalArgumentException e) {
                    logger.warn("SYSTEM: unknown link type {} in channel type {}", linkTypeName, key);
                }
            }
        }
    }

    /**
     * Null or blank text gives NONE without a warning of its own. Other text is trimmed and
     * upper-cased, so "sender " gives SENDER; an unknown name is logged and also gives NONE.
     */
    private static LinkRole parseLinkRole(ChannelTypeMapKey key, String role) {
        if (role == null || role.trim().isEmpty()) {
            return LinkRole.NONE;
        }
        try {
            return LinkRole.valueOf(role.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            logger.warn("SYSTEM: unknown link role {} in channel type {}", role, key);
            return LinkRole.NONE;
        }
    }

    /**
     * Joins the definition's parameter keys with the device's deviant keys (a deviant key replaces the definition's
     * key with the same parameter id) and looks the parameters up by key.
     */
    private static <T extends AbstractParameter> Map<String, T> resolve(ChannelTypeMapKey channelTypeKey,
        String kind, List<ParameterMapKey> definitionKeys, List<ParameterMapKey> deviantKeys,
        Map<ParameterMapKey, T> parameters) {

        // Keyed by parameter id in insertion order; a later put for the same id replaces the key
        // but keeps its place. Example, with the letter as the id: definition keys A1, B1 and
        // deviant keys B2, C1 give A1, B2, C1.
        Map<String, ParameterMapKey> keysById = new LinkedHashMap<>();
        if (definitionKeys != null) {
            for (ParameterMapKey parameterKey : definitionKeys) {
                keysById.put(parameterKey.getParameterID(), parameterKey);
            }
        }
        if (deviantKeys != null) {
            for (ParameterMapKey parameterKey : deviantKeys) {
                keysById.put(parameterKey.getParameterID(), parameterKey);
            }
        }

        Map<String, T> result = new LinkedHashMap<>();
        for (ParameterMapKey parameterKey : keysById.values()) {
            // The lookup uses the whole key, not the id alone. A key missing from the table is
            // logged and left out, so the result may be empty.
            T parameter = parameters.get(parameterKey);
            if (parameter == null) {
                logger.warn("SYSTEM: unknown {} parameter {} in channel type {}", kind, parameterKey, channelTypeKey);
            } else {
                // The result is keyed by the parameter's name rather than its id; when two
                // parameters share a name, the later one is kept.
                result.put(parameter.getName(), parameter);
            }
        }
        return result;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public ConfigurationDescription getConfigurationDescription() {
        return configurationDescription;
    }

    public StateDescription getStateDescription() {
        return stateDescription;
    }

    public ConfigurationDescription getLinkConfigurationDescription() {
        return linkConfigurationDescription;
    }

    public LinkRole getLinkRole() {
        return linkRole;
    }

    public List<LinkType> getLinkTypes() {
        // Returns the internal list itself, so changes made by a caller show up here.
        return linkTypes;
    }

    public void setMaxLinksHint(String maxLinksHint) {
        this.maxLinksHint = maxLinksHint;
    }

    @Override
    public String toString() {
        return "ChannelTypeDescription [channelType=" + channelType + ", version=" + channelTypeVersion + ", linkRole="
            + linkRole + ", maxLinksHint=" + maxLinksHint + "]";
    }
}
