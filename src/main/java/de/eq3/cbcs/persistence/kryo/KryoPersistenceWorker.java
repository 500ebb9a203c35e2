/*
 * Keeps access points and devices on disk for a Vert.x event bus service: handle decodes each
 * message on the persistence.hmip address into a command DTO, dispatches by its type, through the
 * two device handlers for device commands, and replies to the sender. Access points and devices
 * are Kryo-encoded files named by id in a configured data directory, read into and saved from
 * three shared local maps, while key exchange data is stored as JSON text. Device saves go to a
 * .new file that is then rotated through .old into .dev, and the device load methods read a .new
 * file when only it and its .old copy exist. Each device loaded through loadAllDevices passes
 * migrateDeviceIfNeeded, which raises its release version step by step and rewrites the file when
 * data changed. An empty directory setting makes handle answer every command with an empty reply.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.CurrentDetectionBehavior;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.LinkProfileActionType;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.AbstractPersistency;
import de.eq3.cbcs.server.core.persistence.InvalidChannelIndexException;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDeviceLinkConfiguration;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointAllKeysExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointPersistenceQueryResult;
import de.eq3.cbcs.server.core.vertx.dto.persistence.IPersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.EnsuresCondition;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Serves both as the AbstractPersistency implementation, whose load and save methods are
 * overridden here, and as the event bus handler; the handler calls the same methods, so requests
 * and direct calls share one Kryo instance and one set of files.
 */
public class KryoPersistenceWorker extends AbstractPersistency implements Handler<Message<JsonObject>> {

    /**
     * Suffixes joined to an id in the data directory: .ap holds a Kryo-encoded access point, .apkx
     * and .bbkx hold the network and backbone key exchange data as JSON text, and .dev, .new and
     * .old are the current, freshly written and previous copies of one device file.
     */
    private static final String ACCESS_POINT_CONFIG_FILE_SUFFIX = ".ap";
    private static final String ACCESS_POINT_KEY_EXCHANGE_CONFIG_FILE_SUFFIX = ".apkx";
    private static final String ACCESS_POINT_BACKBONE_KEY_EXCHANGE_CONFIG_FILE_SUFFIX = ".bbkx";
    private static final String DEVICE_CONFIG_FILE_SUFFIX = ".dev";
    private static final String DEVICE_CONFIG_FILE_NEW_SUFFIX = ".new";
    private static final String DEVICE_CONFIG_FILE_OLD_SUFFIX = ".old";

    /** The system specific data directory for accesspoint and device configurations */
    private String dataDirectory;

    /**
     * One Kryo instance serves every read and write done by this worker; tryGenericMigration
     * builds separate instances so that analyze mode never reaches the serializer registered here.
     */
    private Kryo kryo;
    private HMIPDeviceSerializer deviceSerializer;
    private HMIPAccessPointSerializer accessPointSerializer;

    /** The shared local map for access points */
    private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
    /** The shared local map for devices */
    private LocalMap<String, ShareableHMIPDevice> deviceMap;
    /** The shared local map for device types */
    private LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap;

    /**
     * Reused for every reply that carries no result, so nothing may put values into it.
     */
    private final JsonObject emptyReply = new JsonObject();

    /** Channel counts of devices, shared with the device serializers. */
    private final Map<String, Integer> channelCountChangeDevices = new HashMap<>();

    @Override
    public void start() throws Exception {
        super.start();

        logger.debug("start KryoPersistenceWorker");

        // Each message on this address is passed to handle.
        vertx.eventBus().consumer("persistence.hmip", this);

        accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        deviceTypesMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");

        // Built after the map lookups because the constructor is handed these exact map references
        // together with the channel count map.
        deviceSerializer = new HMIPDeviceSerializer(this.deviceTypesMap, this.accessPointMap, this.channelCountChangeDevices, true);
        accessPointSerializer = new HMIPAccessPointSerializer(vertx);

        // Registering the serializers as defaults for the two shareable classes makes
        // readClassAndObject and writeClassAndObject route those classes through them wherever
        // they occur inside a written object.
        kryo = new Kryo();
        kryo.addDefaultSerializer(ShareableHMIPDevice.class, deviceSerializer);
        kryo.addDefaultSerializer(ShareableHMIPAccessPoint.class, accessPointSerializer);

        // setup the data directory
        final JsonObject config = vertx.getOrCreateContext().config();
        // Without a "directory" key the path is empty, which turns persistence off: handle then
        // answers every command with an empty reply, and loadAllAccessPoints,
        // loadAccessPointWithDevices and loadAllDevices skip their file work.
        dataDirectory = config.getString("directory", "");

        if (!dataDirectory.isEmpty()) {
            Path dataDirectoryPath = Paths.get(dataDirectory);

            // A failed creation and a path that is not a directory are only logged; dataDirectory
            // keeps its value, so commands are still accepted and each file operation then reports
            // its own error.
            if (!Files.exists(dataDirectoryPath)) {
                logger.debug("Create datalogging directory");

                try {
                    Files.createDirectories(dataDirectoryPath);
                } catch (IOException | SecurityException e) {
                    logger.error("The directory for datalogging could not be created", e);
                }
            } else if (!Files.isDirectory(dataDirectoryPath)) {
                logger.error("The given datalogging path is not a directory");
            }
        }
    }

