/*
 * Receives JSON command messages from the Vert.x event bus and turns each one into a typed command
 * DTO. It resolves the access point and devices the command names from shared local maps, then
 * routes the command to one of four subcommand handlers. handle reads the command type, picks a
 * category (device, link, accesspoint, virtualremotecontrol, or a small set of common commands)
 * and calls the matching private dispatcher. Each dispatcher resolves its targets through
 * getAccessPoint and getDevice, which turn missing or mismatched entries into exceptions, and
 * converts those exceptions into failure notifications published on "backend.notification.hmip".
 * start must run first, because it registers the consumer and fills in the handler and map fields
 * that every dispatch path reads. Nothing here replies to the incoming message; outcomes leave as
 * published notifications or through the subcommand handlers.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ServiceType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.backend.MissingNonOptionalParameterException;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.backend.WrongAccessPointException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.backendhandler.AccessPointSubcommandHandler;
import de.eq3.cbcs.server.core.vertx.backendhandler.CommonSubcommandHandler;
import de.eq3.cbcs.server.core.vertx.backendhandler.DeviceSubcommandHandler;
import de.eq3.cbcs.server.core.vertx.backendhandler.LinkSubcommandHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointBlackListCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointEmcCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointExchangeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointProductionToolCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointRouterCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.BaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceDescriptionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceExclusionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceInclusionWithKeyCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceRawApplicationFrameCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceTypeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceUpdateCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.VirtualRemoteControlCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointExchangeNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelParameterNotificationDTO;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.EnsuresCondition;
import de.eq3.vertx.manager.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.LinkedList;
import java.util.List;

/**
 * Event bus consumer for "backend.command.hmip" that is its own message handler. It keeps no
 * per-command state, so each message is dispatched on its own using only the fields assigned in
 * start.
 */
@WaitForCondition("transaction.management.ready")
public class BackendCommandHandler extends AbstractVerticle implements Handler<Message<JsonObject>> {

    /**
     * Used in this class only for the start-up message; dispatch failures are reported as
     * notifications, not logged.
     */
    private IEQ3Logger logger = EQ3LoggerFactory.getLogger(getClass());

    /**
     * One handler object per command family, each built in start with this verticle's Vertx
     * instance. The dispatchers below only choose the method and unpack DTO fields; the actual
     * work is left to these objects.
     */
    private AccessPointSubcommandHandler accessPointSubcommandHandler;
    private DeviceSubcommandHandler deviceSubcommandHandler;
    private LinkSubcommandHandler linkSubcommandHandler;
    private CommonSubcommandHandler commonSubcommandHandler;

    /**
     * Access points keyed by the ID that commands carry (documented as the SGTIN on
     * getAccessPoint); read through getAccessPoint so that a missing key becomes
     * AccessPointNotFoundException.
     */
    private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
    /**
     * Devices keyed by device ID; read through getDevice, except in the access point exchange
     * branch, which calls get on this map directly.
     */
    private LocalMap<String, ShareableHMIPDevice> deviceMap;

    @Override
    @EnsuresCondition("rfd.ready")
    public void start() throws Exception {
        super.start();

        // Registering the consumer before the fields below are assigned does not expose unset
        // fields, because Vert.x runs this handler on the verticle's own context, and that context
        // is still busy with start until it returns.
        vertx.eventBus().consumer("backend.command.hmip", this);

        // Every dispatch path calls one of these four objects without a null check, so they must
        // all be assigned here before the first message is handled.
        accessPointSubcommandHandler = new AccessPointSubcommandHandler(vertx);
        commonSubcommandHandler = new CommonSubcommandHandler(vertx);
        deviceSubcommandHandler = new DeviceSubcommandHandler(vertx);
        linkSubcommandHandler = new LinkSubcommandHandler(vertx);

        // A LocalMap looked up by name is the map shared under that name within this Vertx
        // instance, so entries put there elsewhere are visible here without copying.
        accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");

        // inform monitor on our online status
        Condition.fulfilled(this); // ready state

        logger.info("SYSTEM: {} Verticle or Worker started", getClass().getSimpleName());
    }

