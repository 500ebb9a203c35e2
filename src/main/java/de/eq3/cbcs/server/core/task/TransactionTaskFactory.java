package de.eq3.cbcs.server.core.task;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorFactoryResetCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetCarrierSenseCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDefaultIpCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDutyCycleCommand;
import de.eq3.cbcs.hmipcommand.AccessPointGetAdapterMicCommand;
import de.eq3.cbcs.hmipcommand.AddLinkPartnerCommand;
import de.eq3.cbcs.hmipcommand.CancelOtauIntervalCommand;
import de.eq3.cbcs.hmipcommand.EmcCommand;
import de.eq3.cbcs.hmipcommand.GetConnectionDataCommand;
import de.eq3.cbcs.hmipcommand.GetInclusionDataCommand;
import de.eq3.cbcs.hmipcommand.GetRoutingInformationCommand;
import de.eq3.cbcs.hmipcommand.ICommand;
import de.eq3.cbcs.hmipcommand.ProductionToolCommand;
import de.eq3.cbcs.hmipcommand.RemoveLinkPartnerCommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.hmipcommand.SendFrameOnOtauIntervalCommand;
import de.eq3.cbcs.hmipcommand.SendInclusionAcceptWithLocalKey;
import de.eq3.cbcs.hmipcommand.SendRoutingTableRequestFrameCommand;
import de.eq3.cbcs.hmipcommand.SetIPAddressCommand;
import de.eq3.cbcs.hmipcommand.internal.TargetInterfaceType;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionActionType;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionData;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionDataType;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionTime;
import de.eq3.cbcs.protocol.hmip.application.OemContainerFrame;
import de.eq3.cbcs.protocol.hmip.application.RequestStatusFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceType;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateFrame;
import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateInitFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.AbstractInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.AbstractInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementCommandType;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteResponse;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteResponseFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableRequestFrame;
import de.eq3.cbcs.server.core.backend.MissingNonOptionalParameterException;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.live_otau.util.FirmwareUpdatePart;
import de.eq3.cbcs.server.core.task.eventbus.AccessPointDisconnectTask;
import de.eq3.cbcs.server.core.task.eventbus.NotifyDeviceConfigurationPendingChangedTask;
import de.eq3.cbcs.server.core.task.eventbus.SendBackendNotificationTask;
import de.eq3.cbcs.server.core.task.eventbus.SendEventbusDisplayUpdateMessagesTask;
import de.eq3.cbcs.server.core.task.eventbus.SendEventbusMessageTask;
import de.eq3.cbcs.server.core.task.objectmodel.CyclicTimeoutUpdateTask;
import de.eq3.cbcs.server.core.task.objectmodel.ObjectModelAddLinkPartnerTask;
import de.eq3.cbcs.server.core.task.objectmodel.ObjectModelDeleteDeviceTask;
import de.eq3.cbcs.server.core.task.objectmodel.ObjectModelRemoveLinkPartnerTask;
import de.eq3.cbcs.server.core.task.persistence.PersistenceTask;
import de.eq3.cbcs.server.core.task.protocol.ApplicationTask;
import de.eq3.cbcs.server.core.task.protocol.GenericSendFrameTask;
import de.eq3.cbcs.server.core.task.protocol.NetworkManagementTask;
import de.eq3.cbcs.server.core.task.protocol.RouteManagementTask;
import de.eq3.cbcs.server.core.task.protocol.RoutingTask;
import de.eq3.cbcs.server.core.task.targetinterface.AdapterTask;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.transaction.hmip.HmipTransactionPriority;
import de.eq3.cbcs.transaction.hmip.task.HmipTask;
import de.eq3.cbcs.transaction.task.TaskExecutionMode;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.FirmwareVersion;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Creates complete transactions from task types
 *
 */
public class TransactionTaskFactory {

    /**
     * Time to live for answer and inclusion-data transactions.
     */
    private static final int RESPONSE_TRANSACTION_TIME_TO_LIVE = 10;

    private static final int INCLUSION_TRANSACTION_TIME_TO_LIVE = 10;

    /**
     * Time to live for configuration, link and OTAU transactions to cyclic or event listeners.
     */
    private static final int CONFIG_TRANSACTION_TIME_TO_LIVE = 600;

    /**
     * Time to live for starting or cancelling an OTAU interval.
     */
    private static final int OTAU_INTERVAL_TRANSACTION_TIME_TO_LIVE = 15;

    private static final int ADAPTER_STATUS_TRANSACTION_TIME_TO_LIVE = 10;

    /**
     * Maximum number of index/value entries per set-by-index frame.
     */
    private static final int KEY_VALUE_PAIR_NUMBER = 9;

    /**
     * Maximum number of bytes per set-by-offset frame.
     */
    private static final int INDEX_OFFSET_VALUE_NUMBER = 18;

    /**
     * The highest bit of the operation mode marks the access controller.
     */
    private static final byte ACCESS_CONTROLLER = (byte) -128;

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(TransactionTaskFactory.class);

