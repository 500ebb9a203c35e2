/*
 * Runs one HmIP command through the access point's adapter and turns the adapter's reply into the
 * task's result. executeAsynchronously hands the command to the inherited executeAdapterCommand,
 * which sends it to the writer worker over the event bus. On a successful reply,
 * handleAdapterCommandSuccess branches on the command's concrete type. Depending on that type it
 * publishes notifications, updates access point state or a shared local map, or forwards data to
 * the key server. It then returns a task response that evaluateTaskResponse matches by task id.
 * finish updates inclusion bookkeeping before the base class finishes the task.
 */
package de.eq3.cbcs.server.core.task.targetinterface;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetCarrierSenseCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDefaultIpCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDutyCycleCommand;
import de.eq3.cbcs.hmipcommand.AccessPointGetAdapterMicCommand;
import de.eq3.cbcs.hmipcommand.AddLinkPartnerCommand;
import de.eq3.cbcs.hmipcommand.GetConnectionDataCommand;
import de.eq3.cbcs.hmipcommand.GetInclusionDataCommand;
import de.eq3.cbcs.hmipcommand.GetRoutingInformationCommand;
import de.eq3.cbcs.hmipcommand.ICommand;
import de.eq3.cbcs.hmipcommand.ProductionToolCommand;
import de.eq3.cbcs.hmipcommand.SendInclusionAcceptWithLocalKey;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HmIPAdapterMic;
import de.eq3.cbcs.lib.hmiptrxcommadapter.dto.ConnectionData;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.backbone.RoutingInformation;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.interfacedefinition.outputs.DeviceRoutingInformationResponse;
import de.eq3.cbcs.server.core.internal.InclusionHandling;
import de.eq3.cbcs.server.core.task.ISerializableTaskResponse;
import de.eq3.cbcs.server.core.task.protocol.ProductionToolTaskResponse;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.keyserver.AccessPointExchangeMetaData;
import de.eq3.cbcs.transaction.task.ITaskResponse;
import de.eq3.cbcs.transaction.task.TaskAction;
import de.eq3.cbcs.transaction.task.TaskResult;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointCarrierSenseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDefaultIpNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.ProductionToolKeyGenerationNotificationDTO;

import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashMap;
import java.util.Map;

/**
 * A task whose sole purpose is it to execute one command via one HmIP-Adapter.
 *
 */
public class AdapterTask extends TargetInterfaceTask {