    /**
     * The body is parsed twice: once into a BaseCommandDTO just to learn the command type, then
     * into the DTO class that type supplies, so that subtype fields become readable. Routing first
     * compares the type's category string and only then falls back to an enum switch. A type whose
     * category matches none of the four and that is not listed in the final switch is dropped
     * without any notification.
     */
    @Override
    public void handle(Message<JsonObject> message) {

        /*
         * This is a multiplexer to all implemented commands. Deserialize the basic subcommand information to determine (sub-) type of the command
         */
        ICommandDTO commandDTO = new BaseCommandDTO();
        // This first object exists only so getCommandType can be called on it; it is replaced on
        // the next line.
        commandDTO.init(message.body());

        // The casts in every dispatcher rely on this returning the DTO class that holds that
        // command's fields; for example DEVICE_VALUE_SET has to yield an object that is both a
        // DeviceChannelCommandDTO and a DeviceChannelValuesCommandDTO.
        commandDTO = commandDTO.getCommandType().getCommandDTO();
        // Re-initialising from the same body fills the typed DTO with the subtype fields, such as
        // device ID, channel index or values, that the dispatchers read.
        commandDTO.init(message.body());

        /*
         * Determine target category
         */
        if (commandDTO.getCommandType().getCategory().equals("device")) {
            // Category strings are compared with equals, so a category only matches when it is
            // exactly "device", "link", "accesspoint" or "virtualremotecontrol", including case.
            handleDeviceCommand(commandDTO);

        } else if (commandDTO.getCommandType().getCategory().equals("link")) {
            handleLinkCommand(commandDTO);

        } else if (commandDTO.getCommandType().getCategory().equals("accesspoint")) {
            handleAccessPointCommand(commandDTO);

        } else if (commandDTO.getCommandType().getCategory().equals("virtualremotecontrol")) {
            handleVirtualRemoteControlCommand(commandDTO);

        } else {
            /*
             * handle other command types
             */
            switch (commandDTO.getCommandType()) {
                // These common commands name no single access point, so no getAccessPoint lookup
                // precedes them and no not-found notification can arise in this branch.
                case FIRMWARE_UPDATE_LOAD_ALL:
                    commonSubcommandHandler.handleFirmwareUpdateLoadAll(commandDTO.getCallerId(), commandDTO.getRequestId());
                    break;
                case FIRMWARE_UPDATE_LOAD_TYPE:
                    // The cast assumes FIRMWARE_UPDATE_LOAD_TYPE yields a DeviceTypeCommandDTO,
                    // which carries the device type ID forwarded below.
                    DeviceTypeCommandDTO typeCommandDTO = (DeviceTypeCommandDTO) commandDTO;
                    commonSubcommandHandler.handleFirmwareUpdateLoadType(commandDTO.getCallerId(), commandDTO.getRequestId(),
                            typeCommandDTO.getDeviceTypeId());
                    break;
                case FIRMWARE_UPDATE_LOAD_TYPES:
                    // The cast assumes FIRMWARE_UPDATE_LOAD_TYPES yields a
                    // DeviceDescriptionCommandDTO; its description ID is forwarded unchanged.
                    DeviceDescriptionCommandDTO descCommandDTO = (DeviceDescriptionCommandDTO) commandDTO;
                    commonSubcommandHandler.handleFirmwareUpdateLoadTypes(commandDTO.getCallerId(), commandDTO.getRequestId(),
                            descCommandDTO.getDeviceDescriptionId());
                    break;
                case LIST_ACCESSPOINTS:
                    commonSubcommandHandler.handleGetAccessPointList(commandDTO.getCallerId(), commandDTO.getRequestId());
                    break;

                // Any other type reaching this branch is ignored, and the sender receives no
                // notification.
                default:
                    break;
            }
        }

    }

    /**
     * The two paired commands, exchange and router init, need two access points and report failure
     * with their own rejection types. Every other access point command needs one access point and
     * reports an unknown one as UNKNOWN_ACCESS_POINT.
     */
    private void handleAccessPointCommand(ICommandDTO commandDTO) {

        if (commandDTO.getCommandType() == BackendCommandType.ACCESSPOINT_EXCHANGE_INIT) {

            // Both IDs are read before the try block so that the catch block can still put them
            // into the rejection notification, even when neither resolves.
            String accessPointId = ((AccessPointCommandDTO) commandDTO).getAccessPointId();
            String newAccessPointId = ((AccessPointExchangeCommandDTO) commandDTO).getNewAccessPointId();

            try {

                // The old access point is resolved first and the new one second; if either lookup
                // throws, no handler is called. For example, a known accessPointId with an unknown
                // newAccessPointId makes the second call throw and leads to
                // RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED carrying both IDs. A null ID takes the
                // same path, because getAccessPoint rejects null.
                ShareableHMIPAccessPoint accessPoint = getAccessPoint(accessPointId);
                ShareableHMIPAccessPoint newAccessPoint = getAccessPoint(newAccessPointId);
                // This entry is read straight from deviceMap instead of through getDevice. No
                // access point match is checked, and an absent entry reaches the handler as null
                // instead of raising an exception.
                ShareableHMIPDevice newAccessPointDevice = deviceMap.get(newAccessPointId);

                accessPointSubcommandHandler.handleAccessPointExchangeCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint,
                        newAccessPoint, newAccessPointDevice);

            } catch (AccessPointNotFoundException e) {
                // The rejection carries the new access point ID next to the old one, so the
                // receiver can tell which pair failed. It is published to every consumer of the
                // notification address.
                AccessPointExchangeNotificationDTO notification = new AccessPointExchangeNotificationDTO(accessPointId, commandDTO.getCallerId(),
                        commandDTO.getRequestId(), BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED, newAccessPointId);
                vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
            }

            // TODO Change exception
        } else if (commandDTO.getCommandType() == BackendCommandType.ACCESSPOINT_ROUTER_INIT) {

            // Same pattern as the exchange branch: the IDs are read outside the try block, and the
            // DTO must be both an AccessPointCommandDTO and an AccessPointRouterCommandDTO.
            String accessPointId = ((AccessPointCommandDTO) commandDTO).getAccessPointId();
            String routerAccessPointId = ((AccessPointRouterCommandDTO) commandDTO).getRouterAccessPointId();

            try {

                ShareableHMIPAccessPoint accessPoint = getAccessPoint(accessPointId);
                // Both access points must be present in accessPointMap; a failure in either lookup
                // skips the handler call and goes to the router rejection below.
                ShareableHMIPAccessPoint routerAccessPoint = getAccessPoint(routerAccessPointId);

                accessPointSubcommandHandler.handleAccessPointRouterInitCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint,
                        routerAccessPoint);

            } catch (AccessPointNotFoundException e) {
                // Router failures reuse AccessPointExchangeNotificationDTO. Only the notification
                // type and the router ID placed in the last slot set them apart from exchange
                // rejections.
                AccessPointExchangeNotificationDTO notification = new AccessPointExchangeNotificationDTO(accessPointId, commandDTO.getCallerId(),
                        commandDTO.getRequestId(), BackendNotificationType.RESPONSE_ACCESSPOINT_ROUTER_KEY_EXCHANGE_REJECTED, routerAccessPointId);
                vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
            }

