/*
 * Runs as a Vert.x verticle that takes commands from the "transaction.subsystem" event bus address
 * and turns them into queued HomeMatic IP transactions, persistence requests and backend
 * notifications. Each message is decoded into a command DTO, and its access point and device are
 * looked up in shared local maps. The command type then picks one path: start a paged read of a
 * channel or link configuration, handle a device response frame, or replay work left pending for a
 * device. A configuration read spans several round trips, so the pendingConfigurationRequests map
 * keeps each read's DynamicConfigurationSucker from the start command through every response until
 * the last parameter list arrives. Link partner list responses are paged the same way: each page
 * queues the request for the next one until the frame reports its end.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationLinkPartner;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseLinkPartnerListFrame;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceChannelConfigurationMapKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.framehandling.DynamicConfigurationSucker;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.task.persistence.PersistenceTask;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionPendingDoUpdateDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionPendingUpdateDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.ITransactionSubsystemCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicResponseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicStartCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicStartLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.handler.SendLinkPendingConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.SendPendingConfigurationResponseHandler;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.transaction.hmip.task.HmipTask;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as both the verticle and its own message handler: start registers this instance as the
 * consumer, so every command on the address reaches handle.
 */
public class TransactionSubsystemHandler extends AbstractVerticle implements Handler<Message<JsonObject>> {

    /**
     * The pending transaction response id is a constant value to identify, that this transaction is started by pending tasks
     */
    public static final int PENDING_TRANSACTION_RESPONSE_ID = -2;

    /**
     * The caller id in pending transactions
     */
    public static final String CALLER_ID_PENDING = "pending";


    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(TransactionSubsystemHandler.class);

    /**
     *  DeviceChannelConfiguration read requests still pending
     */
    private final ConcurrentHashMap<DeviceChannelConfigurationMapKey, DynamicConfigurationSucker> pendingConfigurationRequests = new ConcurrentHashMap<>();

