/*
 * Builds a catalogue of channel types by parsing channel type XML documents from a fixed list of
 * classpath resources and, if a directory is configured, from every file in it whose name starts
 * with channel_type_. For each channel type and version it collects the state parameters,
 * configuration parameters, link types, link role and link configuration parameters.
 * loadChannelTypeDefinitions is the entry point: it resets five instance maps, then
 * parseChannelTypeDefinitions walks each document with XPath, fills the maps and hands them to the
 * ChannelTypeDefinitionsState, ChannelTypeDefinitionsConfiguration and ChannelTypeDefinitionsLinks
 * singletons. Parameters under generated_parameter elements come from factory classes named in the
 * XML, created by reflection and given typed values read from the element's children.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.FatalDeploymentException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds per-instance working maps that are rebuilt on every load, so one reader can be used again;
 * the results outlive the reader only through the singletons it fills at the end of parsing.
 */
public class ChannelTypeReader {

    /* Logger */
    private IEQ3Logger logger = EQ3LoggerFactory.getLogger(ChannelTypeReader.class);

    /**
     * State parameter keys per channel type and version. A key is present only if its document has
     * at least one state parameter or state generated_parameter element; otherwise there is no
     * entry at all, not an empty list.
     */
    private HashMap<ChannelTypeMapKey, ArrayList<ParameterMapKey>> channelTypeDefinitionsState;

    /**
     * Configuration parameter keys per channel type and version, made from plain configuration
     * parameters followed by any keys returned by generated configuration parameter factories.
     */
    private HashMap<ChannelTypeMapKey, ArrayList<ParameterMapKey>> channelTypeDefinitionsConfiguration;

    /**
     * Link type names per channel type and version, taken as the raw text of each link type
     * element, with no subtype.
     */
    private HashMap<ChannelTypeMapKey, ArrayList<String>> channelTypeDefinitionsLinkTypes;

    /**
     * Link configuration parameter keys per channel type and version, filled only for documents
     * with at least one link configuration parameter element.
     */
    private HashMap<ChannelTypeMapKey, ArrayList<ParameterMapKey>> channelTypeDefinitionsLinkConfiguration;

    /**
     * Link role per channel type and version. Every parsed document gets an entry here, so this
     * map also records which keys have already been seen and is the one used to detect duplicate
     * definitions.
     */
    private HashMap<ChannelTypeMapKey, String> channelTypeDefinitionsLinkRoles;

    /**
     * Optional directory with extra channel type files; while null or empty, only the built-in
     * classpath resources are read.
     */
    String pathDeviceDescriptions = null; // all device descriptions files

    /**
     * Constructs a {@link ChannelTypeReader} object.
     */
    public ChannelTypeReader() {
        // empty constructor
    }

    /**
     * Constructs a {@link ChannelTypeReader} from the specfified location in the Filesystem.
     *
     * @param pathDeviceDescriptions Directory path for all device descriptions.
     */
    public ChannelTypeReader(String pathDeviceDescriptions) {
        // The path is only stored here; whether it exists and is a directory is checked later,
        // while the files are being loaded.
        this.pathDeviceDescriptions = pathDeviceDescriptions;
    }

    /**
     * Reads a parameter map key from an XML parameter node.
     *
     * @param parameterNode The node to read the parameter from.
     * @return The parameter map key.
     */
    public static ParameterMapKey getParameterMapKeyFromNode(Node parameterNode) {
        Node subtypeNode = parameterNode.getAttributes().getNamedItem("subtype");
        // The parameter ID is the value of the first child node, so the element must have a text
        // child as its first node for this to work.
        String parameterID = parameterNode.getFirstChild().getNodeValue();
        // Parameters declared without a subtype attribute all share the subtype "default", so two
        // such entries with the same text produce equal IDs.
        String subtypeID = "default";
        if (subtypeNode != null) {
            subtypeID = subtypeNode.getNodeValue();
        }
        return (new ParameterMapKey(parameterID, subtypeID));
    }