            // End TODO
        } else {
        // The access point lookup runs before the switch. Even a command type the switch ignores
        // therefore fails with UNKNOWN_ACCESS_POINT when its ID is unknown.
        try {

                // Every command type that reaches this branch must come as an
                // AccessPointCommandDTO subclass, because the cast happens before the type is
                // checked.
                ShareableHMIPAccessPoint accessPoint = getAccessPoint(((AccessPointCommandDTO) commandDTO).getAccessPointId());

                switch (commandDTO.getCommandType()) {
                    case LIST_DEVICES:
                        accessPointSubcommandHandler.handleListDevicesCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint);
                        break;
                    case INCLUSION_ALL:
                        // INCLUSION_ALL and INCLUSION_STOP call the same handler method and differ
                        // only in the InclusionMode passed: MODE_ALL here, MODE_OFF below.
                        accessPointSubcommandHandler.handleSetInclusionModeCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint,
                                InclusionMode.MODE_ALL);
                        break;
                    case INCLUSION_ONE:
                        // The device ID is passed on as a string without calling getDevice, so the
                        // device does not have to be in deviceMap for this command.
                        accessPointSubcommandHandler.handleInclusionWhitelistCommand(commandDTO.getCallerId(), commandDTO.getRequestId(),
                                                                                     accessPoint, ((DeviceCommandDTO) commandDTO).getDeviceId());
                        break;
                    case INCLUSION_ONE_WITH_KEY:
                    case SERVICE_INCLUSION_ONE_WITH_KEY:
                        // Both key-based inclusion types share this call. The last argument is
                        // true only for SERVICE_INCLUSION_ONE_WITH_KEY; INCLUSION_ONE_WITH_KEY
                        // passes false. The DTO must be both a DeviceCommandDTO and a
                        // DeviceInclusionWithKeyCommandDTO.
                        accessPointSubcommandHandler.handleInclusionWhitelistCommand(commandDTO.getCallerId(), commandDTO.getRequestId(),
                                                                                     accessPoint,
                                                                                     ((DeviceCommandDTO) commandDTO).getDeviceId(),
                                                                                     ((DeviceInclusionWithKeyCommandDTO) commandDTO).getDeviceKey(),
                                                                                     BackendCommandType.SERVICE_INCLUSION_ONE_WITH_KEY.equals(commandDTO.getCommandType()));
                        break;
                    case INCLUSION_STOP:
                        accessPointSubcommandHandler.handleSetInclusionModeCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint,
                                InclusionMode.MODE_OFF);
                        break;
                    case COPROCESSOR_FACTORY_RESET:
                        accessPointSubcommandHandler.handleCoprocessorFactoryResetCommand(commandDTO.getCallerId(), commandDTO.getRequestId(),
                                accessPoint);
                        break;
                    case COPROCESSOR_GET_DUTY_CYCLE:
                        accessPointSubcommandHandler.handleCoprocessorGetDutyCycleCommand(commandDTO.getCallerId(), commandDTO.getRequestId(),
                                accessPoint);
                        break;
                    case COPROCESSOR_GET_CARRIER_SENSE:
                        accessPointSubcommandHandler.handleCoprocessorGetCarrierSenseCommand(commandDTO.getCallerId(), commandDTO.getRequestId(),
                                accessPoint);
                        break;
                    case COPROCESSOR_GET_DEFAULT_IP:
                        accessPointSubcommandHandler.handleCoprocessorGetDefaultIpCommand(commandDTO.getCallerId(), commandDTO.getRequestId(),
                                accessPoint);
                        break;
                    case COPROCESSOR_READD_LINKPARTNER:
                        accessPointSubcommandHandler.handleCoprocessorReaddLinkPartnerCommand(commandDTO.getCallerId(), commandDTO.getRequestId(),
                                accessPoint);
                        break;
                    case ACCESSPOINT_GET_ADAPTER_MIC:
                        accessPointSubcommandHandler.handleGetAdapterMicCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint);
                        break;
                    case ACCESSPOINT_BLACKLIST_ADD:
                        // Only adding to the blacklist takes the reason parameter; removal below
                        // passes the access point alone.
                        accessPointSubcommandHandler.handleBlackListAddCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint,
                                ((AccessPointBlackListCommandDTO) commandDTO).getReasonParameter());
                        break;
                    case ACCESSPOINT_BLACKLIST_REMOVE:
                        accessPointSubcommandHandler.handleBlackListRemoveCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint);
                        break;
                    case ACCESSPOINT_EMC_COMMAND:
                        // The EMC and production tool commands hand the whole typed DTO to the
                        // handler instead of single fields, so the handler reads its own
                        // parameters from it.
                        accessPointSubcommandHandler.handleAccessPointEmcCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint,
                                (AccessPointEmcCommandDTO) commandDTO);
                        break;
                    case ACCESSPOINT_PRODUCTION_TOOL_COMMAND:
                        accessPointSubcommandHandler.handleAccessPointProductionToolCommand(commandDTO.getCallerId(), commandDTO.getRequestId(),
                                accessPoint, (AccessPointProductionToolCommandDTO) commandDTO);
                        break;
                // A listed category type that is missing here does nothing once its access point
                // is found; no notification is sent.
                default:
                    break;
            }


            } catch (AccessPointNotFoundException e) {
                // An unknown access point is the only checked failure this block handles. The
                // reported ID is the one taken from the command, which may be null when the
                // command carried none.
                notifyBackendOnNotExecutedCommand(((AccessPointCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(),
                        commandDTO.getRequestId(), BackendNotificationType.UNKNOWN_ACCESS_POINT);
            }
        }
    }

    /**
     * Resolves the access point, then the device, and then calls one DeviceSubcommandHandler
     * method per type. Every checked failure from the lookups or handlers becomes a notification:
     * unknown access point, unknown device, wrong access point, unknown or missing parameter, or
     * invalid parameter value. Types not listed in the switch do nothing after a successful
     * lookup.
     */
    private void handleDeviceCommand(ICommandDTO commandDTO) {
        try {

            // The access point is resolved first, so when both IDs are unknown the command is
            // reported as UNKNOWN_ACCESS_POINT rather than UNKNOWN_DEVICE.
            ShareableHMIPAccessPoint accessPoint = getAccessPoint(((DeviceCommandDTO) commandDTO).getAccessPointId());
            // getDevice also checks that the device belongs to this access point. A device
            // registered under access point A but addressed through B is reported as
            // WRONG_ACCESS_POINT.
            IDevice device = getDevice(accessPoint, ((DeviceCommandDTO) commandDTO).getDeviceId());

            switch (commandDTO.getCommandType()) {
                case DEVICE_EXCLUDE:
                    deviceSubcommandHandler.handleExcludeCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            ((DeviceExclusionCommandDTO) commandDTO).isSendRequest());
                    break;
                case DEVICE_VALUE_SET:
                    // The DTO has to be both a DeviceChannelCommandDTO and a
                    // DeviceChannelValuesCommandDTO; the channel index and the values map are
                    // forwarded as read.
                    deviceSubcommandHandler.handleSetValueCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), ((DeviceChannelValuesCommandDTO) commandDTO).getValues());
                    break;
                case DEVICE_VALUE_SET_DEVIANT_ADDRESS:
                    // Same as DEVICE_VALUE_SET, but it uses the handler overload that takes the
                    // deviant address from DeviceChannelValuesDeviantAddressCommandDTO as a
                    // further argument.
                    deviceSubcommandHandler.handleSetValueCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), ((DeviceChannelValuesCommandDTO) commandDTO).getValues(),
                            ((DeviceChannelValuesDeviantAddressCommandDTO) commandDTO).getDeviantAddress());
                    break;
                case DEVICE_VALUE_GET:
                    deviceSubcommandHandler.handleGetValueCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            ((DeviceChannelCommandDTO) commandDTO).getChannelIndex());
                    break;
                case DEVICE_VALUE_ASK:
                    deviceSubcommandHandler.handleAskValueCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            ((DeviceChannelCommandDTO) commandDTO).getChannelIndex());
                    break;
                case DEVICE_SERVICE_ASK:
                    // The service and routing table requests work on the whole device, so no
                    // channel index is read.
                    deviceSubcommandHandler.handleAskServiceParameterCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint,
                            device);
                    break;
                case ROUTING_TABLE_ASK:
                    deviceSubcommandHandler.handleAskRoutingTableCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device);
                    break;
                case DEVICE_CONFIG_SET:
                    // Config set mirrors value set: the channel index and values come from the
                    // same two DTO views.
                    deviceSubcommandHandler.handleSetConfigCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), ((DeviceChannelValuesCommandDTO) commandDTO).getValues());
                    break;
                case DEVICE_CONFIG_GET:
                    deviceSubcommandHandler.handleGetConfigCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            ((DeviceChannelCommandDTO) commandDTO).getChannelIndex());
                    break;
                case DEVICE_CONFIG_ASK:
                    deviceSubcommandHandler.handleAskConfigCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            ((DeviceChannelCommandDTO) commandDTO).getChannelIndex());
                    break;
                case DEVICE_CONFIG_RESTORE:
                    deviceSubcommandHandler.handleRestoreConfigCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            ((DeviceChannelCommandDTO) commandDTO).getChannelIndex());
                    break;
                case DEVICE_CONFIG_CLONE:
                    // The target device is resolved inside the switch, so a missing or foreign
                    // target is caught by the blocks below. It is reported as UNKNOWN_DEVICE or
                    // WRONG_ACCESS_POINT under the command's access point ID. The target must
                    // belong to the same access point as the source, and the DTO must be both a
                    // LinkCommandDTO and a DeviceChannelCommandDTO.
                    IDevice targetDevice = getDevice(accessPoint, ((LinkCommandDTO) commandDTO).getSecondDeviceId());

                    deviceSubcommandHandler.handleCloneConfigCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), targetDevice);
                    break;
                case DEVICE_DO_UPDATE:
                case DEVICE_DO_UPDATE_FORCED:
                    // Normal and forced updates share one call. The whole DeviceUpdateCommandDTO
                    // is passed, so any difference between the two types is left to the handler.
                    deviceSubcommandHandler.handleDoUpdateDeviceCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            (DeviceUpdateCommandDTO) commandDTO);
                    break;
                case DEVICE_DO_UPDATE_CANCEL_PENDING:
                    deviceSubcommandHandler.handleDoUpdateCancelPendingDeviceCommand(commandDTO.getCallerId(), commandDTO.getRequestId(),
                            accessPoint, device);
                    break;
                case DEVICE_LIVE_UPDATE:
                    deviceSubcommandHandler.handleLiveUpdateDeviceCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device);
                    break;
                case DEVICE_LISTENER_MODE_UPDATE:
                    deviceSubcommandHandler.handleUpdateListenerModeDeviceCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint,
                            device);
                    break;
                case DEVICE_REBOOT:
                    deviceSubcommandHandler.handleRebootCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device);
                    break;
                case DEVICE_OEM_CONTAINER_SEND:
                    deviceSubcommandHandler.handleOemContainerSendCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            ((DeviceRawApplicationFrameCommandDTO) commandDTO).getApplicationFramePayloadRaw());
                    break;
                case DEVICE_EXECUTE_EMC_COMMAND:
                    // The four raw service-frame commands share one handler method. Only the
                    // ServiceType constant differs, and the payload is taken from the DTO
                    // unchanged.
                    deviceSubcommandHandler.handleExecuteServiceFrameStep(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                                                                          ServiceType.EMC_COMMAND,
                                                                          ((DeviceRawApplicationFrameCommandDTO) commandDTO).getApplicationFramePayloadRaw());
                    break;
                case DEVICE_SEND_EMC_DATA:
                    deviceSubcommandHandler.handleExecuteServiceFrameStep(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                                                                          ServiceType.EMC_DATA,
                                                                          ((DeviceRawApplicationFrameCommandDTO) commandDTO).getApplicationFramePayloadRaw());
                    break;
                case DEVICE_EXECUTE_TEST_STEP:
                    deviceSubcommandHandler.handleExecuteServiceFrameStep(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                                                                          ServiceType.EXECUTE_TEST_STEP,
                                                                          ((DeviceRawApplicationFrameCommandDTO) commandDTO).getApplicationFramePayloadRaw());
                    break;
                case DEVICE_SET_TEST_STATE:
                    deviceSubcommandHandler.handleExecuteServiceFrameStep(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                                                                          ServiceType.SET_TESTSTATUS,
                                                                          ((DeviceRawApplicationFrameCommandDTO) commandDTO).getApplicationFramePayloadRaw());
                    break;
                case DEVICE_GET_TEST_STATE:
                    deviceSubcommandHandler.handleExecuteServiceFrameStep(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                                                                          ServiceType.REQUEST_TESTSTATUS, new byte[0]);
                    break;
                case DEVICE_GET_ROUTING_INFORMATION:
                    deviceSubcommandHandler.handleGetRoutingInformation(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device);
                    break;
                case DEVICE_RETRIGGER_INLCUSION_REQUEST:
                    // This call is used only when the device is already in deviceMap and belongs
                    // to this access point; an unknown device takes the retry path in the
                    // DeviceNotFoundException block.
                    deviceSubcommandHandler.handleRetriggerInclusionRequest(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device);
                    break;
                default:
                    break;
            }

        } catch (AccessPointNotFoundException e) {
            notifyBackendOnNotExecutedCommand(((DeviceCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(), commandDTO.getRequestId(),
                    BackendNotificationType.UNKNOWN_ACCESS_POINT);

        } catch (DeviceNotFoundException e) {

            // Retrigger is the only device command that can go on without the device in deviceMap.
            // It is retried by raw device ID with ListenerMode.PERMANENT_LISTENER. For example,
            // DEVICE_RETRIGGER_INLCUSION_REQUEST for an unknown ID calls the handler with that ID
            // string, where any other type would produce UNKNOWN_DEVICE.
            if (commandDTO.getCommandType() == BackendCommandType.DEVICE_RETRIGGER_INLCUSION_REQUEST) {
                try {
                    // The access point is looked up again because the try block's variable is out
                    // of scope here; the catch below covers a failure of this second lookup.
                    ShareableHMIPAccessPoint accessPoint = getAccessPoint(((DeviceCommandDTO) commandDTO).getAccessPointId());
                    deviceSubcommandHandler.handleRetriggerInclusionRequest(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint,
                                                                            ((DeviceCommandDTO) commandDTO).getDeviceId(),
                                                                            ListenerMode.PERMANENT_LISTENER);
                } catch (AccessPointNotFoundException e1) {
                    notifyBackendOnNotExecutedCommand(((DeviceCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(),
                                                      commandDTO.getRequestId(),
                                                      BackendNotificationType.UNKNOWN_ACCESS_POINT);
                }
            } else {

                // Every other command with a missing or null device ID ends here and is reported
                // under the command's access point ID.
                notifyBackendOnNotExecutedCommand(((DeviceCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(), commandDTO.getRequestId(),
                                                  BackendNotificationType.UNKNOWN_DEVICE);
            }
        } catch (WrongAccessPointException e) {

            // The notification carries the access point named in the command, not the one the
            // device is actually registered under.
            notifyBackendOnNotExecutedCommand(((DeviceCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(), commandDTO.getRequestId(),
                    BackendNotificationType.WRONG_ACCESS_POINT);

        } catch (ParameterNotFoundException e) {

            // Parameter failures are reported with device and channel context. This cast assumes
            // the failing command is a DeviceChannelCommandDTO, and the parameter name comes from
            // the exception itself.
            notifyBackendOnNotExecutedUnknownOrMissingParameterCommand(((DeviceCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(),
                    commandDTO.getRequestId(), ((DeviceCommandDTO) commandDTO).getDeviceId(),
                    ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), BackendNotificationType.UNKNOWN_PARAMETER, e.getParameterName());

        } catch (ConversionException e) {
            // Conversion, length and enum failures all become INVALID_PARAMETER_VALUE in this
            // method, so the receiver cannot tell which of the three checks failed.
            notifyBackendOnNotExecutedCommand(((DeviceCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(), commandDTO.getRequestId(),
                    BackendNotificationType.INVALID_PARAMETER_VALUE);

        } catch (InvalidParameterLengthException e) {
            notifyBackendOnNotExecutedCommand(((DeviceCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(), commandDTO.getRequestId(),
                    BackendNotificationType.INVALID_PARAMETER_VALUE);
        } catch (InvalidEnumValueException e) {
            notifyBackendOnNotExecutedCommand(((DeviceCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(), commandDTO.getRequestId(),
                    BackendNotificationType.INVALID_PARAMETER_VALUE);

        } catch (MissingNonOptionalParameterException e) {
            // A missing mandatory parameter uses the same notification shape as an unknown one and
            // differs only in the MISSING_NON_OPTIONAL_PARAMETER type.
            notifyBackendOnNotExecutedUnknownOrMissingParameterCommand(((DeviceCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(),
                    commandDTO.getRequestId(), ((DeviceCommandDTO) commandDTO).getDeviceId(),
                    ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), BackendNotificationType.MISSING_NON_OPTIONAL_PARAMETER, e.getParameterName());
        }
    }

    /**
     * The first endpoint (device and channel) always comes from DeviceChannelCommandDTO and must
     * resolve on the named access point. The second endpoint is either another device on the same
     * access point or the "CENTRAL_DEVICE" marker, which selects the central-link handler methods.
     * Lookup and parameter failures become notifications much as in handleDeviceCommand.
     */
    private void handleLinkCommand(ICommandDTO commandDTO) {
        try {

            // Assigned only in the branches that need a real second device; the central-marker
            // branches never touch it.
            IDevice secondDevice;

            // This cast means every link command DTO must extend DeviceChannelCommandDTO,
            // whichever link type it is.
            ShareableHMIPAccessPoint accessPoint = getAccessPoint(((DeviceChannelCommandDTO) commandDTO).getAccessPointId());
            IDevice device = getDevice(accessPoint, ((DeviceChannelCommandDTO) commandDTO).getDeviceId());

            // There is no default case: a link-category type not listed here does nothing and
            // sends no notification.
            switch (commandDTO.getCommandType()) {
                case LINK_CREATE:
                    // When the second ID equals the literal "CENTRAL_DEVICE", no second lookup
                    // happens and the central variant is used with only the second channel index.
                    // Any other ID goes through getDevice.
                    if (((LinkCommandDTO) commandDTO).getSecondDeviceId().equals("CENTRAL_DEVICE")) {

                        linkSubcommandHandler.handleCreateCentralDeviceLinkCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                                ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), ((LinkCommandDTO) commandDTO).getSecondChannelIndex());
                    } else {
                        // getDevice is checked against the first device's access point, so both
                        // ends of a link must belong to the same access point; otherwise
                        // WRONG_ACCESS_POINT is reported.
                        secondDevice = getDevice(accessPoint, ((LinkCommandDTO) commandDTO).getSecondDeviceId());

                        linkSubcommandHandler.handleCreateLinkCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                                ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), secondDevice, ((LinkCommandDTO) commandDTO).getSecondChannelIndex());
                    }
                    break;
                case LINK_CREATE_CONFIG:
                case LINK_CREATE_CONFIG_UNIDIRECTIONAL:
                    // Link creation with config has no central variant. The marker yields an
                    // INVALID_DEVICE_TYPE notification and no handler call, without throwing.
                    if (((LinkCommandDTO) commandDTO).getSecondDeviceId().equals("CENTRAL_DEVICE")) {

                        notifyBackendOnNotExecutedCommand(((DeviceChannelCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(),
                                commandDTO.getRequestId(), BackendNotificationType.INVALID_DEVICE_TYPE);
                    } else {
                        secondDevice = getDevice(accessPoint, ((LinkCommandDTO) commandDTO).getSecondDeviceId());

                        // The last argument is true only for LINK_CREATE_CONFIG;
                        // LINK_CREATE_CONFIG_UNIDIRECTIONAL passes false. The DTO must also be a
                        // LinkValuesCommandDTO to supply the values.
                        linkSubcommandHandler.handleCreateLinkWithConfigCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                                ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), secondDevice, ((LinkCommandDTO) commandDTO).getSecondChannelIndex(),
                                ((LinkValuesCommandDTO) commandDTO).getValues(), BackendCommandType.LINK_CREATE_CONFIG == commandDTO.getCommandType());
                    }
                    break;
                case LINK_REMOVE:
                    // Removal follows the same split as creation: the central marker selects the
                    // central-link removal, and any other ID is resolved as a device first.
                    if (((LinkCommandDTO) commandDTO).getSecondDeviceId().equals("CENTRAL_DEVICE")) {

                        linkSubcommandHandler.handleRemoveCentralDeviceLinkCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                                ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), ((LinkCommandDTO) commandDTO).getSecondChannelIndex());
                    } else {
                        secondDevice = getDevice(accessPoint, ((LinkCommandDTO) commandDTO).getSecondDeviceId());

                        linkSubcommandHandler.handleRemoveLinkCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                                ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), secondDevice, ((LinkCommandDTO) commandDTO).getSecondChannelIndex());
                    }
                    break;
                case LINKS_GET:
                    // Getting and asking for links involve only the first device and channel; the
                    // second endpoint fields are not read.
                    linkSubcommandHandler.handleGetLinksCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            ((DeviceChannelCommandDTO) commandDTO).getChannelIndex());

                    break;
                case LINKS_ASK:
                    linkSubcommandHandler.handleAskLinksCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            ((DeviceChannelCommandDTO) commandDTO).getChannelIndex());
                    break;
                case LINK_CONFIG_SET:
                    // Setting link config follows the same central-or-device split, and both
                    // branches pass the LinkValuesCommandDTO values.
                    if (((LinkCommandDTO) commandDTO).getSecondDeviceId().equals("CENTRAL_DEVICE")) {

                        linkSubcommandHandler.handleSetCentralLinkConfigCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                                ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), ((LinkCommandDTO) commandDTO).getSecondChannelIndex(),
                                ((LinkValuesCommandDTO) commandDTO).getValues());
                    } else {
                        secondDevice = getDevice(accessPoint, ((LinkCommandDTO) commandDTO).getSecondDeviceId());

                        linkSubcommandHandler.handleSetLinkConfigCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                                ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), secondDevice, ((LinkCommandDTO) commandDTO).getSecondChannelIndex(),
                                ((LinkValuesCommandDTO) commandDTO).getValues());
                    }
                    break;
                case LINK_CONFIG_GET:
                    // Get and ask for link config pass the second device ID as an unresolved
                    // string. Neither the central marker nor an unknown ID is checked here, and no
                    // DeviceNotFoundException can come from the second endpoint.
                    linkSubcommandHandler.handleGetLinkConfigCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), ((LinkCommandDTO) commandDTO).getSecondDeviceId(),
                            ((LinkCommandDTO) commandDTO).getSecondChannelIndex());
                    break;
                case LINK_CONFIG_ASK:
                    linkSubcommandHandler.handleAskLinkConfigCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), ((LinkCommandDTO) commandDTO).getSecondDeviceId(),
                            ((LinkCommandDTO) commandDTO).getSecondChannelIndex());
                    break;
                case LINK_UNCONDITIONAL_SWITCH:
                    // Short and long press use the same handler method and differ only in the
                    // final flag: false here, true for LINK_UNCONDITIONAL_SWITCH_LONG_PRESS.
                    linkSubcommandHandler.handleSendUnconditionalSwitchCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), false);
                    break;
                case LINK_UNCONDITIONAL_SWITCH_LONG_PRESS:
                    linkSubcommandHandler.handleSendUnconditionalSwitchCommand(commandDTO.getCallerId(), commandDTO.getRequestId(), accessPoint, device,
                            ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), true);
                    break;
            }
        } catch (AccessPointNotFoundException e) {
            // As in the device path, an unknown access point is reported before any device check,
            // because getAccessPoint runs first in the try block.
            notifyBackendOnNotExecutedCommand(((DeviceChannelCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(), commandDTO.getRequestId(),
                    BackendNotificationType.UNKNOWN_ACCESS_POINT);

        } catch (DeviceNotFoundException e) {

            // This covers the first device and, where looked up, the second; the notification does
            // not say which endpoint was missing.
            notifyBackendOnNotExecutedCommand(((DeviceChannelCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(), commandDTO.getRequestId(),
                    BackendNotificationType.UNKNOWN_DEVICE);
        } catch (WrongAccessPointException e) {

            notifyBackendOnNotExecutedCommand(((DeviceChannelCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(), commandDTO.getRequestId(),
                    BackendNotificationType.WRONG_ACCESS_POINT);

        } catch (ParameterNotFoundException e) {

            // This cast is safe in this method because the cast at the start of the try block
            // already required a DeviceChannelCommandDTO.
            notifyBackendOnNotExecutedUnknownOrMissingParameterCommand(((DeviceChannelCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(),
                    commandDTO.getRequestId(), ((DeviceChannelCommandDTO) commandDTO).getDeviceId(),
                    ((DeviceChannelCommandDTO) commandDTO).getChannelIndex(), BackendNotificationType.UNKNOWN_PARAMETER, e.getParameterName());

        } catch (ConversionException e) {
            notifyBackendOnNotExecutedCommand(((DeviceChannelCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(), commandDTO.getRequestId(),
                    BackendNotificationType.INVALID_PARAMETER_VALUE);

        } catch (InvalidParameterLengthException e) {
            // Here a length failure is reported as UNKNOWN, unlike handleDeviceCommand, which
            // reports INVALID_PARAMETER_VALUE. InvalidEnumValueException and
            // MissingNonOptionalParameterException have no catch block in this method.
            notifyBackendOnNotExecutedCommand(((DeviceChannelCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(), commandDTO.getRequestId(),
                    BackendNotificationType.UNKNOWN);
        }
    }

    /**
     * Sends one unconditional switch to several devices on one access point at once. Every device
     * ID is resolved before anything is sent, so a single bad ID cancels the whole command.
     */
    private void handleVirtualRemoteControlCommand(ICommandDTO commandDTO) {
        // Only this one command type is handled; any other type in the virtual remote control
        // category is ignored without a notification.
        if (BackendCommandType.VIRTUAL_REMOTE_CONTROL_UNCONDITIONAL_SWITCH_MULTI_DEVICE.equals(commandDTO.getCommandType())) {
            try {
                // If getCommandDTO returned a different class, this cast throws and the
                // ClassCastException block below reports the command as UNKNOWN.
                VirtualRemoteControlCommandDTO vrcDTO = (VirtualRemoteControlCommandDTO) commandDTO;
                ShareableHMIPAccessPoint accessPoint = getAccessPoint(vrcDTO.getAccessPointId());
                // The devices are gathered in the order of the IDs in the DTO. Because each
                // getDevice call may throw, either all devices reach the handler or none do.
                List<IDevice> devices = new LinkedList<>();
                for(String deviceId : vrcDTO.getDeviceIds()) {
                    devices.add(getDevice(accessPoint, deviceId));
                }
                // The channel index, event counter and long-press flag go to the handler
                // unchanged; the same channel index applies to every listed device.
                linkSubcommandHandler.handleSendUnconditionalSwitchMultiDeviceCommand(vrcDTO.getCallerId(),
                                                                                      vrcDTO.getRequestId(),
                                                                                      accessPoint, devices,
                                                                                      vrcDTO.getChannelIndex(), vrcDTO.getEventCounter(),
                                                                                      vrcDTO.isLongPress());
            } catch (AccessPointNotFoundException e) {
                notifyBackendOnNotExecutedCommand(((VirtualRemoteControlCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(), commandDTO.getRequestId(),
                                                  BackendNotificationType.UNKNOWN_ACCESS_POINT);
            } catch (ClassCastException e) {
                // The access point ID starts as an empty string and is replaced only when the DTO
                // is an AccessPointCommandDTO, so a notification can be published even when the
                // command's shape is unknown.
                String sgtin = "";
                if(commandDTO instanceof AccessPointCommandDTO) {
                    sgtin = ((AccessPointCommandDTO) commandDTO).getAccessPointId();
                }
                notifyBackendOnNotExecutedCommand(sgtin, commandDTO.getCallerId(), commandDTO.getRequestId(),
                                                  BackendNotificationType.UNKNOWN);
            } catch (WrongAccessPointException e) {
                // One device that is registered under another access point rejects the whole
                // multi-device command.
                notifyBackendOnNotExecutedCommand(((VirtualRemoteControlCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(), commandDTO.getRequestId(),
                                                  BackendNotificationType.WRONG_ACCESS_POINT);
            } catch (DeviceNotFoundException e) {
                // One unknown ID yields UNKNOWN_DEVICE for the whole command, and the notification
                // does not name which ID failed.
                notifyBackendOnNotExecutedCommand(((VirtualRemoteControlCommandDTO) commandDTO).getAccessPointId(), commandDTO.getCallerId(), commandDTO.getRequestId(),
                                                  BackendNotificationType.UNKNOWN_DEVICE);
            }
        }
    }

    /**
     * Retrieve Device with given ID from shared data store.
     *
     * @param deviceID
     *            ID of device to retrieve
     * @return Device retrieved from shared data
     * @throws DeviceNotFoundException
     *             if device is not in shared data
     * @throws WrongAccessPointException
     *             if given AccessPoint does not match ID of to the found device related AccessPoint
     */
    private IDevice getDevice(ShareableHMIPAccessPoint accessPoint, String deviceID) throws DeviceNotFoundException, WrongAccessPointException {
        // A null ID is turned into the same exception as an absent entry, so callers handle a
        // single "not found" case.
        if (deviceID == null) {
            throw new DeviceNotFoundException();
        }
        IDevice device = deviceMap.get(deviceID);
        if (device == null) {
            throw new DeviceNotFoundException();
        }

        // Access points are compared by ID with equals, so two distinct objects describing the
        // same access point count as a match.
        if (!device.getAccessPoint().getID().equals(accessPoint.getID())) {
            throw new WrongAccessPointException();
        }

        return device;
    }

    /**
     * Retrieve AccessPoint with given SGTIN from shared data store.
     *
     * @param accessPointSGTIN
     *            SGTIN of AccessPoint to retrieve
     * @return AccessPoint with given SGTIN from shared data store
     * @throws AccessPointNotFoundException
     *             Exception to indicate that AccessPoint for given SGTIN is not in shared data store
     */
    private ShareableHMIPAccessPoint getAccessPoint(String accessPointSGTIN) throws AccessPointNotFoundException {

        // A null ID is rejected before the map lookup and reported exactly like an unknown one.
        if (accessPointSGTIN == null) {
            throw new AccessPointNotFoundException();
        }

        // The same LocalMap entry object is returned to the caller; it is not copied here.
        ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointSGTIN);
        if (accessPoint == null) {
            throw new AccessPointNotFoundException();
        }

        return accessPoint;
    }

    /**
     * Convenience method to notify caller on a not executed command
     *
     * @param accessPointSGTIN
     *            SGTIN of accesspoint
     * @param callerID
     *            ID of caller that sent this command
     * @param requestID
     *            ID to identify the request
     * @param abortReason
     *            Reason for abortion of execution
     */
    private void notifyBackendOnNotExecutedCommand(final String accessPointSGTIN, final String callerID, final int requestID,
            final BackendNotificationType abortReason) {

        // This notification carries only the access point ID, caller ID, request ID and reason,
        // with no device or channel details; use the parameter variant below when those are
        // needed.
        AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPointSGTIN, callerID, requestID, abortReason);

        // publish delivers to every consumer registered on the address, not just to whoever sent
        // the command; the caller ID and request ID inside the notification tie it back to the
        // command.
        vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
    }

    /**
     * Convenience method to notify caller on a channel parameter command where given parameter name is not known or missing
     *
     * @param accessPointID
     *            SGTIN of accesspoint
     * @param callerID
     *            ID of caller that sent this command
     * @param requestID
     *            ID to identify the request
     * @param deviceID
     *            ID of device
     * @param channelIndex
     *            Index of channel
     * @param notificationType
     *            type of notification to inform user about failure reason
     * @param parameterName
     *            Name of parameter
     *
     */
    private void notifyBackendOnNotExecutedUnknownOrMissingParameterCommand(final String accessPointID, final String callerID, final int requestID,
            final String deviceID, final int channelIndex, final BackendNotificationType notificationType, final String parameterName) {

        // Compared with notifyBackendOnNotExecutedCommand, this notification adds the device ID,
        // channel index and the name of the failing parameter.
        DeviceChannelParameterNotificationDTO notification = new DeviceChannelParameterNotificationDTO(accessPointID, deviceID, channelIndex, callerID, requestID,
                notificationType, parameterName);

        // This goes to the same notification address as the other failures, so receivers tell the
        // two shapes apart by notification type.
        vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
    }


}