    /**
     * Create the transaction to request inclusion data
     *
     * @param accessPoint
     *            The access point that is used to execute the transaction
     * @param request
     *            The request to answer
     * @param newAddress
     *            The new address to include for
     * @param sequenceNumber
     *            The new sequence number to use
     * @param inclusionKey
     *            the inclusion key to use
     * @param device
     *            The device that triggers the transaction
     * @param callerID
     *            The callerID that provides information about the source of
     *            the transaction
     * @return The transaction
     */
    public static HmipTransaction createGetInclusionDataTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final AbstractInclusionRequestFrame request,
        final byte[] newAddress,
        final int sequenceNumber,
        final InclusionKeyMode inclusionKeyMode,
        final byte[] inclusionKey,
        final HMIPDevice device,
        final String callerID) {
        final ICommand command = new GetInclusionDataCommand(
            request,
            newAddress,
            device.getBackboneAddressBytes(),
            sequenceNumber,
            inclusionKeyMode,
            inclusionKey);
        final AdapterTask task = new AdapterTask(command);
        // The priority follows the listener mode named in the inclusion request. The short
        // response time to live applies, not the configuration one.
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(request.getListenerMode()),
            callerID)
                .withTask(task)
                .withTask(createNotificationTask())
                .withDevice(device.getID())
                .withTimeToLive(RESPONSE_TRANSACTION_TIME_TO_LIVE);
        return transaction;
    }

    /**
     * Create the transaction to create an inclusion accept with local key
     *
     * @param accessPoint
     *            The access point that is used to execute the transaction
     * @param request
     *            The request to answer
     * @param newAddress
     *            The new address to include for
     * @param jdLocalKey
     *            The jd local key
     * @param sequenceNumber
     *            The new sequence number to use
     * @param device
     *            The device that triggers the transaction
     * @param callerID
     *            The callerID that provides information about the source of
     *            the transaction
     * @return The transaction
     */
    public static HmipTransaction createLocalKeyInclusionAcceptTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final AbstractInclusionRequestFrame request,
        final byte[] newAddress,
        final byte[] jdLocalKey,
        final int sequenceNumber,
        final IDevice device,
        final String callerID) {
        ListenerMode sendMode;
        try {
            // An operation mode that does not map to a ListenerMode falls back to
            // PERMANENT_LISTENER for the priority. The raw byte is still what the link partner
            // entry receives.
            sendMode = ListenerMode.getByValue(request.getOperationMode());
        } catch (final InvalidEnumValueException e) {
            sendMode = ListenerMode.PERMANENT_LISTENER;
            logger.trace("The mode for sending the inclusion accept is unknown, use default", e); //$NON-NLS-1$
        }
        final ArrayList<HmipTask> taskList = new ArrayList<HmipTask>();
        // If the MAC source of the request differs from its IP source, the request came through
        // another node. The link partner is then registered with the MAC source as router address,
        // matching the routerAddress case of the plain inclusion accept. Otherwise the entry is
        // added without a router.
        if (!Arrays.equals(request.getHeader().getSource(), request.getHeader().getIpSource())) {
            taskList
                    .add(new AdapterTask(
                        new AddLinkPartnerCommand(
                            newAddress,
                            request.getOperationMode(),
                            request.getHeader().getSource())));
        } else {
            taskList.add(new AdapterTask(new AddLinkPartnerCommand(newAddress, request.getOperationMode())));
        }
        taskList.add(
            new AdapterTask(
                new SendInclusionAcceptWithLocalKey(
                    request,
                    newAddress,
                    jdLocalKey,
                    sequenceNumber)));
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(sendMode),
            callerID)
                .withTasks(taskList)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return transaction;
    }

    /**
     * Creat the transaction to to send the inclusion accept
     *
     * @param accessPoint
     *            The access point that is used to execute the transaction
     * @param jdAdr
     *            The address of the new device
     * @param operationMode
     *            The operation mode of the new device
     * @param deviceInclusionAcceptFrame
     *            The frame to send
     * @param device
     *            The device that triggers the transaction
     * @param callerID
     *            The callerID suppliying responsible entity of the
     *            transaction
     * @param routerAddress
     *            If not null the address of the router the device address
     *            should be routed to
     * @param sendAddLinkPartner
     *            whether the link partner table has to be extended or not
     * @return The created {@link HmipTransaction}
     * @throws InvalidParameterLengthException
     *             Thrown if the parameter length for the router address did
     *             not match
     */
    public static HmipTransaction createInclusionAcceptTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final byte[] jdAdr,
        final byte operationMode,
        final AbstractInclusionAcceptFrame deviceInclusionAcceptFrame,
        final IDevice device,
        final String callerID, final byte[] routerAddress, final boolean sendAddLinkPartner)
        throws InvalidParameterLengthException {
        ListenerMode sendMode;
        try {
            // Same fallback as the local-key variant: an unknown mode counts as PERMANENT_LISTENER
            // for both the send mode and the priority.
            sendMode = ListenerMode.getByValue(operationMode);
        } catch (final InvalidEnumValueException e) {
            sendMode = ListenerMode.PERMANENT_LISTENER;
            logger.trace("The mode for sending the inclusion accept is unknown, use default", e); //$NON-NLS-1$
        }
        final ArrayList<HmipTask> taskList = new ArrayList<HmipTask>();
        // If no link partner entry is requested, only the accept frame is sent. A non-null router
        // address makes the entry route through that router.
        if (sendAddLinkPartner) {
            if (routerAddress != null) {
                taskList.add(new AdapterTask(new AddLinkPartnerCommand(jdAdr, operationMode, routerAddress)));
            } else {
                taskList.add(new AdapterTask(new AddLinkPartnerCommand(jdAdr, operationMode)));
            }
        }
        taskList.add(new NetworkManagementTask(new SendFrameCommand(deviceInclusionAcceptFrame, sendMode)));
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(sendMode),
            callerID)
                .withTasks(taskList)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return transaction;
    }

    /**
     * Creates a transaction to send an unsolicited route response
     *
     * @param accessPoint
     *            The access point to send from
     * @param device
     *            The device to provide the route to
     * @param operationMode
     *            The operation mode to use when sending
     * @param callerID
     *            The caller identification
     * @param nextHop
     *            The next Hop to respond
     * @return The transaction
     * @throws InvalidParameterLengthException
     *             Thrown if the length of the supplied parameters is not
     *             valid
     */
    public static HmipTransaction createUnsolicitedRouteResponseTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final IDevice device,
        final byte operationMode,
        final String callerID,
        final byte[] nextHop)
        throws InvalidParameterLengthException {
        // The unsolicited response goes to the all-routers multicast address, not to the device.
        final RouteManagementHeader header = new RouteManagementHeader(
            ByteArrayUtils.getBytes(accessPoint.getAddress()),
            MacHeader.MULTICAST_ADDRESS_ALL_ROUTERS,
            RouteManagementCommandType.ROUTE_RESPONSE);
        // A local hop limit of 1 keeps the route response to one hop.
        header.setLocalHopLimit((byte) 1);
        final RouteResponseFrame unsolicitedRouteResponse = new RouteResponseFrame(header);
        final RouteResponse unsolicitedResponse = new RouteResponse();
        unsolicitedResponse
                .setIpDestinationAddress(
                    new LinkPartnerAddress(
                        LinkPartnerAddressType.HM_ADDRESS,
                        ByteArrayUtils.getBytes(device.getAddress())));
        // A given next hop is used as is and must have the length an HM address expects, otherwise
        // InvalidParameterLengthException is thrown.
        if (nextHop != null) {
            unsolicitedResponse
                    .setNextHopAddress(new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, nextHop));
        } else {
            // Without a next hop, a three-byte zero address is sent as the next-hop address.
            unsolicitedResponse
                    .setNextHopAddress(new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, new byte[3]));
        }
        unsolicitedResponse.setOperationMode(operationMode);
        unsolicitedResponse.setDistance((byte) 7);
        unsolicitedResponse.setOperationModeValid(true);
        unsolicitedRouteResponse.getRouteResponses().add(unsolicitedResponse);
        final SendFrameCommand command = new SendFrameCommand(
            unsolicitedRouteResponse,
            ListenerMode.PERMANENT_LISTENER,
            false);
        final RouteManagementTask task = new RouteManagementTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.PERMANENT_LISTENER,
            callerID)
                .withTask(task)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return transaction;

    }

    /**
     * Creates a Transaction that answers a route request to the access point
     *
     * @param accessPoint
     *            The access point to send the route response for
     * @param routeResponses
     *            The route responses describing the route
     * @param callerID
     *            the caller identification
     * @param destination
     *            The destination address
     * @return The transaction
     * @throws InvalidParameterLengthException
     *             Thrown if the length of the parameters was invalid
     */
    public static HmipTransaction createRouteResponseTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final List<RouteResponse> routeResponses,
        final String callerID,
        final byte[] destination)
        throws InvalidParameterLengthException {
        final RouteManagementHeader header = new RouteManagementHeader(
            ByteArrayUtils.getBytes(accessPoint.getAddress()),
            destination,
            RouteManagementCommandType.ROUTE_RESPONSE);
        // Hop limit 1 here as well. This response is sent only on the adapter interface and is not
        // tied to a device.
        header.setLocalHopLimit((byte) 1);

        final RouteResponseFrame routeResponse = new RouteResponseFrame(header);
        routeResponse.setRouteResponses(routeResponses);
        final SendFrameCommand command = new SendFrameCommand(
            routeResponse,
            ListenerMode.PERMANENT_LISTENER,
            false,
            TargetInterfaceType.ADAPTER);
        final RouteManagementTask task = new RouteManagementTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.PERMANENT_LISTENER,
            callerID)
                .withTask(task)
                .withTask(createNotificationTask());
        return transaction;
    }

    /**
     * Creates a transaction to reallocate a device
     *
     * @param accessPoint
     *            The access point to send the response for
     * @param device
     *            The device to reallocate
     * @param callerID
     *            The caller identification
     * @param needPersistence
     *            If true, the persistence will be touched
     * @return The transaction
     */
    public static HmipTransaction createReallocateDeviceTransaction(
        final IAccessPoint accessPoint,
        final IDevice device,
        final String callerID,
        final boolean needPersistence) {
        // Registers the device again as an adapter link partner with its current listener mode.
        // Saving the device is optional.
        final byte[] address = ByteArrayUtils.getBytes(device.getAddress());
        final byte operationMode = device.getListenerMode().getValue();
        final ArrayList<HmipTask> taskList = new ArrayList<HmipTask>();
        taskList.add(new AdapterTask(new AddLinkPartnerCommand(address, operationMode)));
        if (needPersistence) {
            final PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
                device.getID());
            taskList.add(new PersistenceTask(commandDTO.toJson().getMap()));
        }
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.AS_SOON_AS_POSSIBLE,
            callerID)
                .withTasks(taskList)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return transaction;
    }

    /**
     * Creates a transaction with an event message
     *
     * @param accessPoint
     *            the access point to send the messgage through
     * @param responseFrame
     *            The message to return as answer
     * @param listenerMode
     *            The listener mode the receiver is listening for
     * @return The transaction
     */
    public static HmipTransaction createApplicationResponseTransaction(
        final IAccessPoint accessPoint,
        final IHomeMaticIPFrame responseFrame,
        final ListenerMode listenerMode) {
        final SendFrameCommand command = new SendFrameCommand(responseFrame, listenerMode, false);
        final ApplicationTask task = new ApplicationTask(command);

        // Responses always carry the caller ID event and use AS_SOON_AS_POSSIBLE, whatever the
        // listener mode, with the short response time to live.
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.AS_SOON_AS_POSSIBLE,
            "event") //$NON-NLS-1$
                .withTask(task)
                .withTask(createNotificationTask())
                .withTimeToLive(RESPONSE_TRANSACTION_TIME_TO_LIVE);
        return transaction;
    }

    /**
     * Creates a transaction with an application message
     *
     * @param accessPoint
     *            the access point to send the messgage through
     * @param deviceId
     *            The receiver of the message
     * @param callerId
     *            The caller identification
     * @param requestId
     *            The request identification
     * @param command
     *            The command to send
     * @param listenerMode
     *            The listener mode the receiver is listening for
     * @return The transaction
     */
    public static HmipTransaction createApplicationCommandTransaction(
        final IAccessPoint accessPoint,
        final String deviceId,
        final String callerId,
        final int requestId,
        final SendFrameCommand command,
        final ListenerMode listenerMode) {
        final HmipTask task = new ApplicationTask(command);
        final HmipTransaction transaction =
            new HmipTransaction(
                accessPoint.getID(),
                getPriorityByListenerMode(listenerMode),
                callerId)
                    .withTask(task)
                    .withTask(createNotificationTask())
                    .withRequestId(requestId)
                    .withDevice(deviceId);
        return transaction;
    }

    /**
     * Creates a transaction with an application message
     *
     * @param accessPoint
     *            the access point to send the messgage through
     * @param deviceIds
     *            The receivers of the message
     * @param callerId
     *            The caller identification
     * @param requestId
     *            The request identification
     * @param command
     *            The command to send
     * @param listenerMode
     *            The listener mode the receiver is listening for
     * @return The transaction
     */
    public static HmipTransaction createApplicationCommandTransaction(
        final IAccessPoint accessPoint,
        final Collection<String> deviceIds,
        final String callerId,
        final int requestId,
        final SendFrameCommand command,
        final ListenerMode listenerMode) {
        final HmipTask task = new ApplicationTask(command);
        final HmipTransaction transaction =
            new HmipTransaction(
                accessPoint.getID(),
                getPriorityByListenerMode(listenerMode),
                callerId)
                    .withTask(task)
                    .withTask(createNotificationTask())
                    .withRequestId(requestId)
                    .withDevices(deviceIds);
        return transaction;
    }

    /**
     * Creates a transaction to execute a 'direct' command at a device
     *
     * @param device
     *            The device that should receive the direct execution
     * @param accessPoint
     *            The access point through which the transaction should be
     *            executed
     * @param channel
     *            The channel to refer the direct execution to
     * @param parameters
     *            The parameters hat should be set through the execution
     * @param callerID
     *            The caller identification
     * @param requestID
     *            The request identification
     * @param targetAddress
     *            used to send a group message if not null
     * 
     * @param targetInterfaceType
     *            The interface to send the command
     * @return The transaction
     * @throws ParameterNotFoundException
     *             Thrown if a parameter is missing
     * @throws ConversionException
     *             Thrown if a parameter value could not be converted
     * @throws InvalidParameterLengthException
     *             thrown if the parameter value is invalid
     * @throws InvalidEnumValueException
     *             thrown if a enumeration value was invalid
     * @throws MissingNonOptionalParameterException
     *             Thrown if an parameter is optional but one accumulated value has a missing part
     */
    public static HmipTransaction createDirectExecutionTransaction(
        final IDevice device,
        final HMIPAccessPoint accessPoint,
        final byte channel,
        final Map<String, Object> parameters,
        final String callerID,
        final int requestID,
        final String targetAddress, TargetInterfaceType targetInterfaceType)
        throws ParameterNotFoundException,
            ConversionException,
            InvalidParameterLengthException,
            InvalidEnumValueException, MissingNonOptionalParameterException {
        // The priority is derived from the device's listener mode.
        return createDirectExecutionTransaction(
            device,
            accessPoint,
            channel,
            parameters,
            callerID,
            requestID,
            targetAddress,
            getPriorityByListenerMode(device.getListenerMode()), targetInterfaceType);
    }

    /**
     * Creates a transaction to execute a 'direct' command at a device
     *
     * @param device
     *            The device that should receive the direct execution
     * @param accessPoint
     *            The access point through which the transaction should be
     *            executed
     * @param channel
     *            The channel to refer the direct execution to
     * @param parameters
     *            The parameters hat should be set through the execution
     * @param callerID
     *            The caller identification
     * @param requestID
     *            The request identification
     * @param targetAddress
     *            used to send a group message if not null
     * @param priority
     *            The priority of the transaction
     * @param targetInterfaceType
     *            The interface to send the command
     * @return The transaction
     * @throws ParameterNotFoundException
     *             Thrown if a parameter is missing
     * @throws ConversionException
     *             Thrown if a parameter value could not be converted
     * @throws InvalidParameterLengthException
     *             thrown if the parameter value is invalid
     * @throws InvalidEnumValueException
     *             thrown if a enumeration value was invalid
     * @throws MissingNonOptionalParameterException
     *             Thrown if a parameter value is missing
     */
    public static HmipTransaction createDirectExecutionTransaction(
        final IDevice device,
        final HMIPAccessPoint accessPoint,
        final byte channel,
        final Map<String, Object> parameters,
        final String callerID,
        final int requestID,
        final String targetAddress,
        final HmipTransactionPriority priority, TargetInterfaceType targetInterfaceType)
        throws ParameterNotFoundException,
            ConversionException,
            InvalidParameterLengthException,
            InvalidEnumValueException, MissingNonOptionalParameterException {
        final ArrayList<HmipTask> taskList = new ArrayList<HmipTask>();

        // A group target address replaces the device's own address for every frame built below.
        // The flag targetAddress == null is passed to SendFrameCommand in the same position where
        // the live update code passes answerFrameExpected, so an answer is awaited only for a
        // unicast send.
        byte[] deviceAddress = DeviceAddressingUtil.getTargetAddressForDevice(device);
        if (targetAddress != null) {
            deviceAddress = ByteArrayUtils.getBytes(targetAddress);
        }
        // A TreeMap is used, not a HashMap, because the frame loop after the parameter loop relies
        // on keys coming out in ascending order.
        final TreeMap<Integer, byte[]> sortedDirectExecutionData = new TreeMap<Integer, byte[]>();
        Byte level = null;
        DirectExecutionTime timeSpan = null;
        DirectExecutionTime onTime = null;
        Byte identificationMode = null;
        Byte identifyTargetlevel = null;
        DirectExecutionTime identifyDuration = null;
        // Every parameter name must exist in the channel's state description, otherwise
        // ParameterNotFoundException ends the whole build. An empty parameter map gives a
        // transaction that holds only the notification task.
        for (final String parameterName : parameters.keySet()) {
            final StateParameter stateParameter = getStateParameter(device, parameterName, channel);

            final Object parameterValue = parameters.get(parameterName);
            final ITypeConverter converter = stateParameter.getTypeConverter();
            // Conversion runs for every parameter before branching on the direct execution code. A
            // value that cannot be converted therefore throws ConversionException even for the
            // lock, unlock and stop codes, where the bytes are not used.
            byte[] physicalValue = converter.convertLogicalToPhysical(parameterValue);
            // Codes 0, 1 and 3 each add one frame right away: lock, unlock or execution stop.
            // These frames are queued in the iteration order of the parameter map. They come
            // before the execution start, identify and generic frames, which are only built after
            // the loop.
            if (stateParameter.getDirectExecutionCode() == 0) {
                final SendFrameCommand directExecution = new SendFrameCommand(
                    HomeMaticIPFrameFactory.createDirectExecutionCommand(
                        ByteArrayUtils.getBytes(accessPoint.getAddress()),
                        deviceAddress,
                        targetAddress == null,
                        false,
                        accessPoint.getApplicationSequenceNumber(),
                        channel,
                        DirectExecutionActionType.LOCK),
                    device.getListenerMode(),
                    targetAddress == null, targetInterfaceType);
                taskList.add(new ApplicationTask(directExecution));
                continue;
            } else if (stateParameter.getDirectExecutionCode() == 1) {
                final SendFrameCommand directExecution = new SendFrameCommand(
                    HomeMaticIPFrameFactory.createDirectExecutionCommand(
                        ByteArrayUtils.getBytes(accessPoint.getAddress()),
                        deviceAddress,
                        targetAddress == null,
                        false,
                        accessPoint.getApplicationSequenceNumber(),
                        channel,
                        DirectExecutionActionType.UNLOCK),
                    device.getListenerMode(),
                    targetAddress == null, targetInterfaceType);
                taskList.add(new ApplicationTask(directExecution));
                continue;
            } else if (stateParameter.getDirectExecutionCode() == 2) {
                switch (stateParameter.getDataIndex()) {
                case 0:
                    level = physicalValue[physicalValue.length - 1];
                    break;
                case 1:
                    timeSpan = new DirectExecutionTime(physicalValue);
                    break;
                case 2:
                    onTime = new DirectExecutionTime(physicalValue);
                    break;
                default:
                    break;
                }
                continue;
            } else if (stateParameter.getDirectExecutionCode() == 3) {
                final SendFrameCommand directExecution = new SendFrameCommand(
                    HomeMaticIPFrameFactory.createDirectExecutionCommand(
                        ByteArrayUtils.getBytes(accessPoint.getAddress()),
                        deviceAddress,
                        targetAddress == null,
                        false,
                        accessPoint.getApplicationSequenceNumber(),
                        channel,
                        DirectExecutionActionType.EXECUTION_STOP),
                    device.getListenerMode(),
                    targetAddress == null,
                    targetInterfaceType);
                taskList.add(new ApplicationTask(directExecution));
                continue;
            } else if (stateParameter.getDirectExecutionCode() == 6) {
                switch (stateParameter.getDataIndex()) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    if (identificationMode == null) {
                        identificationMode = physicalValue[3];
                    } else {
                        identificationMode = (byte) (identificationMode.byteValue() | physicalValue[3]);
                    }
                    break;
                case 8:
                    identifyTargetlevel = physicalValue[3];
                    break;
                case 9:
                    identifyDuration = new DirectExecutionTime(physicalValue);
                    break;
                default:
                    break;
                }
                continue;
            } else if (stateParameter.getDirectExecutionCode() == 7) {
                final byte errorToClear = physicalValue[physicalValue.length - 1];
                final DirectExecutionCommandFrame commandFrame = HomeMaticIPFrameFactory.createDirectExecutionCommand(
                    ByteArrayUtils.getBytes(accessPoint.getAddress()),
                    deviceAddress,
                    targetAddress == null,
                    false,
                    accessPoint.getApplicationSequenceNumber(),
                    channel,
                    DirectExecutionActionType.CLEAR_ERROR);
                commandFrame.setLevel(errorToClear);
                final SendFrameCommand directExecution = new SendFrameCommand(
                    commandFrame,
                    device.getListenerMode(),
                    targetAddress == null,
                    targetInterfaceType);
                taskList.add(new ApplicationTask(directExecution));
            } else {
                // Key under which the generic direct execution data is collected. The command code
                // sits in bits 16 and up, the data type in bits 8 to 15 and the data type
                // occurrence in bits 0 to 7. For example, code 4, data type 5 and occurrence 2
                // give 0x040502. Data type and occurrence must each fit in one byte, or they run
                // into the neighbouring field. Parameters that share all three values land on the
                // same key and are merged bitwise further down.
                final Integer mapKey = (stateParameter.getDirectExecutionCode() << 16)
                        | (stateParameter.getDataType() << 8)
                        | stateParameter.getDataTypeOccurrence();
                final DirectExecutionDataType dataType = DirectExecutionDataType
                        .getByValue(stateParameter.getDataType());
                byte dataIndex = stateParameter.getDataIndex();
                switch (dataType) {
                case LOGIC:
                    // each logic value is packed as a value bit with a set
                    // valid bit above it, starting from the highest bits
                    switch (dataIndex) {
                    case 0:
                        physicalValue = new byte[] {(byte) (((physicalValue[physicalValue.length - 1] & 0x01) << 6)
                                | 0x80)};
                        break;
                    case 1:
                        physicalValue = new byte[] {(byte) (((physicalValue[physicalValue.length - 1] & 0x01) << 4)
                                | 0x20)};
                        break;
                    case 2:
                        physicalValue = new byte[] {(byte) (((physicalValue[physicalValue.length - 1] & 0x01) << 2)
                                | 0x08)};
                        break;
                    default:
                        physicalValue = new byte[] {(byte) (physicalValue[physicalValue.length - 1] & 0x01 | 0x02)};
                        break;
                    }
                    // For a LOGIC value with occurrence n, a single zero byte is stored for each
                    // missing occurrence from 0 to n-1. This keeps the completeness check after
                    // the loop from rejecting LOGIC entries. A real value that arrives later for
                    // such an occurrence is OR-ed onto the zero byte.
                    if (stateParameter.getDataTypeOccurrence() != 0) {
                        for (byte i = 0; i < stateParameter.getDataTypeOccurrence(); i++) {
                            final Integer otherOccurrenceMapKey = (mapKey & 0xFFFFFF00) | i;
                            if (!sortedDirectExecutionData.containsKey(otherOccurrenceMapKey)) {
                                sortedDirectExecutionData
                                        .put(otherOccurrenceMapKey, new byte[1]);
                            }
                        }
                    }
                    break;
                // Data index 0 contributes the top two bits and data index 1 the low six bits of
                // one byte. Example: 2 and 0x15 merge into 0x95.
                case TEMPERATURE_SET_POINT:
                    if (dataIndex == 0) {
                        physicalValue = new byte[] {(byte) (physicalValue[physicalValue.length - 1] << 6)};
                    } else {
                        physicalValue = new byte[] {(byte) (physicalValue[physicalValue.length - 1] & 0x3F)};
                    }
                    break;
                // Same two-plus-six bit split as the set point above, in one byte.
                case DIFFERENTIAL_TEMPERATURE:
                    if (dataIndex == 0) {
                        physicalValue = new byte[] {(byte) (physicalValue[physicalValue.length - 1] << 6)};
                    } else {
                        physicalValue = new byte[] {(byte) (physicalValue[physicalValue.length - 1] & 0x3F)};
                    }
                    break;
                // Two bytes. Data index 0 puts the low two bits of its value into the top two bits
                // of the first byte. Data index 1 supplies 14 bits: the low six bits of its
                // second-last byte and its last byte. Example: index 0 with value 1 gives 0x40
                // 0x00, index 1 with value 0x0123 gives 0x01 0x23, and merged they give 0x41 0x23.
                case DURATION:
                    if (dataIndex == 0) {
                        physicalValue = new byte[] {(byte) (physicalValue[physicalValue.length - 1] << 6), 0};
                    } else {
                        physicalValue = new byte[] {(byte) (physicalValue[physicalValue.length - 2] & 0x3F),
                                physicalValue[physicalValue.length - 1]};
                    }
                    break;
                // Seven bytes built from the first four bytes of the converted value, so the
                // converter must return at least four bytes. Data index 0 fills bytes 0 and 1, the
                // upper nibble of byte 4 and byte 5. Data index 1 fills bytes 2 and 3, the lower
                // nibble of byte 4 and byte 6. Merging both gives the complete seven bytes.
                case PERIOD:
                    if (dataIndex == 0) {
                        physicalValue = new byte[] {physicalValue[0], physicalValue[1], 0, 0,
                                (byte) (physicalValue[2] << 4), physicalValue[3], 0};
                    } else {
                        physicalValue = new byte[] {0, 0, physicalValue[0], physicalValue[1],
                                (byte) (physicalValue[2] & 0x0F), 0, physicalValue[3]};
                    }
                    break;
                // Keeps the last two bytes, so wider converter output is cut to its trailing
                // bytes. Output shorter than two bytes throws ArrayIndexOutOfBoundsException.
                case UNSIGNED_INTEGER_16BIT:
                case SIGNED_INTEGER_16:
                case LEVEL_16BIT:
                case HUE:

                    physicalValue = new byte[] {physicalValue[physicalValue.length - 2],
                            physicalValue[physicalValue.length - 1]};
                    break;
                case ENUMERATION:
                    physicalValue = new byte[] {physicalValue[physicalValue.length - 1]};
                    break;
                // Keeps the last three bytes of the converted value; at least three bytes are
                // required.
                case ADDRESS:
                    physicalValue = new byte[] {physicalValue[physicalValue.length - 3],
                            physicalValue[physicalValue.length - 2], physicalValue[physicalValue.length - 1]};
                    break;
                // Only the last byte of the converted value is used; any leading bytes are
                // dropped.
                case LEVEL:
                case UNSIGNED_INTEGER_8:
                case COLOR_TEMPERATURE:
                    physicalValue = new byte[] {physicalValue[physicalValue.length - 1]};
                    break;
                // Keeps the last three bytes; the converter must return at least three.
                case FLAG_REGISTER_24:
                    physicalValue = new byte[] {physicalValue[physicalValue.length - 3],
                            physicalValue[physicalValue.length - 2], physicalValue[physicalValue.length - 1]};
                    break;
                // Keeps the last six bytes; the converter must return at least six.
                case FLAG_REGISTER_48:
                    physicalValue = new byte[] {physicalValue[physicalValue.length - 6],
                            physicalValue[physicalValue.length - 5], physicalValue[physicalValue.length - 4],
                            physicalValue[physicalValue.length - 3], physicalValue[physicalValue.length - 2],
                            physicalValue[physicalValue.length - 1]};
                    break;
                // Data index 0 fills the upper nibble and any other index the lower nibble.
                // Example: 3 and 5 merge into 0x35.
                case REPETITIONS_AND_INTERVAL:
                    if (dataIndex == 0) {
                        physicalValue = new byte[] {(byte) (physicalValue[physicalValue.length - 1] << 4)};
                    } else {
                        physicalValue = new byte[] {(byte) (physicalValue[physicalValue.length - 1] & 0x0F)};
                    }
                    break;
                // Same nibble split as above. Two values of 3 and 5 merge into 0x35.
                case TWO_4_BIT_ENUMERATION:
                    if (dataIndex == 0) {
                        physicalValue = new byte[] {(byte) (physicalValue[physicalValue.length - 1] << 4)};
                    } else {
                        physicalValue = new byte[] {(byte) (physicalValue[physicalValue.length - 1] & 0x0F)};
                    }
                    break;
                case OUTPUT_LIST_WITH_REPETITIONS:
                    // Fixed 13-byte buffer for the output list. Data index 0 or 1, or any index
                    // when the characteristic is 1, is packed as a nibble. An even index goes into
                    // the upper nibble of byte index/2, and an odd index goes into the lower
                    // nibble of byte (index-1)/2. Any other index puts the whole last byte at byte
                    // index-1. Example: index 0 with value 2 and index 1 with value 3 merge into
                    // byte 0 = 0x23. Without characteristic 1, index 4 fills byte 3. To stay
                    // inside the buffer, the index must stay below 26 in nibble mode and below 14
                    // in byte mode.
                    final byte[] tempvalue = new byte[13];
                    if ((dataIndex < 2) || (stateParameter.getDataTypeCharacteristic() == 1)) {
                        if ((dataIndex % 2) == 0) {
                            tempvalue[dataIndex / 2] = (byte) (physicalValue[physicalValue.length - 1] << 4);
                        } else {
                            tempvalue[(dataIndex - 1) / 2] = (byte) (physicalValue[physicalValue.length - 1] & 0x0F);
                        }
                    } else {
                        tempvalue[dataIndex - 1] = physicalValue[physicalValue.length - 1];
                    }
                    physicalValue = tempvalue;
                    break;
                case TEXT_BLOCK:
                    // The text block starts with three header bytes, optionally followed by the
                    // text. Index 0 fills byte 0. Indices 1 and 2 fill the upper and lower nibble
                    // of byte 1. Index 3 is shifted left by three into byte 2. Index 4 puts two
                    // bits into bits 1 and 2 of byte 2. Index 5 sets bit 0 of byte 2. Index 6
                    // appends the whole value after the three header bytes. Any other index
                    // contributes three zero bytes. Because the merge keeps the longer array, the
                    // header fields end up in front of the text of index 6.
                    byte[] textBlockData = new byte[3];
                    switch (dataIndex) {
                    case 0:
                        textBlockData = new byte[3];
                        textBlockData[0] = physicalValue[physicalValue.length - 1];
                        break;
                    case 1:
                        textBlockData[1] = (byte) (physicalValue[physicalValue.length - 1] << 4);
                        break;
                    case 2:
                        textBlockData[1] = (byte) (physicalValue[physicalValue.length - 1] & 0x0F);
                        break;
                    case 3:
                        textBlockData[2] = (byte) (physicalValue[physicalValue.length - 1] << 3);
                        break;
                    case 4:
                        textBlockData[2] = (byte) ((physicalValue[physicalValue.length - 1] & 0x03) << 1);
                        break;
                    case 5:
                        textBlockData[2] = (byte) (physicalValue[physicalValue.length - 1] & 0x01);
                        break;
                    case 6:
                        textBlockData = new byte[3 + physicalValue.length];
                        for (int i = 0; i < physicalValue.length; i++) {
                            textBlockData[3 + i] = physicalValue[i];
                        }
                        break;
                    default:
                        break;
                    }
                    physicalValue = textBlockData;
                    break;
                // Bit 0 of the value is moved to bit position dataIndex, so several flags OR into
                // one byte. Example: index 3 with value 1 gives 0x08. Only indices 0 to 7 stay
                // inside the byte; higher shifts are lost in the cast.
                case FLAG_REGISTER_8:
                    dataIndex = stateParameter.getDataIndex();
                    physicalValue = new byte[] {(byte) ((physicalValue[physicalValue.length - 1] & 0x01) << dataIndex)};
                    break;
                default:
                    break;
                }
                // Merge with the bytes already stored under the same key by OR-ing them. If the
                // stored array is longer, the new value is first copied into a zeroed array of
                // that length. If the new value is longer, the stored bytes are OR-ed into its
                // front. Example: TEMPERATURE_SET_POINT with data index 0 and value 2 gives 0x80,
                // data index 1 with value 0x15 gives 0x15, and together they give 0x95. This only
                // works because each data index writes its own bits; two parameters that write the
                // same bits are OR-ed together, not replaced.
                final byte[] oldData = sortedDirectExecutionData.get(mapKey);
                if (oldData != null) {

                    if (oldData.length > physicalValue.length) {
                        final byte[] temp = new byte[oldData.length];

                        for (int i = 0; i < physicalValue.length; i++) {
                            temp[i] |= physicalValue[i];
                        }
                        physicalValue = temp;
                    }
                    for (int i = 0; i < oldData.length; i++) {
                        physicalValue[i] |= oldData[i];
                    }
                }
                sortedDirectExecutionData.put(mapKey, physicalValue);
            }
        }
        // The start frame is built only when a level was given. Without a level, any collected
        // time span or on time is dropped.
        if (level != null) {
            final DirectExecutionCommandFrame frame = HomeMaticIPFrameFactory
                    .createDirectExecutionExecutionStartCommand(
                        ByteArrayUtils.getBytes(accessPoint.getAddress()),
                        deviceAddress,
                        targetAddress == null,
                        false,
                        accessPoint.getApplicationSequenceNumber(),
                        channel,
                        level.byteValue());
            if (timeSpan != null) {
                frame.setTimeSpan(timeSpan);
            }
            // If an on time is given without a time span, a fixed time span is added. Window drive
            // receiver channels get one value and all other channels get another.
            if (onTime != null) {
                if (timeSpan == null) {
                    if (device != null
                            && device.getChannel(channel) != null
                            && device.getChannel(channel).getChannelDescription().getChannelTypeDescription()
                                    .getChannelType() == ChannelType.WINDOW_DRIVE_RECEIVER) {
                        frame.setTimeSpan(new DirectExecutionTime((byte) 2, 150));
                    } else {
                        frame.setTimeSpan(new DirectExecutionTime((byte) 0, 5));
                    }
                }
                frame.setOnTime(onTime);
            }
            final SendFrameCommand directExecution = new SendFrameCommand(
                frame,
                device.getListenerMode(),
                targetAddress == null,
                targetInterfaceType);
            taskList.add(new ApplicationTask(directExecution));
        }
        // The identify frame is sent only if at least one of data indices 0 to 7 was given. The
        // target level defaults to 0, and the duration is optional. Without a mode, a given target
        // level or duration is dropped.
        if (identificationMode != null) {
            if (identifyTargetlevel == null) {
                identifyTargetlevel = 0;
            }
            final DirectExecutionCommandFrame frame = HomeMaticIPFrameFactory
                    .createDirectExecutionIdentifyCommand(
                        ByteArrayUtils.getBytes(accessPoint.getAddress()),
                        deviceAddress,
                        targetAddress == null,
                        false,
                        accessPoint.getApplicationSequenceNumber(),
                        channel,
                        identificationMode,
                        identifyTargetlevel);
            if (identifyDuration != null) {
                frame.setOnTime(identifyDuration);
            }
            taskList.add(new ApplicationTask(new SendFrameCommand(
                frame,
                device.getListenerMode(),
                targetAddress == null,
                targetInterfaceType)));

        }
        // Holds the frame currently being filled; it stays null if no generic data was collected.
        DirectExecutionCommandFrame frame = null;

        // Splits each key back into its parts. Example: 0x040502 gives command 4, data type value
        // 5 and occurrence 2.
        for (final Integer commandAndDataType : sortedDirectExecutionData.keySet()) {
            final byte command = (byte) (commandAndDataType >> 16);
            final byte dataTypeValue = (byte) ((commandAndDataType >> 8) & 0xFF);
            final byte dataTypeOccurrence = (byte) (commandAndDataType & 0xFF);
            // Every lower occurrence of the same command and data type must also be present,
            // otherwise the frame would have a gap. Example: key 0x040502 needs 0x040500 and
            // 0x040501. The first missing one is reported with the name of the matching parameter
            // from the channel's state description. LOGIC entries never fail here, because their
            // lower occurrences were filled with placeholders while collecting.
            if (dataTypeOccurrence != 0) {
                for (byte i = 0; i < dataTypeOccurrence; i++) {
                    final Integer otherOccurrenceMapKey = commandAndDataType & 0xFFFFFF00 | i;
                    if (!sortedDirectExecutionData.containsKey(otherOccurrenceMapKey)) {
                        String parameterName = ""; //$NON-NLS-1$

                        final StateDescription stateDescription =
                            device.getChannel(channel).getChannelDescription().getChannelTypeDescription()
                                    .getStateDescription();
                        for (final StateParameter parameter : stateDescription.getParameters()) {
                            if (parameter.getDataType() == dataTypeValue &&
                                    parameter.getDirectExecutionCode() == command &&
                                    parameter.getDataTypeOccurrence() == i) {
                                parameterName = parameter.getName();
                                break;
                            }
                        }
                        throw new MissingNonOptionalParameterException(parameterName);
                    }
                }
            }

            final DirectExecutionActionType action = DirectExecutionActionType.getByValue(command);
            // Because the TreeMap keeps keys in ascending order, all entries of one command are
            // adjacent and ordered by data type, then occurrence. A new frame is started each time
            // the command byte changes, and the finished previous frame is queued first. Each
            // command code therefore produces exactly one frame. The last frame is queued after
            // the loop.
            if ((frame == null) || (frame.getActionType().getValue() != command)) {
                if (frame != null) {
                    taskList.add(new ApplicationTask(new SendFrameCommand(frame, device.getListenerMode())));
                }
                frame = HomeMaticIPFrameFactory.createDirectExecutionCommand(
                    ByteArrayUtils.getBytes(accessPoint.getAddress()),
                    deviceAddress,
                    targetAddress == null,
                    false,
                    accessPoint.getApplicationSequenceNumber(),
                    channel,
                    action);
                // Each new frame gets its own data list, which the following entries of the same
                // command are added to.
                frame.setDeviceSpecificData(new ArrayList<DirectExecutionData>());
            }
            final DirectExecutionDataType dataType = DirectExecutionDataType.getByValue(dataTypeValue);
            DirectExecutionData directExecutionData = null;
            // The low nibble of byte 0, which data index 1 sets, gives the number of output bytes
            // that follow. The data is cut to that many bytes plus byte 0. A count of 12 or more
            // is capped at 12, the nibble is rewritten to 0x0C, and all 13 bytes are kept.
            // Example: low nibble 3 sends the first 4 bytes; low nibble 15 becomes 12 and all 13
            // bytes are sent.
            if (dataType == DirectExecutionDataType.OUTPUT_LIST_WITH_REPETITIONS) {
                byte[] commandData = sortedDirectExecutionData.get(commandAndDataType);
                int outputSelectSize = commandData[0] & 0x0F;
                if (outputSelectSize >= 12) {
                    outputSelectSize = 12;
                    commandData[0] = (byte) ((commandData[0] & 0xF0) | 0x0C);
                } else {
                    commandData = ByteArrayUtils.readBytes(commandData, 0, outputSelectSize + 1);
                }
                directExecutionData = new DirectExecutionData(dataType, commandData);
            } else {
                directExecutionData = new DirectExecutionData(dataType, sortedDirectExecutionData
                        .get(commandAndDataType));
            }
            frame.getDeviceSpecificData().add(directExecutionData);
        }
        if (frame != null) {
            taskList.add(new ApplicationTask(new SendFrameCommand(
                frame,
                device.getListenerMode(),
                targetAddress == null,
                targetInterfaceType)));
        }
        final HmipTransaction transaction = new HmipTransaction(accessPoint.getID(), priority, callerID)
                .withRequestId(requestID)
                .withTasks(taskList)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return transaction;
    }

    /**
     * Creates a transaction that sends a status request frame to a device
     *
     * @param device
     *            The device to read the status information from
     * @param accessPoint
     *            The access point through which the request should be
     *            executed
     * @param callerId
     *            The caller identification
     * @param requestId
     *            The request identification
     * @param channelIndex
     *            The channel to request the status update from
     * @return The transaction
     */
    public static HmipTransaction createRequestStatusTransaction(
        final IDevice device,
        final ShareableHMIPAccessPoint accessPoint,
        final String callerId,
        final int requestId,
        final int channelIndex) {
        // A status request does not ask the device to stay awake.
        final byte[] deviceAddress = DeviceAddressingUtil.getTargetAddressForDevice(device);
        final RequestStatusFrame frame = HomeMaticIPFrameFactory.createStausRequestFrame(
            ByteArrayUtils.getBytes(accessPoint.getAddress()),
            deviceAddress,
            false,
            accessPoint.getApplicationSequenceNumber(),
            channelIndex);
        final ListenerMode listenerMode = device.getListenerMode();

        final SendFrameCommand command = new SendFrameCommand(frame, listenerMode);
        final HmipTask task = new ApplicationTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(device.getListenerMode()),
            callerId)
                .withRequestId(requestId)
                .withTask(task)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return transaction;
    }

    /**
     * Creates a transaction that requests service information from a device
     *
     * @param device
     *            The device to read the service information from
     * @param accessPoint
     *            The access point through which the request should be
     *            executed
     * @param callerID
     *            The caller identification
     * @param requestID
     *            The request identification
     * @return The transaction
     */
    public static HmipTransaction createRequestServiceParameterTransaction(
        final IDevice device,
        final HMIPAccessPoint accessPoint,
        final String callerID,
        final int requestID) {
        final ArrayList<HmipTask> taskList = new ArrayList<HmipTask>();

        final byte[] deviceAddress = DeviceAddressingUtil.getTargetAddressForDevice(device);
        final ConfigurationDescription serviceDesription = device.getDeviceDescription().getServiceDescription();
        final SortedMap<Integer, HashMap<String, ConfigurationParameter>> serviceParameterSets = serviceDesription
                .getParameterLists();

        int counter = 0;
        for (final Integer serviceTypeValue : serviceParameterSets.keySet()) {
            // Each key is matched against the ack value of every ServiceType. Keys without a match
            // send no frame and do not advance the counter.
            ServiceType requestServiceType = ServiceType.INVALID_OR_UNKNOWN;
            for (final ServiceType serviceType : ServiceType.values()) {
                if (serviceTypeValue.byteValue() == serviceType.getAckValue()) {
                    requestServiceType = serviceType;
                    break;
                }
            }
            if (requestServiceType != ServiceType.INVALID_OR_UNKNOWN) {

                // Every frame but the one for the last key in the parameter-list map asks the
                // device to stay awake for the next request.
                final boolean stayAwake = (counter + 1) < serviceParameterSets.size();
                final ServiceFrame frame = HomeMaticIPFrameFactory.createServiceFrame(
                    ByteArrayUtils.getBytes(accessPoint.getAddress()),
                    deviceAddress,
                    stayAwake,
                    accessPoint.getApplicationSequenceNumber(),
                    requestServiceType,
                    new byte[0]);
                ListenerMode listenerMode = device.getListenerMode();
                // The first service request reaches the device in its own listener mode. Later
                // ones are sent as permanent listener, because the earlier frames ask the device
                // to stay awake, except for wired devices.
                if (counter != 0) {
                    if (listenerMode != ListenerMode.PERMANENT_LISTENER_WIRED) {
                        listenerMode = ListenerMode.PERMANENT_LISTENER;
                    }
                }

                taskList.add(new ApplicationTask(new SendFrameCommand(frame, listenerMode)));
                counter++;
            }
        }
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(device.getListenerMode()),
            callerID)
                .withRequestId(requestID)
                .withTasks(taskList)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return transaction;
    }

    /**
     * Creats a transactions that sends a request for the routing table of
     * the device
     *
     * @param device
     *            The device to get the routing table for
     * @param accessPoint
     *            The access point through which the request should be
     *            executed
     * @param callerID
     *            The caller identification
     * @param requestID
     *            The request identification
     * @return The generated transaction
     */
    public static HmipTransaction createRequestRoutingTableTransaction(
        final IDevice device,
        final HMIPAccessPoint accessPoint,
        final String callerID,
        final int requestID) {
        final byte[] deviceAddress = DeviceAddressingUtil.getTargetAddressForDevice(device);
        final RoutingTableRequestFrame frame = new RoutingTableRequestFrame(new RouteManagementHeader(
            ByteArrayUtils.getBytes(accessPoint.getAddress()),
            deviceAddress,
            RouteManagementCommandType.ROUTING_TABLE_REQUEST));
        final SendFrameCommand command = new SendRoutingTableRequestFrameCommand(frame, device.getListenerMode());
        final RouteManagementTask task = new RouteManagementTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(device.getListenerMode()),
            callerID)
                .withRequestId(requestID)
                .withTask(task)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return transaction;

    }

    /**
     * Creates a transaction to send an ICMP destination unreachable
     * message
     *
     * @param accessPoint
     *            The access point to send the response for
     * @param destinationAddress
     *            The destination of the ICMP frame
     * @param callerId
     *            The caller identification
     * @param unreachableAddress
     *            the address of the unreachable destination
     * @param localHopLimit
     *            The local hop limit for the transaction
     * @return The generated transaction
     */
    public static HmipTransaction createDestinationUnreachableIcmpTransaction(
        final HMIPAccessPoint accessPoint,
        final byte[] destinationAddress,
        final String callerId,
        final byte[] unreachableAddress,
        final byte localHopLimit) {
        final ICMPHeader header = new ICMPHeader(
            accessPoint.getAddressBytes(),
            destinationAddress,
            ICMPType.DESTINATION_UNREACHABLE);
        // The IP source is set to the unreachable address, not the access point's own address.
        header.setIPSource(unreachableAddress);
        header.setLocalHopLimit(localHopLimit);

        final ICMPFrame frame = new ICMPFrame(header);
        frame.setIcmpCode((byte) 0x00);
        final SendFrameCommand command = new SendFrameCommand(
            frame,
            ListenerMode.PERMANENT_LISTENER,
            false);
        // ICMP transactions contain only the send task, with no backend notification task.
        final GenericSendFrameTask task = new GenericSendFrameTask(command);

        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.AS_SOON_AS_POSSIBLE,
            callerId)
                .withTask(task);
        return transaction;

    }

    /**
     * Creates a transaction to send an ICMP message
     *
     * @param accessPoint
     *            The access point to send the response for
     * @param destinationAddress
     *            The destination of the ICMP frame
     * @param icmpType
     *            The ICMP type to send
     * @param macSecurity
     *            whether security is required for the frame
     * @param callerId
     *            The caller identification
     * @param icmpCode
     *            The ICMP code to use
     * @param localHopLimit
     *            The local hop limit for the transaction
     * @return The generated transaction
     */
    public static HmipTransaction createIcmpTransaction(
        final HMIPAccessPoint accessPoint,
        final byte[] destinationAddress,
        final ICMPType icmpType,
        final boolean macSecurity,
        final String callerId,
        final Byte icmpCode,
        final byte localHopLimit) {
        return createIcmpTransaction(
            accessPoint,
            destinationAddress,
            icmpType,
            macSecurity,
            callerId,
            icmpCode,
            localHopLimit,
            TargetInterfaceType.ANY);
    }

    /**
     *
     * Creates a transaction to send an ICMP message
     *
     * @param accessPoint
     *            The access point to send the response for
     * @param destinationAddress
     *            The destination of the ICMP frame
     * @param icmpType
     *            The ICMP type to send
     * @param macSecurity
     *            whether security is required for the frame
     * @param callerId
     *            The caller identification
     * @param icmpCode
     *            The ICMP code to use
     * @param localHopLimit
     *            The local hop limit for the transaction
     * @param targetInterfaceType
     *            The interface type to send the frame on
     * @return The generated transaction
     */
    public static HmipTransaction createIcmpTransaction(
        final HMIPAccessPoint accessPoint,
        final byte[] destinationAddress,
        final ICMPType icmpType,
        final boolean macSecurity,
        final String callerId,
        final Byte icmpCode,
        final byte localHopLimit,
        final TargetInterfaceType targetInterfaceType) {
        final ICMPHeader header = new ICMPHeader(accessPoint.getAddressBytes(), destinationAddress, icmpType);
        header.setLocalHopLimit(localHopLimit);
        // Security is only switched on here; false keeps the header's default.
        if (macSecurity) {
            header.setMacSecurityControl(MacSecurityControl.MAC_SECURITY_ENABLED);
        }
        final ICMPFrame frame = new ICMPFrame(header);
        // A null code leaves the frame's own default code in place.
        if (icmpCode != null) {
            frame.setIcmpCode(icmpCode);
        }
        final SendFrameCommand command = new SendFrameCommand(
            frame,
            ListenerMode.PERMANENT_LISTENER,
            false,
            targetInterfaceType);
        // As with the unreachable message, no backend notification task is added.
        final GenericSendFrameTask task = new GenericSendFrameTask(command);

        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.AS_SOON_AS_POSSIBLE,
            callerId)
                .withTask(task);
        return transaction;
    }

    /**
     * Creats a transaction that routes a frame (actually this is done by
     * manipulatin the transaction send to the right
     * {@link IAccessPoint}
     *
     * @param accessPoint
     *            The accessPoint to send the request for
     * @param frame
     *            The frame to send on a different channel
     * @param listenerMode
     *            The listener mode the receiver is listening for
     * @param macSecurity
     *            Whether security has to be used for the frame or not
     * @param targetInterfaceType
     *            Interface to route the frame to
     * @param sourceInterfaceType
     *            Interface where the frame source is located
     * @return The generated transaction
     */
    public static HmipTransaction createRoutedFrameTransaction(
        final HMIPAccessPoint accessPoint,
        final IHomeMaticIPFrame frame,
        final ListenerMode listenerMode,
        final boolean macSecurity,
        final TargetInterfaceType targetInterfaceType,
        final TargetInterfaceType sourceInterfaceType) {
        // -1 is used as the request ID when the caller has none.
        return createRoutedFrameTransaction(
            accessPoint,
            frame,
            listenerMode,
            macSecurity,
            targetInterfaceType,
            -1,
            sourceInterfaceType);
    }

    /**
     * Creats a transaction that routes a frame (actually this is done by
     * manipulatin the transaction send to the right
     * {@link IAccessPoint}
     *
     * @param accessPoint
     *            The accessPoint to send the request for
     * @param frame
     *            The frame to send on a different channel
     * @param listenerMode
     *            The listener mode the receiver is listening for
     * @param macSecurity
     *            whether MAC security has to be used or not
     * @param targetInterfaceType
     *            Interface to route the frame to
     * @param requestId
     *            The request identification
     * @param sourceInterfaceType
     *            The interface type the message was received on
     * @return The generated transaction
     */
    public static HmipTransaction createRoutedFrameTransaction(
        final HMIPAccessPoint accessPoint,
        final IHomeMaticIPFrame frame,
        final ListenerMode listenerMode,
        final boolean macSecurity,
        final TargetInterfaceType targetInterfaceType,
        final int requestId,
        final TargetInterfaceType sourceInterfaceType) {
        // This only ever enables MAC security. Passing false leaves the frame header's current
        // setting unchanged.
        if (macSecurity) {
            frame.getHeader().setMacSecurityControl(MacSecurityControl.MAC_SECURITY_ENABLED);
        }
        final SendFrameCommand command = new SendFrameCommand(frame, listenerMode, false, targetInterfaceType);
        final RoutingTask task = new RoutingTask(command, sourceInterfaceType);
        // Routed frames always carry the caller ID ROUTING. The priority follows the receiver's
        // listener mode.
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(listenerMode),
            "ROUTING")
                .withRequestId(requestId)
                .withTask(task)
                .withTask(createNotificationTask());
        return transaction;

    }

    /**
     * Creates a {@link HmipTransaction} to configure a devices setting
     *
     * @param device
     *            The device to send the frame for
     * @param accessPoint
     *            The {@link ShareableHMIPAccessPoint} to send the frame
     *            through
     * @param channel
     *            The channel to send the configuration for
     * @param listNumber
     *            The id of the configuration list
     * @param newListData
     *            The configuration data by parameter index
     * @param newParameters
     *            The parameters to set
     * @param callerID
     *            The callerID
     * @param requestID
     *            The transaction ID to make the transaction identifiable
     * @return The newly generated transaction
     */
    public static HmipTransaction createDeviceConfigurationTransaction(
        final IDevice device,
        final ShareableHMIPAccessPoint accessPoint,
        final byte channel,
        final Integer listNumber,
        final Map<Byte, ConfigurationData> newListData,
        final Map<String, Object> newParameters,
        final String callerID,
        final int requestID) {
        ListenerMode nextListenerMode = device.getListenerMode();
        final ArrayList<HmipTask> taskList = new ArrayList<HmipTask>();
        final byte[] deviceAddress = DeviceAddressingUtil.getTargetAddressForDevice(device);
        final LinkPartnerAddress linkPartnerAddress = LinkPartnerAddress.getDeviceConfigurationLinkPartner();
        final byte linkPartnerChannel = 0;
        final byte linkPartnerOperationMode = 0;

        taskList
                .add(
                    new ApplicationTask(
                        new SendFrameCommand(
                            HomeMaticIPFrameFactory.createStartParameterSetting(
                                ByteArrayUtils.getBytes(accessPoint.getAddress()),
                                deviceAddress,
                                true,
                                accessPoint.getApplicationSequenceNumber(),
                                channel,
                                linkPartnerAddress,
                                linkPartnerChannel,
                                listNumber.byteValue(),
                                linkPartnerOperationMode),
                            nextListenerMode)));
        // Only the start frame has to reach the device in its own listener mode. The following set
        // and commit frames are sent as to a permanent listener, except for wired devices, which
        // only have the wired mode.
        if (nextListenerMode != ListenerMode.PERMANENT_LISTENER_WIRED) {
            nextListenerMode = ListenerMode.PERMANENT_LISTENER;
        }
        final int maxConfigurationDataLengthPerFrame = KEY_VALUE_PAIR_NUMBER;

        final Object[] indexValues = newListData.keySet().toArray();
        // Splits the entries into frames of at most KEY_VALUE_PAIR_NUMBER. Example: 20 entries
        // give frames of 9, 9 and 2. An empty map sends only the start and commit frames. Entries
        // are sent in the map's key order, and the snapshot in indexValues and the get calls must
        // see the same map, so it must not change in between.
        for (int j = 0; j < newListData.size(); j += maxConfigurationDataLengthPerFrame) {
            int nextSize = newListData.size() - j;
            if (nextSize > maxConfigurationDataLengthPerFrame) {
                nextSize = maxConfigurationDataLengthPerFrame;
            }
            final ConfigurationData[] listConfigData = new ConfigurationData[nextSize];
            for (int i = 0; i < nextSize; i++) {
                listConfigData[i] = newListData.get(indexValues[i + j]);
            }
            taskList
                    .add(
                        new ApplicationTask(
                            new SendFrameCommand(
                                HomeMaticIPFrameFactory.createSetParameterByIndex(
                                    ByteArrayUtils.getBytes(accessPoint.getAddress()),
                                    deviceAddress,
                                    true,
                                    accessPoint.getApplicationSequenceNumber(),
                                    channel,
                                    listConfigData),
                                nextListenerMode)));
        }

        taskList
                .add(
                    new ApplicationTask(
                        new SendFrameCommand(
                            HomeMaticIPFrameFactory
                                    .createCommitParameterSetting(
                                        ByteArrayUtils.getBytes(accessPoint.getAddress()),
                                        deviceAddress,
                                        true,
                                        accessPoint.getApplicationSequenceNumber(),
                                        channel),
                            nextListenerMode)));

        final PersistenceDeviceChannelValuesCommandDTO commandDTO = new PersistenceDeviceChannelValuesCommandDTO(
            PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION,
            device.getID(),
            channel,
            newParameters);
        // Queued after the commit frame, in this order: persist the new values, update the cyclic
        // timeout, then report the pending configuration change.
        taskList.add(new PersistenceTask(commandDTO.toJson().getMap()));
        taskList.add(new CyclicTimeoutUpdateTask(device.getID(), channel, newParameters));
        taskList.add(new NotifyDeviceConfigurationPendingChangedTask(device));

        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(device.getListenerMode()),
            callerID)
                .withRequestId(requestID)
                .withTasks(taskList)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        // The configuration time to live is set only for cyclic and event listeners. Other modes
        // keep whatever default the transaction has.
        return addTimeToLiveToConfigTransaction(transaction, device.getListenerMode());
    }

    /**
     * Creates a {@link HmipTransaction} to configure a devices setting
     *
     * @param device
     *            The device to send the frame for
     * @param accessPoint
     *            The {@link ShareableHMIPAccessPoint} to send the frame
     *            through
     * @param channel
     *            The channel to send the configuration for
     * @param listNumber
     *            The id of the configuration list
     * @param offset
     *            The offset of the configuration data
     * @param values
     *            The raw configuration bytes to write from the offset on
     * @param newParameters
     *            The parameters to set
     * @param callerID
     *            The caller ID
     * @param requestID
     *            The transaction ID to make the transaction identifiable
     * @return The newly generated transaction
     * @throws InvalidParameterLengthException
     *             thrown if a parameter has a invalid length
     */
    public static HmipTransaction createDeviceConfigurationTransaction(
        final IDevice device,
        final ShareableHMIPAccessPoint accessPoint,
        final byte channel,
        final Integer listNumber,
        final int offset,
        final byte[] values,
        final Map<String, Object> newParameters,
        final String callerID,
        final int requestID)
        throws InvalidParameterLengthException {
        ListenerMode nextListenerMode = device.getListenerMode();
        final ArrayList<HmipTask> taskList = new ArrayList<HmipTask>();
        final byte[] deviceAddress = DeviceAddressingUtil.getTargetAddressForDevice(device);
        final LinkPartnerAddress linkPartnerAddress = LinkPartnerAddress.getDeviceConfigurationLinkPartner();
        final byte linkPartnerChannel = 0;
        final byte linkPartnerOperationMode = 0;
        taskList
                .add(
                    new ApplicationTask(
                        new SendFrameCommand(
                            HomeMaticIPFrameFactory.createStartParameterSetting(
                                ByteArrayUtils.getBytes(accessPoint.getAddress()),
                                deviceAddress,
                                true,
                                accessPoint.getApplicationSequenceNumber(),
                                channel,
                                linkPartnerAddress,
                                linkPartnerChannel,
                                listNumber.byteValue(),
                                linkPartnerOperationMode),
                            nextListenerMode)));
        // Same switch as in the index-based variant. Frames after the start frame go out as
        // permanent listener unless the device is wired.
        if (nextListenerMode != ListenerMode.PERMANENT_LISTENER_WIRED) {
            nextListenerMode = ListenerMode.PERMANENT_LISTENER;
        }
        final int maxConfigurationDataLengthPerFrame = INDEX_OFFSET_VALUE_NUMBER;
        // Splits the bytes into frames of at most INDEX_OFFSET_VALUE_NUMBER. Example: 40 bytes at
        // offset 10 give frames at offset 10 with 18 bytes, 28 with 18 and 46 with 4. The offset
        // is cast to a byte, so offset plus length must stay within 0 to 255; for example, 250 +
        // 18 = 268 would be sent as 12. Empty values send only the start and commit frames.
        for (int j = 0; j < values.length; j += maxConfigurationDataLengthPerFrame) {
            int nextSize = values.length - j;
            if (nextSize > maxConfigurationDataLengthPerFrame) {
                nextSize = maxConfigurationDataLengthPerFrame;
            }
            final int offsetInFrame = offset + j;
            final byte[] valuesInFrame = ByteArrayUtils.readBytes(
                values,
                j,
                nextSize);
            taskList
                    .add(
                        new ApplicationTask(new SendFrameCommand(HomeMaticIPFrameFactory.createSetParameterByOffset(
                            ByteArrayUtils.getBytes(accessPoint.getAddress()),
                            deviceAddress,
                            true,
                            accessPoint.getApplicationSequenceNumber(),
                            channel,
                            (byte) offsetInFrame,
                            valuesInFrame), nextListenerMode)));
        }
        taskList
                .add(
                    new ApplicationTask(new SendFrameCommand(HomeMaticIPFrameFactory
                            .createCommitParameterSetting(
                                ByteArrayUtils.getBytes(accessPoint.getAddress()),
                                deviceAddress,
                                true,
                                accessPoint.getApplicationSequenceNumber(),
                                channel), nextListenerMode)));
        final PersistenceDeviceChannelValuesCommandDTO commandDTO = new PersistenceDeviceChannelValuesCommandDTO(
            PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION,
            device.getID(),
            channel,
            newParameters);
        // Same follow-up order as in the index-based variant: persistence, cyclic timeout update,
        // pending-changed notification.
        taskList.add(new PersistenceTask(commandDTO.toJson().getMap()));
        taskList.add(new CyclicTimeoutUpdateTask(device.getID(), channel, newParameters));
        taskList.add(new NotifyDeviceConfigurationPendingChangedTask(device));

        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(device.getListenerMode()),
            callerID)
                .withRequestId(requestID)
                .withTasks(taskList)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return addTimeToLiveToConfigTransaction(transaction, device.getListenerMode());
    }

    /**
     * Creates a transaction to transmit a parameter request frame to the
     * device
     *
     * @param accessPoint
     *            The access point that will transmit the request
     * @param device
     *            The device to send the request for
     * @param applicationSequenceNumber
     *            The application sequence number to use
     * @param channelIndex
     *            The index of the channel to send the request for
     * @param linkPartner
     *            The link partner address
     * @param linkPartnerChannel
     *            The link partner channel
     * @param parameterList
     *            The parameter list to read the data from
     * @param startParameterID
     *            The first parameter ID that should be read
     * @param callerID
     *            The id of the caller host
     * @param requestID
     *            The transaction ID to make the transaction identifiable
     * @return The generated transaction
     */
    public static HmipTransaction createRequestConfigurationTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final IDevice device,
        final byte applicationSequenceNumber,
        final byte channelIndex,
        final LinkPartnerAddress linkPartner,
        final byte linkPartnerChannel,
        final byte parameterList,
        final byte startParameterID,
        final String callerID,
        final int requestID) {
        final byte[] deviceAddress = DeviceAddressingUtil.getTargetAddressForDevice(device);

        final SendFrameCommand command = new SendFrameCommand(
            HomeMaticIPFrameFactory.createConfigurationDataRequest(
                ByteArrayUtils.getBytes(accessPoint.getAddress()),
                deviceAddress,
                true,
                applicationSequenceNumber,
                channelIndex,
                linkPartner,
                linkPartnerChannel,
                parameterList,
                startParameterID),
            device.getListenerMode());
        final HmipTask task = new ApplicationTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(device.getListenerMode()),
            callerID)
                .withRequestId(requestID)
                .withTask(task)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return transaction;
    }

    /**
     * Creates a {@link HmipTransaction} to configure a devices setting
     *
     * @param device
     *            The device to send the frame for
     * @param accessPoint
     *            The {@link ShareableHMIPAccessPoint} to send the frame
     *            through
     * @param channel
     *            The channel to send the configuration for
     * @param linkPartner
     *            The link partner address to use
     * @param linkPartnerChannel
     *            The link partner channel to use
     * @param newConfiguration
     *            The new configuration to send
     * @param newParameters
     *            The parameters to store
     * @param callerID
     *            The callerID
     * @param requestID
     *            The transaction ID to make the transaction identifiable
     * @return The newly generated transaction
     */
    public static HmipTransaction createLinkConfigurationTransaction(
        final IDevice device,
        final ShareableHMIPAccessPoint accessPoint,
        final byte channel,
        final LinkPartner linkPartner,
        final byte linkPartnerChannel,
        final Map<Integer, Map<Byte, ConfigurationData>> newConfiguration,
        final Map<String, Object> newParameters,
        final String callerID,
        final int requestID) {
        final ArrayList<HmipTask> taskList = new ArrayList<HmipTask>();
        final LinkPartnerAddress linkPartnerAddress = new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS);
        linkPartnerAddress.setAddress(ByteArrayUtils.getBytes(linkPartner.getAddress()));
        final IDevice linkPartnerDevice = accessPoint.getDevice(linkPartner.getAddress());
        byte linkPartnerOperationMode = 0;
        // Operation mode of the link partner. The access point itself counts as permanent
        // listener. A known device is resolved through the device combination rules. An unknown
        // partner keeps 0, and a warning is logged.
        if (accessPoint.getAddress().equals(linkPartner.getAddress())) {
            linkPartnerOperationMode = ListenerMode.PERMANENT_LISTENER.getValue();
        } else if (linkPartnerDevice != null) {
            linkPartnerOperationMode = getUsedOperationModeForDeviceCombination(device, linkPartnerDevice);
        } else {
            logger
                    .warn("AP {}: Missing link partner {}, could not determine listener mode for configuration", accessPoint.getID(), linkPartner.getAddress()); //$NON-NLS-1$
        }

        // wired devices have no other mode than the wired mode. If you are
        // sending config data to a wired device
        // you also have to communicate with it in wired mode
        final int maxConfigurationDataLengthPerFrame = KEY_VALUE_PAIR_NUMBER;
        final byte[] deviceAddress = DeviceAddressingUtil.getTargetAddressForDevice(device);
        int unaddedConfigurationLists = newConfiguration.size();
        // Carried across all lists. Only the very first start frame uses the device's own listener
        // mode; the start frames of later lists are also sent as permanent listener, or wired for
        // wired devices.
        ListenerMode nextListenerMode = device.getListenerMode();
        for (final Integer listNumber : newConfiguration.keySet()) {
            unaddedConfigurationLists--;
            taskList
                    .add(
                        new ApplicationTask(
                            new SendFrameCommand(
                                HomeMaticIPFrameFactory.createStartParameterSetting(
                                    ByteArrayUtils.getBytes(accessPoint.getAddress()),
                                    deviceAddress,
                                    true,
                                    accessPoint.getApplicationSequenceNumber(),
                                    channel,
                                    linkPartnerAddress,
                                    linkPartnerChannel,
                                    listNumber.byteValue(),
                                    linkPartnerOperationMode),
                                nextListenerMode)));
            if (nextListenerMode != ListenerMode.PERMANENT_LISTENER_WIRED) {
                nextListenerMode = ListenerMode.PERMANENT_LISTENER;
            }
            final Map<Byte, ConfigurationData> newListData = newConfiguration.get(listNumber);
            final Object[] indexValues = newListData.keySet().toArray();
            // Same chunking as for a single list: 9 entries per frame, in the key order of each
            // list's map.
            for (int j = 0; j < newListData.size(); j += maxConfigurationDataLengthPerFrame) {
                int nextSize = newListData.size() - j;
                if (nextSize > maxConfigurationDataLengthPerFrame) {
                    nextSize = maxConfigurationDataLengthPerFrame;
                }
                final ConfigurationData[] listConfigData = new ConfigurationData[nextSize];
                for (int i = 0; i < nextSize; i++) {
                    listConfigData[i] = newListData.get(indexValues[i + j]);
                }
                taskList
                        .add(
                            new ApplicationTask(
                                new SendFrameCommand(
                                    HomeMaticIPFrameFactory.createSetParameterByIndex(
                                        ByteArrayUtils.getBytes(accessPoint.getAddress()),
                                        deviceAddress,
                                        true,
                                        accessPoint.getApplicationSequenceNumber(),
                                        channel,
                                        listConfigData),
                                    nextListenerMode)));
            }

            taskList
                    .add(
                        new ApplicationTask(
                            new SendFrameCommand(
                                HomeMaticIPFrameFactory.createCommitParameterSetting(
                                    ByteArrayUtils.getBytes(accessPoint.getAddress()),
                                    deviceAddress,
                                    true,
                                    accessPoint.getApplicationSequenceNumber(),
                                    channel),
                                nextListenerMode)));
        }

        final PersistenceDeviceLinkValuesCommandDTO commandDTO = new PersistenceDeviceLinkValuesCommandDTO(
            PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_LINK,
            device.getID(),
            channel,
            linkPartner.getLinkPartnerID(),
            linkPartnerChannel,
            newParameters);
        // Queued after every list's commit frame. Link values are persisted under the partner's
        // link partner ID and channel.
        taskList.add(new PersistenceTask(commandDTO.toJson().getMap()));
        taskList.add(new NotifyDeviceConfigurationPendingChangedTask(device));

        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(device.getListenerMode()),
            callerID)
                .withRequestId(requestID)
                .withTasks(taskList)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return addTimeToLiveToConfigTransaction(transaction, device.getListenerMode());
    }

    /**
     * Creates a transaction that stores the configuration of a device in the
     * persistence
     *
     * @param accessPoint
     *            The access point the devices are connected to
     * @param devices
     *            The devices to store the configuration for
     * @param callerId
     *            The caller identification
     * @param requestId
     *            The request identification
     * @param taskList
     *            The tasks to execute
     * @return The generated transaction
     */
    public static HmipTransaction createStoreConfigTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final List<String> devices,
        final String callerId,
        final int requestId,
        final Collection<HmipTask> taskList) {

        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.PERMANENT_LISTENER,
            callerId)
                .withRequestId(requestId)
                .withTasks(taskList)
                .withTask(createNotificationTask())
                .withDevices(devices);

        return transaction;
    }

    /**
     * Creates a transaction to link two devices
     *
     * @param accessPoint
     *            The {@link ShareableHMIPAccessPoint} the devices are
     *            connected to
     * @param createLinkFirstDevice
     *            The first device to link
     * @param createLinkFirstDeviceChannel
     *            The first device channel to use
     * @param createLinkSecondDevice
     *            The second device to link
     * @param createLinkSecondDeviceChannel
     *            The second devices channel to use
     * @param callerID
     *            The caller ID
     * @param requestID
     *            The transaction ID to make the transaction identifiable
     * @param linkState
     *            The state in which the link is added locally
     * @param restore
     *            If restoring a backup - this is similar to linkState but
     *            with more complex logic
     * @param stayAwake
     *            Whether the transmission has additional messages to send or
     *            not
     * @return The newly generated transaction
     * @throws InvalidParameterLengthException
     *             Thrown if a parameter length is invalid
     */
    public static HmipTransaction createCreateLinkTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final IDevice createLinkFirstDevice,
        final int createLinkFirstDeviceChannel,
        final IDevice createLinkSecondDevice,
        final int createLinkSecondDeviceChannel,
        final String callerID,
        final int requestID,
        final LinkState linkState,
        final boolean restore,
        final boolean stayAwake)
        throws InvalidParameterLengthException {
        final ArrayList<HmipTask> firstTaskList = new ArrayList<HmipTask>();

        final byte[] firstDeviceAddress = ByteArrayUtils.getBytes(createLinkFirstDevice.getAddress());
        final byte[] secondDeviceAddress = ByteArrayUtils.getBytes(createLinkSecondDevice.getAddress());
        final LinkPartnerAddress firstLinkPartner = new LinkPartnerAddress(
            LinkPartnerAddressType.HM_ADDRESS,
            secondDeviceAddress);
        final byte unusedChannel = 0;
        final byte secondDeviceOperationMode = getUsedOperationModeForDeviceCombination(
            createLinkFirstDevice,
            createLinkSecondDevice);
        firstTaskList
                .add(
                    new ApplicationTask(new SendFrameCommand(
                        HomeMaticIPFrameFactory.createCreateLink(
                            ByteArrayUtils.getBytes(accessPoint.getAddress()),
                            firstDeviceAddress,
                            stayAwake,
                            accessPoint.getApplicationSequenceNumber(),
                            (byte) createLinkFirstDeviceChannel,
                            firstLinkPartner,
                            (byte) createLinkSecondDeviceChannel,
                            unusedChannel,
                            secondDeviceOperationMode),
                        createLinkFirstDevice.getListenerMode())));
        final LinkPartner newLinkPartnerObject = new LinkPartner(
            createLinkSecondDevice.getID(),
            createLinkSecondDeviceChannel,
            createLinkSecondDevice.getAddress());
        // A restore, or the TO_BE_ADDED_AND_CONFIGURED state, marks the new link partner as
        // TO_BE_CONFIGURED. In every other case the state set by the LinkPartner constructor
        // stays.
        if ((linkState == LinkState.TO_BE_ADDED_AND_CONFIGURED)
                || restore) {
            newLinkPartnerObject.setState(LinkState.TO_BE_CONFIGURED);
        }
        firstTaskList
                .add(
                    new ObjectModelAddLinkPartnerTask(
                        createLinkFirstDevice,
                        createLinkFirstDeviceChannel,
                        newLinkPartnerObject));
        // A restore saves the link with SAVE_DEVICE_LINK instead of adding it with
        // ADD_DEVICE_LINK.
        final PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
            restore
                ? PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_LINK
                : PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK,
            createLinkFirstDevice.getID(),
            createLinkFirstDeviceChannel,
            createLinkSecondDevice.getID(),
            createLinkSecondDeviceChannel);

        firstTaskList.add(new PersistenceTask(commandDTO.toJson().getMap()));
        firstTaskList.add(new NotifyDeviceConfigurationPendingChangedTask(createLinkFirstDevice));
        // A display update message is added only if channel 0 declares a matching
        // DISPLAY_UPDATE_REQUEST parameter for this channel.
        if (addDisplayUpdateTask(createLinkFirstDevice, createLinkFirstDeviceChannel)) {
            firstTaskList.add(
                new SendEventbusDisplayUpdateMessagesTask(
                    accessPoint.getID(),
                    createLinkFirstDevice,
                    createLinkFirstDeviceChannel));
        }
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(createLinkFirstDevice.getListenerMode()),
            callerID)
                .withRequestId(requestID)
                .withTasks(firstTaskList)
                .withTask(createNotificationTask())
                .withDevice(createLinkFirstDevice.getID());
        return addTimeToLiveToConfigTransaction(transaction, createLinkFirstDevice.getListenerMode());
    }

    /**
     * Builds the identifier from the channel index padded to two digits, e.g. channel 3 gives
     * DISPLAY_UPDATE_REQUEST_03 and channel 12 gives DISPLAY_UPDATE_REQUEST_12. Three-digit
     * indices keep all their digits. The lookup is always made on channel 0. A null device or a
     * missing channel 0 returns false.
     */
    private static boolean addDisplayUpdateTask(final IDevice device, final int channelIndex) {
        final String identifier = String.format("%s%02d", "DISPLAY_UPDATE_REQUEST_", channelIndex); //$NON-NLS-1$ //$NON-NLS-2$

        if (device != null && device.getChannel(0) != null) {
            final IChannel maintenanceChannel = device.getChannel(0);
            if (maintenanceChannel.getStateParameter(identifier) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works out the operation mode value to give connectedDevice for its partner
     * nonConnectedDevice. The result is 0 if the partner is null. A backbone partner becomes
     * permanent listener when channel 0 of connectedDevice has neither
     * SUPPORTING_WIRED_OPERATION_MODE nor SUPPORTING_BACKBONE_OPERATION_MODE. It becomes wired
     * when only the backbone parameter is missing. A wired partner becomes permanent listener when
     * connectedDevice is not wired and lacks the wired parameter. In every other case the
     * partner's own mode is used. Channel 0 of connectedDevice must exist whenever the partner is
     * backbone or wired and the two modes differ.
     */
    private static byte getUsedOperationModeForDeviceCombination(
        final IDevice connectedDevice,
        final IDevice nonConnectedDevice) {
        byte secondDeviceOperationMode = 0;
        if (nonConnectedDevice != null) {
            if ((nonConnectedDevice.getListenerMode() == ListenerMode.PERMANENT_LISTENER_BACKBONE)
                    && (connectedDevice.getListenerMode() != ListenerMode.PERMANENT_LISTENER_BACKBONE)
                    && (connectedDevice.getChannel(0).getConfigurationParameter(
                        "SUPPORTING_WIRED_OPERATION_MODE") == null) //$NON-NLS-1$
                    && (connectedDevice.getChannel(0).getConfigurationParameter(
                        "SUPPORTING_BACKBONE_OPERATION_MODE") == null)) { //$NON-NLS-1$

                secondDeviceOperationMode = (ListenerMode.PERMANENT_LISTENER.getValue());
            } else if ((nonConnectedDevice.getListenerMode() == ListenerMode.PERMANENT_LISTENER_BACKBONE)
                    && (connectedDevice.getListenerMode() != ListenerMode.PERMANENT_LISTENER_BACKBONE)
                    && (connectedDevice.getChannel(0).getConfigurationParameter(
                        "SUPPORTING_BACKBONE_OPERATION_MODE") == null)) { //$NON-NLS-1$

                secondDeviceOperationMode = (ListenerMode.PERMANENT_LISTENER_WIRED.getValue());
            } else if ((nonConnectedDevice.getListenerMode() == ListenerMode.PERMANENT_LISTENER_WIRED)
                    && (connectedDevice.getListenerMode() != ListenerMode.PERMANENT_LISTENER_WIRED)
                    && (connectedDevice.getChannel(0)
                            .getConfigurationParameter("SUPPORTING_WIRED_OPERATION_MODE") == null)) { //$NON-NLS-1$

                secondDeviceOperationMode = (ListenerMode.PERMANENT_LISTENER.getValue());
            } else {
                secondDeviceOperationMode = nonConnectedDevice.getListenerMode().getValue();
            }
        }
        return secondDeviceOperationMode;
    }

    /**
     * Creates a {@link HmipTransaction} to remove a link between devices
     *
     * @param accessPoint
     *            The {@link ShareableHMIPAccessPoint} the devices are
     *            connected to
     * @param removeLinkFirstDevice
     *            The first device to remove the link
     * @param removeLinkFirstDeviceChannel
     *            The first device channel to remove the link
     * @param linkPartner
     *            The link partner of removeLinkFirstDevice
     * @param callerID
     *            The caller ID
     * @param requestID
     *            The transaction ID to make the transaction identifiable
     * @param stayAwake
     *            Whether the transmission has additional messages to send or
     *            not
     * @return The newly generated transaction
     * @throws InvalidParameterLengthException
     *             thrown if a parameter has an invalid length
     */
    public static HmipTransaction createRemoveLinkTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final IDevice removeLinkFirstDevice,
        final int removeLinkFirstDeviceChannel,
        final LinkPartner linkPartner,
        final String callerID,
        final int requestID,
        final boolean stayAwake)
        throws InvalidParameterLengthException {
        final ArrayList<HmipTask> firstTaskList = new ArrayList<HmipTask>();

        final byte[] firstDeviceAddress = ByteArrayUtils.getBytes(removeLinkFirstDevice.getAddress());
        final byte[] secondDeviceAddress = ByteArrayUtils.getBytes(linkPartner.getAddress());
        final LinkPartnerAddress firstLinkPartner = new LinkPartnerAddress(
            LinkPartnerAddressType.HM_ADDRESS,
            secondDeviceAddress);
        final byte unusedChannel = 0;
        firstTaskList
                .add(
                    new ApplicationTask(new SendFrameCommand(
                        HomeMaticIPFrameFactory.createRemoveLink(
                            ByteArrayUtils.getBytes(accessPoint.getAddress()),
                            firstDeviceAddress,
                            stayAwake,
                            accessPoint.getApplicationSequenceNumber(),
                            (byte) removeLinkFirstDeviceChannel,
                            firstLinkPartner,
                            (byte) linkPartner.getChannelIndex(),
                            unusedChannel),
                        removeLinkFirstDevice.getListenerMode())));
        firstTaskList
                .add(
                    new ObjectModelRemoveLinkPartnerTask(
                        removeLinkFirstDevice,
                        removeLinkFirstDeviceChannel,
                        new LinkPartner(
                            linkPartner.getLinkPartnerID(),
                            linkPartner.getChannelIndex(),
                            linkPartner.getAddress())));

        final PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
            PersistenceCommandType.PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK,
            removeLinkFirstDevice.getID(),
            removeLinkFirstDeviceChannel,
            linkPartner.getLinkPartnerID(),
            linkPartner.getChannelIndex());
        firstTaskList.add(new PersistenceTask(commandDTO.toJson().getMap()));
        firstTaskList.add(new NotifyDeviceConfigurationPendingChangedTask(removeLinkFirstDevice));
        if (addDisplayUpdateTask(removeLinkFirstDevice, removeLinkFirstDeviceChannel)) {
            firstTaskList.add(
                new SendEventbusDisplayUpdateMessagesTask(
                    accessPoint.getID(),
                    removeLinkFirstDevice,
                    removeLinkFirstDeviceChannel));
        }
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(removeLinkFirstDevice.getListenerMode()),
            callerID)
                .withRequestId(requestID)
                .withTasks(firstTaskList)
                .withTask(createNotificationTask())
                .withDevice(removeLinkFirstDevice.getID());
        return addTimeToLiveToConfigTransaction(transaction, removeLinkFirstDevice.getListenerMode());
    }

    /**
     * Creates a {@link HmipTransaction} to create a link to the central
     * device
     *
     * @param accessPoint
     *            The {@link ShareableHMIPAccessPoint} the devices are
     *            connected to
     * @param createLinkFirstDevice
     *            The first device to link
     * @param createLinkFirstDeviceChannel
     *            The first device channel to use
     * @param createLinkCentralDeviceChannel
     *            The central device channel to use
     * @param callerID
     *            The caller ID
     * @param requestID
     *            The transaction ID to make the transaction identifiable
     * @param linkState
     *            The intended state of the link
     * @param stayAwake
     *            Whether the transmission has additional messages to send or
     *            not
     * @return The newly generated transaction
     * @throws InvalidParameterLengthException
     *             Thrown if a parameter length is invalid
     */
    public static HmipTransaction createCreateCentralDeviceLinkTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final IDevice createLinkFirstDevice,
        final int createLinkFirstDeviceChannel,
        final int createLinkCentralDeviceChannel,
        final String callerID,
        final int requestID,
        final LinkState linkState,
        final boolean stayAwake)
        throws InvalidParameterLengthException {
        final ArrayList<HmipTask> firstTaskList = new ArrayList<HmipTask>();

        final byte[] firstDeviceAddress = ByteArrayUtils.getBytes(createLinkFirstDevice.getAddress());
        final byte[] centralDeviceAddress = ByteArrayUtils.getBytes(accessPoint.getAddress());
        final LinkPartnerAddress firstLinkPartner = new LinkPartnerAddress(
            LinkPartnerAddressType.HM_ADDRESS,
            centralDeviceAddress);
        final byte unusedChannel = 0;
        // Defaults to permanent listener; a wired device is told to reach the central in wired
        // mode instead.
        byte operationMode = ListenerMode.PERMANENT_LISTENER.getValue();
        if (createLinkFirstDevice.getListenerMode() == ListenerMode.PERMANENT_LISTENER_WIRED) {
            operationMode = ListenerMode.PERMANENT_LISTENER_WIRED.getValue();
        }
        // Sets bit 7 on whatever mode value was chosen, e.g. a mode value of 1 becomes (byte)
        // 0x81, which is -127 as a signed byte.
        operationMode = (byte) (ACCESS_CONTROLLER | operationMode);
        firstTaskList
                .add(
                    new ApplicationTask(new SendFrameCommand(
                        HomeMaticIPFrameFactory.createCreateLink(
                            ByteArrayUtils.getBytes(accessPoint.getAddress()),
                            firstDeviceAddress,
                            stayAwake,
                            accessPoint.getApplicationSequenceNumber(),
                            (byte) createLinkFirstDeviceChannel,
                            firstLinkPartner,
                            (byte) createLinkCentralDeviceChannel,
                            unusedChannel,
                            operationMode),
                        createLinkFirstDevice.getListenerMode())));
        // The literal CENTRAL_DEVICE is the link partner ID both in the object model and in
        // persistence. The remove methods use the same literal to find the entry, so the spellings
        // must stay identical.
        final LinkPartner newLinkPartnerObject = new LinkPartner(
            "CENTRAL_DEVICE", //$NON-NLS-1$
            createLinkCentralDeviceChannel,
            accessPoint.getAddress());
        if (linkState == LinkState.TO_BE_ADDED_AND_CONFIGURED) {
            newLinkPartnerObject.setState(LinkState.TO_BE_CONFIGURED);
        }
        firstTaskList
                .add(
                    new ObjectModelAddLinkPartnerTask(
                        createLinkFirstDevice,
                        createLinkFirstDeviceChannel,
                        newLinkPartnerObject));
        final PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
            PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK,
            createLinkFirstDevice.getID(),
            createLinkFirstDeviceChannel,
            "CENTRAL_DEVICE", //$NON-NLS-1$
            createLinkCentralDeviceChannel);

        firstTaskList.add(new PersistenceTask(commandDTO.toJson().getMap()));
        firstTaskList.add(new NotifyDeviceConfigurationPendingChangedTask(createLinkFirstDevice));

        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(createLinkFirstDevice.getListenerMode()),
            callerID)
                .withRequestId(requestID)
                .withTasks(firstTaskList)
                .withTask(createNotificationTask())
                .withDevice(createLinkFirstDevice.getID());
        return addTimeToLiveToConfigTransaction(transaction, createLinkFirstDevice.getListenerMode());
    }

    /**
     * Creates a {@link HmipTransaction} to remove a link to the central
     * device
     *
     * @param accessPoint
     *            The {@link ShareableHMIPAccessPoint} the devices are
     *            connected to
     * @param createLinkFirstDevice
     *            The device to unlink from central
     * @param removeLinkFirstDeviceChannel
     *            The first device channel unlink from central
     * @param removeLinkCentralDeviceChannel
     *            The central device channel
     * @param callerID
     *            The caller ID
     * @param requestID
     *            The transaction ID to make the transaction identifiable
     * @param stayAwake
     *            Whether the transmission has additional messages to send or
     *            not
     * @return The newly generated transaction
     * @throws InvalidParameterLengthException
     *             thrown if a parameter has a invalid length
     */
    public static HmipTransaction createRemoveCentralDeviceLinkTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final IDevice createLinkFirstDevice,
        final int removeLinkFirstDeviceChannel,
        final int removeLinkCentralDeviceChannel,
        final String callerID,
        final int requestID,
        final boolean stayAwake)
        throws InvalidParameterLengthException {
        final ArrayList<HmipTask> firstTaskList = new ArrayList<HmipTask>();

        final byte[] firstDeviceAddress = ByteArrayUtils.getBytes(createLinkFirstDevice.getAddress());
        final byte[] centralDeviceAddress = ByteArrayUtils.getBytes(accessPoint.getAddress());
        final LinkPartnerAddress firstLinkPartner = new LinkPartnerAddress(
            LinkPartnerAddressType.HM_ADDRESS,
            centralDeviceAddress);
        final byte unusedChannel = 0;
        firstTaskList
                .add(
                    new ApplicationTask(new SendFrameCommand(
                        HomeMaticIPFrameFactory.createRemoveLink(
                            ByteArrayUtils.getBytes(accessPoint.getAddress()),
                            firstDeviceAddress,
                            stayAwake,
                            accessPoint.getApplicationSequenceNumber(),
                            (byte) removeLinkFirstDeviceChannel,
                            firstLinkPartner,
                            (byte) removeLinkCentralDeviceChannel,
                            unusedChannel),
                        createLinkFirstDevice.getListenerMode())));
        // Must name the same CENTRAL_DEVICE partner and channel that the create method added, so
        // the object model entry can be matched.
        firstTaskList
                .add(
                    new ObjectModelRemoveLinkPartnerTask(
                        createLinkFirstDevice,
                        removeLinkFirstDeviceChannel,
                        new LinkPartner(
                            "CENTRAL_DEVICE", //$NON-NLS-1$
                            removeLinkCentralDeviceChannel,
                            accessPoint.getAddress())));

        final PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
            PersistenceCommandType.PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK,
            createLinkFirstDevice.getID(),
            removeLinkFirstDeviceChannel,
            "CENTRAL_DEVICE", //$NON-NLS-1$
            removeLinkCentralDeviceChannel);

        firstTaskList.add(new PersistenceTask(commandDTO.toJson().getMap()));
        firstTaskList.add(new NotifyDeviceConfigurationPendingChangedTask(createLinkFirstDevice));

        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(createLinkFirstDevice.getListenerMode()),
            callerID)
                .withRequestId(requestID)
                .withTasks(firstTaskList)
                .withTask(createNotificationTask())
                .withDevice(createLinkFirstDevice.getID());
        return addTimeToLiveToConfigTransaction(transaction, createLinkFirstDevice.getListenerMode());
    }

    /**
     * Creates a transaction to query the links of a device
     *
     * @param accessPoint
     *            The accessPoint the device is connected to
     * @param device
     *            The device to send the query for
     * @param channelIndex
     *            The channel to send the query for
     * @param callerID
     *            The caller identification of the caller
     * @param requestID
     *            The request identification
     * @param startIndex
     *            The first link partner to request
     * @return The generated transaction
     */
    public static HmipTransaction createRequestLinksTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final IDevice device,
        final int channelIndex,
        final String callerID,
        final int requestID,
        final byte startIndex) {
        final byte[] deviceAddress = DeviceAddressingUtil.getTargetAddressForDevice(device);
        final SendFrameCommand command = new SendFrameCommand(
            HomeMaticIPFrameFactory.createRequestLinkPartnerList(
                ByteArrayUtils.getBytes(accessPoint.getAddress()),
                deviceAddress,
                false,
                accessPoint.getApplicationSequenceNumber(),
                (byte) channelIndex,
                startIndex),
            device.getListenerMode());
        final HmipTask task = new ApplicationTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(device.getListenerMode()),
            callerID)
                .withRequestId(requestID)
                .withTask(task)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return transaction;
    }

    /**
     * Creates a transaction to exclude a device easily. If
     * sendExclusionRequest is set to true, a request is send, this does
     * require that the device is responding and the device to be still
     * included
     *
     * @param accessPoint
     *            The accessPoint that handles the device
     * @param device
     *            The device to exclude
     * @param sendExclusionRequest
     *            Whether an exclusion request should be sent to the device
     *            or not. If set to false, the device is simply deleted from
     *            the object model and can then be included again.
     * @param callerID
     *            The calling entity
     * @param requestID
     *            The ID of the request, required for determining the
     *            response on the client side.
     * @return the generated transaction
     * @throws InvalidParameterLengthException
     *             This is thrown if a parameter has an unexpected length,
     *             this usually means that there are assumptions in the
     *             protocol layer that are no longer valid.
     */
    public static HmipTransaction createExcludeTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final IDevice device,
        final boolean sendExclusionRequest,
        final String callerID,
        final int requestID)
        throws InvalidParameterLengthException {

        final ArrayList<HmipTask> taskList = new ArrayList<HmipTask>();
        final byte[] deviceAddress = DeviceAddressingUtil.getTargetAddressForDevice(device);
        // With a request, the device gets an exclusion request followed by an exclusion conclude,
        // and no answer is awaited for the conclude. Without a request, the device is removed from
        // the object model directly. In both cases the persisted device is deleted.
        if (sendExclusionRequest) {
            ListenerMode nextListenerMode = device.getListenerMode();
            taskList
                    .add(
                        new NetworkManagementTask(
                            new SendFrameCommand(
                                HomeMaticIPFrameFactory.createDeviceExclusionRequest(
                                    ByteArrayUtils.getBytes(accessPoint.getAddress()),
                                    deviceAddress,
                                    MacSecurityControl.MAC_SECURITY_ENABLED),
                                nextListenerMode)));
            // The conclude frame follows the request while the device is still awake, so it is
            // sent as permanent listener unless the device is wired.
            if (nextListenerMode != ListenerMode.PERMANENT_LISTENER_WIRED) {
                nextListenerMode = ListenerMode.PERMANENT_LISTENER;
            }
            taskList
                    .add(
                        new NetworkManagementTask(
                            new SendFrameCommand(
                                HomeMaticIPFrameFactory.createDeviceExclusionConclude(
                                    ByteArrayUtils.getBytes(accessPoint.getAddress()),
                                    deviceAddress,
                                    MacSecurityControl.MAC_SECURITY_ENABLED),
                                nextListenerMode,
                                false)));
        } else {
            taskList.add(new ObjectModelDeleteDeviceTask(device));
        }

        final PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(
            PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE,
            device.getID());
        taskList.add(new PersistenceTask(commandDTO.toJson().getMap()));
        // The adapter's link partner entry is removed only when the access point has version
        // information and is not a LAN routing version.
        if ((accessPoint.getVersionInformation() != null) && !accessPoint.isLanRoutingVersion()) {
            taskList.add(new AdapterTask(new RemoveLinkPartnerCommand(ByteArrayUtils.getBytes(device.getAddress()))));
        }
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(device.getListenerMode()),
            callerID)
                .withRequestId(requestID)
                .withTasks(taskList)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return addTimeToLiveToConfigTransaction(transaction, device.getListenerMode());
    }

    /**
     * Creates a transaction to remove a device from the adapters link
     * partner table
     *
     * @param accessPoint
     *            The accessPoint that handle the device
     * @param deviceAddressString
     *            The address of the device that should be deleted
     * @param callerID
     *            The caller ID
     * @param requestID
     *            The request ID to connect the transaction with
     * @return The generated transaction
     */
    public static HmipTransaction createRemoveLinkPartnerTransaction(
        final IAccessPoint accessPoint,
        final String deviceAddressString,
        final String callerID,
        final int requestID) {

        final byte[] deviceAddress = ByteArrayUtils.getBytes(deviceAddressString);

        final ICommand command = new RemoveLinkPartnerCommand(deviceAddress);
        final AdapterTask task = new AdapterTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.PERMANENT_LISTENER,
            callerID)
                .withRequestId(requestID)
                .withTask(task)
                .withTask(createNotificationTask());
        return transaction;
    }

    /**
     * Fills the task list with the commands to set the IP address for the
     * non lan routing access points
     *
     * @param ipAddress
     *            The new IP address
     * @param taskList
     *            The {@link List} of {@link ICommand} to add the
     *            {@link ICommand} to
     * @return the timeout for waiting until the IP adress is set properly.
     */
    public static long fillSetIPAddressTransaction(final int ipAddress, final List<ICommand> taskList) {
        // Adds 5000 to the returned timeout for the one command queued here.
        long timeout = 0L;
        taskList.add(new SetIPAddressCommand(ipAddress));
        timeout += 5000L;
        return timeout;
    }

    /**
     * Creates a transaction to send an OTAU frame on the given interface
     *
     * @param accessPoint
     *            The access point to send from
     * @param newOtauFrame
     *            The frame to send
     * @param callerID
     *            The caller ID
     * @param requestID
     *            The request ID
     * @param targetInterfaceType
     *            The interface the uploading device is connected to (wired or
     *            wireless)
     * @return The generated transaction
     */
    public static HmipTransaction createNewMulticastWiredOTAUTransaction(
        final IAccessPoint accessPoint,
        final OTAUFrame newOtauFrame,
        final String callerID,
        final int requestID,
        final TargetInterfaceType targetInterfaceType) {
        // A null frame is logged and null is returned, so callers must check for null before
        // queuing.
        if (newOtauFrame == null) {
            logger.error("otau frame was null"); //$NON-NLS-1$
            return null;
        }
        final SendFrameCommand command = new SendFrameCommand(
            newOtauFrame,
            newOtauFrame.getListenerMode(),
            ((ApplicationHeader) newOtauFrame.getHeader()).isApplicationResponseRequested(),
            targetInterfaceType);
        final HmipTask task = new ApplicationTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.BACKGROUND,
            callerID)
                .withRequestId(requestID)
                .withTask(task)
                .withTask(createNotificationTask());
        // The time to live depends on the frame's listener mode, because no device is attached to
        // this transaction.
        return addTimeToLiveToConfigTransaction(transaction, newOtauFrame.getListenerMode());
    }

    /**
     * Creates a transactions to execute an OTAU command
     *
     * @param accessPoint
     *            The accessPoint the device is connected to
     * @param device
     *            The device to send the query for
     * @param newOtauFrame
     *            The OTAU frame to send
     * @param callerID
     *            The caller identification of the caller
     * @param requestID
     *            The request identification
     * @return The generated transaction
     */
    public static HmipTransaction createNewOTAUTransaction(
        final IAccessPoint accessPoint,
        final OTAUFrame newOtauFrame,
        final String callerID,
        final int requestID,
        final IDevice device) {
        // Returns null for a null frame, like the other OTAU factories.
        if (newOtauFrame == null) {
            logger.error("otau frame was null"); //$NON-NLS-1$
            return null;
        }
        final SendFrameCommand command = new SendFrameCommand(
            newOtauFrame,
            newOtauFrame.getListenerMode(),
            ((ApplicationHeader) newOtauFrame.getHeader()).isApplicationResponseRequested());
        final HmipTask task = new ApplicationTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.BACKGROUND,
            callerID)
                .withRequestId(requestID)
                .withTask(task)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        // Here the time to live follows the device's listener mode, not the frame's.
        return addTimeToLiveToConfigTransaction(transaction, device.getListenerMode());
    }

    /**
     * Creates a new OTAU on intervall transaction
     *
     * @param accessPoint
     *            The access point to send the frame on
     * @param newOtauFrame
     *            The new OTAU frame
     * @param callerID
     *            The caller ID
     * @param requestID
     *            The request ID
     * @param startNewOtauInterval
     *            whether to start a new OTAU Intervall or not
     * @return The generated transaction
     */
    public static HmipTransaction createNewOTAUOnIntervallTransaction(
        final IAccessPoint accessPoint,
        final OTAUFrame newOtauFrame,
        final String callerID,
        final int requestID,
        final boolean startNewOtauInterval) {
        // Returns null for a null frame, like the other OTAU factories.
        if (newOtauFrame == null) {
            logger.error("otau frame was null"); //$NON-NLS-1$
            return null;
        }
        final SendFrameCommand command = new SendFrameOnOtauIntervalCommand(
            startNewOtauInterval,
            newOtauFrame,
            newOtauFrame.getListenerMode(),
            ((ApplicationHeader) newOtauFrame.getHeader()).isApplicationResponseRequested());
        // The interval send is an adapter task and always gets the fixed OTAU interval time to
        // live.
        final HmipTask task = new AdapterTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.BACKGROUND,
            callerID)
                .withRequestId(requestID)
                .withTask(task)
                .withTask(createNotificationTask())
                .withTimeToLive(OTAU_INTERVAL_TRANSACTION_TIME_TO_LIVE);
        return transaction;
    }

    /**
     * This will create the necessary tasks when an OTAU interval needs to
     * be cancelled
     *
     * @param accessPoint
     *            The access point the transactions should be send for
     * @param callerID
     *            The caller ID
     * @param requestID
     *            The request ID
     * @return The generated transaction
     */
    public static HmipTransaction createCancelOTAUIntervallTransaction(
        final IAccessPoint accessPoint,
        final String callerID,
        final int requestID) {
        final ICommand command = new CancelOtauIntervalCommand();
        final AdapterTask task = new AdapterTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.BACKGROUND,
            callerID)
                .withRequestId(requestID)
                .withTask(task)
                .withTask(createNotificationTask())
                .withTimeToLive(OTAU_INTERVAL_TRANSACTION_TIME_TO_LIVE);
        return transaction;
    }

    /**
     * Creates the transaction to fetch the connection data from the
     * coprocessor
     *
     * @param accessPointNonce
     *            The new nonce to be send to the coprocessor.
     * @param accessPointMIC
     *            The new MIC to send to the coprocessor
     * @param webSocketKey
     *            The WebSocket Key the coprocessor will use for the
     *            communication with the core
     * @param routerSgtin
     *            The SGTIN of the router that is used to claim the
     *            coprocessor
     * @param callerId
     *            The caller identification
     * @param masterAccessPointId
     *            The access point identification
     * @return The generated transaction
     */
    public static HmipTransaction createGetConnectionDataTransaction(
        final byte[] accessPointNonce,
        final byte[] accessPointMIC,
        final byte[] webSocketKey,
        final String routerSgtin,
        final String callerId,
        final String masterAccessPointId) {
        // Runs on the master access point ID rather than an access point object, using the
        // inclusion time to live.
        final ICommand command = new GetConnectionDataCommand(
            accessPointNonce,
            accessPointMIC,
            webSocketKey,
            routerSgtin);
        final HmipTask task = new AdapterTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            masterAccessPointId,
            HmipTransactionPriority.AS_SOON_AS_POSSIBLE,
            callerId)
                .withTask(task)
                .withTask(createNotificationTask())
                .withTimeToLive(INCLUSION_TRANSACTION_TIME_TO_LIVE);
        return transaction;
    }

    /**
     * Creates the transaction to reset the AP coprocessor
     *
     * @param accessPoint
     *            The access point to be reset
     * @param callerID
     *            The calling entity
     * @param requestID
     *            The request identification for the transaction
     * @return the {@link HmipTransaction} to execute for the AP coprocessor
     *         factory reset
     */
    public static HmipTransaction createAccessPointCoprocessorFactoryResetTransaction(
        final IAccessPoint accessPoint,
        final String callerID,
        final int requestID) {
        final ICommand command = new AccessPointCoprocessorFactoryResetCommand();
        final AdapterTask task = new AdapterTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.AS_SOON_AS_POSSIBLE,
            callerID)
                .withTask(task)
                .withRequestId(requestID)
                .withTask(createNotificationTask());
        return transaction;
    }

    /**
     * Creates the transaction to get the duty cycle of the 868 MHz
     * transmission band.
     *
     * @param accessPoint
     *            The accessPoint to get the duty cycle info for
     * @param callerID
     *            The calling entity
     * @param requestID
     *            The request identification for the transaction
     * @return the {@link HmipTransaction} to execute to get the duty cycle
     */
    public static HmipTransaction createAccessPointCoprocessorGetDutyCycleTransaction(
        final IAccessPoint accessPoint,
        final String callerID,
        final int requestID) {
        final ICommand command = new AccessPointCoprocessorGetDutyCycleCommand();
        final AdapterTask task = new AdapterTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.AS_SOON_AS_POSSIBLE,
            callerID)
                .withTask(task)
                .withRequestId(requestID)
                .withTask(createNotificationTask());
        return transaction;
    }

    /**
     * Creates the transaction to get the carrier sense info of the access
     * point coprocessor.
     *
     * @param accessPoint
     *            The accessPoint to get the carrier sense info for
     * @param callerID
     *            The calling entity
     * @param requestID
     *            The request identification for the transaction
     * @return the {@link HmipTransaction} to execute to get the carrier sense
     *         info
     */
    public static HmipTransaction createAccessPointCoprocessorGetCarrierSenseTransaction(
        final IAccessPoint accessPoint,
        final String callerID,
        final int requestID) {
        final ICommand command = new AccessPointCoprocessorGetCarrierSenseCommand();
        final AdapterTask task = new AdapterTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.PERMANENT_LISTENER,
            callerID)
                .withTask(task)
                .withRequestId(requestID)
                .withTask(createNotificationTask());
        return transaction;
    }

    /**
     * Creates the transaction to check whether active address selection is
     * enabled for the adapter or not
     *
     * @param accessPoint
     *            The accessPoint to ask the lan information for
     * @param callerID
     *            The calling entity
     * @param requestID
     *            The request identification for the transaction
     * @return the {@link HmipTransaction} to execute
     */
    public static HmipTransaction createAccessPointCoprocessorGetDefaultIpTransaction(
        final IAccessPoint accessPoint,
        final String callerID,
        final int requestID) {
        final ICommand command = new AccessPointCoprocessorGetDefaultIpCommand();
        final AdapterTask task = new AdapterTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.PERMANENT_LISTENER,
            callerID)
                .withTask(task)
                .withRequestId(requestID)
                .withTask(createNotificationTask());
        return transaction;
    }

    /**
     * Creates the transaction to add all of the access points devices as
     * link partner at the access point.
     *
     * @param accessPoint
     *            The accessPoint to add the devices
     * @param callerID
     *            the calling entity
     * @param requestID
     *            The request identification for the transaction
     * @return The generated transaction
     */
    public static HmipTransaction createAccessPointCoprocessorAddAllDevicesAsLinkPartnerTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final String callerID,
        final int requestID) {
        // One link partner command per device in the access point's map. An empty map leaves only
        // the notification task.
        final Collection<HMIPDevice> devices = accessPoint.getDeviceMap().values();
        final List<HmipTask> tasks = new ArrayList<HmipTask>(devices.size());
        for (final HMIPDevice device : devices) {
            final byte[] deviceAddress = ByteArrayUtils.getBytes(device.getAddress());
            final ICommand command = new AddLinkPartnerCommand(deviceAddress, device.getListenerMode().getValue());
            tasks.add(new AdapterTask(command));
        }

        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.AS_SOON_AS_POSSIBLE,
            callerID)
                .withTasks(tasks)
                .withRequestId(requestID)
                .withTask(createNotificationTask());
        return transaction;
    }

    /**
     * Creates the transaction to read the MIC of the adapter
     *
     * @param accessPoint
     *            The accessPoint to read the adapter MIC from
     * @param callerID
     *            The calling entity
     * @param requestID
     *            The request identification for the transaction
     * @return the {@link HmipTransaction} to execute to read the adapter MIC
     */
    public static HmipTransaction createAccessPointGetAdapterMicTransaction(
        final IAccessPoint accessPoint,
        final String callerID,
        final int requestID) {
        final ICommand command = new AccessPointGetAdapterMicCommand();
        final AdapterTask task = new AdapterTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.AS_SOON_AS_POSSIBLE,
            callerID)
                .withTask(task)
                .withRequestId(requestID)
                .withTask(createNotificationTask());
        return transaction;
    }

    /**
     * Creates a transaction that sends a notification to the apps via the
     * eventbus
     *
     * @param accessPoint
     *            The {@link ShareableHMIPAccessPoint} to send the
     *            notification from
     * @param callerID
     *            The caller identification
     * @param eventbusTopic
     *            The topic to use
     * @param message
     *            the message to send
     * @return the {@link HmipTransaction} to execute to send the notification
     */
    public static HmipTransaction createSendEventbusNotificationTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final String callerID,
        final String eventbusTopic,
        final JsonObject message) {
        final SendEventbusMessageTask task = new SendEventbusMessageTask(message.getMap(), eventbusTopic);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.BACKGROUND,
            callerID)
                .withTask(task)
                .withTask(createNotificationTask());
        return transaction;
    }

    /**
     * Creates a transaction to reboot a specific device
     *
     * @param device
     *            The device to be rebooted
     * @param accessPoint
     *            The {@link ShareableHMIPAccessPoint} the device is
     *            connected to
     * @param callerId
     *            The caller identification
     * @param requestId
     *            the request identification
     * @return The generated transaction
     */
    public static HmipTransaction createRebootTransaction(
        final IDevice device,
        final ShareableHMIPAccessPoint accessPoint,
        final String callerId,
        final int requestId) {
        // Uses a delay of 3 when the caller gives none.
        return createRebootTransaction(device, accessPoint, callerId, requestId, (byte) 3);
    }

    /**
     * Creates a transaction to reboot a specific device
     *
     * @param device
     *            The device to be rebooted
     * @param accessPoint
     *            The {@link ShareableHMIPAccessPoint} the device is
     *            connected to
     * @param callerId
     *            The caller identification
     * @param requestId
     *            the request identification
     * @param delayTime
     *            Delay in seconds until device reboots after receiving this
     *            frame
     * @return The generated transaction
     */
    public static HmipTransaction createRebootTransaction(
        final IDevice device,
        final ShareableHMIPAccessPoint accessPoint,
        final String callerId,
        final int requestId,
        final byte delayTime) {
        final byte[] deviceAddress = DeviceAddressingUtil.getTargetAddressForDevice(device);
        // The response-requested flag is then set on the header afterwards, so the reboot is
        // acknowledged.
        final ServiceFrame serviceFrame = HomeMaticIPFrameFactory.createServiceFrame(
            ByteArrayUtils.getBytes(accessPoint.getAddress()),
            deviceAddress,
            false,
            accessPoint
                .getApplicationSequenceNumber(),
            ServiceType.REBOOT,
            new byte[] {delayTime});
        ((ApplicationHeader) serviceFrame.getHeader()).setApplicationResponseRequested(true);
        final ListenerMode listenerMode = device.getListenerMode();

        final SendFrameCommand command = new SendFrameCommand(serviceFrame, listenerMode);
        final HmipTask task = new ApplicationTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(device.getListenerMode()),
            callerId)
                .withRequestId(requestId)
                .withTask(task)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return transaction;
    }

    /**
     * Creates a transaction to send OEM data to a specific device.
     * 
     * @param device
     *            The device the data should be send to.
     * @param accessPoint
     *            The accessPoint of this device
     * @param callerId
     *            The caller identification.
     * @param requestId
     *            The request identification.
     * @param oemId
     *            The OEM identification number.
     * @param oemContainerData
     *            The data that should be send.
     * @return The generated transaction.
     */
    public static HmipTransaction createOemContainerTransaction(
        final IDevice device,
        final ShareableHMIPAccessPoint accessPoint,
        final String callerId,
        final int requestId,
        final byte oemId,
        final byte[] oemContainerData) {
        final byte[] deviceAddress = DeviceAddressingUtil.getTargetAddressForDevice(device);
        final OemContainerFrame oemContainerFrame = HomeMaticIPFrameFactory.createOemContainerFrame(
            ByteArrayUtils.getBytes(accessPoint.getAddress()),
            deviceAddress,
            false,
            accessPoint.getApplicationSequenceNumber(),
            oemId,
            oemContainerData);
        final ListenerMode listenerMode = device.getListenerMode();

        final SendFrameCommand command = new SendFrameCommand(oemContainerFrame, listenerMode);
        final HmipTask task = new ApplicationTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(device.getListenerMode()),
            callerId)
                .withRequestId(requestId)
                .withTask(task)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return transaction;
    }

    /**
     * Creates a transaction to send a custom service frame to a certain
     * device.
     *
     * @param device
     *            The device the data should be send to.
     * @param accessPoint
     *            The accessPoint of this device
     * @param callerId
     *            The caller identification.
     * @param requestId
     *            The request identification.
     * @param serviceType
     *            The service type to send.
     * @param serviceFrameData
     *            The data that should be send as part of the service frame.
     * @return The generated transaction.
     */
    public static HmipTransaction createServiceFrameTransaction(
        final IDevice device,
        final ShareableHMIPAccessPoint accessPoint,
        final String callerId,
        final int requestId,
        final ServiceType serviceType,
        final byte[] serviceFrameData) {
        final byte[] deviceAddress = DeviceAddressingUtil.getTargetAddressForDevice(device);
        final ServiceFrame serviceFrame = HomeMaticIPFrameFactory.createServiceFrame(
            ByteArrayUtils.getBytes(accessPoint.getAddress()),
            deviceAddress,
            false,
            accessPoint.getApplicationSequenceNumber(),
            serviceType,
            serviceFrameData);
        final ListenerMode listenerMode = device.getListenerMode();

        // Whether an answer is awaited is taken from the service type.
        final SendFrameCommand command = new SendFrameCommand(
            serviceFrame,
            listenerMode,
            serviceType.isApplicationResponseRequsted());
        final HmipTask task = new ApplicationTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(device.getListenerMode()),
            callerId)
                .withRequestId(requestId)
                .withTask(task)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return transaction;
    }

    /**
     * Creates a transaction that updates the channels cyclic timeout
     * 
     * @param device
     *            The {@link IDevice} the channel belongs to
     * @param accessPoint
     *            The {@link ShareableHMIPAccessPoint} the device is
     *            connected to
     * @param callerId
     *            The caller identification
     * @param requestId
     *            the request identification
     * @param index
     *            The index of the channel to update the parameters for
     * @param parameters
     *            The changed parameters
     * @return The generated transaction
     */
    public static HmipTransaction createUpdateCyclicTimeoutTransaction(
        final IDevice device,
        final ShareableHMIPAccessPoint accessPoint,
        final String callerId,
        final int requestId,
        final int index,
        final Map<String, Object> parameters) {
        final ArrayList<HmipTask> taskList = new ArrayList<HmipTask>();
        final PersistenceDeviceChannelValuesCommandDTO commandDTO = new PersistenceDeviceChannelValuesCommandDTO(
            PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION,
            device.getID(),
            index,
            parameters);
        taskList.add(new PersistenceTask(commandDTO.toJson().getMap()));
        // Nothing is sent to the device; the new values are only persisted, applied to the cyclic
        // timeout and reported as pending.
        taskList.add(new CyclicTimeoutUpdateTask(device.getID(), index, parameters));
        taskList.add(new NotifyDeviceConfigurationPendingChangedTask(device));
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            getPriorityByListenerMode(device.getListenerMode()),
            callerId)
                .withRequestId(requestId)
                .withTasks(taskList)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return transaction;
    }

    /**
     * Creates a transaction to get routing information for a device
     * 
     * @param device
     *            The device to get information from
     * @param accessPoint
     *            The {@link ShareableHMIPAccessPoint} the device is
     *            connected to
     * @param callerId
     *            The caller identification
     * @param requestId
     *            the request identification
     * @return The generated transaction
     */
    public static HmipTransaction createGetRoutingInformationTransaction(
        final IDevice device,
        final ShareableHMIPAccessPoint accessPoint,
        final String callerId,
        final int requestId) {
        final byte[] deviceAddress = DeviceAddressingUtil.getTargetAddressForDevice(device);
        // Routing information is read from the adapter, not from the device, with
        // AS_SOON_AS_POSSIBLE priority.
        final GetRoutingInformationCommand command = new GetRoutingInformationCommand(deviceAddress);
        final HmipTask task = new AdapterTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.AS_SOON_AS_POSSIBLE,
            callerId)
                .withRequestId(requestId)
                .withTask(task)
                .withTask(createNotificationTask())
                .withDevice(device.getID());
        return transaction;
    }

    /**
     * Creates a transaction to add the access point to the blacklist
     * 
     * @param accessPoint
     *            The accessPoint to add to the blacklist
     * @param callerId
     *            The caller identification
     * @param requestId
     *            the request identification
     * @return The generated transaction
     */
    public static HmipTransaction createAccessPointBlackListAddTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final String callerId,
        final int requestId) {
        final ArrayList<HmipTask> tasks = new ArrayList<HmipTask>(2);
        // The access point is disconnected first, then the blacklist is saved.
        tasks.add(new AccessPointDisconnectTask());
        final PersistenceBaseCommandDTO commandDTO = new PersistenceBaseCommandDTO(
            PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_BLACKLIST);
        tasks.add(new PersistenceTask(commandDTO.toJson().getMap()));

        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.AS_SOON_AS_POSSIBLE,
            callerId)
                .withTasks(tasks)
                .withRequestId(requestId)
                .withRequestId(requestId)
                .withTask(createNotificationTask());

        return transaction;
    }

    /**
     * Creates a transaction to remove the access point from the blacklist
     * 
     * @param accessPoint
     *            The accessPoint to remove from the blacklist
     * @param callerId
     *            The caller identification
     * @param requestId
     *            the request identification
     * @return The generated transaction
     */
    public static HmipTransaction createAccessPointBlackListRemoveTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final String callerId,
        final int requestId) {
        final PersistenceBaseCommandDTO commandDTO = new PersistenceBaseCommandDTO(
            PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_BLACKLIST);
        // Removing from the blacklist only saves the blacklist again, with no disconnect.
        final HmipTask task = new PersistenceTask(commandDTO.toJson().getMap());

        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.AS_SOON_AS_POSSIBLE,
            callerId)
                .withTask(task)
                .withRequestId(requestId)
                .withRequestId(requestId)
                .withTask(createNotificationTask());

        return transaction;
    }

    /**
     * Creates a transactions for executing an EMC command
     * 
     * @param accessPoint
     *            The {@link ShareableHMIPAccessPoint} to execute the command
     *            for
     * @param callerId
     *            The caller identification
     * @param requestId
     *            the request identification
     * @param emcCommand
     *            the EMC command to execute
     * @param emcCommandData
     *            the data send for the EMC command
     * @return The generated transaction
     */
    public static HmipTransaction createAccessPointEmcTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final String callerId,
        final int requestId,
        final int emcCommand,
        final byte[] emcCommandData) {
        final ICommand command = new EmcCommand(emcCommand, emcCommandData);
        final HmipTask task = new AdapterTask(command);

        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.PERMANENT_LISTENER,
            callerId)
                .withTask(task)
                .withRequestId(requestId)
                .withRequestId(requestId)

                .withTask(createNotificationTask());

        return transaction;
    }

    /**
     * Creates a {@link HmipTransaction} for executing an production tool
     * command at the AP
     * 
     * @param accessPoint
     *            The {@link ShareableHMIPAccessPoint} to execute the command
     *            for
     * @param callerId
     *            The caller identification
     * @param requestId
     *            the request identification
     * @param commandType
     *            the {@link ProductionToolCommand} command to execute
     * @param commandData
     *            the data send for the production tool command
     * @return The generated transaction
     */
    public static HmipTransaction createAccessPointProductionToolTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final String callerId,
        final int requestId,
        final int commandType,
        final byte[] commandData) {
        final ICommand command = new ProductionToolCommand(commandType, commandData);
        final HmipTask task = new AdapterTask(command);

        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.PERMANENT_LISTENER,
            callerId)
                .withTask(task)
                .withRequestId(requestId)
                .withTask(createNotificationTask());

        return transaction;
    }

    /**
     * Creates the initial RemoteLiveUpdateInitFrame to start a firmware
     * update procedure
     * 
     * @param accessPoint
     *            The access point on which the frame should be sent
     * @param callerId
     *            The caller ID
     * @param requestId
     *            The request id from the application
     * @param firmwareVersion
     *            The firmware version to update to
     * @param userUpdateTimeoutInSeconds
     *            The timeout in seconds for the user to update the device
     * @param device
     *            The device to update
     * @param nextHopToUse
     *            The next to use for the multicast update.
     * @return The generated transaction
     */
    public static HmipTransaction createRemoteLiveUpdateInitTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final String callerId,
        final int requestId,
        final FirmwareVersion firmwareVersion,
        final int userUpdateTimeoutInSeconds,
        final HMIPDevice device,
        final HMIPDevice nextHopToUse) {
        // The bytes of the device ID are sent as the SGTIN. The frame is addressed to the next
        // hop's backbone address, and the transaction is tied to the next hop device, not the
        // device being updated.
        final byte[] sgtin = ByteArrayUtils.getBytes(device.getID());
        final RemoteLiveUpdateInitFrame frame = HomeMaticIPFrameFactory.createRemoteLiveUpdateInitFrame(
            accessPoint.getAddressBytes(),
            nextHopToUse.getBackboneAddressBytes(),
            accessPoint.getApplicationSequenceNumber(),
            userUpdateTimeoutInSeconds,
            firmwareVersion.getMajor(),
            firmwareVersion.getMinor(),
            firmwareVersion.getPatch(),
            sgtin);
        final SendFrameCommand command = new SendFrameCommand(frame, ListenerMode.PERMANENT_LISTENER);
        final HmipTask task = new ApplicationTask(command);
        // Linked to the next hop, so queuing and status follow that device.
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.AS_SOON_AS_POSSIBLE,
            callerId)
                .withRequestId(requestId)
                .withTask(task)
                .withTask(createNotificationTask())
                .withDevice(nextHopToUse.getID());
        return transaction;
    }

    /**
     * Creates a transaction for the data frame to send
     * 
     * @param accessPoint
     *            The access point on which the frame should be sent
     * @param callerId
     *            The caller ID
     * @param requestId
     *            The request id from the application
     * @param firmwareUpdatePart
     *            The part of data to send
     * @param nextHopToUse
     *            The next to use for the multicast update.
     * @return The generated transaction
     */
    public static HmipTransaction createRemoteLiveUpdateDataFrameTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final String callerId,
        final int requestId,
        final HMIPDevice nextHopToUse,
        final FirmwareUpdatePart firmwareUpdatePart) {
        RemoteLiveUpdateFrame frame = null;
        boolean answerFrameExpected = true;
        // Only a page-end frame waits for an answer. Plain data parts are sent without awaiting
        // one.
        if (firmwareUpdatePart.isPageEnd()) {
            frame = HomeMaticIPFrameFactory.createRemoteLiveUpdateDataPageEndFrame(
                accessPoint.getAddressBytes(),
                nextHopToUse.getBackboneAddressBytes(),
                accessPoint.getApplicationSequenceNumber(),
                firmwareUpdatePart.getPartData());
        } else {
            answerFrameExpected = false;
            frame = HomeMaticIPFrameFactory.createRemoteLiveUpdateDataPartFrame(
                accessPoint.getAddressBytes(),
                nextHopToUse.getBackboneAddressBytes(),
                accessPoint.getApplicationSequenceNumber(),
                firmwareUpdatePart.getPartData());
        }
        final SendFrameCommand command = new SendFrameCommand(
            frame,
            ListenerMode.PERMANENT_LISTENER,
            answerFrameExpected);
        final HmipTask task = new ApplicationTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.AS_SOON_AS_POSSIBLE,
            callerId)
                .withRequestId(requestId)
                .withTask(task)
                .withTask(createNotificationTask())
                .withDevice(nextHopToUse.getID());
        return transaction;
    }

    /**
     * Creates a transaction for the end frame to send
     * 
     * @param accessPoint
     *            The access point on which the frame should be sent
     * @param callerId
     *            The caller ID
     * @param requestId
     *            The request id from the application
     * @param nextHopToUse
     *            The next to use for the multicast update.
     * @return The generated transaction
     */
    public static HmipTransaction createRemoteLiveUpdateEndFrameTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final String callerId,
        final int requestId,
        final HMIPDevice nextHopToUse) {
        final RemoteLiveUpdateFrame frame = HomeMaticIPFrameFactory.createRemoteLiveUpdateEndFrame(
            accessPoint.getAddressBytes(),
            nextHopToUse.getBackboneAddressBytes(),
            accessPoint.getApplicationSequenceNumber());
        final SendFrameCommand command = new SendFrameCommand(frame, ListenerMode.PERMANENT_LISTENER);
        final HmipTask task = new ApplicationTask(command);
        final HmipTransaction transaction = new HmipTransaction(
            accessPoint.getID(),
            HmipTransactionPriority.AS_SOON_AS_POSSIBLE,
            callerId)
                .withRequestId(requestId)
                .withTask(task)
                .withTask(createNotificationTask())
                .withDevice(nextHopToUse.getID());
        return transaction;
    }

    /**
     * A null mode gives AS_SOON_AS_POSSIBLE. Burst listeners get BURST_LISTENER, cyclic and event
     * listeners get NON_PERMANENT_LISTENER, and every other mode, including wired and backbone,
     * gets PERMANENT_LISTENER. The initial BACKGROUND value is always overwritten.
     */
    private static HmipTransactionPriority getPriorityByListenerMode(final ListenerMode sendMode) {
        HmipTransactionPriority priority = HmipTransactionPriority.BACKGROUND;
        if (sendMode == null) {
            return HmipTransactionPriority.AS_SOON_AS_POSSIBLE;
        }
        switch (sendMode) {
        case CYCLIC_AND_SINGLE_BURST_LISTENER:
        case CYCLIC_AND_TRIPLE_BURST_LISTENER:
        case SINGLE_BURST_LISTENER:
        case TRIPLE_BURST_LISTENER:
            priority = HmipTransactionPriority.BURST_LISTENER;
            break;
        case CYCLIC_LISTENER:
        case EVENT_LISTENER:
        case EVENT_LISTENER_WITH_POWER_SAVE:
            priority = HmipTransactionPriority.NON_PERMANENT_LISTENER;
            break;
        default:
            priority = HmipTransactionPriority.PERMANENT_LISTENER;
            break;
        }
        return priority;
    }

    /**
     * listenerMode must not be null, because a switch on a null enum throws NullPointerException.
     * Only cyclic and event listeners get CONFIG_TRANSACTION_TIME_TO_LIVE.
     */
    private static HmipTransaction addTimeToLiveToConfigTransaction(final HmipTransaction transaction,
        final ListenerMode listenerMode) {
        switch (listenerMode) {
        case CYCLIC_LISTENER:
        case EVENT_LISTENER:
        case EVENT_LISTENER_WITH_POWER_SAVE:
            return transaction.withTimeToLive(CONFIG_TRANSACTION_TIME_TO_LIVE);
        default:
            return transaction;
        }
    }

    /**
     * Creates a transaction to send a retrigger inclusion request message
     * 
     * @param accessPoint
     *            The access point that has sent the retriggered frame
     * @param callerId
     *            The caller ID
     * @param requestId
     *            The request ID
     * @param deviceID
     *            The device ID
     * @param sendMode
     *            The mode the device is set to (e.g. backbone)
     * @return The generated transaction
     */
    public static HmipTransaction createAccessPointRetriggerInclusionRequestTransaction(
        final ShareableHMIPAccessPoint accessPoint,
        final String callerId,
        final int requestId,
        final String deviceID,
        final ListenerMode sendMode) {
        final HmipTask task = new NetworkManagementTask(new SendFrameCommand(
            HomeMaticIPFrameFactory.createRetriggerDeviceInclusion(
                accessPoint.getAddressBytes(),
                ByteArrayUtils.getBytes(deviceID)),
            sendMode));
        return new HmipTransaction(accessPoint.getID(), HmipTransactionPriority.AS_SOON_AS_POSSIBLE, callerId)
                .withTask(task)
                .withRequestId(requestId)
                .withRequestId(requestId)
                .withTask(createNotificationTask());
    }

    /**
     * The channel at channelIndex must exist, or the call chain throws NullPointerException. A
     * missing state description or an unknown parameter name throws ParameterNotFoundException.
     */
    private static StateParameter getStateParameter(
        final IDevice device,
        final String parameterName,
        final int channelIndex)
        throws ParameterNotFoundException {
        final StateDescription stateDescription =
            device.getChannel(channelIndex)
                    .getChannelDescription().getChannelTypeDescription().getStateDescription();
        if (stateDescription == null) {
            throw new ParameterNotFoundException(parameterName);
        }
        final StateParameter stateParameter = stateDescription.getParameter(parameterName);
        if (stateParameter == null) {
            throw new ParameterNotFoundException(parameterName);
        }
        return stateParameter;
    }

    /**
     * Appended as the last task in each builder chain that uses it, in mandatory execution mode.
     */
    private static HmipTask createNotificationTask() {
        return new SendBackendNotificationTask(TaskExecutionMode.Mandatory);
    }
}