    /**
     * Loads all Channel Type Definitions
     */
    public void loadChannelTypeDefinitions() {
        try {
            // All five maps are replaced before parsing, so a second call starts empty instead of
            // merging with the previous load and reporting every earlier type as a duplicate.
            this.channelTypeDefinitionsState = new HashMap<>();
            this.channelTypeDefinitionsConfiguration = new HashMap<>();
            this.channelTypeDefinitionsLinkTypes = new HashMap<>();
            this.channelTypeDefinitionsLinkConfiguration = new HashMap<>();
            this.channelTypeDefinitionsLinkRoles = new HashMap<>();

            // The singletons are updated only at the end of this call. If it throws part way
            // through, they keep whatever they held before.
            parseChannelTypeDefinitions();
        } catch (Exception e) {
            // Every failure is logged here. Only FatalDeploymentException, such as a duplicate
            // channel type, is passed to the caller; parser, XPath and IO errors end the load
            // without notice beyond the log entry.
            logger.error("SYSTEM: error during initialization of channel types", e);
            if (e instanceof FatalDeploymentException) {
                throw (FatalDeploymentException) e;
            }
        }
    }

    /**
     * Parses all single XML channel Type definitions an adds the defined parameter to all singleton maps
     *
     * @throws Exception
     */
    private void parseChannelTypeDefinitions() throws Exception {
        // Channel Type Definitions
        List<Document> channelTypeDefinitions = loadChannelTypeDefinitionFiles();

        // One XPath object is used for every document. All expressions are absolute from the
        // channel root element, so each document is expected to have channel as its root.
        XPath xPath = XPathFactory.newInstance().newXPath();

        // These attributes on the root element form the map key. Both must be present, because
        // their node values are read without a null check.
        String xPathExpressionChannelType = "/channel/@type";
        String xPathExpressionChannelTypeVersion = "/channel/@typeversion";
        String xPathExpressionLinkTypes = "/channel/link/type";
        String xPathExpressionLinkRole = "/channel/link/@role";
        String xPathExpressionLinkConfiguration = "/channel/link/configuration/parameter";
        String xPathExpressionStateParameter = "/channel/state/parameter";
        String xPathExpressionConfigurationParameter = "/channel/configuration/parameter";
        String xPathExpressionGeneratedConfigurationParameter = "/channel/configuration/generated_parameter";
        String xPathExpressionGeneratedStateParameter = "/channel/state/generated_parameter";

        // Each document gets fresh lists, so parameters never leak from one channel type into
        // another.
        for (Document doc : channelTypeDefinitions) {

            ArrayList<ParameterMapKey> stateParameter = new ArrayList<>();
            ArrayList<ParameterMapKey> configurationParameter = new ArrayList<>();
            ArrayList<String> linkTypes = new ArrayList<>();
            ArrayList<ParameterMapKey> linkConfiguration = new ArrayList<>();

            // Evaluating as NODE returns the first match only, or null when the attribute is
            // absent.
            Node channelType = (Node) xPath.compile(xPathExpressionChannelType).evaluate(doc, XPathConstants.NODE);
            Node channelTypeVersion = (Node) xPath.compile(xPathExpressionChannelTypeVersion).evaluate(doc,
                    XPathConstants.NODE);
            ChannelTypeMapKey channelTypeKey = new ChannelTypeMapKey(channelType.getNodeValue(),
                    channelTypeVersion.getNodeValue());

            // read link role
            Node linkRole = (Node) xPath.compile(xPathExpressionLinkRole).evaluate(doc, XPathConstants.NODE);
            // Because the link role map gets an entry for every document, finding the key here
            // means an earlier document, built-in or from the directory, already defined the same
            // type and version pair. The exception stops the whole load, and
            // loadChannelTypeDefinitions rethrows it.
            if (this.channelTypeDefinitionsLinkRoles.containsKey(channelTypeKey)) {
                throw new FatalDeploymentException(
                        "SYSTEM: duplicates channel definition with type: " + channelTypeKey.getChannelTypeName()
                                + " and version: " + channelTypeKey.getChannelTypeVersion());
            }
            this.channelTypeDefinitionsLinkRoles.put(channelTypeKey, linkRole.getNodeValue());

            // read CBCS parameter (state, configuration, link types, link configuration)
            NodeList stateParameterNodes = (NodeList) xPath.compile(xPathExpressionStateParameter).evaluate(doc,
                    XPathConstants.NODESET);
            NodeList configurationParameterNodes = (NodeList) xPath.compile(xPathExpressionConfigurationParameter)
                    .evaluate(doc, XPathConstants.NODESET);
            NodeList linkTypeNodes = (NodeList) xPath.compile(xPathExpressionLinkTypes).evaluate(doc,
                    XPathConstants.NODESET);
            NodeList linkConfigurationNodes = (NodeList) xPath.compile(xPathExpressionLinkConfiguration).evaluate(doc,
                    XPathConstants.NODESET);

            // read generated parameters for configuration and state parameter
            NodeList generatedConfigurationParameterNodes = (NodeList) xPath
                    .compile(xPathExpressionGeneratedConfigurationParameter).evaluate(doc, XPathConstants.NODESET);
            NodeList generatedStateParameterNodes = (NodeList) xPath.compile(xPathExpressionGeneratedStateParameter)
                    .evaluate(doc, XPathConstants.NODESET);

            // The map entry is created only when there is something to add, which keeps channel
            // types without state parameters out of the state map.
            if (stateParameterNodes.getLength() > 0) {
                for (int i = 0; i < stateParameterNodes.getLength(); i++) {
                    Node node = stateParameterNodes.item(i);
                    stateParameter.add(getParameterMapKeyFromNode(node));
                }
                // The list object put here is the same one the generated block below appends to,
                // so both blocks add to a single entry. For example, two plain state parameters
                // and a factory yielding three keys give one list of five keys.
                this.channelTypeDefinitionsState.put(channelTypeKey, stateParameter);
            }
            // Generated keys come after the plain ones. Their order within one factory result
            // follows the key order of the returned HashMap, so it is not fixed.
            if (generatedStateParameterNodes.getLength() > 0) {
                for (int i = 0; i < generatedStateParameterNodes.getLength(); i++) {
                    HashMap<ParameterMapKey, ConfigurationParameter> map = parseGeneratedParamNode(
                            generatedStateParameterNodes.item(i));
                    stateParameter.addAll(map.keySet());
                }
                // Putting the same list again is needed when the document has generated but no
                // plain state parameters; otherwise the key would never be added. An entry is
                // created even if every factory returns an empty map.
                this.channelTypeDefinitionsState.put(channelTypeKey, stateParameter);
            }
            // Same pattern as the state parameters: plain keys first, then generated keys, with
            // one shared list stored under the channel type key.
            if (configurationParameterNodes.getLength() > 0) {
                for (int i = 0; i < configurationParameterNodes.getLength(); i++) {
                    Node node = configurationParameterNodes.item(i);
                    configurationParameter.add(getParameterMapKeyFromNode(node));
                }
                this.channelTypeDefinitionsConfiguration.put(channelTypeKey, configurationParameter);
            }
            if (generatedConfigurationParameterNodes.getLength() > 0) {
                for (int i = 0; i < generatedConfigurationParameterNodes.getLength(); i++) {
                    // A failing or missing factory yields an empty map, so a broken
                    // generated_parameter adds nothing and does not stop parsing.
                    HashMap<ParameterMapKey, ConfigurationParameter> map = parseGeneratedParamNode(
                            generatedConfigurationParameterNodes.item(i));
                    configurationParameter.addAll(map.keySet());
                }
                this.channelTypeDefinitionsConfiguration.put(channelTypeKey, configurationParameter);
            }
            if (linkTypeNodes.getLength() > 0) {
                for (int i = 0; i < linkTypeNodes.getLength(); i++) {
                    Node node = linkTypeNodes.item(i);
                    // Link types are read as plain strings from the first child of each link type
                    // element, with no subtype handling.
                    linkTypes.add(node.getFirstChild().getNodeValue());
                }
                this.channelTypeDefinitionsLinkTypes.put(channelTypeKey, linkTypes);
            }
            if (linkConfigurationNodes.getLength() > 0) {
                for (int i = 0; i < linkConfigurationNodes.getLength(); i++) {
                    Node node = linkConfigurationNodes.item(i);
                    // Link configuration parameters reuse the same key parsing as state
                    // parameters, including the "default" subtype.
                    linkConfiguration.add(getParameterMapKeyFromNode(node));
                }
                this.channelTypeDefinitionsLinkConfiguration.put(channelTypeKey, linkConfiguration);
            }
        }
        // put channel Type and parameter in singleton
        ChannelTypeDefinitionsState.get().setChannelTypeDefinitions(this.channelTypeDefinitionsState);
        ChannelTypeDefinitionsConfiguration.get()
                .setChannelTypeDefinitions(this.channelTypeDefinitionsConfiguration);
        // The three link maps are set one after another on the same singleton, so between these
        // calls it briefly holds new link types alongside the previous roles and configuration.
        ChannelTypeDefinitionsLinks.get().setLinkTypes(this.channelTypeDefinitionsLinkTypes);
        ChannelTypeDefinitionsLinks.get().setLinkRoles(this.channelTypeDefinitionsLinkRoles);
        ChannelTypeDefinitionsLinks.get().setLinkConfiguration(this.channelTypeDefinitionsLinkConfiguration);
    }

