/*
 * Builds the list of device descriptions by parsing XML definition documents into
 * HMIPDeviceDescription objects, then, when configured, cloning device types for OEMs defined in
 * ServiceProperties. loadChannelTypeDefinitions is the only public entry point. It calls
 * parseDeviceDefinitions, which gets its documents from loadDeviceDefinitionFiles (bundled
 * classpath resources plus an optional directory), and then calls addOemDeviceDefinitions when
 * ServiceProperties is initialized. Parameter keys are read through ChannelTypeReader and resolved
 * against the maps of ConfigurationParameterFactory and ServiceParameterFactory. Any exception
 * during loading discards all results and yields an empty list.
 */
package de.eq3.cbcs.devicedescription.devicespecification;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicedescription.IDeviceDescription;
import de.eq3.cbcs.devicedescription.InternalLinkDescription;
import de.eq3.cbcs.devicedescription.OemContainerDescription;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import de.eq3.cbcs.devicedescription.channelspecification.ConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.ServiceParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.serviceparameter.DeviceInfoParameterFactory;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Instances hold only the optional extra directory path. Each call to loadChannelTypeDefinitions
 * reparses every document from scratch, since no parsed result is kept in a field between calls.
 */
public class DeviceDescriptionReader {
    
    /**
     * Shared by all instances. It records warnings for entries that are skipped or defaulted,
     * debug messages for resources that are not found, and the single error logged when loading
     * fails as a whole.
     */
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceDescriptionReader.class); 
        
    /**
     * XPath expressions evaluated against each parsed document. The version, id, description and
     * type attribute paths are read as single nodes and must exist, because their values are
     * dereferenced without a check. The devType, channel, internalLink and service parameter paths
     * are read as node sets and may match nothing.
     */
    static final String XPathVersion = "/deviceDescription/@version";
    static final String XPathDescriptionId = "/deviceDescription/@id";
    static final String XPathDescriptionDescr = "/deviceDescription/@description";
    static final String XPathDescriptionType = "/deviceDescription/@type";
    static final String XPathDeviceTypes = "/deviceDescription/devTypes/devType";
    static final String XPathChannels = "/deviceDescription/channels/channel";
    static final String XPathInternalLinks = "/deviceDescription/internalLinks/internalLink";
    static final String XPathServiceParameters = "/deviceDescription/service/parameter";
    /**
     * The only root-level attribute that may be absent; without it the description gets a default
     * OemContainerDescription.
     */
    static final String XPathOemContainerId = "/deviceDescription/oemContainer/@id";
    
    
    /**
     * Prefix for per-vendor loading flags. loadDeviceDefinitionFiles appends a vendor suffix and
     * queues that vendor's extra resources only when the resulting property exists and is true.
     */
    static final String SERVICE_PROPERTY_IDENTIFIER_LOAD_OEM_DEVICES = "DeviceDescriptionReader.Load.";
    
    
    static final int EQ3_MANUFACTURER_CODE = 1; // Manufacturer code of the native (non-OEM) devices
    
    /**
     * Optional directory of additional definition files. When it is null or empty, only the
     * bundled resources are read; only the one-argument constructor sets it.
     */
    String pathDeviceDescriptions = null;
    
    /**
     * Leaves the directory path null, so only bundled resources are loaded.
     */
    public DeviceDescriptionReader() {
        
    }
 
    /**
     * The argument is stored as the directory that loadDeviceDefinitionFiles scans for extra files
     * whose names start with device_.
     */
    public DeviceDescriptionReader(String pathChannelTypes) {
        
        this.pathDeviceDescriptions = pathChannelTypes;
    }
    
    
    /**
     * Returns every parsed description, extended with OEM device types when ServiceProperties is
     * initialized. Failure is all-or-nothing: one malformed document (missing required attribute,
     * non-numeric value, unparseable XML) throws out of parsing and is logged here. The caller
     * then receives an empty list instead of the descriptions read so far.
     */
    public List<IDeviceDescription> loadChannelTypeDefinitions() {
        
        try {
            List<IDeviceDescription> deviceDescriptions = this.parseDeviceDefinitions();
            
            // OEM device types are derived from the existing device descriptions
            if(ServiceProperties.isInitialized()) {
                // addOemDeviceDefinitions reads OEM properties, so it runs only after
                // ServiceProperties is initialized. It adds device types to the descriptions
                // themselves and returns the same list object.
                deviceDescriptions = this.addOemDeviceDefinitions(deviceDescriptions);
            }
                    
            return deviceDescriptions;
        } catch (Exception e) {
            logger.error("SYSTEM: error during initialization of device types", e);
            // A fresh, mutable empty list, so callers can iterate or add to it without a null
            // check.
            return new LinkedList<>();
        }
    }
    
    /**
     * Turns each document from loadDeviceDefinitionFiles into one HMIPDeviceDescription, keeping
     * the document order. Per document it reads the root attributes, then device types, channels,
     * internal links, service parameters and the OEM container id. Each goes into collections
     * created for that document, so nothing carries over from one document to the next.
     */
    private List<IDeviceDescription> parseDeviceDefinitions() throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
        
        List<IDeviceDescription> deviceDescriptions = new LinkedList<>();
        List<Document> deviceDefinitions = loadDeviceDefinitionFiles();
        // One XPath instance serves all documents; the expressions are compiled again for every
        // document.
        XPath xPath = XPathFactory.newInstance().newXPath();
        
        for(Document doc : deviceDefinitions) {
            
            // If a root attribute is missing, evaluate returns null and getNodeValue throws
            // NullPointerException, which ends the whole load. version must also be an integer
            // string: "3" gives 3, while "3.0" throws NumberFormatException.
            Node tmpNode = (Node) xPath.compile(XPathVersion).evaluate(doc, XPathConstants.NODE);
            Integer version = Integer.parseInt(tmpNode.getNodeValue());
            
            tmpNode = (Node) xPath.compile(XPathDescriptionId).evaluate(doc, XPathConstants.NODE);
            String descrId = tmpNode.getNodeValue();
            
            tmpNode = (Node) xPath.compile(XPathDescriptionDescr).evaluate(doc, XPathConstants.NODE);
            String descrDescription = tmpNode.getNodeValue();
            
            tmpNode = (Node)xPath.compile(XPathDescriptionType).evaluate(doc, XPathConstants.NODE);
            String descrType = tmpNode.getNodeValue();
            
            List<DeviceType> deviceTypes = new LinkedList<>();
            List<ChannelDescription> channelDescriptions = new LinkedList<>();
            List<InternalLinkDescription> internalLinkDescriptions = new LinkedList<>();
            // Keyed by parameter ID only. Two keys with the same ID but different subtypes
            // therefore share one slot, and the later put wins.
            HashMap<String, ConfigurationParameter> serviceParameters = new HashMap<>();
            
            // Paths are absolute from the document root, so matching elements nested anywhere else
            // in the document are not picked up.
            NodeList deviceTypeNodes = (NodeList) xPath.compile(XPathDeviceTypes).evaluate(doc, XPathConstants.NODESET);
            NodeList channelNodes = (NodeList) xPath.compile(XPathChannels).evaluate(doc, XPathConstants.NODESET);
            NodeList internalLinkNodes = (NodeList) xPath.compile(XPathInternalLinks).evaluate(doc, XPathConstants.NODESET);
            NodeList serviceParametersNodes = (NodeList) xPath.compile(XPathServiceParameters).evaluate(doc, XPathConstants.NODESET);
            
            // The length guard only skips the loop; an empty node set leaves the device type list
            // empty.
            if(deviceTypeNodes.getLength() > 0) { // Found device types entries
                for(int i = 0; i < deviceTypeNodes.getLength(); i++) {
                    
                    tmpNode = deviceTypeNodes.item(i);
                    Node labelNode = tmpNode.getAttributes().getNamedItem("label");
                    Node idNode = tmpNode.getAttributes().getNamedItem("id");
                    Node manufacturerCodeNode = tmpNode.getAttributes().getNamedItem("manufacturerCode");
                    Node oemNode = tmpNode.getAttributes().getNamedItem("oem");
                    Node updateableNode = tmpNode.getAttributes().getNamedItem("updateable");
                    Node updateModeNode = tmpNode.getAttributes().getNamedItem("updateMode");
                    Node minVersionNode = tmpNode.getAttributes().getNamedItem("minVersion");
                    Node maxVersionNode = tmpNode.getAttributes().getNamedItem("maxVersion");
                    
                    // label, id, manufacturerCode, updateable and minVersion must be present, as
                    // their nodes are dereferenced without a check; oem, updateMode and maxVersion
                    // may be absent. Boolean.parseBoolean never throws: any value other than a
                    // case-insensitive "true" yields false.
                    Integer id = Integer.parseInt(idNode.getNodeValue());
                    Integer manufacturerCode = Integer.parseInt(manufacturerCodeNode.getNodeValue());
                    Boolean updateable = Boolean.parseBoolean(updateableNode.getNodeValue());
                    Integer minVersion = Integer.parseInt(minVersionNode.getNodeValue());
                    String oem = oemNode != null ? oemNode.getNodeValue() : null;
                    // An absent updateMode defaults to 1; a value that is present must parse as an
                    // integer.
                    Integer updateMode = updateModeNode == null ? 1 : Integer.parseInt(updateModeNode.getNodeValue());
                    
                    DeviceType devType = null;
                    // Without maxVersion the seven-argument constructor is used, leaving the upper
                    // bound to DeviceType. With maxVersion the value is parsed and passed as an
                    // eighth argument.
                    if(maxVersionNode == null) {
                        devType = new DeviceType(labelNode.getNodeValue(), id, manufacturerCode, oem, updateable, updateMode, minVersion);
                    } else {
                        Integer maxVersion = Integer.parseInt(maxVersionNode.getNodeValue());
                        devType = new DeviceType(labelNode.getNodeValue(), id, manufacturerCode, oem, updateable, updateMode, minVersion, maxVersion);
                    }
                    
                    // Device types keep the order of the devType elements in the document.
                    deviceTypes.add(devType);
                }
            }
            
            if(channelNodes.getLength() > 0) {
                for(int i = 0; i < channelNodes.getLength(); i++) {
                    
                    tmpNode = channelNodes.item(i);
                    // type, version and index must be present; maxLinks is optional and checked
                    // before use.
                    Node channelTypeNameNode = tmpNode.getAttributes().getNamedItem("type");
                    Node channelTypeVersionNode = tmpNode.getAttributes().getNamedItem("version");
                    Node indexNode = tmpNode.getAttributes().getNamedItem("index");
                    Node maxLinksNode = tmpNode.getAttributes().getNamedItem("maxLinks");
                    
					// Maps the type attribute to a ChannelType by exact, case-sensitive enum name,
					// with MAINTENANCE as the fallback. A name that matches no constant, e.g.
					// "foo", leaves channelType at MAINTENANCE and logs a warning. The literal
					// name MAINTENANCE skips both the search and the warning.
					ChannelType channelType = ChannelType.MAINTENANCE;
					if (!channelTypeNameNode.getNodeValue().equals(ChannelType.MAINTENANCE.name())) {
						for (ChannelType type : ChannelType.values()) {
							 if(channelTypeNameNode.getNodeValue().equals(type.name())) {
					    		channelType = type;
					    		break;
					    	 }
						}

						// This point is only reached when the name differs from MAINTENANCE, so
						// still holding MAINTENANCE here means the search found no match.
						if (channelType == ChannelType.MAINTENANCE) {
							logger.warn("No channel type known with the name: " + channelTypeNameNode.getNodeValue());
						}
					}
                    
                    // index must be an integer string; it is stored as given, with no range or
                    // uniqueness check.
                    Integer index = Integer.parseInt(indexNode.getNodeValue());
                    
                    // Deviant parameters are child parameter elements of the channel. They are
                    // sorted by their type attribute into config, state and link lists, and each
                    // list keeps document order.
                    List<ParameterMapKey> deviantConfigurationParameterIdentifier = new ArrayList<ParameterMapKey>();
                    List<ParameterMapKey> deviantStateParameterIdentifier = new ArrayList<ParameterMapKey>();
                    List<ParameterMapKey> deviantLinkConfigurationParameterIdentifier = new ArrayList<ParameterMapKey>();
                    
                    // getChildNodes also returns whitespace text and comment nodes, so only
                    // element nodes are examined. Elements with another name are warned about and
                    // ignored.
                    NodeList deviantParameterNodes = tmpNode.getChildNodes();
                    
                    if(deviantParameterNodes.getLength() > 0) {
                        for(int j = 0; j < deviantParameterNodes.getLength(); j++) {
                            Node deviantParameterNode = deviantParameterNodes.item(j);
                            if(deviantParameterNode.getNodeType() == Node.ELEMENT_NODE) {
                                if( !deviantParameterNode.getNodeName().equals("parameter")) {
                                    logger.warn("Expected deviant parameter node but was: " + deviantParameterNode);
                                } else {
                                    
                                    Node typeNode = deviantParameterNode.getAttributes().getNamedItem("type");
                                    
                                    // The key is built before the type attribute is checked, so
                                    // the warnings below can name the parameter.
                                    ParameterMapKey deviantParameter = ChannelTypeReader.getParameterMapKeyFromNode(deviantParameterNode);
                                    
                                    // A parameter without a type, or with a type other than
                                    // config, state or link, is logged and dropped; the channel
                                    // itself is still created.
                                    if(typeNode == null) {
                                        logger.warn("No parameter type defined for deviant parameter: " + deviantParameter);
                                    } else {
                                        switch(typeNode.getNodeValue()) {
                                        case "config" :
                                            deviantConfigurationParameterIdentifier.add(deviantParameter);
                                            break;
                                        case "state" :
                                            deviantStateParameterIdentifier.add(deviantParameter);
                                            break;
                                        case "link" :
                                            deviantLinkConfigurationParameterIdentifier.add(deviantParameter);
                                            break;
                                        default :
                                            logger.warn("Invalid parameter type (" + typeNode.getNodeValue() + ") defined for deviant parameter: " + deviantParameter);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The version attribute is passed on as the raw string, without parsing.
                    ChannelTypeDescription channelTypeDescription = new ChannelTypeDescription(channelType, channelTypeVersionNode.getNodeValue(), deviantConfigurationParameterIdentifier, deviantStateParameterIdentifier, deviantLinkConfigurationParameterIdentifier);
                    
                    // maxLinks is handed over unparsed, as a hint. When it is absent, the
                    // description keeps whatever default ChannelTypeDescription has.
                    if(maxLinksNode != null && maxLinksNode.getNodeValue() != null) {
                    	channelTypeDescription.setMaxLinksHint(maxLinksNode.getNodeValue());
                    }
                    
                    // Every channel read from a document gets the same fixed second and third
                    // constructor arguments; only the type description and the index vary.
                    ChannelDescription channelDescription = new ChannelDescription(channelTypeDescription, false, "", index);
                    
                    channelDescriptions.add(channelDescription);
                }
            }
            
            // internal links 
            if(internalLinkNodes.getLength() != 0) {
                for(int i = 0; i < internalLinkNodes.getLength(); i++) {
                    
                    tmpNode = internalLinkNodes.item(i);
                    // sourceIndex and targetIndex must be integer attributes. They are stored as
                    // given, with no check that channels with these indexes exist in the same
                    // document.
                    Node sourceIndexNode = tmpNode.getAttributes().getNamedItem("sourceIndex");
                    Node targetIndexNode = tmpNode.getAttributes().getNamedItem("targetIndex");
                    
                    int sourceIndex = Integer.parseInt(sourceIndexNode.getNodeValue());
                    int targetIndex = Integer.parseInt(targetIndexNode.getNodeValue());
                    
                    NodeList deviantParameterNodes = tmpNode.getChildNodes();
                    // Unlike channel parameters, which stay as keys, internal link parameters are
                    // resolved to ConfigurationParameter objects here. The key is looked up in the
                    // map of ConfigurationParameterFactory, and the result goes into a source or
                    // target list by type.
                    List<ConfigurationParameter> deviantSourceParameterIdentifier = new ArrayList<>();
                    List<ConfigurationParameter> deviantTargetParameterIdentifier = new ArrayList<>();
                    
                    if(deviantParameterNodes.getLength() > 0) {
                        for(int j = 0; j < deviantParameterNodes.getLength(); j++) {
                            Node deviantParameterNode = deviantParameterNodes.item(j);
                            if(deviantParameterNode.getNodeType() == Node.ELEMENT_NODE) {
                                if(!deviantParameterNode.getNodeName().equals("parameter")) {
                                    logger.warn("Expected deviant parameter node but was: " + deviantParameterNode);
                                } else {
                                    
                                    Node typeNode = deviantParameterNode.getAttributes().getNamedItem("type");

                                    ParameterMapKey deviantParameterKey = ChannelTypeReader.getParameterMapKeyFromNode(deviantParameterNode);
                                    
                                    if(typeNode == null) {
                                        logger.warn("No parameter type defined for deviant parameter: " + deviantParameterKey);
                                    } else {
                                    	// The lookup needs a key equal to one held in the factory
                                    	// map; a key without an entry there logs a warning.
                                    	ConfigurationParameter deviantParameter = (ConfigurationParameter) ConfigurationParameterFactory.getConfigurationParameterList().get(deviantParameterKey);
                                    	if(deviantParameter == null) {
                                    		logger.warn("Invalid internal link parameter or subtype: " + deviantParameterKey);
                                    	}
                                    	
                                        // Only the types source and target are accepted here; the
                                        // channel types config, state and link are logged as
                                        // invalid.
                                        switch(typeNode.getNodeValue()) {
                                        case "source" :
                                            deviantSourceParameterIdentifier.add(deviantParameter);
                                            break;
                                        case "target" :
                                            deviantTargetParameterIdentifier.add(deviantParameter);
                                            break;
                                        default :
                                            logger.warn("Invalid parameter type (" + typeNode.getNodeValue() + ") defined for deviant parameter: " + deviantParameter);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    // Links keep the order of the internalLink elements in the document.
                    internalLinkDescriptions.add(new InternalLinkDescription(sourceIndex, targetIndex, deviantSourceParameterIdentifier, deviantTargetParameterIdentifier));
                }
            }
            
			// service parameters
            // Default service parameter will be added always
            HashMap<ParameterMapKey, ConfigurationParameter> serviceParameterList = ServiceParameterFactory.getServiceParameterList();
            
            // Start with the predefined default device info parameters
            for (ParameterMapKey serviceParameterKey : DeviceInfoParameterFactory.getDefaultDeviceInfoParameterKeys()) {
            	
            	// Every description starts with the default device info parameters. A default key
            	// that is missing from the service parameter map is logged and left out, rather
            	// than failing the document.
            	ConfigurationParameter parameter = serviceParameterList.get(serviceParameterKey);
				
            	if(parameter != null) {
                    // Stored under the bare parameter ID, so a document entry added below with the
                    // same ID replaces this default in the map.
                    serviceParameters.put(serviceParameterKey.getParameterID(), parameter);
            	} else {
                    logger.warn("Invalid service parameter or subtype: " + serviceParameterKey);
					
				}
            }
            
            // Add device specific service parameters (if any)
            if(serviceParametersNodes.getLength() != 0) {
                // Each service parameter node becomes a key through the same helper used for
                // channel parameters. The key is resolved against the same service parameter map,
                // and unknown keys are logged and skipped.
                for(int i = 0; i < serviceParametersNodes.getLength(); i++) {
                    tmpNode = serviceParametersNodes.item(i);
                    ParameterMapKey serviceParameterKey = ChannelTypeReader.getParameterMapKeyFromNode(tmpNode);
                    
					ConfigurationParameter parameter = serviceParameterList.get(serviceParameterKey);
					
					if(parameter != null) {
						serviceParameters.put(serviceParameterKey.getParameterID(), parameter);
					} else {
						logger.warn("Invalid service parameter or subtype: " + serviceParameterKey);
						
					}
                }
            }
            
            // OEM container ID 
            
            Object oemContainerIdNode = xPath.compile(XPathOemContainerId).evaluate(doc, XPathConstants.NODE);
            
            // The oem container attribute is optional: when present, the description gets the
            // parsed id; when absent, the no-argument OemContainerDescription is used.
            OemContainerDescription oemContainerDescription;
            if(oemContainerIdNode != null) {
            	// The value is narrowed to a byte by a plain cast, so only 0 to 127 keep their
            	// value; for example, 200 becomes -56 and 256 becomes 0.
            	int oemContainerId = Integer.parseInt(((Node)oemContainerIdNode).getNodeValue());
            	oemContainerDescription = new OemContainerDescription((byte)oemContainerId);
            } else {
            	oemContainerDescription = new OemContainerDescription();
            }           
            
            // Combines the collections built above for this document; ConfigurationDescription
            // wraps the service parameter map keyed by parameter ID.
            deviceDescriptions.add(new HMIPDeviceDescription(channelDescriptions, deviceTypes, version, descrId, descrType, descrDescription, internalLinkDescriptions, new ConfigurationDescription(serviceParameters), oemContainerDescription));
        }
        
        return deviceDescriptions;
    }
    
    /**
     * Collects parsed DOM documents: first the fixed list of bundled resources in list order, then
     * files from the optional directory. A bundled resource that is not found is only logged at
     * debug level, so fewer documents than list entries may come back. Malformed XML and failures
     * in the directory step propagate to the caller.
     */
    private List<Document> loadDeviceDefinitionFiles() throws ParserConfigurationException, SAXException, IOException {
        
        // Default factory settings apply, so parsing is neither namespace-aware nor validating.
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        
        // ensure to only read local resources (so disable external XSD and DTD fetching)
        docBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        // With both access properties empty, no protocol is allowed for external DTDs or schemas.
        // A definition that references one therefore fails to parse instead of fetching it.
        docBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

        // One builder parses every document in this call, both the bundled resources and the
        // directory files.
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        List<Document> deviceDefinitions = new ArrayList<>();
        Document device = null;

        // The paths are relative, so getResourceAsStream resolves them against this class's
        // package directory on the classpath. Parse order follows this list, and so does the order
        // of the returned descriptions.
        List<String> deviceTypeFiles = new ArrayList<>();
        deviceTypeFiles.add("eQ-3/device_swdo.xml");
        deviceTypeFiles.add("eQ-3/device_swdo_le_v1_15.xml");
        deviceTypeFiles.add("eQ-3/device_swdo_le_v1_17.xml");
        deviceTypeFiles.add("eQ-3/device_trv.xml");
        deviceTypeFiles.add("eQ-3/device_trv_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_trv_le_v1_7.xml");
        deviceTypeFiles.add("eQ-3/device_trv_le_v2_1.xml");
        deviceTypeFiles.add("eQ-3/device_wrc2_le_v1_17.xml");
        deviceTypeFiles.add("eQ-3/device_wrc2.xml");
        deviceTypeFiles.add("eQ-3/device_wth_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_wth2.xml");
        deviceTypeFiles.add("eQ-3/device_wth2_le_v1_3.xml");
        deviceTypeFiles.add("eQ-3/device_wth2_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_wth2_le_v2_5.xml");
        deviceTypeFiles.add("eQ-3/device_wth2_le_v2_7.xml");
        deviceTypeFiles.add("eQ-3/device_psm.xml");
        deviceTypeFiles.add("eQ-3/device_psm_le_v1_7.xml");
        deviceTypeFiles.add("eQ-3/device_psm_le_v1_255.xml");
        deviceTypeFiles.add("eQ-3/device_psm_le_v2_5.xml");
        deviceTypeFiles.add("eQ-3/device_psm_le_v2_9.xml");
        deviceTypeFiles.add("eQ-3/device_psm_le_v2_11.xml");
        deviceTypeFiles.add("eQ-3/device_psm_le_v2_21.xml");
        deviceTypeFiles.add("eQ-3/device_psm_2.xml");
        deviceTypeFiles.add("eQ-3/device_psm_2_le_v2_21.xml");
        deviceTypeFiles.add("eQ-3/device_ps.xml");
        deviceTypeFiles.add("eQ-3/device_ps_le_v1_7.xml");
        deviceTypeFiles.add("eQ-3/device_ps_le_v1_255.xml");
        deviceTypeFiles.add("eQ-3/device_ps_le_v2_5.xml");
        deviceTypeFiles.add("eQ-3/device_ps_le_v2_9.xml");
        deviceTypeFiles.add("eQ-3/device_ps_le_v2_11.xml");
        deviceTypeFiles.add("eQ-3/device_ps_2.xml");
        deviceTypeFiles.add("eQ-3/device_pr.xml");
        deviceTypeFiles.add("eQ-3/device_sd.xml");
        deviceTypeFiles.add("eQ-3/device_swsd_2.xml");
        deviceTypeFiles.add("eQ-3/device_krc4.xml");
        deviceTypeFiles.add("eQ-3/device_krca.xml");
        deviceTypeFiles.add("eQ-3/device_krca_le_v1_9.xml");
        deviceTypeFiles.add("eQ-3/device_krck.xml");
        deviceTypeFiles.add("eQ-3/device_smi.xml");
        deviceTypeFiles.add("eQ-3/device_smi_le_v1_1.xml");
        deviceTypeFiles.add("eQ-3/device_smi_le_v1_3.xml");
        deviceTypeFiles.add("eQ-3/device_smi_le_v1_4_7.xml");
        deviceTypeFiles.add("eQ-3/device_smi_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_smi_le_v2_255.xml");
        deviceTypeFiles.add("eQ-3/device_bsm.xml");
        deviceTypeFiles.add("eQ-3/device_bsm_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_bsm_le_v1_9.xml");
        deviceTypeFiles.add("eQ-3/device_bsm_le_v1_11.xml");
        deviceTypeFiles.add("eQ-3/device_bsm_le_v1_19.xml");
        deviceTypeFiles.add("eQ-3/device_bsm_i.xml");
        deviceTypeFiles.add("eQ-3/device_rc8.xml");
        deviceTypeFiles.add("eQ-3/device_wrc6_le_v2_2.xml");
        deviceTypeFiles.add("eQ-3/device_wrc6.xml");
        deviceTypeFiles.add("eQ-3/device_bdt.xml");
        deviceTypeFiles.add("eQ-3/device_bdt_le_v1_3.xml");
        deviceTypeFiles.add("eQ-3/device_bdt_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_bdt_le_v2_0.xml");
        deviceTypeFiles.add("eQ-3/device_bdt_le_v2_2.xml");
        deviceTypeFiles.add("eQ-3/device_bdt_i.xml");
        deviceTypeFiles.add("eQ-3/device_asir.xml");
        deviceTypeFiles.add("eQ-3/device_asir_le_v1_1.xml");
        deviceTypeFiles.add("eQ-3/device_asir_o.xml");
        deviceTypeFiles.add("eQ-3/device_srh.xml");
        deviceTypeFiles.add("eQ-3/device_srh_le_v1_1.xml");
        deviceTypeFiles.add("eQ-3/device_smo.xml");
        deviceTypeFiles.add("eQ-3/device_smo_le_v1_1.xml");
        deviceTypeFiles.add("eQ-3/device_smo_le_v1_2_7.xml");
        deviceTypeFiles.add("eQ-3/device_smo_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_smo_le_v2_255.xml");
        deviceTypeFiles.add("eQ-3/device_fal6.xml");
        deviceTypeFiles.add("eQ-3/device_fal6_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_fal6_le_v1_255.xml");
        deviceTypeFiles.add("eQ-3/device_fal6_le_v2_1.xml");
        deviceTypeFiles.add("eQ-3/device_fal6_le_v2_3.xml");
        deviceTypeFiles.add("eQ-3/device_fal10.xml");
        deviceTypeFiles.add("eQ-3/device_fal10_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_fal10_le_v1_255.xml");
        deviceTypeFiles.add("eQ-3/device_fal10_le_v2_1.xml");
        deviceTypeFiles.add("eQ-3/device_fal10_le_v2_3.xml");
        deviceTypeFiles.add("eQ-3/device_miob_le_v1_255.xml");
        deviceTypeFiles.add("eQ-3/device_miob_le_v1_7.xml");
        deviceTypeFiles.add("eQ-3/device_miob.xml");
        deviceTypeFiles.add("eQ-3/device_fsm.xml");
        deviceTypeFiles.add("eQ-3/device_fsm_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_fsm_le_v1_9.xml");
        deviceTypeFiles.add("eQ-3/device_fsm_le_v1_11.xml");
        deviceTypeFiles.add("eQ-3/device_fsm_le_v1_22.xml");
        deviceTypeFiles.add("eQ-3/device_fsm_le_v1_24.xml");
        deviceTypeFiles.add("eQ-3/device_rbg.xml");
        deviceTypeFiles.add("eQ-3/device_rbg_le_v1_3.xml");
        deviceTypeFiles.add("eQ-3/device_rbg_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_rbg_le_v2_5.xml");
        deviceTypeFiles.add("eQ-3/device_rbga.xml");
        deviceTypeFiles.add("eQ-3/device_sth.xml");
        deviceTypeFiles.add("eQ-3/device_sth_le_v1_7.xml");
        deviceTypeFiles.add("eQ-3/device_sth_le_v1_9.xml");
        deviceTypeFiles.add("eQ-3/device_sth_le_v2_5.xml");
        deviceTypeFiles.add("eQ-3/device_sth_le_v2_7.xml");
        deviceTypeFiles.add("eQ-3/device_sthd.xml");
        deviceTypeFiles.add("eQ-3/device_sthd_le_v1_7.xml");
        deviceTypeFiles.add("eQ-3/device_sthd_le_v1_9.xml");
        deviceTypeFiles.add("eQ-3/device_sthd_le_v2_5.xml");
        deviceTypeFiles.add("eQ-3/device_sthd_le_v2_7.xml");
        deviceTypeFiles.add("eQ-3/device_pdt.xml");
        deviceTypeFiles.add("eQ-3/device_pdt_le_v1_3.xml");
        deviceTypeFiles.add("eQ-3/device_pdt_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_pdt_le_v2_0.xml");
        deviceTypeFiles.add("eQ-3/device_pdt_le_v2_2.xml");
        deviceTypeFiles.add("eQ-3/device_fdt.xml");
        deviceTypeFiles.add("eQ-3/device_fdt_le_v1_3.xml");
        deviceTypeFiles.add("eQ-3/device_fdt_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_fdt_le_v2_0.xml");
        deviceTypeFiles.add("eQ-3/device_fdt_le_v2_2.xml");
        deviceTypeFiles.add("eQ-3/device_sam.xml");
        deviceTypeFiles.add("eQ-3/device_stv_l_v1_2.xml");
        deviceTypeFiles.add("eQ-3/device_stv.xml");
        deviceTypeFiles.add("eQ-3/device_bwth.xml");
        deviceTypeFiles.add("eQ-3/device_bwth_le_v1_1.xml");
        deviceTypeFiles.add("eQ-3/device_bwth_le_v2_5.xml");
        deviceTypeFiles.add("eQ-3/device_bwth_le_v2_7.xml");
        deviceTypeFiles.add("eQ-3/device_spi.xml");
        deviceTypeFiles.add("eQ-3/device_spi_le_v1_1.xml");
        deviceTypeFiles.add("eQ-3/device_spi_le_v1_3.xml");
        deviceTypeFiles.add("eQ-3/device_spi_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_spi_le_v2_255.xml");
        deviceTypeFiles.add("eQ-3/device_spdr.xml");
        deviceTypeFiles.add("eQ-3/device_spdr_le_v1_1.xml");
        deviceTypeFiles.add("eQ-3/device_mod_oc8.xml");
        deviceTypeFiles.add("eQ-3/device_mod_oc8_le_v1_9.xml");
        deviceTypeFiles.add("eQ-3/device_mod_oc8_le_v1_11.xml");
        deviceTypeFiles.add("eQ-3/device_pcbs_bat.xml");
        deviceTypeFiles.add("eQ-3/device_pcbs_bat_le_v1_7.xml");
        deviceTypeFiles.add("eQ-3/device_broll.xml");
        deviceTypeFiles.add("eQ-3/device_broll_le_v1_3.xml");
        deviceTypeFiles.add("eQ-3/device_broll_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_broll_le_v1_7.xml");
        deviceTypeFiles.add("eQ-3/device_broll_le_v1_9.xml");
        deviceTypeFiles.add("eQ-3/device_froll.xml");
        deviceTypeFiles.add("eQ-3/device_froll_le_v1_3.xml");
        deviceTypeFiles.add("eQ-3/device_froll_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_froll_le_v1_7.xml");
        deviceTypeFiles.add("eQ-3/device_froll_le_v1_9.xml");
        deviceTypeFiles.add("eQ-3/device_fbl.xml");
        deviceTypeFiles.add("eQ-3/device_fbl_le_v1_3.xml");
        deviceTypeFiles.add("eQ-3/device_fbl_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_fbl_le_v1_7.xml");
        deviceTypeFiles.add("eQ-3/device_fbl_le_v1_9.xml");
        deviceTypeFiles.add("eQ-3/device_bbl.xml");
        deviceTypeFiles.add("eQ-3/device_bbl_le_v1_3.xml");
        deviceTypeFiles.add("eQ-3/device_bbl_le_v1_5.xml");
        deviceTypeFiles.add("eQ-3/device_bbl_le_v1_7.xml");
        deviceTypeFiles.add("eQ-3/device_bbl_le_v1_9.xml");
        deviceTypeFiles.add("eQ-3/device_swdo_i.xml");
        deviceTypeFiles.add("eQ-3/device_swdo_i_le_v1_15.xml");
        deviceTypeFiles.add("eQ-3/device_swdo_i_le_v1_17.xml");
        deviceTypeFiles.add("eQ-3/device_wgc.xml");
        deviceTypeFiles.add("eQ-3/device_mod_rc8.xml");
        deviceTypeFiles.add("eQ-3/device_stho.xml");
        deviceTypeFiles.add("eQ-3/device_swo-b.xml");
        deviceTypeFiles.add("eQ-3/device_swo-b_le_v1_1.xml");
        deviceTypeFiles.add("eQ-3/device_swo-pl.xml");
        deviceTypeFiles.add("eQ-3/device_swo-pl_le_v1_1.xml");
        deviceTypeFiles.add("eQ-3/device_swo-pr.xml");
        deviceTypeFiles.add("eQ-3/device_swo-pr_le_v1_1.xml");
        deviceTypeFiles.add("eQ-3/device_whs2.xml");
        deviceTypeFiles.add("eQ-3/device_whs2_le_v1_3.xml");
        deviceTypeFiles.add("eQ-3/device_smi55.xml");
        deviceTypeFiles.add("eQ-3/device_smi55_le_v1_1.xml");
        deviceTypeFiles.add("eQ-3/device_smi55_le_v2_255.xml");
        deviceTypeFiles.add("eQ-3/device_brc2.xml");
        deviceTypeFiles.add("eQ-3/device_pmfs.xml");
        deviceTypeFiles.add("eQ-3/device_slo.xml");
        deviceTypeFiles.add("eQ-3/device_swd.xml");
        deviceTypeFiles.add("eQ-3/device_pcbs2.xml");
        deviceTypeFiles.add("eQ-3/device_pcbs2_le_v1_11.xml");
        deviceTypeFiles.add("eQ-3/device_dbb.xml");
        deviceTypeFiles.add("eQ-3/device_bsl.xml");
        deviceTypeFiles.add("eQ-3/device_swdm.xml");
        deviceTypeFiles.add("eQ-3/device_trv_b.xml");
        deviceTypeFiles.add("eQ-3/device_trv_c_2.xml");
        deviceTypeFiles.add("eQ-3/device_trv_c.xml");
        deviceTypeFiles.add("eQ-3/device_trv_c_le_v1_1.xml");
        deviceTypeFiles.add("eQ-3/device_mod_tm.xml");
        deviceTypeFiles.add("eQ-3/device_mp3p.xml");
        deviceTypeFiles.add("eQ-3/device_falmot12.xml");
        deviceTypeFiles.add("eQ-3/device_falmot12_le_v1_0_9.xml");
        deviceTypeFiles.add("eQ-3/device_falmot12_le_v1_2.xml");
        deviceTypeFiles.add("eQ-3/device_fci1.xml");
        deviceTypeFiles.add("eQ-3/device_fci6.xml");
        deviceTypeFiles.add("eQ-3/device_rcb1.xml");
        deviceTypeFiles.add("eQ-3/device_wt.xml");
        deviceTypeFiles.add("eQ-3/device_mod_ho.xml");
        deviceTypeFiles.add("eQ-3/device_sci.xml");
        deviceTypeFiles.add("eQ-3/device_wrcd.xml");
        deviceTypeFiles.add("eQ-3/device_swdo_pl_le_v1_17.xml");
        deviceTypeFiles.add("eQ-3/device_swdo_pl.xml");
        deviceTypeFiles.add("eQ-3/device_mio16_pcb.xml");
        deviceTypeFiles.add("eQ-3/device_wth_b.xml");
        deviceTypeFiles.add("eQ-3/device_wth_b_le_v1_2.xml");
        deviceTypeFiles.add("eQ-3/device_fsi16.xml");
        deviceTypeFiles.add("eQ-3/device_wrcr.xml");
        deviceTypeFiles.add("eQ-3/device_drsi4.xml");
        deviceTypeFiles.add("eQ-3/device_drbli4_l_v1_6.xml");
        deviceTypeFiles.add("eQ-3/device_drbli4_le_v1_9.xml");
        deviceTypeFiles.add("eQ-3/device_drbli4.xml");
        deviceTypeFiles.add("eQ-3/device_drdi3_le_v1_4_4.xml");
        deviceTypeFiles.add("eQ-3/device_drdi3_le_v2_2.xml");
        deviceTypeFiles.add("eQ-3/device_drdi3.xml");
        deviceTypeFiles.add("eQ-3/device_srd.xml");
        deviceTypeFiles.add("eQ-3/device_dsd_pcb.xml");
        deviceTypeFiles.add("eQ-3/device_ste2_pcb.xml");
        deviceTypeFiles.add("eQ-3/device_drsi1.xml");
        deviceTypeFiles.add("eQ-3/device_wrcc2.xml");
        deviceTypeFiles.add("eQ-3/device_wrcc2_le_v2_2_7.xml");
        deviceTypeFiles.add("eQ-3/device_sfd_l_v1_2.xml");
        deviceTypeFiles.add("eQ-3/device_sfd.xml");
        deviceTypeFiles.add("eQ-3/device_dld_le_v1_4_1.xml");
        deviceTypeFiles.add("eQ-3/device_dld.xml");
        deviceTypeFiles.add("eQ-3/device_trv_e.xml");
        deviceTypeFiles.add("eQ-3/device_scth230.xml");
        deviceTypeFiles.add("eQ-3/device_usbsm.xml");
        deviceTypeFiles.add("eQ-3/device_dls.xml");
        deviceTypeFiles.add("eQ-3/device_wsc.xml");
        deviceTypeFiles.add("eQ-3/device_fwi.xml");
        deviceTypeFiles.add("eQ-3/device_sti.xml");
        deviceTypeFiles.add("eQ-3/device_smo230.xml");
        deviceTypeFiles.add("eQ-3/device_wkp.xml");
        deviceTypeFiles.add("eQ-3/device_bs2.xml");
        deviceTypeFiles.add("eQ-3/device_wua.xml");
        deviceTypeFiles.add("eQ-3/device_mod_wd_vk.xml");
        deviceTypeFiles.add("eQ-3/device_rgbw.xml");
        deviceTypeFiles.add("eQ-3/device_lss.xml");
        deviceTypeFiles.add("eQ-3/device_trv_cl.xml");
        deviceTypeFiles.add("eQ-3/device_sw1_bat.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_drs8.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_drs4.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_drbl4_l_v1_6.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_drbl4_le_v1_9.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_drbl4.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_drd3_le_v1_4_4.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_drd3_le_v2_2.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_drd3.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_dri16_le_v1_3.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_dri16.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_dri32_le_v1_3.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_dri32.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_fio6.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_sth.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_sth_le_v2_7.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_sthd.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_sthd_le_v2_7.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_wth.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_wth_le_v2_7.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_fal6.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_fal6_le_v2_3.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_fal10.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_fal10_le_v2_3.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_smi55.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_smi55_le_v2_255.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_spi.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_spi_le_v2_255.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_brc2.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_wrc2.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_falmot12.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_wrc6.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_wgd.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_wgd_pl.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_scthd.xml");
        deviceTypeFiles.add("eQ-3/device_hmipw_scthd_le_v1_0_2.xml");
        deviceTypeFiles.add("eQ-3/device_drg_dali.xml");
		deviceTypeFiles.add("eQ-3/device_drg_dali_le_v1_1.xml");
		deviceTypeFiles.add("eQ-3/device_hmipw_drap.xml");
		deviceTypeFiles.add("eQ-3/device_hmipw_drap_le_v2_1_69.xml");
		deviceTypeFiles.add("eQ-3/device_hmipw_drap_le_v2_4_13.xml");
		deviceTypeFiles.add("eQ-3/device_hmipw_drap_le_v2_255.xml");
		deviceTypeFiles.add("eQ-3/device_hap.xml");
		deviceTypeFiles.add("eQ-3/device_hap_le_v2_255.xml");
		deviceTypeFiles.add("eQ-3/device_local_adapter.xml");
		deviceTypeFiles.add("eQ-3/device_wlan-hap.xml");
		deviceTypeFiles.add("eQ-3/device_wlan-hap_le_v2_255.xml");
		deviceTypeFiles.add("eQ-3/device_sniffer.xml");
		
	
        // Two further resources from a second directory are queued unconditionally, independent of
        // any property.
        deviceTypeFiles.add("HunterDouglas/device_mod_hd.xml");
        deviceTypeFiles.add("HunterDouglas/device_rc_hd.xml");
		
		
		// This extra group is appended only when its flag property exists and is true; otherwise
		// those resources are never looked up.
		final String boschProperty = SERVICE_PROPERTY_IDENTIFIER_LOAD_OEM_DEVICES + "Bosch";
		if(ServiceProperties.has(boschProperty) && ServiceProperties.getBool(boschProperty)) {
			deviceTypeFiles.add("Bosch/device_bbl_bosch.xml");
			deviceTypeFiles.add("Bosch/device_bbl_le_v1_3_bosch.xml");
			deviceTypeFiles.add("Bosch/device_bbl_le_v1_5_bosch.xml");
			deviceTypeFiles.add("Bosch/device_bsm_bosch_le_v1_11.xml");
			deviceTypeFiles.add("Bosch/device_bsm_bosch.xml");
			deviceTypeFiles.add("Bosch/device_bsm_le_v1_5_bosch.xml");
			deviceTypeFiles.add("Bosch/device_bsm_le_v1_9_bosch.xml");
			deviceTypeFiles.add("Bosch/device_bwth_bosch_le_v2_4_9.xml");
			deviceTypeFiles.add("Bosch/device_bwth_bosch_le_v2_5.xml");
			deviceTypeFiles.add("Bosch/device_bwth_bosch.xml");
	        deviceTypeFiles.add("Bosch/device_bwth24_bosch_le_v2_4_9.xml");
	        deviceTypeFiles.add("Bosch/device_bwth24_bosch_le_v2_5.xml");
	        deviceTypeFiles.add("Bosch/device_bwth24_bosch.xml");
			deviceTypeFiles.add("Bosch/device_psmr_le_v1_7.xml");
			deviceTypeFiles.add("Bosch/device_psmr_le_v2_11.xml");
			deviceTypeFiles.add("Bosch/device_psmr_le_v2_9.xml");
			deviceTypeFiles.add("Bosch/device_psmr.xml");
			deviceTypeFiles.add("Bosch/device_sd_bosch.xml");
			deviceTypeFiles.add("Bosch/device_swd_bosch.xml");
			deviceTypeFiles.add("Bosch/device_thb_bosch_le_v2_5.xml");
			deviceTypeFiles.add("Bosch/device_thb_bosch.xml");
			deviceTypeFiles.add("Bosch/device_trv_bosch_le_v1_2.xml");
			deviceTypeFiles.add("Bosch/device_trv_bosch_le_v1_5.xml");
			deviceTypeFiles.add("Bosch/device_trv_bosch_le_v1_8.xml");
			deviceTypeFiles.add("Bosch/device_trv_bosch.xml");
			deviceTypeFiles.add("Bosch/device_wrc2_bosch.xml");
		}
		

		// A resource that is not found yields null and is skipped with a debug message. An
		// IOException while reading is logged and skipped too, but a SAXException from malformed
		// XML is not caught and aborts the whole load.
		for (String deviceTypeFile : deviceTypeFiles) {
            try {
                InputStream is = this.getClass().getResourceAsStream(deviceTypeFile);
                if(is != null) {
                    
                    
                    device = docBuilder.parse(is);
                    deviceDefinitions.add(device);
                } else {
                    logger.debug("SYSTEM: could not load device type file {}, no resource available", deviceTypeFile);
                }
            } catch (IOException ex ) {
                logger.warn("SYSTEM: could nor load device type file {} Exception: {}", deviceTypeFile, ex.getMessage() );
            }
        }
        
        // allow additional files to be added during runtime
        // all device description files must have the prefix device_
        if(pathDeviceDescriptions != null && !pathDeviceDescriptions.isEmpty()) {
            // The directory is read only if it exists and is a directory; otherwise the configured
            // path is ignored without a message.
            File pathChannelTypeDefinitions = new File(pathDeviceDescriptions);
            if(pathChannelTypeDefinitions.exists() && pathChannelTypeDefinitions.isDirectory()) {
                // File.list returns names in no guaranteed order, so descriptions from this
                // directory may arrive in any order. Only names starting with device_ are parsed.
                for(String fileName : pathChannelTypeDefinitions.list()) {
                    if(fileName.startsWith("device_")) {
                        String filePath = pathDeviceDescriptions + File.separator + fileName;
                        logger.debug("SYSTEM: load device type file {}", filePath);
                        // Unlike the resource loop, nothing here is caught, so one unreadable or
                        // malformed file aborts the whole load.
                        deviceDefinitions.add(docBuilder.parse(filePath));
                    }
                }
            }
        }

        return deviceDefinitions;
    }
    
    /**
     * Extends the given descriptions in place with OEM copies of native device types and returns
     * the same list. OEMs are found through the key pattern OEM.{0}.ID with the indexes 1, 2 and
     * so on. Each OEM's manufacturer code and device type ids are then looked up with patterns
     * that take the OEM id read from that property.
     */
    private List<IDeviceDescription> addOemDeviceDefinitions(List<IDeviceDescription> existingDeviceDescriptions) {
    	// check for OEM deviceTypes 
    	
    	for(int oemIndex = 1; ServiceProperties.has("OEM.{0}.ID", oemIndex); oemIndex++) {
    		// Enumeration stops at the first index without an ID, so the numbering must be
    		// contiguous from 1; if indexes 1 and 3 are configured, only 1 is processed.
    		String oemId = ServiceProperties.get("OEM.{0}.ID", oemIndex);
    		// An OEM without a manufacturer code is warned about and contributes no device types.
    		if(ServiceProperties.has("OEM.{0}.ManufacturerCode", oemId)) {
    			int oemManufacturerCode = ServiceProperties.getInt("OEM.{0}.ManufacturerCode", oemId);
    			
    			Set<Integer> configuredOemDeviceTypes = new HashSet<>();
    			
    			// Device type ids are enumerated the same way, from 1 up to the first gap;
    			// repeated ids collapse in the set.
    			for(int deviceTypeIndex = 1; ServiceProperties.has("OEM.{0}.DeviceType.{1}.ID", oemId, deviceTypeIndex); deviceTypeIndex++) {
    				
    				int oemDeviceTypeId =  ServiceProperties.getInt("OEM.{0}.DeviceType.{1}.ID", oemId, deviceTypeIndex);
    				configuredOemDeviceTypes.add(oemDeviceTypeId);
    				
    			}
    			
    			// Each OEM is applied to every description, including descriptions that already
    			// received types for an earlier OEM.
    			for(IDeviceDescription description : existingDeviceDescriptions) {
    				
    				List<DeviceType> createdOemDeviceTypes = new ArrayList<>();
    				
    				for(DeviceType existingDeviceType : description.getDeviceTypeList()) {
    					// Only types whose id is configured and whose manufacturer code equals
    					// EQ3_MANUFACTURER_CODE are copied. Copies made for an earlier OEM carry
    					// that OEM's code, so a later OEM does not copy them again unless its own
    					// code also equals EQ3_MANUFACTURER_CODE.
    					if(configuredOemDeviceTypes.contains(existingDeviceType.getId()) && existingDeviceType.getManufacturerCode() == EQ3_MANUFACTURER_CODE) {
    						
    						// The copy keeps the id, update settings and version range, but takes
    						// the OEM's manufacturer code and oem id and appends the OEM id to the
    						// label: label X for OEM ABC becomes X-ABC.
    						DeviceType oemDeviceType = new DeviceType(existingDeviceType.getLabel() + "-" + oemId, 
    								existingDeviceType.getId(), 
    								oemManufacturerCode,
    								oemId, 
    								existingDeviceType.isUpdatable(),
    								existingDeviceType.getUpdateMode(), 
    								existingDeviceType.getMinVersion().getVersionAsInt(), 
    								existingDeviceType.getMaxVersion().getVersionAsInt());
    						
    						createdOemDeviceTypes.add(oemDeviceType);
    						logger.debug("Adding for OEM '" + oemId + "': " + oemDeviceType.toString());
    						
    					}
    				}
    				
    				// Finally add those new OEM device types to the existing device description
    				for(DeviceType newDeviceType : createdOemDeviceTypes) {
    					// Types are added only after the scan over getDeviceTypeList has finished,
    					// so that list is not changed while it is being iterated.
    					description.addDeviceType(newDeviceType);
    				}
    			}
    			
    		} else {
    			logger.warn("No manufacturer type is defined for OEM with ID '" + oemId +  "'." );
    		}
    	}
    	
    	// The same list object that was passed in; only the descriptions inside it have changed.
    	return existingDeviceDescriptions;
    }
	
}