    /**
     * super.start runs before the consumer is registered, and nothing reaches handle before that
     * registration.
     */
    @Override
    public void start() throws Exception {
        super.start();
        vertx.eventBus().consumer("transaction.subsystem", this);
        logger.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());
    }

    @Override
    public void handle(final Message<JsonObject> message) {
        // The body is decoded twice. A base DTO reads enough to learn the command type, whose
        // getCommandDTO supplies the concrete DTO, and that DTO then re-reads the same JSON body
        // with its type-specific fields.
        ITransactionSubsystemCommandDTO commandDTO = new TransactionSubsystemBaseCommandDTO();
        commandDTO.init(message.body());
        commandDTO = commandDTO.getCommandType().getCommandDTO();
        commandDTO.init(message.body());

        try {
            // Both lookups read shared local maps and return null for unknown IDs. A missing
            // access point, missing device or absent command type is only logged as a warning, and
            // the message gets no reply.
            ShareableHMIPAccessPoint accessPoint = getAccessPoint(commandDTO.getAccessPointId());
            IDevice device = getDevice(commandDTO.getDeviceId());
            if (accessPoint == null || device == null || commandDTO.getCommandType() == null) {
                logger.warn("AP {}: Device {} invalid command {} to transaction subsystem or device/Access point does not exist",
                        commandDTO.getAccessPointId(),
                        commandDTO.getDeviceId(),
                        commandDTO.getCommandType());
            } else {
                // Each branch downcasts to the DTO subclass for its command type; the concrete DTO
                // was obtained from that same command type when the body was decoded.
                switch (commandDTO.getCommandType()) {
                    case DYNAMIC_TRANSACTION_COMMAND_START_CONFIG:
                        final TransactionSubsystemDynamicStartCommandDTO dynamicStartDTO = (TransactionSubsystemDynamicStartCommandDTO) commandDTO;
                        handleConfigurationStart(accessPoint, device, dynamicStartDTO.getChannelIndex(), dynamicStartDTO.getCallerId(),
                                dynamicStartDTO.getRequestId(), dynamicStartDTO.getListIndex(), dynamicStartDTO.getIndexStart(), dynamicStartDTO.getIndexEnd());
                        break;
                    case DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG:
                        final TransactionSubsystemDynamicStartLinkCommandDTO dynamicLinkStartDTO = (TransactionSubsystemDynamicStartLinkCommandDTO) commandDTO;
                        // The second device of the link comes from the same shared device map; its
                        // address later becomes part of the pending-request key.
                        final IDevice linkPartner = getDevice(dynamicLinkStartDTO.getSecondDeviceId());
                        handleConfigurationStart(accessPoint, device, dynamicLinkStartDTO.getChannelIndex(), linkPartner, dynamicLinkStartDTO.getSecondChannelIndex(),
                                dynamicLinkStartDTO.getCallerId(), dynamicLinkStartDTO.getRequestId(), dynamicLinkStartDTO.getListIndex(), dynamicLinkStartDTO.getIndexStart(), dynamicLinkStartDTO.getIndexEnd());
                        break;
                    case DYNAMIC_TRANSACTION_COMMAND_RESPONSE:
                        try {
                            final TransactionSubsystemDynamicResponseCommandDTO responseDTO = (TransactionSubsystemDynamicResponseCommandDTO) commandDTO;
                            // The raw frame bytes are parsed into a typed frame and routed by
                            // frame type. Only configuration data and link partner list responses
                            // are handled; other frame types are traced and ignored.
                            final IHomeMaticIPFrame frame = HomeMaticIPFrameFactory.parseFrameData(responseDTO.getFrameData());
                            switch (frame.getFrameType()) {
                                case HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA:
                                    this.handleConfigurationResponse(accessPoint, device, responseDTO.getChannelIndex(), responseDTO.getCallerId(),
                                            responseDTO.getRequestId(), frame);
                                    break;
                                case HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST:
                                    this.handleLinkPartnerResponse(accessPoint, device, responseDTO.getChannelIndex(), responseDTO.getCallerId(),
                                            responseDTO.getRequestId(), frame);
                                    break;
                                default:
                                    logger.trace("AP {}: The frame has an invalid or unhandled type: {}",
                                            commandDTO.getAccessPointId(),
                                            frame.getFrameType());
                                    break;
                            }
                        } catch (InvalidEnumValueException | InvalidParameterLengthException | NullPointerException e) {
                            logger.trace("AP " + commandDTO.getAccessPointId()
                                    + ": The frame could not be parsed", e);
                        }
                        break;
                    case PENDING_DATA_COMMAND_START:
                    	try {
							// Replays work recorded as pending on the device; a length error while
							// building those transactions only ends this command with a trace log.
							handlePendingDataStart(accessPoint, device);
						} catch (InvalidParameterLengthException e) {
							logger.trace("AP " + commandDTO.getAccessPointId()
		                    + ": The pending tasks could not be started", e);
						}
                        break;
                    default:
                        logger.trace("AP {}: The invalid or unhandled subsystem command {}",
                                commandDTO.getAccessPointId(),
                                commandDTO.getCommandType());
                }
            }
        } catch (Exception e) {
            logger.error("AP "
            		+ commandDTO.getAccessPointId()
                    + ": Error while handling command "
                    + commandDTO.getCommandType() + ":", e);
        }
    }

    /**
     * Starts a read of a channel's own configuration. It takes the parameter lists from the
     * channel type's configuration description, drops list -1 and optionally narrows them to a
     * single list. It then hands off with a key built from the device and channel alone.
     */
    private void handleConfigurationStart(ShareableHMIPAccessPoint accessPoint, IDevice device,
            final int channelIndex, final String callerID, final int requestID, final Integer parameterListIndex, final byte indexStart, final byte indexEnd)
    {
        if (logger.isTraceEnabled()) {
            logger.trace("Device: " +
            		device.getID() +
            		" channel: " +
            		channelIndex +
            		" read configuration started.");
        }
        final IChannel channel = device.getChannel(channelIndex);
        // The description comes from the channel's type, so all channels of one type share the
        // same set of parameter lists.
        final ConfigurationDescription configurationDescription = channel.getChannelDescription().getChannelTypeDescription().getConfigurationDescription();
        // A channel type without a configuration description cannot be read. The caller gets
        // SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED with its caller and request IDs, and no transaction
        // is queued.
        if (configurationDescription == null) {
            final AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(),
                    callerID, requestID, BackendNotificationType.SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED);
            vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
            return;
        }
        SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists = configurationDescription.getParameterLists();
        // ignore default parameters at application flow read
        parameterLists.remove(-1);
        // When a single list index is requested, a fresh one-entry TreeMap replaces the full set
        // so only that list is read; for example, index 1 out of lists {0, 1, 5} yields {1}.
        if (parameterListIndex != null) {
            final SortedMap<Integer, HashMap<String, ConfigurationParameter>> partMap = new TreeMap<Integer, HashMap<String, ConfigurationParameter>>();
            partMap.put(parameterListIndex, parameterLists.get(parameterListIndex));
            parameterLists = partMap;
        }
        final DeviceChannelConfigurationMapKey key = new DeviceChannelConfigurationMapKey(device, channelIndex);
        this.startDynamicRequestConfigurationTransaction(accessPoint, device, channelIndex, callerID, requestID, parameterLists, key, indexStart, indexEnd);
    }

    /**
     * Link variant of the start path, with the same steps. It reads the channel type's link
     * configuration description and keys the request by device ID, channel, partner address and
     * partner channel, so reads for different partners of one channel are tracked separately.
     */
    private void handleConfigurationStart(ShareableHMIPAccessPoint accessPoint, IDevice device, final int channelIndex,
            IDevice linkPartner, final int linkPartnerChannelIndex, final String callerID, final int requestID, final Integer parameterListIndex, final byte startIndex, final byte endIndex)
    {
        if (logger.isTraceEnabled()) {
            logger.trace("Device: " +
            		device.getID() +
            		" channel: " +
            		channelIndex +
            		" read link configuration started.");
        }
        final IChannel channel = device.getChannel(channelIndex);
        final ConfigurationDescription configurationDescription = channel.getChannelDescription().getChannelTypeDescription().getLinkConfigurationDescription();
        // Missing link configuration support is reported with the same
        // SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED notification as the device variant.
        if (configurationDescription == null) {
            final AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(),
                    callerID, requestID, BackendNotificationType.SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED);
            vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
            return;
        }
        SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists = configurationDescription.getParameterLists();
        // ignore default parameters at application flow read
        parameterLists.remove(-1);
        if (parameterListIndex != null) {
            final SortedMap<Integer, HashMap<String, ConfigurationParameter>> partMap = new TreeMap<Integer, HashMap<String, ConfigurationParameter>>();
            partMap.put(parameterListIndex, parameterLists.get(parameterListIndex));
            parameterLists = partMap;
        }
        // The partner's address string is converted to bytes and wrapped as an HM_ADDRESS link
        // partner address; handleConfigurationResponse later turns it back into a hex string to
        // find the partner device.
        final LinkPartnerAddress linkPartnerAddress = new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS);
        linkPartnerAddress.setAddress(ByteArrayUtils.getBytes(linkPartner.getAddress()));
        final DeviceChannelConfigurationMapKey key = new DeviceChannelConfigurationMapKey(device.getID(), channelIndex, linkPartnerAddress, linkPartnerChannelIndex);
        this.startDynamicRequestConfigurationTransaction(accessPoint, device, channelIndex, callerID, requestID, parameterLists, key, startIndex, endIndex);
    }

    /**
     * Common tail of both start paths. With no lists left, it answers at once with an empty
     * RESPONSE_CONFIG_DATA notification. Otherwise it creates or refreshes the
     * DynamicConfigurationSucker for the key and queues a request for the first parameter list,
     * unless an earlier read for the same key is still running.
     */
    private void startDynamicRequestConfigurationTransaction(ShareableHMIPAccessPoint accessPoint, IDevice device, final int channelIndex, final String callerID,
            final int requestID, SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists,
            final DeviceChannelConfigurationMapKey key, final byte indexStart, final byte indexEnd)
    {
        // An empty map can result from a description whose only list was -1, for example; the
        // caller still gets a RESPONSE_CONFIG_DATA, just with no values.
        if (parameterLists.isEmpty()) {
            logger.trace("Device: " +
            		device.getID() +
            		" channel: " +
            		channelIndex +
            		" no parameter lists to be requested.");
            // no parameter lists to be read, return empty notification
            final DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(),
                    device.getID(), channelIndex, callerID, requestID, BackendNotificationType.RESPONSE_CONFIG_DATA, new HashMap<String, Object>());
            vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
            return;
        }
        boolean startTransaction = true;
        DynamicConfigurationSucker configurationSucker;
        // pendingConfigurationRequests holds one sucker per key. Entries are added here and
        // removed only in handleConfigurationResponse, once the last list has arrived.
        if (pendingConfigurationRequests.containsKey(key)) {
            // request in progress, update existing cache information
            configurationSucker = pendingConfigurationRequests.get(key);
            // A repeated start for a key already in progress reuses the existing sucker and
            // replaces its parameter lists and start and end indices with the new request's
            // values. A new transaction is sent only if the earlier one has timed out; otherwise
            // the running transaction continues and its responses feed the refreshed sucker.
            configurationSucker.resetParameterLists(parameterLists);
            configurationSucker.updateIndexEndForParameterLists(parameterLists, indexEnd);
            configurationSucker.updateIndexStartForParameterLists(parameterLists, indexStart);
            logger.trace("Device: " +
            		device.getID() +
            		" channel: " +
            		channelIndex +
            		" read configuration already pending, restart it.");
            startTransaction = configurationSucker.isTimedOut();
        } else {
            // none in progress, create request cache information
            configurationSucker = new DynamicConfigurationSucker(key, parameterLists);
            configurationSucker.updateIndexEndForParameterLists(parameterLists, indexEnd);
            configurationSucker.updateIndexStartForParameterLists(parameterLists, indexStart);
            pendingConfigurationRequests.put(key, configurationSucker);
        }
        if (startTransaction) {
            // The parameter lists are a SortedMap, so firstKey is the lowest list number: with
            // lists {0, 1, 5} the first request asks for list 0, starting at indexStart. The start
            // timestamp is refreshed on every request sent for this key.
            final byte parameterList = parameterLists.firstKey().byteValue();
            configurationSucker.setTransactionStartTimestamp(System.currentTimeMillis());
            // The transaction carries the access point's application sequence number, the channel
            // as a byte, the link partner address and channel taken from the key, the list number
            // and start index, and the caller and request IDs.
            final HmipTransaction transaction = TransactionTaskFactory.createRequestConfigurationTransaction(accessPoint, device, accessPoint.getApplicationSequenceNumber(),
                    (byte) channelIndex, key.getLinkPartnerAddress(), key.getLinkPartnerChannelIndex(), parameterList, indexStart, callerID, requestID);
            TransactionManagement.queueTransaction(vertx, transaction);
        }
    }

    /**
     * Feeds one configuration data response into the pending read it belongs to. The key is
     * rebuilt from the frame's link partner address and channel number and must equal the key used
     * at start for the entry to be found; a response with no matching entry is only traced. Each
     * matched response either finishes the read or queues the request for the next list.
     */
    private void handleConfigurationResponse(ShareableHMIPAccessPoint accessPoint, IDevice device,
            final int channelIndex, final String callerID, final int requestID, final IHomeMaticIPFrame frame) {
        final ResponseConfigurationDataFrame responseFrame = (ResponseConfigurationDataFrame) frame;
        final DeviceChannelConfigurationMapKey key = new DeviceChannelConfigurationMapKey
                (device.getID(), channelIndex, responseFrame.getLinkPartnerAddress(),
                responseFrame.getLinkPartnerChannelNumber());
        if (pendingConfigurationRequests.containsKey(key)) {
            final DynamicConfigurationSucker configurationSucker = pendingConfigurationRequests.get(key);
            // -1 marks that no further parameter list has to be requested
            byte nextParameterListNumber = -1;
            // addResponseData stores the frame's data and returns the next list number to request,
            // or -1 when nothing remains; the initial -1 is overwritten at once.
            nextParameterListNumber = configurationSucker.addResponseData(responseFrame);
            if (nextParameterListNumber == -1) {
                // transaction complete send result notification
                pendingConfigurationRequests.remove(key);
                try {
                    final HashMap<String, Object> readParameters = configurationSucker.getLogicalValuesFromData();
                    // A key whose link partner address equals the device configuration partner
                    // marks a channel's own configuration, saved with SAVE_DEVICE_CONFIGURATION.
                    // Any other address is a link, saved with SAVE_DEVICE_LINK after the partner
                    // device is resolved from the hex form of its address.
                    if (key.getLinkPartnerAddress().equals(LinkPartnerAddress.getDeviceConfigurationLinkPartner())) {
                        final PersistenceDeviceChannelValuesCommandDTO commandDTO =
                                new PersistenceDeviceChannelValuesCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION,
                                        device.getID(), channelIndex, readParameters);
                        // The request is sent without a reply handler, so the save result is not
                        // awaited and the notification below is published right after it.
                        vertx.eventBus().request("persistence.hmip", commandDTO.toJson());
                    } else {
                        final String linkPartnerAddress = ByteArrayUtils.getHexString(key.getLinkPartnerAddress().getAddress());
                        // The partner is looked up on this access point by the same hex address
                        // string that the link partner list path uses.
                        final IDevice linkPartner = accessPoint.getDevice(linkPartnerAddress);
                        final PersistenceDeviceLinkValuesCommandDTO commandDTO =
                                new PersistenceDeviceLinkValuesCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_LINK,
                                        device.getID(), channelIndex, linkPartner.getID(), key.getLinkPartnerChannelIndex(), readParameters);
                        vertx.eventBus().request("persistence.hmip", commandDTO.toJson());
                    }
                    final DeviceChannelValuesNotificationDTO notification =
                            new DeviceChannelValuesNotificationDTO(accessPoint.getID(),
                                    device.getID(), channelIndex, callerID, requestID,
                                    BackendNotificationType.RESPONSE_CONFIG_DATA, readParameters);
                    // Publishes the converted logical values as RESPONSE_CONFIG_DATA, tagged with
                    // this response's caller and request IDs.
                    vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
                } catch (ConversionException e) {
                    logger.trace("Device: " + device.getID() + " channel: " + channelIndex + " could not convert read configuration.");
                }
            } else {
                // send next transaction for dynamic configuration cache
                final byte startParameterID = configurationSucker.getNextIndexStart(responseFrame);
                configurationSucker.setTransactionStartTimestamp(System.currentTimeMillis());
                final HmipTransaction transaction = TransactionTaskFactory.createRequestConfigurationTransaction(accessPoint, device, accessPoint.getApplicationSequenceNumber(),
                        (byte) channelIndex,
                        key.getLinkPartnerAddress(), key.getLinkPartnerChannelIndex(),
                        nextParameterListNumber, startParameterID, callerID, requestID);
                TransactionManagement.queueTransaction(vertx, transaction);
            }
        } else {
            logger.trace("Device: " + device.getID() + " channel: " + channelIndex + " read configuration but no one seems to wait for it.");
            // transaction not in cache, ignore
        }
    }

    /**
     * Processes one page of a channel's link partner list. Each listed partner found on the access
     * point is recorded on both channels, each newly added side yields a persistence task, and all
     * tasks of the page go out in one store-config transaction. Then it either reports the end or
     * asks for the next page.
     */
    private void handleLinkPartnerResponse(ShareableHMIPAccessPoint accessPoint, IDevice device,
            final int channelIndex, final String callerID, final int requestID, final IHomeMaticIPFrame frame) {
        final ResponseLinkPartnerListFrame responseFrame = (ResponseLinkPartnerListFrame) frame;
        // devices collects the IDs of devices whose link data changed: the requesting device is
        // added up front, and a partner is added only when its own side gained the reverse link.
        final ArrayList<HmipTask> taskList = new ArrayList<HmipTask>();
        final ArrayList<String> devices = new ArrayList<String>();
        devices.add(device.getID());
        final IChannel channel = device.getChannel(channelIndex);
        for (final ConfigurationLinkPartner configuredLinkPartner : responseFrame.getConfiguredLinkPartners()) {
            final IDevice linkPartner = accessPoint.getDevice(ByteArrayUtils.getHexString(configuredLinkPartner.getAddress()));
            // A partner address unknown to the access point counts as a dead link: it is logged
            // and skipped, with no task and no reverse link.
            if (linkPartner == null) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Dead Link in device with deviceId=" +
                            device.getID() +
                            " detected. Address of dead link partner is " +
                            ByteArrayUtils.getHexString(configuredLinkPartner.getAddress()));
                }
                continue;
            }
            final byte linkPartnerChannelIndex = configuredLinkPartner.getLinkPartnerChannelNumber();
            if (logger.isTraceEnabled()) {
                logger.trace("Device: " +
                		device.getID() +
                		" channel: " +
                		channelIndex +
                		" is linked with " +
                		linkPartner.getID() +
                		" channel: " +
                		linkPartnerChannelIndex);
            }
            final IChannel linkPartnerChannel = linkPartner.getChannel(linkPartnerChannelIndex);
            // addLinkPartner returns true only for a partner not yet known on the channel, so
            // repeated pages or reads of already known links create no persistence tasks.
            if (channel.addLinkPartner(new LinkPartner(linkPartner.getID(), linkPartnerChannelIndex, linkPartner.getAddress()))) {
                // not known link partner now known and will be stored
                final PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK,
                        device.getID(), channelIndex, linkPartner.getID(), linkPartnerChannelIndex);
                taskList.add(new PersistenceTask(commandDTO.toJson().getMap()));
            }
            // The link is mirrored on the partner's channel with this device as the partner, so
            // both ends list each other, each with its own ADD_DEVICE_LINK task.
            if (linkPartnerChannel.addLinkPartner(new LinkPartner(device.getID(), channelIndex, device.getAddress()))) {
                // not known link partner now known, set other device to persist
                devices.add(linkPartner.getID());
                final PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK,
                    linkPartner.getID(), linkPartnerChannelIndex, device.getID(), channelIndex);
                taskList.add(new PersistenceTask(commandDTO.toJson().getMap()));
            }
        }
        // When a page brings no new links nothing is stored, but paging below still continues.
        if (taskList.size() > 0) {
        	// transmit storage transaction
            final HmipTransaction storeConfigTransaction =
                    TransactionTaskFactory.createStoreConfigTransaction(accessPoint, devices,
                            callerID, requestID, taskList);
            TransactionManagement.queueTransaction(vertx, storeConfigTransaction);
        }
        // The next request starts one past the last partner number of this page; for example, a
        // page ending at partner 7 asks next from 8. Each response queues one more request until
        // isEndReached, and the final page publishes SUBSYSTEM_GET_LINKS_FINISHED.
        if (responseFrame.isEndReached()) {
            final AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(),
                    callerID, requestID, BackendNotificationType.SUBSYSTEM_GET_LINKS_FINISHED);
            vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
        } else {
        	// send further transaction
            byte startIndex = responseFrame.getLastPartnerNumber();
            startIndex++;
            final HmipTransaction nextTransaction = TransactionTaskFactory.createRequestLinksTransaction(accessPoint, device, channelIndex, callerID, requestID, startIndex);
            TransactionManagement.queueTransaction(vertx, nextTransaction);
        }
    }

    /**
     * Replays work recorded as pending on a device, tagged with caller "pending" and request ID
     * -2. The first two checks exclude the rest: a device to be excluded gets only an exclude
     * transaction, and a device with DO_UPDATE_PENDING gets only a firmware update event. Only for
     * other devices are pending channel configuration, link changes, firmware update and reboot
     * frame handled, each independently.
     */
    private void handlePendingDataStart(ShareableHMIPAccessPoint accessPoint, IDevice device) throws InvalidParameterLengthException {
        if (device.getInclusionState() == InclusionState.TO_BE_EXCLUDED) {
            // device is to be excluded
            final HmipTransaction transaction = TransactionTaskFactory.createExcludeTransaction(accessPoint, device, true, CALLER_ID_PENDING, PENDING_TRANSACTION_RESPONSE_ID);
            // A null transaction from the factory means nothing is queued for the exclusion.
            if (transaction != null) {
                TransactionManagement.queueTransaction(vertx, transaction);
            }
        } else if (device.getUpdateState() == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING) {
            // device firmware update
            final OTAUTransactionPendingDoUpdateDeviceEventDTO event = new OTAUTransactionPendingDoUpdateDeviceEventDTO(accessPoint.getID(), device.getID());
            vertx.eventBus().publish("firmware.update.notification", event.toJson());
        } else {
            // regular startup
            if (device.isDeviceConfigPending()) {
                // reload the pending device configuration of every channel
                final ArrayList<IChannel> channels = device.getChannelList();
                // Each position in the device's channel list is used as the channel index. The
                // pending configuration for that index is loaded from persistence, and
                // SendPendingConfigurationResponseHandler receives the reply together with the
                // channel index, device and access point.
                for (int channelIndex = 0; channelIndex < channels.size(); channelIndex++) {
                    final PersistenceDeviceChannelCommandDTO commandDTO =
                            new PersistenceDeviceChannelCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION,
                                    device.getID(), channelIndex);
                    vertx.eventBus().request("persistence.hmip", commandDTO.toJson(),
                        new SendPendingConfigurationResponseHandler(vertx, channelIndex, device, accessPoint));
                }
            }
            if (device.isLinkConfigPending()) {
                final ArrayList<IChannel> channels = device.getChannelList();
                // The link work runs in two passes over all channels and link partners: the first
                // counts pending link operations, and the second sends them. The count covers
                // every link to be added or removed, plus every link to be configured whose
                // partner is a central device link or a device found in the shared map.
                int linkConfigPendingCounter = 0;
                int linkConfigStartedCounter = 0;
                // compute link transactions to be started
                for (int channelIndex = 0; channelIndex < channels.size(); channelIndex++) {
                    final IChannel channel = channels.get(channelIndex);
                    for (final LinkPartner linkPartner : channel.getLinkPartners()) {
                        final IDevice linkPartnerDevice = this.getDevice(linkPartner.getLinkPartnerID());
                        // for a peer device link both devices need to be available, for a central link the partner may be null
                        if (linkPartner.getState() == LinkState.TO_BE_ADDED || linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED) {
                            // link to be added by transactions
                            linkConfigPendingCounter++;
                        } else if (linkPartner.getState() == LinkState.TO_BE_REMOVED) {
                            // link to be removed (including central device links)
                            linkConfigPendingCounter++;
                        }

                        // Configure steps are counted under the same condition the second pass
                        // uses before it loads the pending link parameters.
                        if (((linkPartner.isCentralDeviceLink() == true) || (linkPartnerDevice != null))) {
	                        if (linkPartner.getState() == LinkState.TO_BE_CONFIGURED || linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED) {
	                        	linkConfigPendingCounter++;
	                        }
                        }
                    }
                }
                // send link transactions for pending links
                for (int channelIndex = 0; channelIndex < channels.size(); channelIndex++) {
                    final IChannel channel = channels.get(channelIndex);
                    for (final LinkPartner linkPartner : channel.getLinkPartners()) {
                        final IDevice linkPartnerDevice = this.getDevice(linkPartner.getLinkPartnerID());
                        // Each transaction factory call below gets the flag
                        // linkConfigPendingCounter > linkConfigStartedCounter, evaluated before
                        // the started counter is incremented. Example: one
                        // TO_BE_ADDED_AND_CONFIGURED link to a known device counts 2; its add
                        // transaction sees 2 > 0, which is true, and the started counter becomes
                        // 1. The configure load further down does not increment it.
                        if (linkPartner.getState() == LinkState.TO_BE_ADDED || linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED) {
                            HmipTransaction transaction = null;
                            if (linkPartner.isCentralDeviceLink()) {
                                // add central device link
                                transaction =
                                    TransactionTaskFactory.createCreateCentralDeviceLinkTransaction(accessPoint, device,
                                        channelIndex, linkPartner.getChannelIndex(), CALLER_ID_PENDING, PENDING_TRANSACTION_RESPONSE_ID,
                                        linkPartner.getState(),
                                       (linkConfigPendingCounter > linkConfigStartedCounter++));
                            } else if (linkPartnerDevice != null) {
                                // add peer link - only if both devices are available
                                transaction = TransactionTaskFactory.createCreateLinkTransaction(accessPoint, device,
                                    channelIndex, linkPartnerDevice, linkPartner.getChannelIndex(), CALLER_ID_PENDING,
                                    PENDING_TRANSACTION_RESPONSE_ID, linkPartner.getState(),
                                    true, (linkConfigPendingCounter > linkConfigStartedCounter++));
                            }
                            if (transaction != null) {
                                TransactionManagement.queueTransaction(vertx, transaction);
                            }
                        } else if (linkPartner.getState() == LinkState.TO_BE_REMOVED) {
                            HmipTransaction transaction = null;
                            // Removals are sent whether or not the partner device is known; the
                            // peer removal passes the LinkPartner record itself rather than a
                            // resolved device.
                            if (linkPartner.isCentralDeviceLink()) {
                                // remove central device link
                                transaction = TransactionTaskFactory.createRemoveCentralDeviceLinkTransaction(accessPoint, device,
                                        channelIndex, linkPartner.getChannelIndex(), CALLER_ID_PENDING, PENDING_TRANSACTION_RESPONSE_ID,
                                        (linkConfigPendingCounter > linkConfigStartedCounter++));
                            } else {
                                // remove peer link
                                transaction = TransactionTaskFactory.createRemoveLinkTransaction(accessPoint, device,
                                        channelIndex, linkPartner, CALLER_ID_PENDING, PENDING_TRANSACTION_RESPONSE_ID,
                                        (linkConfigPendingCounter > linkConfigStartedCounter++));
                            }
                            if (transaction != null) {
                                TransactionManagement.queueTransaction(vertx, transaction);
                            }
                        }

                        // Pending link parameters are loaded from persistence and handed to
                        // SendLinkPendingConfigurationResponseHandler. For
                        // TO_BE_ADDED_AND_CONFIGURED, this request is sent in the same iteration,
                        // right after the add transaction is queued.
                        if (((linkPartner.isCentralDeviceLink() == true) || (linkPartnerDevice != null))){
	                        if (linkPartner.getState() == LinkState.TO_BE_CONFIGURED || linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED) {
	                            // link parameters to be configured - only if both devices are available
	                        	PersistenceDeviceLinkCommandDTO commandDTO =
	                                    new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK,
	                                            device.getID(), channelIndex, linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex());
	                            vertx.eventBus().request("persistence.hmip", commandDTO.toJson(),
	                                    new SendLinkPendingConfigurationResponseHandler(vertx, device, linkPartner,
	                                    		channelIndex, accessPoint));
	                        }
                        }
                    }
                }
            }
            // These two checks are independent and publish the same DTO type to different
            // addresses: a pending firmware update goes to the firmware update address, and a
            // pending reboot frame goes to the live update address.
            if (device.isFirmwareUpdatePending()) {
                // firmware update still pending for the device
                final OTAUTransactionPendingUpdateDeviceEventDTO event = new OTAUTransactionPendingUpdateDeviceEventDTO(accessPoint.getID(), device.getID());
                vertx.eventBus().publish("firmware.update.notification", event.toJson());
            }
            if (device.isRebootFramePending()) {
                // reboot frame still pending for the device
                final OTAUTransactionPendingUpdateDeviceEventDTO event = new OTAUTransactionPendingUpdateDeviceEventDTO(accessPoint.getID(), device.getID());
                vertx.eventBus().publish("firmware.live.update.notification", event.toJson());
            }
        }
    }

    /**
     * Reads the device from the shared local map "devicemanagement.hmip.devices" by ID. Null means
     * the device is unknown, which handle treats as an invalid command.
     */
    private IDevice getDevice(String deviceID) {
        final LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().<String, ShareableHMIPDevice>getLocalMap(
                "devicemanagement.hmip.devices");
        final IDevice device = deviceMap.get(deviceID);
        return device;
    }

    /**
     * Same lookup for access points in "devicemanagement.hmip.accesspoints", keyed by the access
     * point ID carried in the command; null again makes handle drop the command.
     */
    private ShareableHMIPAccessPoint getAccessPoint(String accessPointSGTIN) {
        final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData().<String, ShareableHMIPAccessPoint>getLocalMap(
                "devicemanagement.hmip.accesspoints");
        final ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointSGTIN);
        return accessPoint;
    }
}