    /**
     * Returns a {@link List} of {@link Document} objects by reading the internally known Channel Type Definitions.
     *
     * @return List of Channel Type Definitions as resource {@link Document} objects.
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     */
    private List<Document> loadChannelTypeDefinitionFiles()
            throws ParserConfigurationException, IOException, SAXException {
        // These attributes must be set before newDocumentBuilder is called, because the builder
        // takes its settings from the factory when it is created.
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        docBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        // One builder parses every file in turn; DocumentBuilder is not thread-safe, so it must
        // not be shared beyond this sequential loop.
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        List<Document> channelTypeDefinitions = new ArrayList<>();
        Document channelType = null;

        // Built-in channel type resources. Their order sets the order of the parse loop, which
        // decides which of two files with the same type and version is reported as the duplicate.
        List<String> channelTypeFiles = new ArrayList<>();
        channelTypeFiles.add("channel_type_maintenance.xml");
        channelTypeFiles.add("channel_type_maintenance_router.xml");
        channelTypeFiles.add("channel_type_maintenance_wired.xml");
        channelTypeFiles.add("channel_type_maintenance_hap.xml");
        channelTypeFiles.add("channel_type_maintenance_local_adapter.xml");
        channelTypeFiles.add("channel_type_maintenance_6.xml");
        channelTypeFiles.add("channel_type_maintenance_unilight.xml");
        channelTypeFiles.add("channel_type_maintenance_unilight_dali.xml");
        channelTypeFiles.add("channel_type_maintenance_unilight_dali_2.xml");
        channelTypeFiles.add("channel_type_maintenance_sniffer.xml");
        channelTypeFiles.add("channel_type_maintenance_bat_burstlistener.xml");
        channelTypeFiles.add("channel_type_maintenance_bat_eventlistener.xml");
        channelTypeFiles.add("channel_type_maintenance_bat_eventlistener_2.xml");
        channelTypeFiles.add("channel_type_maintenance_bat_cycliclistener.xml");
        channelTypeFiles.add("channel_type_maintenance_smokedetector.xml");
        channelTypeFiles.add("channel_type_shutter_contact_transceiver.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_receiver_trv.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_receiver_wth.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_receiver_scthd.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_transceiver_trv.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_transceiver_trv2.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_transceiver_trv3.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_transceiver_trv_bosch.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_transceiver_wth.xml");
        channelTypeFiles.add("channel_type_heating_shutter_contact_receiver.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_cl_receiver.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_cl_transmitter.xml");
        channelTypeFiles.add("channel_type_heating_key_receiver.xml");
        channelTypeFiles.add("channel_type_key_transceiver.xml");
        channelTypeFiles.add("channel_type_key_transceiver_2.xml");
        channelTypeFiles.add("channel_type_key_transceiver_3.xml");
        channelTypeFiles.add("channel_type_key_transceiver_asir.xml");
        channelTypeFiles.add("channel_type_key_transceiver_parameter_less.xml");
        channelTypeFiles.add("channel_type_heating_room_th_receiver.xml");
        channelTypeFiles.add("channel_type_heating_room_th_transceiver.xml");
        channelTypeFiles.add("channel_type_switch_transmitter.xml");
        channelTypeFiles.add("channel_type_switch_transmitter_2.xml");
        channelTypeFiles.add("channel_type_switch_virtual_receiver.xml");
        channelTypeFiles.add("channel_type_switch_virtual_receiver_2.xml");
        channelTypeFiles.add("channel_type_switch_virtual_receiver_5.xml");
        channelTypeFiles.add("channel_type_energy_meter_transmitter.xml");
        channelTypeFiles.add("channel_type_energy_meter_no_freq_transmitter.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter.xml");
        channelTypeFiles.add("channel_type_smoke_detector.xml");
        channelTypeFiles.add("channel_type_smoke_detector2.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_switch_transmitter.xml");
        channelTypeFiles.add("channel_type_motiondetection_transceiver.xml");
        channelTypeFiles.add("channel_type_motiondetection_transceiver_2.xml");
        channelTypeFiles.add("channel_type_motiondetection_transceiver_3.xml");
        channelTypeFiles.add("channel_type_motiondetection_transceiver_4.xml");
        channelTypeFiles.add("channel_type_motiondetection_virtual_transceiver.xml");
        channelTypeFiles.add("channel_type_dimmer_transmitter.xml");
        channelTypeFiles.add("channel_type_dimmer_transmitter_2.xml");
        channelTypeFiles.add("channel_type_dimmer_virtual_receiver.xml");
        channelTypeFiles.add("channel_type_dimmer_virtual_receiver_timeless.xml");
        channelTypeFiles.add("channel_type_dimmer_virtual_receiver_3.xml");
        channelTypeFiles.add("channel_type_alarm_switch_virtual_receiver.xml");
        channelTypeFiles.add("channel_type_alarm_switch_virtual_receiver_2.xml");
        channelTypeFiles.add("channel_type_rotary_handle_transceiver.xml");
        channelTypeFiles.add("channel_type_rotary_handle_transceiver_2.xml");
        channelTypeFiles.add("channel_type_climatecontrol_floor_pump_transceiver.xml");
        channelTypeFiles.add("channel_type_climatecontrol_floor_transceiver.xml");
        channelTypeFiles.add("channel_type_climatecontrol_floor_transceiver_2.xml");
        channelTypeFiles.add("channel_type_climatecontrol_heat_demand_trasmitter.xml");
        channelTypeFiles.add("channel_type_climatecontrol_dehumidifier_trasmitter.xml");
        channelTypeFiles.add("channel_type_climatecontrol_input_receiver.xml");
        channelTypeFiles.add("channel_type_climatecontrol_change_over_input_receiver.xml");
        channelTypeFiles.add("channel_type_climatecontrol_change_over_input_transmitter.xml");
        channelTypeFiles.add("channel_type_generic_input_transmitter.xml");
        channelTypeFiles.add("channel_type_analog_output_transceiver.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_transceiver_wth2.xml");
        channelTypeFiles.add("channel_type_climatecontrol_floor_transmitter.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_transceiver_rbga.xml");
        channelTypeFiles.add("channel_type_acceleration_transceiver.xml");
        channelTypeFiles.add("channel_type_acceleration_transceiver2.xml");
        channelTypeFiles.add("channel_type_climatecontrol_floor_direct_transmitter.xml");
        channelTypeFiles.add("channel_type_switch_transmitter_bwth.xml");
        channelTypeFiles.add("channel_type_switch_virtual_receiver_bwth.xml");
        channelTypeFiles.add("channel_type_presencedetection_transceiver.xml");
        channelTypeFiles.add("channel_type_presencedetection_transceiver_2.xml");
        channelTypeFiles.add("channel_type_climatecontrol_heat_demand_boiler_trasmitter.xml");
        channelTypeFiles.add("channel_type_climatecontrol_heat_demand_pump_trasmitter.xml");
        channelTypeFiles.add("channel_type_passage_detector.xml");
        channelTypeFiles.add("channel_type_passage_detector_direction_transmitter.xml");
        channelTypeFiles.add("channel_type_passage_detector_counter_transmitter.xml");
        channelTypeFiles.add("channel_type_blind_transmitter.xml");
        channelTypeFiles.add("channel_type_blind_virtual_receiver.xml");
        channelTypeFiles.add("channel_type_blind_virtual_receiver_2.xml");
        channelTypeFiles.add("channel_type_blind_virtual_receiver_3.xml");
        channelTypeFiles.add("channel_type_shutter_transmitter.xml");
        channelTypeFiles.add("channel_type_shutter_virtual_receiver.xml");
        channelTypeFiles.add("channel_type_shutter_virtual_receiver_2.xml");
        channelTypeFiles.add("channel_type_switch_week_profile.xml");
        channelTypeFiles.add("channel_type_switch_week_profile_2.xml");
        channelTypeFiles.add("channel_type_dimmer_week_profile.xml");
        channelTypeFiles.add("channel_type_dimmer_week_profile_2.xml");
        channelTypeFiles.add("channel_type_blind_week_profile.xml");
        channelTypeFiles.add("channel_type_switch_virtual_receiver_wgc.xml");
        channelTypeFiles.add("channel_type_climate_transceiver.xml");
        channelTypeFiles.add("channel_type_weather_transmit.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_wind_speed.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_temperature.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_temperature2.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_humidity.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_brightness.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_brightness_2.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_rain_quantity.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_rain_drop.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_wind_direction.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_particulate_matter.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_voc.xml");
        channelTypeFiles.add("channel_type_conditional_switch_transmitter_nox.xml");
        channelTypeFiles.add("channel_type_state_reset_receiver.xml");
        channelTypeFiles.add("channel_type_state_reset_virtual_receiver.xml");
        channelTypeFiles.add("channel_type_power_mains_transmitter.xml");
        channelTypeFiles.add("channel_type_brightness_transmitter.xml");
        channelTypeFiles.add("channel_type_water_detection_transmitter.xml");
        channelTypeFiles.add("channel_type_alarm_conditional_switch_transmitter.xml");
        channelTypeFiles.add("channel_type_alarm_conditional_switch_receiver.xml");
        channelTypeFiles.add("channel_type_multi_mode_input_transmitter.xml");
        channelTypeFiles.add("channel_type_multi_mode_input_transmitter_2.xml");
        channelTypeFiles.add("channel_type_multi_mode_input_transmitter_3.xml");
        channelTypeFiles.add("channel_type_door_receiver.xml");
        channelTypeFiles.add("channel_type_simple_switch_receiver.xml");
        channelTypeFiles.add("channel_type_acoustic_signal_transmitter.xml");
        channelTypeFiles.add("channel_type_acoustic_signal_virtual_receiver.xml");
        channelTypeFiles.add("channel_type_dimmer_output_behaviour_week_profile.xml");
        channelTypeFiles.add("channel_type_acoustic_display_receiver.xml");
        channelTypeFiles.add("channel_type_acoustic_display_receiver_3color.xml");
        channelTypeFiles.add("channel_type_shading_receiver.xml");
        channelTypeFiles.add("channel_type_shading_week_profile.xml");
        channelTypeFiles.add("channel_type_analog_input_transmitter.xml");
        channelTypeFiles.add("channel_type_rotary_control_transceiver.xml");
        channelTypeFiles.add("channel_type_rain_detection_transmitter.xml");
        channelTypeFiles.add("channel_type_temperature_humidity_particulate_matter_transmitter.xml");
        channelTypeFiles.add("channel_type_door_lock_transmitter.xml");
        channelTypeFiles.add("channel_type_access_receiver.xml");
        channelTypeFiles.add("channel_type_access_receiver2.xml");
        channelTypeFiles.add("channel_type_optical_signal_receiver.xml");
        channelTypeFiles.add("channel_type_carbon_dioxide_receiver.xml");
        channelTypeFiles.add("channel_type_door_lock_state_transceiver.xml");
        channelTypeFiles.add("channel_type_servo_transmitter.xml");
        channelTypeFiles.add("channel_type_servo_virtual_receiver.xml");
        channelTypeFiles.add("channel_type_servo_week_profile.xml");
        channelTypeFiles.add("channel_type_window_drive_receiver.xml");
        channelTypeFiles.add("channel_type_display_input_transmitter.xml");
        channelTypeFiles.add("channel_type_display_input_transmitter_level.xml");
        channelTypeFiles.add("channel_type_display_input_transmitter_thermostat.xml");
        channelTypeFiles.add("channel_type_access_transceiver.xml");
        channelTypeFiles.add("channel_type_access_transceiver_2.xml");
        channelTypeFiles.add("channel_type_universal_light_receiver.xml");
        channelTypeFiles.add("channel_type_universal_light_receiver_dali.xml");
        channelTypeFiles.add("channel_type_universal_light_receiver_dali_group.xml");
        channelTypeFiles.add("channel_type_universal_light_week_profile.xml");
        channelTypeFiles.add("channel_type_heating_climatecontrol_transceiver_scthd.xml");
        channelTypeFiles.add("channel_type_level_command_transmitter_co2.xml");
        channelTypeFiles.add("channel_type_level_command_transmitter_humidity.xml");
        channelTypeFiles.add("channel_type_level_command_transmitter_temperature.xml");
        channelTypeFiles.add("channel_type_kwl_controller_transmitter.xml");
        channelTypeFiles.add("channel_type_air_ventilation_flow_transceiver.xml");
        channelTypeFiles.add("channel_type_air_ventilation_valve_receiver.xml");
        channelTypeFiles.add("channel_type_access_point_generic_receiver.xml");

        // Built-in resources are loaded before any directory files, so a directory file that
        // repeats a built-in type and version is the one that triggers the duplicate error.
        for (String channelTypeFile : channelTypeFiles) {
            try {
                // A name without a leading slash is resolved relative to this class's package on
                // the classpath.
                InputStream is = getClass().getResourceAsStream(channelTypeFile);
                // A missing resource is only logged at debug level and skipped, so names in the
                // list do not all need a matching file.
                if (is != null) {
                    channelType = docBuilder.parse(is);
                    channelTypeDefinitions.add(channelType);
                } else {
                    logger.debug("SYSTEM: could nor load channel type file {}, no resource available", channelTypeFile);
                }
            } catch (IOException ex) {
                logger.warn("SYSTEM: could nor load channel type file {} Exception: {}", channelTypeFile,
                        ex.getMessage());
            }
        }

        // Directory scanning is optional and runs only for a non-empty path.
        if (pathDeviceDescriptions != null && !pathDeviceDescriptions.isEmpty()) {

            File pathChannelTypeDefinitions = new File(this.pathDeviceDescriptions);
            // A missing path, or a path that points to a file, is skipped without a log entry.
            if (pathChannelTypeDefinitions.exists() && pathChannelTypeDefinitions.isDirectory()) {

                // File.list gives no guaranteed order, so the order of directory files, and with
                // it which file is reported as a duplicate, can differ between systems.
                for (String fileName : pathChannelTypeDefinitions.list()) {
                    // Only the name prefix is checked; any such file, whatever its extension, must
                    // be valid XML, since parse errors here are not caught and propagate to the
                    // caller.
                    if (fileName.startsWith("channel_type_")) {
                        String filePath = this.pathDeviceDescriptions + File.separator + fileName;
                        logger.debug("SYSTEM: load channel type file {}", filePath);
                        channelTypeDefinitions.add(docBuilder.parse(filePath));
                    }
                }
            }
        }

        // Resource files come first, then directory files, each list in the order it was read.
        return channelTypeDefinitions;
    }