    /** Default logger for this class. */
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AdapterTask.class);

    /**
     * A task whose sole purpose is it to execute one command via one HmIP-Adapter.
     *
     * @param command the command to be executed by the adapter
     */
    public AdapterTask(ICommand command) {
        // The base constructor also reads the Transaction.DiscardIfUnreachable service property,
        // so whether permanently unreachable devices discard transactions is fixed when the task
        // is built.
        super(command);
    }

    @Override
    public String getTargetIdentifier(boolean determineTargetInterface) {
        // The flag is ignored: an adapter task always reports the plain adapter identifier and
        // never a backbone-prefixed one.
        return ADAPTER_TARGET;
    }

    @Override
    protected void executeAsynchronously() {
        // Marks target communication as in progress and sends a request on rf.out.hmip with no
        // reply handler, so the outcome arrives later as a task response.
        executeAdapterCommand();
    }

    @Override
    public void finish() {
        // process HMIP responses to maintain inclusion handler states and cache
        // before of possible following inclusion accept -> inclusion finish.
        ICommand cmd = getCommand();
        // Only the two inclusion commands get bookkeeping here; every other command goes straight
        // to super.finish, and the bookkeeping always runs before it.
        if (cmd instanceof GetInclusionDataCommand) {
            // just one device will be in progress if not broadcasted.
            String affectedDeviceID = getTransaction().getSingleAffectedDevice();

            // Uses the transaction's single affected device, so the inclusion state is keyed by
            // access point and that device.
            InclusionHandling.handleGetInclusionDataFinished(getAccessPointId(), affectedDeviceID, getVertx());

        } else if (cmd instanceof SendInclusionAcceptWithLocalKey) {
            // just one device will be involved if not broadcasted.
            String affectedDeviceID = getTransaction().getSingleAffectedDevice();

            InclusionHandling.handleSendInclusionAcceptFinished(getAccessPointId(), affectedDeviceID, getVertx());
        }
        // <- process HMIP responses to maintain inclusion handler states and cache
        super.finish();
    }

    @Override
    public TaskResult evaluateTaskResponse(ITaskResponse receivedResponse) {
        // Production tool response handling
        if (receivedResponse instanceof ProductionToolTaskResponse) {
            ProductionToolTaskResponse prodToolResp = (ProductionToolTaskResponse) receivedResponse;
            // A production tool response meant for another task is not consumed here and falls
            // through to the base class evaluation.
            if (this.getId() == prodToolResp.getTaskId()) {
                // Clears the in-progress flag, so a later timeout for this task logs that the low
                // level ACK was received.
                setTargetCommunicationInProgress(false);

                // create notification DTO and finish
                ProductionToolKeyGenerationNotificationDTO notificationRadioInclusion =
                        new ProductionToolKeyGenerationNotificationDTO(getAccessPointId(), prodToolResp.getResponseData(),
                                getTransaction().getCallerId(), getTransaction().getRequestId(),
                                BackendNotificationType.RESPONSE_PRODUCTION_TOOL_KEY_GENERATION);
                // Finishes with a key generation notification carrying the raw response bytes,
                // instead of the plain ACK notification the base class would build.
                return new TaskResult(TaskAction.Finish, notificationRadioInclusion);
            }
        }

        // Every other response, including the TargetSuccessTaskResponse built below, goes to the
        // base class: success finishes with an ACK, unreach goes through the retry logic, and
        // errors and timeouts abort.
        return super.evaluateTaskResponse(receivedResponse);
    }

    /**
     * Maps a successful adapter reply to a task response by command type. Each branch casts
     * getResponsedata to the payload type expected for its command. Unmatched commands, and a null
     * command, get a generic success response. Only ProductionToolCommand yields a
     * ProductionToolTaskResponse.
     */
    public ISerializableTaskResponse handleAdapterCommandSuccess(ShareableHMIPAccessPoint accessPoint,
                                                                 HMIPTRXCommAdapterResponse hmipResponse) {
        ICommand cmd = getCommand();
        // handle different known commands that might eventually need special handling based on their
        // response
        if (cmd instanceof GetInclusionDataCommand) {
            GetInclusionDataCommand inclCmd = (GetInclusionDataCommand) cmd;
            // just one device will be involved if not broadcasted.
            InclusionHandling.handleGetInclusionDataResponse(accessPoint, inclCmd, hmipResponse, getVertx());
            return new TargetSuccessTaskResponse(getId());
        } else if (cmd instanceof GetConnectionDataCommand) {
            // The command fields supply the access point's SGTIN, nonce and MIC; the connection
            // data supplies the encrypted MIC, WSK and OTK values.
            ConnectionData conData = (ConnectionData) hmipResponse.getResponsedata();
            GetConnectionDataCommand cmdCon = (GetConnectionDataCommand) cmd;

            InclusionKeyServerRequestDTO ikreq =
                    new InclusionKeyServerRequestDTO(accessPoint.getID(), ByteArrayUtils.getBytes(cmdCon.getAccessPointSgtin()),
                            cmdCon.getAccessPointNonce(), cmdCon.getAccessPointMIC(), conData.getApEncMic(), conData.getApEncWsk(),
                            conData.getOtkEncMic(), conData.getAcOtk(), conData.getAcNonce(), 0,
                            1);
            // The request is fired without awaiting the key server's reply, so the task succeeds
            // as soon as the request is sent.
            getVertx().eventBus().request("keyserver.out.hmip.router", ikreq.toJson());
            return new TargetSuccessTaskResponse(getId());
        } else if (cmd instanceof AccessPointCoprocessorGetDutyCycleCommand) {
            // Casting to float unboxes the payload, so a null payload fails here with a
            // NullPointerException.
            float response = (float) hmipResponse.getResponsedata();
            // update duty cycle state and send notification (using vertx helper class)
            VertxNotificationUtil.setAndNotifyAggregatedAccessPointDutyCycleValue(getVertx(), response, accessPoint);

            // also set device channel status for SysVar device channel status handler
            Map<String, Object> channelInfo = new HashMap<>();
            channelInfo.put("DUTY_CYCLE_LEVEL", response);
            // The access point ID is passed as both the access point and the device, with channel
            // 0, so the level shows up as a status of the access point's own device.
            VertxNotificationUtil.tryToSetDeviceChannelStatusAndNotify(getVertx(), accessPoint.getID(), accessPoint.getID(), 0,
                    channelInfo);
            return new TargetSuccessTaskResponse(getId());
        } else if (cmd instanceof AccessPointCoprocessorGetCarrierSenseCommand) {
            float response = (float) hmipResponse.getResponsedata();
            // update carrier sense state and send notification
            accessPoint.setCarrierSense(response);
            // publish delivers to every consumer registered on backend.notification.hmip, unlike
            // the point-to-point request used for the key server.
            AccessPointCarrierSenseNotificationDTO dto = new AccessPointCarrierSenseNotificationDTO(accessPoint.getID(), "event", -1,
                    BackendNotificationType.CARRIER_SENSE_EVENT, response);
            getVertx().eventBus()
                    .publish("backend.notification.hmip", dto.toJson());

            // also set device channel status for SysVar device channel status handler
            Map<String, Object> channelInfo = new HashMap<>();
            channelInfo.put("CARRIER_SENSE_LEVEL", response);
            VertxNotificationUtil.tryToSetDeviceChannelStatusAndNotify(getVertx(), accessPoint.getID(), accessPoint.getID(), 0,
                    channelInfo);
            return new TargetSuccessTaskResponse(getId());
        } else if (cmd instanceof AccessPointCoprocessorGetDefaultIpCommand) {
            Integer response = (Integer) hmipResponse.getResponsedata();
            if (logger.isDebugEnabled()) {
                // %06X zero-pads to at least six hex digits, e.g. 43981 logs as 0x00ABCD; the
                // guard skips formatting unless debug is enabled.
                logger.debug(String.format("Default IP received: 0x%06X", response));
            }
            AccessPointDefaultIpNotificationDTO dto = new AccessPointDefaultIpNotificationDTO(accessPoint.getID(), "event", -1,
                    BackendNotificationType.DEFAULT_IP_EVENT, response);
            getVertx().eventBus().publish("backend.notification.hmip", dto.toJson());
            return new TargetSuccessTaskResponse(getId());
        } else if (cmd instanceof AddLinkPartnerCommand) {
            if (logger.isDebugEnabled()) {
                // notify, for debugging only
                AddLinkPartnerCommand addLinkPartnerCommand = (AddLinkPartnerCommand) cmd;

                // The device is looked up by the hex string of the command's IP address; this
                // lookup only happens when debug logging is on.
                IDevice deviceInAccessPointMap =
                        accessPoint.getDevice(ByteArrayUtils.getHexString(addLinkPartnerCommand.getIpAddress()));
                logger.debug("AP {}: Inclusion {}: Step 4.2 Add Link Partner Response", accessPoint.getID(),
                        deviceInAccessPointMap.getID());
            }

            return new TargetSuccessTaskResponse(getId());
        } else if (cmd instanceof ProductionToolCommand) {
            // The raw response bytes travel in the task response and are turned into the key
            // generation notification by evaluateTaskResponse above.
            return new ProductionToolTaskResponse(getId(), (byte[]) hmipResponse.getResponsedata());
        } else if (cmd instanceof GetRoutingInformationCommand) {
            RoutingInformation ri = (RoutingInformation) hmipResponse.getResponsedata();

            // Device and next hop addresses are converted to hex strings; the distance is copied
            // as is.
            DeviceRoutingInformationResponse response =
                    new DeviceRoutingInformationResponse(accessPoint.getID(),
                            ByteArrayUtils.getHexString(((GetRoutingInformationCommand) cmd).getDeviceAddress()),
                            ByteArrayUtils.getHexString(ri.getNextHopAddress()), ri.getDistance());

            if (logger.isDebugEnabled()) {
                logger.debug("AP {}: Next HOP of {} is {} with distance {}", accessPoint.getID(),
                        response.getDeviceAddress(),
                        response.nextHopAddress, response.getDistance());
            }
            // JsonObject.mapFrom serializes the response object through Jackson, so the event
            // carries its bean properties as JSON fields.
            getVertx().eventBus().publish("/rfd/device/routing/information", JsonObject.mapFrom(response));
            return new TargetSuccessTaskResponse(getId());
        } else if (cmd instanceof AccessPointGetAdapterMicCommand) {
            HmIPAdapterMic response = (HmIPAdapterMic) hmipResponse.getResponsedata();

            // A Vert.x local map is shared by all verticles in the same Vert.x instance, so other
            // components can read the stored MIC and nonce.
            LocalMap<String, AccessPointExchangeMetaData> accessPointExchangeMetadatas =
                    getVertx().sharedData().getLocalMap("server.hmip.core.access.point.exchange.metadata");
            AccessPointExchangeMetaData metaData = new AccessPointExchangeMetaData();
            metaData.setMic(response.getMic());
            metaData.setNonce(response.getNonce());
            // Keyed by access point ID, so each new reply replaces the previous MIC and nonce for
            // that access point.
            accessPointExchangeMetadatas.put(accessPoint.getID(), metaData);
            return new TargetSuccessTaskResponse(getId());
        } else if (cmd == null) {
            logger.trace("AP {}: no command to handle", accessPoint.getID());
        }

        // Reached by commands with no special handling, and by the null command case.
        return new TargetSuccessTaskResponse(getId());
    }
}