    @Override
    public void handle(Message<JsonObject> message) {
        // The concrete DTO depends on the command type, which is known only after parsing: a base
        // DTO reads the type, the type supplies an instance of the matching DTO class, and that
        // instance parses the same body again with its own fields.
        IPersistenceCommandDTO commandDTO = new PersistenceBaseCommandDTO();
        commandDTO.init(message.body());
        commandDTO = commandDTO.getCommandType().getCommandDTO();
        commandDTO.init(message.body());

        if (logger.isTraceEnabled()) {
            if (commandDTO instanceof PersistenceDeviceCommandDTO) {
                logger.trace("DEV {}: Receive persistence command: {}",
                    ((PersistenceDeviceCommandDTO) commandDTO).getDeviceId(), commandDTO.getCommandType());
            } else if (commandDTO instanceof PersistenceAccessPointCommandDTO) {
                logger.trace("AP {}: Receive persistence command: {}",
                    ((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCommandType());
            } else {
                logger.trace("SYSTEM: received persistence command: {}", commandDTO.getCommandType());
            }
        }

        // Checked after decoding so that the trace output above also covers commands received
        // while persistence is off.
        if (dataDirectory.isEmpty()) {
            message.reply(emptyReply);
            return;
        }

        try {
            switch (commandDTO.getCommandType()) {
            // Add and save both write the .ap file from the shared map entry, so the access point
            // must already be in accessPointMap; only add then calls
            // addLocalAdapterDeviceIfNeeded.
            case PERSISTENCE_COMMAND_ADD_ACESS_POINT:
            case PERSISTENCE_COMMAND_SAVE_ACESS_POINT:
                ShareableHMIPAccessPoint accessPoint =
                    accessPointMap.get(((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId());

                if (accessPoint != null) {
                    saveAccessPoint(accessPoint);

                    if (commandDTO.getCommandType() == PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT) {
                        addLocalAdapterDeviceIfNeeded();
                    }
                    message.reply(emptyReply);
                } else {
                    logger.trace(
                        "The access point (" + ((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId() +
                            ") that should have been persisted does not exist");
                    logger.debug("(The received command type was " + commandDTO.getCommandType() + ")");
                    message.reply(new JsonObject());
                }
                break;
            // Removes the .ap, .apkx and .bbkx files of the access point; the device files of its
            // devices are left in place.
            case PERSISTENCE_COMMAND_DELETE_ACESS_POINT:
                String accessPointId = ((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId();
                removeAccessPointPersistenceFiles(accessPointId);
                message.reply(emptyReply);
                break;
            // The reply merges the command fields into the loaded result, whose own key is
            // primaryAccessPointId, and mergeIn lets the command's values overwrite equal keys. A
            // missing .ap file gives a reply holding only the command fields.
            case PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES:
                JsonObject response =
                    loadAccessPointWithDevices(((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId());
                response.mergeIn(commandDTO.toJson());
                message.reply(response);
                break;
            case PERSISTENCE_COMMAND_LOAD_ACESS_POINTS:
                loadAllAccessPoints();
                message.reply(emptyReply);
                break;
            // Only the .dev file of the device is deleted; a failed delete is traced and the reply
            // is sent anyway.
            case PERSISTENCE_COMMAND_DELETE_DEVICE:
                final Path deviceFile = Paths
                    .get(getDeviceFilePath(((PersistenceDeviceCommandDTO) commandDTO).getDeviceId()));

                try {
                    Files.deleteIfExists(deviceFile);
                } catch (Exception e) {
                    logger.trace("Could not delete file: " + deviceFile, e);
                }
                message.reply(emptyReply);
                break;
            case PERSISTENCE_COMMAND_LOAD_DEVICES:
                loadAllDevices();
                message.reply(emptyReply);
                break;
            // Both load commands share this path; the boolean picks the .bbkx file for the
            // backbone command and the .apkx file otherwise. A missing file still yields a reply,
            // built from an empty DTO.
            case PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA:
            case PERSISTENCE_COMMAND_LOAD_BACKBONE_KEY_EXCHANGE_DATA:
                AccessPointNetworkKeyExchangeDTO keyExchangeDTO = loadNetworkKeyExchangeData(
                    ((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId(),
                    PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_BACKBONE_KEY_EXCHANGE_DATA.equals(commandDTO.getCommandType()));
                message.reply(keyExchangeDTO.toJson());
                break;
            case PERSISTENCE_COMMAND_LOAD_ALL_KEY_EXCHANGE_DATA:
                AccessPointAllKeysExchangeDTO allKeyExchangeDTO =
                    loadAllKeyExchangeData(((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId());
                message.reply(allKeyExchangeDTO.toJson());
                break;
            // The DTO must be the network key exchange command class, or the cast throws and the
            // catch below answers. The access point is re-saved first when it is still in the map;
            // the key data is written either way.
            case PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA:
            case PERSISTENCE_COMMAND_SAVE_BACKBONE_KEY_EXCHANGE_DATA:
                PersistenceAccessPointNetworkKeyExchangeCommandDTO keyExchangeCommandDTO =
                    (PersistenceAccessPointNetworkKeyExchangeCommandDTO) commandDTO;

                ShareableHMIPAccessPoint accessPoint2 =
                    accessPointMap.get(((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId());

                if (accessPoint2 != null) {
                    saveAccessPoint(accessPoint2);
                }

                saveNetworkKeyExchangeData(keyExchangeCommandDTO.getAccessPointId(),
                    keyExchangeCommandDTO.getNetworkKeyExchangeDTO(),
                    PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_BACKBONE_KEY_EXCHANGE_DATA.equals(
                        commandDTO.getCommandType()));
                message.reply(emptyReply);
                break;
            case PERSISTENCE_COMMAND_SAVE_BLACKLIST:
                saveAccessPointBlackList();
                message.reply(emptyReply);
                break;
            case PERSISTENCE_COMMAND_CHECK_DEVICE_EXIST:
                message.reply(emptyReply);
                break;
            case PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST:
                message.reply(checkAccessPointExistance((PersistenceAccessPointCommandDTO) commandDTO));
                break;
            default:
                // Any command type not listed above is treated as a device command, so its DTO
                // must be a PersistenceDeviceCommandDTO; a failing cast lands in the catch below.
                // A device missing from the shared map is only logged and answered empty.
                ShareableHMIPDevice device = deviceMap.get(((PersistenceDeviceCommandDTO) commandDTO).getDeviceId());

                if (device != null) {
                    handleDeviceSpecificCommand(message, commandDTO, device);
                } else {
                    logger.warn(
                        "The device (" + ((PersistenceDeviceCommandDTO) commandDTO).getDeviceId() +
                            ") that should have been persisted does not exist");
                    logger.debug("(The received command type was " + commandDTO.getCommandType() + ")");
                    message.reply(emptyReply);
                }
                break;
            }
        } catch (RuntimeException ex) {
            // KryoException and failing casts are runtime exceptions too, so any such failure
            // inside a command is logged and the sender still receives an empty reply instead of
            // none.
            logger.error("Could not do command: " + commandDTO.getCommandType(), ex);
            message.reply(emptyReply);
        }
    }

    /**
     * Classifies an access point id: an .ap file means primary; without it the .dev file of the
     * same id is decoded, and a persistent device whose inclusion state is neither UNKNOWN nor
     * TO_BE_EXCLUDED means secondary; a missing file, an I/O error or other content means not in
     * persistence. Example: no X.ap and an X.dev whose device is TO_BE_EXCLUDED gives
     * NOT_IN_PERSISTENCE.
     */
    private JsonObject checkAccessPointExistance(PersistenceAccessPointCommandDTO commandDTO) {
        JsonObject response = new JsonObject();

        final File accessPointFile = new File(getAccessPointFilePath(commandDTO.getAccessPointId()));

        if (accessPointFile.exists()) {
            response.put("access.point.persistence.query.result",
                AccessPointPersistenceQueryResult.IN_PERSISTENCE_PRIMARY);
            return response;
        }
        // Only the current .dev copy is consulted here; .new and .old files are not considered.
        final File accessPointDeviceFile = new File(getDeviceFilePath(commandDTO.getAccessPointId()));

        if (!accessPointDeviceFile.exists()) {
            response.put("access.point.persistence.query.result",
                AccessPointPersistenceQueryResult.NOT_IN_PERSISTENCE);
            return response;
        }
        VersionendPersistentDevice persistentDevice = null;

        // load a device from file to identify whether the device itself is a primary access point or a device belonging
        // to an access point
        try {
            InputStream inputStream = new FileInputStream(accessPointDeviceFile);

            Input input = new Input(inputStream);
            // A KryoException from decoding is not caught in this method and reaches handle, whose
            // reply then carries no query result. A file may hold a plain PersistentDevice, which
            // is wrapped so both shapes are checked alike.
            Object deserializedObject = kryo.readClassAndObject(input);
            inputStream.close();

            if (deserializedObject instanceof VersionendPersistentDevice) {
                persistentDevice = (VersionendPersistentDevice) deserializedObject;
            } else if (deserializedObject instanceof PersistentDevice) {
                persistentDevice = new VersionendPersistentDevice((PersistentDevice) deserializedObject);
            }
        } catch (IOException e) {
        }

        // Also reached when the stream could not be read, since the IOException above is swallowed
        // and leaves persistentDevice null.
        if (persistentDevice == null) {
            response.put("access.point.persistence.query.result",
                AccessPointPersistenceQueryResult.NOT_IN_PERSISTENCE);
            return response;
        }

        // identify the inclusion state of the primary access point from the controlling device
        InclusionState inclusionStateOfDevice = persistentDevice.getDevice().getInclusionState();

        if (inclusionStateOfDevice == InclusionState.UNKNOWN ||
            inclusionStateOfDevice == InclusionState.TO_BE_EXCLUDED) {
            response.put("access.point.persistence.query.result",
                AccessPointPersistenceQueryResult.NOT_IN_PERSISTENCE);
            return response;
        }
        response.put("access.point.persistence.query.result",
            AccessPointPersistenceQueryResult.IN_PERSISTENCE_SECONDARY);
        return response;
    }

    /**
     * Serves commands that need the device and, for configuration commands, a channel index and
     * values; every other type falls through to handleDeviceLinkPartnerSpecificCommand. Each case
     * casts the DTO to the class its command type produces.
     */
    private void handleDeviceSpecificCommand(Message<JsonObject> message, IPersistenceCommandDTO commandDTO,
                                             ShareableHMIPDevice device) {
        PersistentDevice deviceConfiguration = null;

        switch (commandDTO.getCommandType()) {
        // Keeps the stored configurations but replaces the device inside them with the current
        // in-memory device before writing.
        case PERSISTENCE_COMMAND_SAVE_DEVICE:
            deviceConfiguration = loadSpecificDevice(device);
            deviceConfiguration.setDevice(device);
            saveDevice(deviceConfiguration);
            message.reply(emptyReply);
            break;
        // Unlike save, the device stored in the file is kept; when no file exists
        // loadSpecificDevice already wraps the given device. Existing channel configurations get
        // any missing parameters, then channels beyond the stored count are appended. Example: 3
        // stored configurations and 5 device channels call addMissingChannelParameter for 0 to 2
        // and addChannelConfiguration for 3 and 4.
        case PERSISTENCE_COMMAND_ADD_DEVICE:
            deviceConfiguration = loadSpecificDevice(device);

            for (int i = 0; i < deviceConfiguration.getConfiguration().getConfigurationSize(); i++) {
                deviceConfiguration.getConfiguration().addMissingChannelParameter(device, i);
            }

            if (deviceConfiguration.getConfiguration().getConfigurationSize() < device.getChannelList().size()) {
                for (int i = deviceConfiguration.getConfiguration().getConfigurationSize();
                     i < device.getChannelList().size(); i++) {
                    deviceConfiguration.getConfiguration().addChannelConfiguration(device, i);
                }
            }

            saveDevice(deviceConfiguration);
            message.reply(emptyReply);
            break;
        // The optimizing and WITHOUT_OPTIMIZATION variants call the same inherited save method and
        // differ only in the last argument.
        case PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION:
            saveDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex(),
                ((PersistenceDeviceChannelValuesCommandDTO) commandDTO).getValues(), true);
            message.reply(emptyReply);
            break;
        case PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION_WITHOUT_OPTIMIZATION:
            saveDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex(),
                ((PersistenceDeviceChannelValuesCommandDTO) commandDTO).getValues(), false);
            message.reply(emptyReply);
            break;
        case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION:
            savePendingDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex(),
                ((PersistenceDeviceChannelValuesCommandDTO) commandDTO).getValues(), true);
            message.reply(emptyReply);
            break;
        case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION:
            savePendingDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex(),
                ((PersistenceDeviceChannelValuesCommandDTO) commandDTO).getValues(), false);
            message.reply(emptyReply);
            break;
        // The two load cases reply with the JSON their helper builds for the requested channel
        // index.
        case PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION:
            JsonObject outputParameters =
                handleGetDeviceConfigurationCommand(device,
                    ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex());
            message.reply(outputParameters);

            break;
        case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION:
            JsonObject pendingParameters =
                handleGetDevicePendingConfigurationCommand(device,
                    ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex());
            message.reply(pendingParameters);
            break;
        default:
            handleDeviceLinkPartnerSpecificCommand(message, commandDTO, device);
        }
    }

    /**
     * Treats every remaining command as a link command: the DTO is cast to
     * PersistenceDeviceLinkCommandDTO, the stored configuration is loaded with the current device
     * put into it, and the link partner is looked up once before the switch so all cases share
     * these objects.
     */
    private void handleDeviceLinkPartnerSpecificCommand(Message<JsonObject> message, IPersistenceCommandDTO commandDTO,
                                                        ShareableHMIPDevice device) {
        int channelIndex = ((PersistenceDeviceLinkCommandDTO) commandDTO).getChannelIndex();
        String linkPartnerID = ((PersistenceDeviceLinkCommandDTO) commandDTO).getSecondDeviceId();
        int linkPartnerChannelIndex = ((PersistenceDeviceLinkCommandDTO) commandDTO).getSecondChannelIndex();
        PersistentDevice deviceConfiguration = loadSpecificDevice(device);
        deviceConfiguration.setDevice(device);

        // The lookup uses the second device id and channel index from the DTO; the remove case
        // below works from those raw values instead of the LinkPartner object.
        LinkPartner linkPartner = device.getChannel(channelIndex).getLinkPartner(linkPartnerID, linkPartnerChannelIndex);

        switch (commandDTO.getCommandType()) {
        case PERSISTENCE_COMMAND_ADD_DEVICE_LINK:
            handleAddDeviceLinkCommand(device, channelIndex, deviceConfiguration, linkPartner);
            message.reply(emptyReply);
            break;
        case PERSISTENCE_COMMAND_ADD_DEVICE_LINK_WITH_CONFIG:
            handleAddDeviceLinkWithConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
                ((PersistenceDeviceLinkValuesCommandDTO) commandDTO).getValues());
            message.reply(emptyReply);
            break;
        case PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK:
            handleRemoveDeviceLinkCommand(channelIndex, deviceConfiguration, linkPartnerID, linkPartnerChannelIndex);
            message.reply(emptyReply);
            break;
        case PERSISTENCE_COMMAND_SAVE_DEVICE_LINK:
            handleSaveDeviceLinkConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
                ((PersistenceDeviceLinkValuesCommandDTO) commandDTO).getValues());
            message.reply(emptyReply);
            break;
        case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK:
            handleSaveDeviceLinkPendingConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
                ((PersistenceDeviceLinkValuesCommandDTO) commandDTO).getValues(), true);
            message.reply(emptyReply);
            break;
        case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION:
            handleSaveDeviceLinkPendingConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
                ((PersistenceDeviceLinkValuesCommandDTO) commandDTO).getValues(), false);
            message.reply(emptyReply);
            break;
        case PERSISTENCE_COMMAND_LOAD_DEVICE_LINK:
            JsonObject outputParameters = handleGetDeviceLinkConfigurationCommand(channelIndex, deviceConfiguration,
                linkPartner);
            message.reply(outputParameters);
            break;
        // No stored pending link configuration gives an empty object; otherwise its values map is
        // wrapped as the reply.
        case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK:
            final PersistentDeviceLinkConfiguration pendingLinkConfiguration = deviceConfiguration
                .getPendingLinkConfiguration(channelIndex, linkPartner);
            if (pendingLinkConfiguration == null) {
                message.reply(new JsonObject());
            } else {
                message.reply(new JsonObject(pendingLinkConfiguration.getConfigurationValues()));
            }
            break;
        // Unknown types are traced and answered empty like every other path.
        default:
            logger.trace("Unnown command: " + commandDTO.getCommandType());
            message.reply(emptyReply);
        }
    }

    /**
     * Writes the access point to its .ap file via Kryo. The file is created first because the SYNC
     * option set from createOutputStreamOptions carries no CREATE flag; a creation failure ends
     * the save. The Output buffers bytes, so it is flushed before the underlying stream is closed.
     */
    private void saveAccessPoint(ShareableHMIPAccessPoint accessPoint) {
        final Path accessPointConfigFile = Paths.get(getAccessPointFilePath(accessPoint.getID()));

        if (!Files.exists(accessPointConfigFile)) {
            try {
                Files.createFile(accessPointConfigFile);
            } catch (Exception e) {
                logger.error("AP " + accessPoint.getID() + ": The config file for the AP could not be created", e);
                return;
            }
        }

        try {
            OutputStream configFileStream =
                Files.newOutputStream(accessPointConfigFile, createOutputStreamOptions());
            Output output = new Output(configFileStream);
            kryo.writeClassAndObject(output, accessPoint);
            output.flush();
            configFileStream.close();
        } catch (IOException e) {
            logger.error("AP " + accessPoint.getID() + ": The config file for the AP could not be written", e);
        }
    }

    /**
     * Reads every .ap file in the data directory into the shared access point map and registers
     * each with addAccessPointToCompoundInformation. A read or decode error in one file is logged
     * and the scan goes on; devices are not loaded here.
     */
    @Override
    public void loadAllAccessPoints() {
        if (!dataDirectory.isEmpty()) {
            Path dataDirectoryPath = Paths.get(dataDirectory);

            try {
                DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dataDirectoryPath);

                for (Path filePath : directoryStream) {
                    String filename = filePath.getFileName().toString();

                    if (filename.endsWith(KryoPersistenceWorker.ACCESS_POINT_CONFIG_FILE_SUFFIX)) {
                        try {
                            InputStream inputStream =
                                Files.newInputStream(Paths.get(dataDirectory + getSeparator() + filename));
                            Input input = new Input(inputStream);
                            Object deserizedObject = kryo.readClassAndObject(input);
                            inputStream.close();

                            ShareableHMIPAccessPoint deserizedAccessPoint = (ShareableHMIPAccessPoint) deserizedObject;
                            accessPointMap.put(deserizedAccessPoint.getID(), deserizedAccessPoint);
                            addAccessPointToCompoundInformation(deserizedAccessPoint);

                            if (logger.isDebugEnabled()) {
                                logger.debug("Load access point from file: " + deserizedAccessPoint.getID());
                            }
                        } catch (IOException | KryoException e) {
                            logger.error("The config file " + filename + " could not be read or parsed", e);
                        }
                    }
                }
                directoryStream.close();
            } catch (IOException e) {
                logger.error("The files in the directory " + dataDirectoryPath + " could not be listed");
            }
        }
    }

    /**
     * Loads one access point, then scans the directory for device files and registers only the
     * devices whose access point id matches. A missing .ap file returns an empty object at once; a
     * failed read of an existing one is logged and the device scan still runs, returning
     * primaryAccessPointId.
     */
    @Override
    public JsonObject loadAccessPointWithDevices(String accessPointId) {
        if (!dataDirectory.isEmpty()) {
            final Path accessPointConfigFile = Paths.get(getAccessPointFilePath(accessPointId));

            if (!Files.exists(accessPointConfigFile)) {
                return new JsonObject();
            }

            try {
                InputStream inputStream = Files.newInputStream(accessPointConfigFile);
                Input input = new Input(inputStream);
                Object deserizedObject = kryo.readClassAndObject(input);
                inputStream.close();

                ShareableHMIPAccessPoint deserizedAccessPoint = (ShareableHMIPAccessPoint) deserizedObject;
                accessPointMap.put(deserizedAccessPoint.getID(), deserizedAccessPoint);
                addAccessPointToCompoundInformation(deserizedAccessPoint);

                if (logger.isDebugEnabled()) {
                    logger.debug("Load access point from file: " + deserizedAccessPoint.getID());
                }
            } catch (IOException | KryoException e) {
                logger.error(
                    "The config file " + accessPointConfigFile.toAbsolutePath() + " could not be read or parsed", e);
            }

            final Path dataDirectoryPath = Paths.get(dataDirectory);

            try {
                DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dataDirectoryPath);

                for (Path filePath : directoryStream) {
                    boolean loadFile = false;
                    String filename = filePath.getFileName().toString();

                    // load all device config files
                    if (filename.endsWith(KryoPersistenceWorker.DEVICE_CONFIG_FILE_SUFFIX)) {
                        // A .dev file is always read; a .new file only under the condition checked
                        // below, the same rule loadAllDevices applies.
                        loadFile = true;
                    }
                    // Load a new config file only if the regular one is missing but an old one exists.
                    else if (filename.endsWith(KryoPersistenceWorker.DEVICE_CONFIG_FILE_NEW_SUFFIX)) {
                        String configFileName = filename.replace(
                            KryoPersistenceWorker.DEVICE_CONFIG_FILE_NEW_SUFFIX, KryoPersistenceWorker.DEVICE_CONFIG_FILE_SUFFIX);
                        final Path configFile = Paths.get(dataDirectory + getSeparator() + configFileName);

                        String oldConfigFileName = filename.replace(
                            KryoPersistenceWorker.DEVICE_CONFIG_FILE_NEW_SUFFIX, KryoPersistenceWorker.DEVICE_CONFIG_FILE_OLD_SUFFIX);
                        final Path oldConfigFile = Paths.get(dataDirectory + getSeparator() + oldConfigFileName);

                        if (!Files.exists(configFile) && Files.exists(oldConfigFile)) {
                            loadFile = true;
                        }
                    }

                    if (loadFile) {
                        try {
                            InputStream inputStream =
                                Files.newInputStream(Paths.get(dataDirectory + getSeparator() + filename));
                            Input input = new Input(inputStream);
                            Object deserizedObject = kryo.readClassAndObject(input);
                            inputStream.close();

                            ShareableHMIPDevice deserizedDevice = null;

                            // A file may hold a bare device or a PersistentDevice; only the device
                            // is used here, so no migration runs and the stored configuration is
                            // ignored, unlike loadDevice.
                            if (deserizedObject instanceof ShareableHMIPDevice) {
                                deserizedDevice = (ShareableHMIPDevice) deserizedObject;
                            } else if (deserizedObject instanceof PersistentDevice) {
                                deserizedDevice = ((PersistentDevice) deserizedObject).getDevice();
                            } else {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Invalid file content: " + filename);
                                }
                                continue;
                            }

                            // Devices of other access points are decoded and then dropped.
                            // Matching ones are added to the access point they reference and
                            // published in the shared device map.
                            if (deserizedDevice.getAccessPoint().getID().equals(accessPointId)) {
                                deserizedDevice.getAccessPoint().addDevice(deserizedDevice);
                                deviceMap.put(deserizedDevice.getID(), deserizedDevice);

                                if (logger.isDebugEnabled()) {
                                    logger.debug("Load device from file: " + deserizedDevice.getID());
                                }
                            }
                        } catch (IOException | KryoException e) {
                            logger.error("The config file " + filename + " could not be read or parsed", e);
                        }
                    }
                }
                directoryStream.close();
            } catch (IOException e) {
                logger.error("The files in the directory " + dataDirectoryPath + " could not be listed");
            }
        }
        JsonObject response = new JsonObject();
        response.put("primaryAccessPointId", accessPointId);
        return response;
    }

    /**
     * Writes the persistent device to its .new file and only then rotates files with
     * renameDeviceFile, so a failed write leaves the previous .dev file intact.
     * skipDevicePersisting can veto the save.
     */
    @Override
    public void saveDevice(PersistentDevice device) {
        if (skipDevicePersisting(device)) {
            return;
        }

        // A device whose id equals its access point's id is not written to a device file.
        if ((device.getDevice() != null) && device.getDevice().getID().equals(device.getDevice().getAccessPoint().getID())) {
            return;
        }

        final Path deviceConfigFile = Paths.get(getDeviceNewFilePath(device.getDevice().getID()));

        if (!Files.exists(deviceConfigFile)) {
            try {
                Files.createFile(deviceConfigFile);
            } catch (Exception e) {
                logger.error("AP " + device.getDevice().getAccessPoint().getID() + ": The config file for device " +
                    device.getDevice().getID() + " could not be created", e);
                return;
            }
        }

        try {
            OutputStream configFileStream = Files.newOutputStream(deviceConfigFile, createOutputStreamOptions());
            Output output = new Output(configFileStream);
            kryo.writeClassAndObject(output, device);
            output.flush();
            configFileStream.close();
            // Rotation runs only after the write and close succeeded; when writing throws, the
            // .new file may hold partial data while the .dev file keeps the last complete state.
            renameDeviceFile(device);
        } catch (IOException e) {
            logger.error("AP " + device.getDevice().getAccessPoint().getID() + ": The config file for device " +
                device.getDevice().getID() + " could not be written", e);
        }
    }

    /**
     * Rotates the device files after a save. With X.dev and X.new present: a stale X.old is
     * deleted, X.dev moves to X.old, X.new moves to X.dev, and X.old is deleted. If the process
     * stops after the first move, only X.new and X.old remain, the pair that loadSpecificDevice
     * and the load scans treat as the latest data.
     */
    private void renameDeviceFile(PersistentDevice device) {
        final Path deviceConfigFile = Paths.get(getDeviceFilePath(device.getDevice().getID()));
        final Path deviceConfigNewFile = Paths.get(getDeviceNewFilePath(device.getDevice().getID()));
        final Path deviceConfigOldFile = Paths.get(getDeviceOldFilePath(device.getDevice().getID()));

        boolean normalFileExists = Files.exists(deviceConfigFile);
        // The flags are sampled once; the branches below rely on them even after the stale old
        // file has been deleted.
        boolean oldFileExists = Files.exists(deviceConfigOldFile);
        boolean newFileExists = Files.exists(deviceConfigNewFile);

        // remove old file
        if (oldFileExists) {
            try {
                Files.delete(deviceConfigOldFile);
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("AP {}: The old configuration file from device {} could not be deleted",
                        device.getDevice().getAccessPoint().getID(), device.getDevice().getID());
                }
            }
        }

        // Rename normal config file to old and new file to normal file.
        if (normalFileExists && newFileExists) {
            // ATOMIC_MOVE makes each rename all or nothing; where the file system cannot move
            // atomically the call throws and the failure is only logged at debug level.
            try {
                Files.move(deviceConfigFile, deviceConfigOldFile, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("AP {}: The dev configuration file from device {} could not be renamed",
                        device.getDevice().getAccessPoint().getID(), device.getDevice().getID());
                }
            }
            try {
                Files.move(deviceConfigNewFile, deviceConfigFile, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("AP {}: The new configuration file from device {} could not be renamed",
                        device.getDevice().getAccessPoint().getID(), device.getDevice().getID());
                }
            }
            try {
                Files.delete(deviceConfigOldFile);
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("AP {}: The old configuration file from device {} could not be deleted",
                        device.getDevice().getAccessPoint().getID(), device.getDevice().getID());
                }
            }
        } else if (!normalFileExists && newFileExists) {
            // First save of a device: no .dev exists yet, so the new file simply becomes the .dev
            // file.
            try {
                Files.move(deviceConfigNewFile, deviceConfigFile, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("AP {}: The new configuration file from device {} could not be renamed",
                        device.getDevice().getAccessPoint().getID(), device.getDevice().getID());
                }
            }
        }
    }

    /**
     * Loads every selected device file through loadDevice, collects files whose Kryo decoding
     * fails and retries them with tryGenericMigration after the scan. Then the local adapter
     * device is ensured and the persistent.data.loaded condition is fulfilled; with an empty data
     * directory none of this happens, the fulfilment included.
     */
    @Override
    @EnsuresCondition("persistent.data.loaded")
    public void loadAllDevices() {
        if (!dataDirectory.isEmpty()) {
            List<String> kryoParseExceptionDeviceFilenames = new LinkedList<>();
            Path dataDirectoryPath = Paths.get(dataDirectory);

            try {
                DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dataDirectoryPath);

                for (Path filePath : directoryStream) {
                    boolean loadFile = false;
                    String filename = filePath.getFileName().toString();

                    if (filename.endsWith(KryoPersistenceWorker.DEVICE_CONFIG_FILE_SUFFIX)) {
                        loadFile = true;
                    }
                    // Load a new config file only if the regular one is missing but an old one exists.
                    else if (filename.endsWith(KryoPersistenceWorker.DEVICE_CONFIG_FILE_NEW_SUFFIX)) {
                        // Example: files A.dev, B.new, B.old and C.new load A.dev and B.new, since
                        // B.dev is missing and B.old exists; C.new alone is skipped, and a .new
                        // next to its .dev is ignored because the .dev is loaded on its own.
                        String configFileName = filename.replace(
                            KryoPersistenceWorker.DEVICE_CONFIG_FILE_NEW_SUFFIX, KryoPersistenceWorker.DEVICE_CONFIG_FILE_SUFFIX);
                        final Path configFile = Paths.get(dataDirectory + getSeparator() + configFileName);

                        String oldConfigFileName = filename.replace(
                            KryoPersistenceWorker.DEVICE_CONFIG_FILE_NEW_SUFFIX, KryoPersistenceWorker.DEVICE_CONFIG_FILE_OLD_SUFFIX);
                        final Path oldConfigFile = Paths.get(dataDirectory + getSeparator() + oldConfigFileName);

                        if (!Files.exists(configFile) && Files.exists(oldConfigFile)) {
                            loadFile = true;
                        }
                    }

                    if (loadFile) {
                        try {
                            loadDevice(filename);
                        } catch (KryoException e) {
                            // Only decoding failures are retried; I/O and channel index errors are
                            // logged and the file stays unloaded.
                            kryoParseExceptionDeviceFilenames.add(filename);
                            if (logger.isInfoEnabled()) {
                                logger.info("The config file {} could not be parsed. Scheduling file for generic migration.",
                                    filename);
                            }
                        } catch (IOException | InvalidChannelIndexException e) {
                            logger.error("The config file " + filename + " could not be read or parsed", e);
                        }
                    }
                }
                directoryStream.close();
            } catch (IOException e) {
                logger.error("The files in the directory " + dataDirectoryPath + " could not be listed");
            }
            // Runs after the scan even when listing failed, and the retry pass runs before the
            // condition is fulfilled, so whatever waits on it also sees devices recovered by the
            // retry.
            addLocalAdapterDeviceIfNeeded();

            tryGenericMigration(kryoParseExceptionDeviceFilenames);

            Condition.fulfilled(this);
        }
    }

    /**
     * Decodes one device file, wraps a plain PersistentDevice, runs the migrations, publishes the
     * device in the shared map and hands it with its channel 0 configuration to its access point.
     * A KryoException from decoding propagates so loadAllDevices can schedule the retry; other
     * content is only logged.
     */
    private void loadDevice(String filename)
        throws IOException, InvalidChannelIndexException {
        InputStream inputStream = Files.newInputStream(Paths.get(dataDirectory + getSeparator() + filename));
        Input input = new Input(inputStream);
        Object deserizedObject = kryo.readClassAndObject(input);
        inputStream.close();

        VersionendPersistentDevice persistentDevice = null;

        if (deserizedObject instanceof VersionendPersistentDevice) {
            persistentDevice = (VersionendPersistentDevice) deserizedObject;
        } else if (deserizedObject instanceof PersistentDevice) {
            persistentDevice = new VersionendPersistentDevice((PersistentDevice) deserizedObject);
        } else if (logger.isDebugEnabled()) {
            logger.debug("Invalid file content: " + filename);
        }

        if (persistentDevice != null) {
            // Migration comes before publishing, so the shared map and the access point receive
            // the migrated state; a migration that changed data has already rewritten the file.
            migrateDeviceIfNeeded(persistentDevice);

            ShareableHMIPDevice deserizedDevice = persistentDevice.getDevice();
            final ShareableHMIPAccessPoint accessPoint = (ShareableHMIPAccessPoint) deserizedDevice.getAccessPoint();

            deviceMap.put(deserizedDevice.getID(), deserizedDevice);
            final JsonObject deviceConfiguration = persistentDevice.getConfiguration().getConfigurationValues(0);
            accessPoint.addExistingDevice(deserizedDevice, deviceConfiguration);

            // Fix listener mode
            if (deserizedDevice != null) {
                IChannel maintenanceChannel = deserizedDevice.getChannel(0);

                // The listener mode is recomputed from the stored channel 0 values only when the
                // maintenance channel defines BURST_RX or PERMANENT_FULL_RX.
                if ((maintenanceChannel != null) && ((maintenanceChannel.getConfigurationParameter("BURST_RX") != null)
                    || (maintenanceChannel.getConfigurationParameter("PERMANENT_FULL_RX") != null))) {
                    try {
                        updateListenerModeByParameter(deserizedDevice,
                            persistentDevice.getConfiguration().getConfigurationValues(0).getMap(), false);
                    } catch (InvalidChannelIndexException e) {
                        logger.error(
                            deserizedDevice.getID() +
                                " could not update listener mode, maintenance channel configuration not found", e);
                    }
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Load device from file: " + deserizedDevice.getID());
            }
        }
    }

    /**
     * Call recover mode for all corrupt devices.
     *
     * @param kryoParseExceptionDeviceFilenames
     *         filenames of device files that produced a kryo exception while parsing
     */
    private void tryGenericMigration(List<String> kryoParseExceptionDeviceFilenames) {
        // Each failed file gets a fresh Kryo whose device serializer is in analyze mode, so the
        // serializer of the main Kryo never leaves its normal mode; the access point serializer is
        // shared. The result of this read is discarded, and loadDevice is tried again with the
        // main Kryo only when the analyze read itself throws a KryoException.
        for (String filename : kryoParseExceptionDeviceFilenames) {
            Kryo localKryo = new Kryo();
            HMIPDeviceSerializer localDeviceSerializer =
                new HMIPDeviceSerializer(deviceTypesMap, accessPointMap, channelCountChangeDevices, true);

            localDeviceSerializer.setAnalyzeMode(true);
            localKryo.addDefaultSerializer(ShareableHMIPDevice.class, localDeviceSerializer);
            localKryo.addDefaultSerializer(ShareableHMIPAccessPoint.class, accessPointSerializer);

            InputStream inputStream = null;

            try {
                inputStream = Files.newInputStream(Paths.get(dataDirectory + getSeparator() + filename));
                Input input = new Input(inputStream);
                localKryo.readClassAndObject(input);
            } catch (KryoException e) {
                try {
                    loadDevice(filename);

                    if (logger.isInfoEnabled()) {
                        logger.info("Generic migration completed successfully for config {}.", filename);
                    }
                } catch (Exception e1) {
                    logger.error("The config file " + filename + " could finally not be read or parsed", e1);
                    continue;
                }
            } catch (IOException e) {
                logger.error("The config file " + filename + " could not be read or parsed", e);
            } catch (Exception e) {
                logger.error("Caught exception while parsing " + filename, e);
            } finally {
                // Closed in finally because the analyze read may throw at any point; a close
                // failure is ignored.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Method that is called for each device to ensure that all device configuration migrations have been done.
     *
     * @param persistentDevice
     *         the device to migrate
     */
    private void migrateDeviceIfNeeded(VersionendPersistentDevice persistentDevice) {
        // saveNeeded gathers whether any step changed data, so the device is written at most once,
        // at the end. Steps are ordered by release version and each runs when the stored version
        // is below its number, so an old device passes every step that applies to it in turn.
        boolean saveNeeded = false;

        // Example: a version 3 device of a type named in none of the lists passes step 4 (version
        // 4), step 5 (version 5, saveNeeded), skips steps 7 and 8, runs the version 10 and 11
        // helpers, ends at 13 and is saved. Versions 6, 9 and 12 are never assigned.
        try {
            // Set LOW_BAT_LIMIT of the pending config to its default value for the listed device types
            if ((persistentDevice.getReleaseVersion() < 1) &&
                (persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 0x0001) &&
                ((persistentDevice.getDevice().getDeviceType().getId() == 0x0102) ||
                (persistentDevice.getDevice().getDeviceType().getId() == 0x011E) ||
                (persistentDevice.getDevice().getDeviceType().getId() == 0x010A) ||
                (persistentDevice.getDevice().getDeviceType().getId() == 0x0125) ||
                (persistentDevice.getDevice().getDeviceType().getId() == 0x0126))
            ) {
                // The matching types are raised to version 1 even when there is no pending
                // configuration to update; a missing description parameter throws, is logged, and
                // leaves the version unchanged so the step repeats on the next load.
                try {
                    final Object defaultValue = ((ChannelDescription) persistentDevice.getDevice().getDeviceDescription()
                                                                .getChannelDescriptionList()
                                                                .get(0))
                                                                .getChannelTypeDescription()
                                                                .getConfigurationDescription()
                                                                .getParameter("LOW_BAT_LIMIT")
                                                                .getDefaultValue();

                    if ((persistentDevice.getPendingConfiguration() != null) &&
                        (persistentDevice.getPendingConfiguration().getConfigurationValues(0) != null)) {
                        JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(0);

                        // Only the pending configuration receives the default value; the current
                        // configuration stays as stored.
                        configPending.put("LOW_BAT_LIMIT", defaultValue);
                        persistentDevice.getPendingConfiguration().setConfigurationValues(0, configPending.getMap());
                        persistentDevice.getDevice().setDeviceConfigPending(true);
                    }

                    persistentDevice.setReleaseVersion(1);
                    saveNeeded = true;
                } catch (Exception e) {
                    logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
                }
            }

            // Remove values for BURST_RX from pending and current config for the listed device types
            if ((persistentDevice.getReleaseVersion() < 2) &&
                (persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 0x0001) &&
                ((persistentDevice.getDevice().getDeviceType().getId() == 0x0140) ||
                (persistentDevice.getDevice().getDeviceType().getId() == 0x010B) ||
                (persistentDevice.getDevice().getDeviceType().getId() == 0x0129) ||
                (persistentDevice.getDevice().getDeviceType().getId() == 0x0138) ||
                (persistentDevice.getDevice().getDeviceType().getId() == 0x0139) ||
                (persistentDevice.getDevice().getDeviceType().getId() == 0x011A) ||
                (persistentDevice.getDevice().getDeviceType().getId() == 0x0119))
            ) {
                // Only InvalidChannelIndexException is caught here; any other exception leaves
                // this step for the outer catch, which ends the whole migration without saving.
                try {
                    JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(0);

                    config.remove("BURST_RX");
                    persistentDevice.getConfiguration().setConfigurationValues(0, config.getMap());

                    JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(0);

                    configPending.remove("BURST_RX");
                    persistentDevice.getPendingConfiguration().setConfigurationValues(0, configPending.getMap());

                    persistentDevice.setReleaseVersion(2);
                    saveNeeded = true;
                } catch (InvalidChannelIndexException e) {
                    logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
                }
            }

            // Move CURRENTDETECTION_BEHAVIOR from channels 4-6 to channel 3 for the listed device types
            if ((persistentDevice.getReleaseVersion() < 3) &&
                (persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 0x0001) &&
                ((persistentDevice.getDevice().getDeviceType().getId() == 0x0163) ||
                (persistentDevice.getDevice().getDeviceType().getId() == 0x0120))
            ) {
                // The version is raised to 4 by the next step and the version 5 step sets
                // saveNeeded, so these changes are saved with the rest. Channel 3 receives
                // CURRENTDETECTION_ACTIVE only in the current configuration.
                try {
                    // remove CURRENTDETECTION_BEHAVIOR from Channels 4-6
                    for (int i = 4; i <= 6; i++) {
                        // Channels 4 to 6 lose the key in both current and pending configuration.
                        JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(i);

                        config.remove("CURRENTDETECTION_BEHAVIOR");
                        persistentDevice.getConfiguration().setConfigurationValues(i, config.getMap());

                        JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(i);

                        configPending.remove("CURRENTDETECTION_BEHAVIOR");
                        persistentDevice.getPendingConfiguration().setConfigurationValues(i, configPending.getMap());
                    }

                    // add CURRENTDETECTION_BEHAVIOR to Channel 3
                    JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(3);

                    config.put("CURRENTDETECTION_BEHAVIOR", CurrentDetectionBehavior.CURRENTDETECTION_ACTIVE.name());
                    persistentDevice.getConfiguration().setConfigurationValues(3, config.getMap());

                } catch (InvalidChannelIndexException e) {
                    logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
                }
            }

            // Remove LED_DISABLE_CHANNELSTATE from the channels of the listed device types, add missing
            // LONGITUDE and LATITUDE on the maintenance channel and migrate virtual remote control links.
            //
            // This migration is also executed as next step for version 1-3 to have latest fields updated.
            if (persistentDevice.getReleaseVersion() < 4) {
                // Version 4 is assigned below for every device, whatever its type and whether
                // anything changed; saveNeeded is set only where a value was removed or added or a
                // link was migrated.
                if ((persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 0x0001) &&
                    ((persistentDevice.getDevice().getDeviceType().getId() == 0x0156) ||
                    (persistentDevice.getDevice().getDeviceType().getId() == 0x0157) ||
                    (persistentDevice.getDevice().getDeviceType().getId() == 0x015C))
                ) {
                    try {
                        // Remove from all channels starting at channel 1
                        for (int i = 1; i < persistentDevice.getDevice().getChannelList().size(); i++) {
                            // Channel 0 is skipped, and a channel whose current configuration
                            // lacks the key is left alone in pending too.
                            JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(i);

                            if (config.containsKey("LED_DISABLE_CHANNELSTATE")) {
                                config.remove("LED_DISABLE_CHANNELSTATE");
                                persistentDevice.getConfiguration().setConfigurationValues(i, config.getMap());

                                JsonObject configPending =
                                    persistentDevice.getPendingConfiguration().getConfigurationValues(i);

                                configPending.remove("LED_DISABLE_CHANNELSTATE");
                                persistentDevice.getPendingConfiguration().setConfigurationValues(i,
                                    configPending.getMap());

                                logger.info(
                                    "MIGRATION: Device {} remove LED_DISABLE_CHANNELSTATE on channel {}",
                                    persistentDevice.getDevice().getID(), i);

                                saveNeeded = true;
                            }
                        }
                    } catch (InvalidChannelIndexException e) {
                        logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
                    }
                } else if ((persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 0x0001) &&
                    (persistentDevice.getDevice().getDeviceType().getId() == 0x0140)) {
                    try {
                        JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(0);

                        // Both coordinates are added only when LONGITUDE is missing, using the
                        // defaults from the maintenance channel description.
                        if (!config.containsKey("LONGITUDE")) {
                            ConfigurationDescription maintenanceConfigurationDescription = ((ChannelDescription) persistentDevice
                                .getDevice()
                                .getDeviceDescription()
                                .getChannelDescriptionList()
                                .get(0))
                                .getChannelTypeDescription()
                                .getConfigurationDescription();

                            config.put("LONGITUDE",
                                maintenanceConfigurationDescription.getParameter("LONGITUDE").getDefaultValue());

                            config.put("LATITUDE",
                                maintenanceConfigurationDescription.getParameter("LATITUDE").getDefaultValue());
                            persistentDevice.getConfiguration().setConfigurationValues(0, config.getMap());
                            logger.info("MIGRATION: Device {} add LONGITUDE and LATITUDE on MAINTENANCE channel",
                                persistentDevice.getDevice().getID());

                            saveNeeded = true;
                        }
                    } catch (InvalidChannelIndexException e) {
                        logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
                    }

                }

                // migrate central links of virtual remote control sender channels to the reserved channel index
                if (ServiceProperties.getBool("Legacy.VirtualRemoteControl.Enabled", false)) {
                    // Example with the property defaults (reserved index 63, channels 0 to 50): a
                    // sender channel with central links to indexes 3 and 7 gets both marked
                    // TO_BE_REMOVED and one new central link to index 63 marked TO_BE_ADDED; a
                    // central link already at 63 is not marked.
                    final int reportValueIndex =
                        ServiceProperties.getInt("Legacy.VirtualRemoteControl.ChannelIndex.Reserverd", 63);
                    final int firstVrcChannelIndex =
                        ServiceProperties.getInt("Legacy.VirtualRemoteControl.ChannelIndex.First", 0);
                    final int lastVrcChannelIndex =
                        ServiceProperties.getInt("Legacy.VirtualRemoteControl.ChannelIndex.Last", 50);

                    ShareableHMIPDevice device = persistentDevice.getDevice();
                    boolean updateLinkConfigPending = false;

                    // The range is also capped by the channel count, so a device with 10 channels
                    // checks channels 0 to 9 only.
                    for (int i = firstVrcChannelIndex; i <= lastVrcChannelIndex &&
                        i < device.getChannelList().size(); i++) {
                        IChannel channel = device.getChannel(i);

                        // Only channels whose type description declares the SENDER link role take
                        // part; channels lacking a description are skipped.
                        if ((channel != null) &&
                            (channel.getChannelDescription() != null) &&
                            (channel.getChannelDescription().getChannelTypeDescription() != null) &&
                            LinkRole.SENDER.equals(channel
                                .getChannelDescription()
                                .getChannelTypeDescription()
                                .getLinkRole())) {
                            LinkPartner reportValueUsageLinkPartner = null;

                            // Each matching link replaces reportValueUsageLinkPartner, so after
                            // the loop it carries the partner id and address of the last migrated
                            // link, and at most one link is added per channel.
                            for (LinkPartner linkPartner : channel.getLinkPartners()) {
                                if (linkPartner.isCentralDeviceLink() &&
                                    (linkPartner.getChannelIndex() != reportValueIndex)) {
                                    updateLinkConfigPending = true;
                                    linkPartner.setState(LinkState.TO_BE_REMOVED);

                                    if (reportValueUsageLinkPartner != null) {
                                        logger.info(
                                            "MIGRATION: Device {} remove duplicated central link {}:{}",
                                            device.getID(), linkPartner.getLinkPartnerID(),
                                            linkPartner.getChannelIndex());
                                    } else {
                                        logger.info(
                                            "MIGRATION: Device {} migrate central link {}:{} to {}:{}",
                                            device.getID(), linkPartner.getLinkPartnerID(),
                                            linkPartner.getChannelIndex(), linkPartner.getLinkPartnerID(), reportValueIndex);
                                    }

                                    // only remove duplicate links!! Add only a single link
                                    reportValueUsageLinkPartner = new LinkPartner(linkPartner.getLinkPartnerID(),
                                        reportValueIndex, linkPartner.getAddress());

                                    reportValueUsageLinkPartner.setState(LinkState.TO_BE_ADDED);
                                }
                            }

                            if (reportValueUsageLinkPartner != null) {
                                channel.addLinkPartner(reportValueUsageLinkPartner);
                            }
                        }
                    }

                    // The device's link pending state is refreshed once after all channels, and
                    // only when some link was marked.
                    if (updateLinkConfigPending) {
                        device.updateLinkConfigPending();
                        saveNeeded = true;
                    }
                }
                persistentDevice.setReleaseVersion(4);
            }

            // Version 5 needs no migration, only the release version is raised
            if (persistentDevice.getReleaseVersion() < 5) {
                persistentDevice.setReleaseVersion(5);
                saveNeeded = true;
            }

            // Reset wrong threshold values of channel 5 to their defaults for the listed device types
            if ((persistentDevice.getReleaseVersion() < 7) &&
                (persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 0x0001) &&
                ((persistentDevice.getDevice().getDeviceType().getId() == 0x015E) ||
                (persistentDevice.getDevice().getDeviceType().getId() == 0x015F) ||
                (persistentDevice.getDevice().getDeviceType().getId() == 0x0160))
            ) {

                // Pending thresholds are reset only when the current pair is exactly 271.0 and
                // 10.0; doubleValue makes integer and floating stored values compare alike.
                // Version 7 is set for every matching type, changed or not, but a missing value
                // throws, is logged, and leaves the version below 7.
                try {
                    final int channelIndex = 5;
                    final Object defaultValueHi =
                        ((ChannelDescription) persistentDevice.getDevice().getDeviceDescription()
                                        .getChannelDescriptionList()
                                        .get(channelIndex))
                                        .getChannelTypeDescription()
                                        .getConfigurationDescription()
                                        .getParameter("COND_TX_THRESHOLD_HI")
                                        .getDefaultValue();
                    final Object defaultValueLo =
                        ((ChannelDescription) persistentDevice.getDevice().getDeviceDescription()
                                        .getChannelDescriptionList()
                                        .get(channelIndex))
                                        .getChannelTypeDescription()
                                        .getConfigurationDescription()
                                        .getParameter("COND_TX_THRESHOLD_LO")
                                        .getDefaultValue();

                    if ((persistentDevice.getPendingConfiguration() != null) &&
                        (persistentDevice.getPendingConfiguration().getConfigurationValues(channelIndex) != null) &&
                        (persistentDevice.getConfiguration() != null) &&
                        (persistentDevice.getConfiguration().getConfigurationValues(channelIndex) != null)) {
                        JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(channelIndex);
                        JsonObject configPending =
                            persistentDevice.getPendingConfiguration().getConfigurationValues(channelIndex);
                        Object currentValueHi = config.getValue("COND_TX_THRESHOLD_HI");
                        Object currentValueLo = config.getValue("COND_TX_THRESHOLD_LO");

                        if ((((Number) currentValueHi).doubleValue() == 271.0) &&
                            (((Number) currentValueLo).doubleValue() == 10.0)) {
                            configPending.put("COND_TX_THRESHOLD_HI", defaultValueHi);
                            configPending.put("COND_TX_THRESHOLD_LO", defaultValueLo);
                            persistentDevice.getPendingConfiguration().setConfigurationValues(channelIndex,
                                configPending.getMap());
                            persistentDevice.getDevice().setDeviceConfigPending(true);
                        }
                    }

                    persistentDevice.setReleaseVersion(7);
                    saveNeeded = true;
                } catch (Exception e) {
                    logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
                }
            }

            // Replace LONG_PROFILE_ACTION_TYPE toggle-drive-last-dir by jump on the internal links of channel 4
            if ((persistentDevice.getReleaseVersion() < 8) &&
                (persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 0x0001) &&
                ((persistentDevice.getDevice().getDeviceType().getId() == 0x014C) ||
                (persistentDevice.getDevice().getDeviceType().getId() == 0x014D) ||
                (persistentDevice.getDevice().getDeviceType().getId() == 0x0143) ||
                (persistentDevice.getDevice().getDeviceType().getId() == 0x0144))
            ) {

                try {
                    ShareableHMIPDevice device = persistentDevice.getDevice();
                    final int targetChannelIndex = 4;

                    // Only links from channel 4 to channel 1 or 2 of the same device that are not
                    // being removed are checked. A match changes only the pending link
                    // configuration and sets the link to TO_BE_ADDED_AND_CONFIGURED when it was
                    // still to be added, otherwise TO_BE_CONFIGURED.
                    for (LinkPartner linkPartner : device.getChannel(targetChannelIndex).getLinkPartners()) {
                        if ((linkPartner.getState() != LinkState.TO_BE_REMOVED) &&
                            device.getID().equals(linkPartner.getLinkPartnerID()) &&
                            ((linkPartner.getChannelIndex() == 1) || (linkPartner.getChannelIndex() == 2))) {

                            final PersistentDeviceLinkConfiguration linkConfiguration =
                                persistentDevice.getLinkConfiguration(targetChannelIndex, linkPartner);
                            final PersistentDeviceLinkConfiguration pendingLinkConfiguration =
                                persistentDevice.getPendingLinkConfiguration(targetChannelIndex, linkPartner);

                            // The current link configuration decides, while the replacement value
                            // goes into the pending link configuration.
                            if (linkConfiguration.getConfigurationValues().get("LONG_PROFILE_ACTION_TYPE").equals(
                                LinkProfileActionType.PROFILE_ACTION_TYPE_TOGGLE_DRIVE_LAST_DIR.name())) {
                                pendingLinkConfiguration.getConfigurationValues().put("LONG_PROFILE_ACTION_TYPE",
                                    LinkProfileActionType.PROFILE_ACTION_TYPE_JUMP.name());
                                if ((linkPartner.getState() != LinkState.TO_BE_ADDED) &&
                                    (linkPartner.getState() != LinkState.TO_BE_ADDED_AND_CONFIGURED)) {
                                    linkPartner.setState(LinkState.TO_BE_CONFIGURED);
                                } else {
                                    linkPartner.setState(LinkState.TO_BE_ADDED_AND_CONFIGURED);
                                }

                                device.updateLinkConfigPending();
                            }
                        }
                    }

                    // As with step 7, any exception in this step skips the version raise, so the
                    // step is tried again on the next load.
                    persistentDevice.setReleaseVersion(8);
                    saveNeeded = true;
                } catch (Exception e) {
                    logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
                }
            }

            // Each helper checks its own device type and returns whether it changed anything; the
            // |= keeps an earlier true.
            if (persistentDevice.getReleaseVersion() < 10) {
                saveNeeded |= removeParamDutyCycleFromWiredDevices(persistentDevice);
                saveNeeded |= addParamOptimumStartStopToBoschTRVIfNeeded(persistentDevice);
                saveNeeded |= removeParamLogicCombinationFromHDActorsIfNeeded(persistentDevice);
                saveNeeded |= updateStatusInfoDelayTimeOfHDActors(persistentDevice);
                persistentDevice.setReleaseVersion(10);
            }

            // updateStatusInfoDelayTimeOfHDActors runs again here; it compares the current
            // configuration with fixed targets, so a second run writes the same pending values.
            if (persistentDevice.getReleaseVersion() < 11) {
                saveNeeded |= updateDefaultConfigOfSWD(persistentDevice);
                saveNeeded |= updateStatusInfoDelayTimeOfHDActors(persistentDevice);
                persistentDevice.setReleaseVersion(11);
            }

            // Write TWO_POINT_HYSTERESIS of channel 5 into the pending config
            if (persistentDevice.getReleaseVersion() < 13) {
            	// Version 13 is assigned in the separate block below, so devices without a
            	// matching channel 5 are raised as well.
            	if (persistentDevice.getDevice() != null) {
            		if (persistentDevice.getDevice().getChannel(5) != null) {
            			if (persistentDevice
            					.getDevice()
            					.getChannel(5)
            					.getChannelDescription()
            					.getChannelTypeDescription()
            					.getChannelType() == ChannelType.HEATING_CLIMATECONTROL_SWITCH_TRANSMITTER){
            				JsonObject chanel5Config = persistentDevice.getConfiguration().getConfigurationValues(5);
            				if (chanel5Config.getNumber("TWO_POINT_HYSTERESIS") != null) {
                        		Map<String, Object> additionalPendingData = new HashMap<>();
        				        additionalPendingData.put("TWO_POINT_HYSTERESIS", chanel5Config.getNumber("TWO_POINT_HYSTERESIS"));
        				        // The map passed here holds only TWO_POINT_HYSTERESIS, taken from
        				        // the current configuration of channel 5.
        				        persistentDevice.getPendingConfiguration().setConfigurationValues(5, additionalPendingData);
        				        
        				        persistentDevice.getDevice().setDeviceConfigPending(true);
        				        
        				        saveNeeded = true;
                        	}
            			}
            		}
            	}
            }
            
            if (persistentDevice.getReleaseVersion() < 13) {
                persistentDevice.setReleaseVersion(13);
                saveNeeded = true;
            }

            // remove all undefined configuration values from the persistent device
            saveNeeded |= removeUndefinedConfigurationParameter(persistentDevice);

            // cleanup link configurations (called always)
            saveNeeded |= cleanupAndUpdateLinkConfigurationParameter(persistentDevice);

            // save migrated device
            if (saveNeeded) {
                // saveDevice writes through .new and rotates, so a device loaded from a .new and
                // .old pair returns to a .dev file once it is saved here.
                saveDevice(persistentDevice);
            }

        } catch (Exception e) {
            // An exception escaping any step ends all later steps and skips the save; changes
            // already made stay on the in-memory object.
            logger.error("Caught exception while migrating device " + persistentDevice.getDevice().getID(), e);
        }
    }

	/**
	 * Applies to type id 0x0161 without a manufacturer check. Both pending writes depend on the
	 * current CYCLIC_INFO_MSG of channel 0 being 0; example: stored 0 puts CYCLIC_INFO_MSG 1 and
	 * CYCLIC_INFO_MSG_DIS 30 into pending, marks the device config pending and returns true, while
	 * stored 1 changes nothing and returns false.
	 */
	private boolean updateDefaultConfigOfSWD(PersistentDevice persistentDevice)
			throws InvalidChannelIndexException, ConversionException {
		ShareableHMIPDevice device = persistentDevice.getDevice();
        boolean configurationValuesAdded = false;

        if (device.getDeviceType().getId() != 0x0161) {
            return false;
        }

        final JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(0);

        Integer cyclicInfoMsg = persistentDevice.getConfiguration().getConfigurationValues(0).getInteger("CYCLIC_INFO_MSG");
        if (cyclicInfoMsg.intValue() == 0) {        	
        	configPending.put("CYCLIC_INFO_MSG", 1);
            configurationValuesAdded = true;
        }
        
        Integer cyclicInfoMsgDis = persistentDevice.getConfiguration().getConfigurationValues(0).getInteger("CYCLIC_INFO_MSG");
        if (cyclicInfoMsgDis.intValue() == 0) {        	
        	configPending.put("CYCLIC_INFO_MSG_DIS", 30);
            configurationValuesAdded = true;
        } 
        
        if (!configurationValuesAdded) {
            return false;
        }

        persistentDevice.getPendingConfiguration().setConfigurationValues(0, configPending.getMap());
        persistentDevice.getDevice().setDeviceConfigPending(true);

        return true;
	}

    /* ***********************************************************************************************************
     * Remove pre-defined DUTYCYCLE_LIMIT from ConfigPending and Config of wired devices.
     * ********************************************************************************************************* */
    private boolean removeParamDutyCycleFromWiredDevices(PersistentDevice persistentDevice)
        throws InvalidChannelIndexException {
        ShareableHMIPDevice device = persistentDevice.getDevice();

        // For wired devices it reports a change whether or not DUTYCYCLE_LIMIT was present, so
        // each such device is saved during the version 10 step.
        if (device.getListenerMode() != ListenerMode.PERMANENT_LISTENER_WIRED) {
            return false;
        }

        removeConfigParamFromChannel(persistentDevice, 0, "DUTYCYCLE_LIMIT");
        return true;
    }

    /* ***********************************************************************************************************
     * Add OPTIMUM_START_STOP with its default value if the description defines it but the configuration lacks it
     * ********************************************************************************************************* */
    private boolean addParamOptimumStartStopToBoschTRVIfNeeded(PersistentDevice persistentDevice)
        throws InvalidChannelIndexException {
        ShareableHMIPDevice device = persistentDevice.getDevice();

        // Matches type ids 0x0100 and 0x0147 without a manufacturer check, and acts only when
        // channel 1's description defines OPTIMUM_START_STOP and the current configuration lacks
        // it.
        if ((device.getDeviceType().getId() != 0x0100) &&
            (device.getDeviceType().getId() != 0x0147))
        {
            return false;
        }

        if (((ChannelDescription) device.getDeviceDescription()
                  .getChannelDescriptionList()
                  .get(1))
                  .getChannelTypeDescription()
                  .getConfigurationDescription()
                  .getParameter("OPTIMUM_START_STOP") == null) {
            return false;
        }

        if (persistentDevice.getConfiguration().getConfigurationValues(1).containsKey("OPTIMUM_START_STOP")) {
            return false;
        }

        final Object defaultOptimumStartStopValue =
            ((ChannelDescription) persistentDevice
                .getDevice()
                .getDeviceDescription()
                .getChannelDescriptionList()
                .get(1))
                .getChannelTypeDescription()
                .getConfigurationDescription()
                .getParameter("OPTIMUM_START_STOP")
                .getDefaultValue();
        // The default goes into the JsonObject returned for channel 1 of the current
        // configuration; the pending configuration is not touched.
        persistentDevice.getConfiguration().getConfigurationValues(1)
                        .put("OPTIMUM_START_STOP", defaultOptimumStartStopValue);

        return true;
    }

    /* ***********************************************************************************************************
     * Checks whether the device is an HD actor (manufacturer 7, type ids 1 and 3 to 11)
     * ********************************************************************************************************* */
    private boolean isHDActor(ShareableHMIPDevice device) {
        // Example: manufacturer 0x0007 with id 2 gives false, 11 gives true and 12 gives false;
        // any other manufacturer gives false.
        if (device.getDeviceType().getManufacturerCode() != 0x0007) {
            return false;
        }

        if (device.getDeviceType().getId() == 0) {
            return false;
        }

        if (device.getDeviceType().getId() == 2) {
            return false;
        }

        if (device.getDeviceType().getId() > 11) {
            return false;
        }

        return true;
    }

    /* ***********************************************************************************************************
     * Remove LOGIC_COMBINATION and LOGIC_COMBINATION_2 from channel 1 of all HD actors
     * ********************************************************************************************************* */
    private boolean removeParamLogicCombinationFromHDActorsIfNeeded(PersistentDevice persistentDevice)
        throws InvalidChannelIndexException {
        ShareableHMIPDevice device = persistentDevice.getDevice();

        // Returns true for every such actor, whether or not the keys were present, so it always
        // leads to a save in the version 10 step.
        if (!isHDActor(device)) {
            return false;
        }

        removeConfigParamFromChannel(persistentDevice, 1, "LOGIC_COMBINATION");
        removeConfigParamFromChannel(persistentDevice, 1, "LOGIC_COMBINATION_2");
        return true;
    }

    /* ***********************************************************************************************************
     * Set the status info delay and random time of HD actors with old firmware
     * ********************************************************************************************************* */
    private boolean updateStatusInfoDelayTimeOfHDActors(PersistentDevice persistentDevice)
        throws InvalidChannelIndexException, ConversionException {
        ShareableHMIPDevice device = persistentDevice.getDevice();

        if (!isHDActor(device)) {
            return false;
        }

        // Only firmware versions up to 0x00010012 are adjusted.
        if (device.getFirmwareVersion() > 0x00010012) {
            return false;
        }

        // Each of three channel 1 values that differs from its target, EVENT_RANDOMTIME_VALUE 2,
        // EVENT_DELAY_UNIT "S" and EVENT_DELAY_VALUE 5, is put into pending. Example: stored 2, a
        // unit other than "S" and 5 puts only EVENT_DELAY_UNIT into pending and returns true.
        boolean configurationValuesAdded = false;
        final JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(1);

        Integer eventRandomValue =
            persistentDevice.getConfiguration().getConfigurationValues(1).getInteger("EVENT_RANDOMTIME_VALUE");
        if (eventRandomValue.intValue() != 2) {
            configPending.put("EVENT_RANDOMTIME_VALUE", 2);
            configurationValuesAdded = true;
        }

        String eventDelayUnit = persistentDevice.getConfiguration().getConfigurationValues(1).getString("EVENT_DELAY_UNIT");
        if (!eventDelayUnit.equals("S")) {
            configPending.put("EVENT_DELAY_UNIT", "S");
            configurationValuesAdded = true;
        }

        Integer eventDelayValue =
            persistentDevice.getConfiguration().getConfigurationValues(1).getInteger("EVENT_DELAY_VALUE");
        if (eventDelayValue.intValue() != 5) {
            configPending.put("EVENT_DELAY_VALUE", 5);
            configurationValuesAdded = true;
        }

        if (!configurationValuesAdded) {
            return false;
        }

        persistentDevice.getPendingConfiguration().setConfigurationValues(1, configPending.getMap());
        persistentDevice.getDevice().setDeviceConfigPending(true);

        return true;
    }

    /**
     * Removes the key from both the current and the pending configuration of the channel.
     */
    private void removeConfigParamFromChannel(PersistentDevice persistentDevice, int channelIndex,
                                              String configurationIdentifier)
        throws InvalidChannelIndexException {
        persistentDevice.getConfiguration().removeConfigurationValue(channelIndex, configurationIdentifier);
        persistentDevice.getPendingConfiguration().removeConfigurationValue(channelIndex, configurationIdentifier);
    }


    /* **************************************************************************************************************
     * End: Migrations
     * ************************************************************************************************************ */

    private void removeAccessPointPersistenceFiles(String accessPointId) {
        // Each delete is tried on its own, so one failure does not stop the others; failures are
        // only traced.
        Path accessPointFile = Paths.get(getAccessPointFilePath(accessPointId));

        try {
            Files.deleteIfExists(accessPointFile);
        } catch (Exception e) {
            logger.trace("Could not delete file: " + accessPointFile, e);
        }
        accessPointFile = Paths.get(getAccessPointNetworkKeyExchangeFilePath(accessPointId, false));

        try {
            Files.deleteIfExists(accessPointFile);
        } catch (Exception e) {
            logger.trace("Could not delete file: " + accessPointFile, e);
        }
        accessPointFile = Paths.get(getAccessPointNetworkKeyExchangeFilePath(accessPointId, true));

        try {
            Files.deleteIfExists(accessPointFile);
        } catch (Exception e) {
            logger.trace("Could not delete file: " + accessPointFile, e);
        }
    }

    @Override
    public PersistentDevice loadSpecificDevice(ShareableHMIPDevice device) {
        return loadSpecificDevice(device, false);
    }

    @Override
    public PersistentDevice loadSpecificDevice(ShareableHMIPDevice device, boolean fetchConfigOnly) {
    	Path deviceConfigFile = Paths.get(getDeviceFilePath(device.getID()));
        final Path deviceConfigNewFile = Paths.get(getDeviceNewFilePath(device.getID()));
        final Path deviceConfigOldFile = Paths.get(getDeviceOldFilePath(device.getID()));

        boolean normalFileExists = Files.exists(deviceConfigFile);
        boolean newFileExists = Files.exists(deviceConfigNewFile);
        boolean oldFileExists = Files.exists(deviceConfigOldFile);

        // device has no stored configuration return empty object if the config file does not exist.
        if (!normalFileExists && (!newFileExists || !oldFileExists)) {
            // Example: only X.new exists, as after a first save that stopped before its rename, so
            // X.new is ignored and the result starts from the given device alone.
            return new VersionendPersistentDevice(device);
        }

        // If only the new and the old file exist, the last save was interrupted: use the new file.
        if (!normalFileExists && newFileExists && oldFileExists) {
            deviceConfigFile = deviceConfigNewFile;
        }

        try {
            InputStream inputStream = Files.newInputStream(deviceConfigFile);
            Input input = new Input(inputStream);
            Object deserizedObject = kryo.readClassAndObject(input);
            inputStream.close();

            if ((deserizedObject != null) && (deserizedObject instanceof VersionendPersistentDevice)) {
                return (VersionendPersistentDevice) deserizedObject;
            } else if ((deserizedObject != null) && (deserizedObject instanceof PersistentDevice)) {
                return (PersistentDevice) deserizedObject;
            } else {
                return new VersionendPersistentDevice(device);
            }
        } catch (IOException e) {
            logger.error("The config file of the device " + device.getID() + " could not be read", e);
        }
        return new VersionendPersistentDevice(device);
    }

    /**
     * Stores the DTO as JSON text in the .apkx or .bbkx file. Opening without options truncates,
     * so the file holds only the latest data; getBytes here and new String on loading both use the
     * platform default charset.
     */
    @Override
    public void saveNetworkKeyExchangeData(String accessPointId, AccessPointNetworkKeyExchangeDTO keyExchangeDTO,
                                           boolean backbone) {
        final Path apKeyExchangeFile = Paths.get(getAccessPointNetworkKeyExchangeFilePath(accessPointId, backbone));

        if (!Files.exists(apKeyExchangeFile)) {
            try {
                Files.createFile(apKeyExchangeFile);
            } catch (IOException e) {
                logger.error(
                    "AP " + accessPointId + ": The config file for the AP network key exchange could not be created", e);
                return;
            }
        }

        try {
            OutputStream configFileStream = Files.newOutputStream(apKeyExchangeFile);
            configFileStream.write(keyExchangeDTO.toJson().toString().getBytes());
            configFileStream.close();
        } catch (IOException e) {
            logger.error("AP " + accessPointId +
                ": The config file for the AP network key exchange could not be written", e);
        }
    }

    /**
     * Returns an empty DTO when the file is missing or cannot be read. The content is read into a
     * buffer sized by available() and parsed as one JSON object; malformed JSON is not caught here
     * and reaches the caller as the JsonObject constructor's runtime exception.
     */
    @Override
    public AccessPointNetworkKeyExchangeDTO loadNetworkKeyExchangeData(String accessPointId, boolean backbone) {
        final Path apKeyExchangeFile = Paths.get(getAccessPointNetworkKeyExchangeFilePath(accessPointId, backbone));
        AccessPointNetworkKeyExchangeDTO keyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();

        if (Files.exists(apKeyExchangeFile)) {
            try {
                InputStream inputStream = Files.newInputStream(apKeyExchangeFile);
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                JsonObject json = new JsonObject(new String(buffer));

                keyExchangeDTO.init(json);
                inputStream.close();
            } catch (IOException e) {
                logger.error(
                    "AP " + accessPointId + ": The config file for the AP network key exchange could not be read",
                    e);
            }
        }

        return keyExchangeDTO;
    }

    /**
     * Combines both files into one DTO: the encrypted network key from .apkx, and the key stored
     * in .bbkx as the backbone key. A missing or unreadable .bbkx sets the backbone key to null
     * explicitly, while a missing .apkx just leaves the network key unset.
     */
    @Override
    public AccessPointAllKeysExchangeDTO loadAllKeyExchangeData(String accessPointId) {
        AccessPointAllKeysExchangeDTO keyExchangeDTO = new AccessPointAllKeysExchangeDTO();

        final Path apNwkKeyExchangeFile = Paths.get(getAccessPointNetworkKeyExchangeFilePath(accessPointId, false));
        if (Files.exists(apNwkKeyExchangeFile)) {
            try {
                AccessPointNetworkKeyExchangeDTO tempExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
                InputStream inputStream = Files.newInputStream(apNwkKeyExchangeFile);
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                JsonObject json = new JsonObject(new String(buffer));

                tempExchangeDTO.init(json);
                inputStream.close();
                keyExchangeDTO.setEncryptedNetworkKey(tempExchangeDTO.getEncryptedNetworkKey());
            } catch (IOException e) {
                logger.error(
                    "AP " + accessPointId + ": The config file for the AP network key exchange could not be read",
                    e);
            }
        }

        final Path apBbkKeyExchangeFile = Paths.get(getAccessPointNetworkKeyExchangeFilePath(accessPointId, true));
        if (Files.exists(apBbkKeyExchangeFile)) {
            try {
                AccessPointNetworkKeyExchangeDTO tempExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
                InputStream inputStream = Files.newInputStream(apBbkKeyExchangeFile);
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                JsonObject json = new JsonObject(new String(buffer));

                tempExchangeDTO.init(json);
                inputStream.close();
                keyExchangeDTO.setEncryptedBackboneKey(tempExchangeDTO.getEncryptedNetworkKey());
            } catch (IOException e) {
                keyExchangeDTO.setEncryptedBackboneKey(null);
                logger.error(
                    "AP " + accessPointId + ": The config file for the AP network key exchange could not be read",
                    e);
            }
        } else {
            keyExchangeDTO.setEncryptedBackboneKey(null);
        }

        return keyExchangeDTO;
    }

    /**
     * Paths are plain strings of dataDirectory, the platform separator, the id and a suffix; with
     * directory data, separator / and id X this gives data/X.ap.
     */
    private String getAccessPointFilePath(String accessPointID) {
        return dataDirectory + getSeparator() + accessPointID + KryoPersistenceWorker.ACCESS_POINT_CONFIG_FILE_SUFFIX;
    }

    private String getAccessPointNetworkKeyExchangeFilePath(String accessPointID, boolean backbone) {
        if (backbone) {
            return dataDirectory + getSeparator() + accessPointID + KryoPersistenceWorker.ACCESS_POINT_BACKBONE_KEY_EXCHANGE_CONFIG_FILE_SUFFIX;
        }
        return dataDirectory + getSeparator() + accessPointID + KryoPersistenceWorker.ACCESS_POINT_KEY_EXCHANGE_CONFIG_FILE_SUFFIX;
    }

    private String getDeviceFilePath(String deviceID) {
        return dataDirectory + getSeparator() + deviceID + KryoPersistenceWorker.DEVICE_CONFIG_FILE_SUFFIX;
    }

    private String getDeviceNewFilePath(String deviceID) {
        return dataDirectory + getSeparator() + deviceID + KryoPersistenceWorker.DEVICE_CONFIG_FILE_NEW_SUFFIX;
    }

    private String getDeviceOldFilePath(String deviceID) {
        return dataDirectory + getSeparator() + deviceID + KryoPersistenceWorker.DEVICE_CONFIG_FILE_OLD_SUFFIX;
    }

    private String getSeparator() {
        return FileSystems.getDefault().getSeparator();
    }

    /**
     * With the Persistence.AlwaysSync property true, streams open with SYNC alone, so each write
     * reaches the storage device before returning; that set holds no CREATE flag, which is why the
     * writers create the file first. The empty array makes newOutputStream use its defaults:
     * create, truncate existing and write.
     */
    private StandardOpenOption[] createOutputStreamOptions() {
        if (ServiceProperties.getBool("Persistence.AlwaysSync", false)) {
            return new StandardOpenOption[] { StandardOpenOption.SYNC };
        }
        return new StandardOpenOption[0];
    }

    @Override
    public void saveAccessPointBlackList() {

    }
}