    /**
     * Parses a generated parameter node and returns a map of parameter objects by instantiating the specified
     * factory class if it exists.
     *
     * @param generatedParamNode XML Node with tag name "generated_parameter"
     * @return Returns a {@link HashMap} with generated parameters
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private <T extends AbstractParameter> HashMap<ParameterMapKey, T> parseGeneratedParamNode(
            Node generatedParamNode) {
        HashMap<ParameterMapKey, T> genParamList;
        IGeneratedParameterFactory<ConfigurationParameter> factory;

        // The factory attribute must hold a fully qualified class name with a public no-argument
        // constructor; without it the node yields an empty map.
        Node factoryNode = generatedParamNode.getAttributes().getNamedItem("factory");
        if (factoryNode != null) {
            String factoryClassName = factoryNode.getNodeValue();
            try {
                // Class.forName resolves the name with this class's defining class loader, and
                // newInstance calls the no-argument constructor.
                Object factoryObject = Class.forName(factoryClassName).newInstance();
                // The cast is checked at run time against the raw interface only; a class that
                // does not implement it raises ClassCastException, which the handler below
                // catches.
                factory = (IGeneratedParameterFactory<ConfigurationParameter>) factoryObject;

                // Factory input is built from the child elements of the same generated_parameter
                // node, so the values passed on depend on their name and type attributes.
                HashMap<String, Object> factoryParams = readGeneratedParamParameters(generatedParamNode);
                // The raw cast lets the factory result be returned as the caller's type parameter.
                // Callers in this class use only the key set, so the value type is never checked
                // here.
                genParamList = (HashMap) factory.getParameterMap(factoryParams);

                return genParamList;
            } catch (ClassNotFoundException cnfe) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Factory class not found.", cnfe);
                }
            } catch (ClassCastException cce) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Factory class of type IGeneratedParameterFactory.", cce);
                }
            } catch (Exception e) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Factory class could not be instantiated.", e);
                }
            }
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("Error parsing generated_parameter. Missing factory attribute.");
            }
        }

        // The empty map lets callers call addAll on the result without checking for null.
        return new HashMap<>(0);
    }

    /**
     * Reads the parameters from a generated parameter node.
     *
     * @param generatedParamNode The node to read the parameters from.
     * @return A {@link HashMap} with all parameters that were read from the node.
     */
    private HashMap<String, Object> readGeneratedParamParameters(Node generatedParamNode) {
        // Maps each factory parameter name to a typed value. For example, <p name="count"
        // type="Integer">5</p> adds "count" mapped to Integer 5.
        HashMap<String, Object> paramsMap = new HashMap<>();

        // Child nodes include whitespace text and comments, which is why non-element nodes are
        // skipped below. The element tag name itself is never checked.
        for (int i = 0; i < generatedParamNode.getChildNodes().getLength(); i++) {
            Node factoryParamNode = generatedParamNode.getChildNodes().item(i);

            if (factoryParamNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            // Elements without a name or type attribute are skipped, not reported, so the factory
            // just receives fewer entries.
            Node node = factoryParamNode.getAttributes().getNamedItem("name");
            if (node == null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Error parsing generated_parameter. Factory parameter has no name attribute.");
                }
                continue;
            }

            String parameterName = node.getNodeValue();

            node = factoryParamNode.getAttributes().getNamedItem("type");
            if (node == null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Error parsing generated_parameter. Factory parameter has no type attribute.");
                }
                continue;
            }

            String type = node.getNodeValue();

            // An element with no content is skipped completely, so its name is absent from the map
            // rather than mapped to null.
            if (factoryParamNode.hasChildNodes()) {
                // Only the first child's value is used, so the content must be a single text node.
                String paramValueString = factoryParamNode.getFirstChild().getNodeValue();
                Object paramValue = null;
                try {
                    // Type names match case-insensitively; "Integer", "INTEGER" and "integer" all
                    // parse as Integer.
                    if (type.equalsIgnoreCase("integer")) {
                        paramValue = Integer.valueOf(paramValueString);
                    } else if (type.equalsIgnoreCase("float")) {
                        paramValue = Float.valueOf(paramValueString);
                    } else if (type.equalsIgnoreCase("double")) {
                        paramValue = Double.valueOf(paramValueString);
                    } else if (type.equalsIgnoreCase("long")) {
                        paramValue = Long.valueOf(paramValueString);
                    } else if (type.equalsIgnoreCase("string")) {
                        paramValue = paramValueString;
                    }
                    // A type outside the five handled names still stores the name, mapped to null.
                    // A later element with the same name replaces an earlier one.
                    paramsMap.put(parameterName, paramValue);
                } catch (Exception e) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Error casting factory parameter to specified type.", e);
                    }
                }
            }
        }

        // The returned map may be empty when no child element qualifies; the factory receives it
        // unchanged.
        return paramsMap;
    }
}
