/*
 * Translates generic writer-worker commands into calls on a HomeMatic IP TRX communication adapter
 * for one access point. Each overridden hook gets the access point, its adapter, a command and a
 * task id. It narrows the adapter and command to their TRX-specific types and passes the command's
 * fields to one adapter call, tagged with the access point ID and the task id. An exception from
 * that call, or a command whose adapter lacks TRX support in the hooks that check for it, ends in
 * abortTransaction for that access point and task. getInclusionData can instead hand the request
 * back to the superclass, depending on the key server mode property and the request type.
 */
package de.eq3.cbcs.server.core.internal;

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
import de.eq3.cbcs.hmipcommand.RemoveLinkPartnerCommand;
import de.eq3.cbcs.hmipcommand.SendFrameOnOtauIntervalCommand;
import de.eq3.cbcs.hmipcommand.SendInclusionAcceptWithLocalKey;
import de.eq3.cbcs.hmipcommand.SetIPAddressCommand;
import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IHmIPTRXCommAdapter;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.BackboneInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.IInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.NetworkManagementFrameType;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.HMIPAbstractWriterWorker;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.nio.ByteBuffer;

/**
 * This class represents a worker verticle for a specific access point using the
 * HMIP TRX access point interface.
 */
public class HMIPTRXWriterWorker extends HMIPAbstractWriterWorker {
    /**
     * Static, so one logger serves every worker instance; all failure paths below log only at
     * debug level before aborting.
     */
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPTRXWriterWorker.class);

    /**
     * A command that is not an AddLinkPartnerCommand matches neither branch, so the method returns
     * without calling the adapter or aborting.
     */
    @Override
    protected void addLinkPartner(final ShareableHMIPAccessPoint accessPoint,
            final ICommunicationAdapter hmipAdapter, final ICommand command, final int taskId) {
        if ((command instanceof AddLinkPartnerCommand) && (hmipAdapter instanceof HomeMaticIPTRXCommAdapter)) {
            HomeMaticIPTRXCommAdapter adapter = (HomeMaticIPTRXCommAdapter) hmipAdapter;
            AddLinkPartnerCommand addLinkPartner = (AddLinkPartnerCommand) command;

            // The device is looked up by the hex string of the partner's IP address; an unknown
            // address aborts the task before the adapter is touched.
            IDevice device = accessPoint.getDevice(ByteArrayUtils.getHexString(addLinkPartner.getIpAddress()));
            if (device == null) {
                logger.debug("AP {}: Could not add Link Partner, device not known", accessPoint.getID());
                abortTransaction(accessPoint.getID(), taskId);
            } else {
                // The guard skips building the two hex strings when debug logging is off.
                if (logger.isDebugEnabled()) {
                    logger.debug("AP {}: Inclusion {}: Step 4.1 Add Link Partner {} (Router {})",
                            accessPoint.getID(), device.getID(), ByteArrayUtils.getHexString(addLinkPartner.getIpAddress()), ByteArrayUtils.getHexString(addLinkPartner.getRouterAddress()));
                }

                try {
                    // Both the partner and router addresses are taken as the first three bytes
                    // (offset 0, length 3) of their arrays and read into ints, the form the
                    // adapter's addLinkPartner takes.
                    adapter.addLinkPartner(ByteArrayUtils.readInt(addLinkPartner.getIpAddress(), 0, 3),
                            addLinkPartner.getOperationMode(), ByteArrayUtils
                                    .readInt(addLinkPartner.getRouterAddress(), 0, 3), accessPoint.getID(), taskId);
                } catch (Exception e) {
                    logger.debug("AP " + accessPoint.getID() + " : Could not add link partner", e);
                    abortTransaction(accessPoint.getID(), taskId);
                }
            }
        } else if ((command instanceof AddLinkPartnerCommand)) {
            logger.debug("AP {} : Abort add link partner not supported by adapter", accessPoint.getID());
            abortTransaction(accessPoint.getID(), taskId);
        }
    }

    /**
     * Follows the same pattern as addLinkPartner but does no device lookup; only the first three
     * bytes of the IP address are sent.
     */
    @Override
    protected void removeLinkPartner(final ShareableHMIPAccessPoint accessPoint,
            final ICommunicationAdapter hmipAdapter, final ICommand command, final int taskId) {
        if (command instanceof RemoveLinkPartnerCommand && hmipAdapter instanceof HomeMaticIPTRXCommAdapter) {
            HomeMaticIPTRXCommAdapter adapter = (HomeMaticIPTRXCommAdapter) hmipAdapter;
            RemoveLinkPartnerCommand removeLinkPartner = (RemoveLinkPartnerCommand) command;

            try {
                adapter.removeLinkPartner(ByteArrayUtils.readInt(removeLinkPartner.getIpAddress(), 0, 3),
                        accessPoint.getID(), taskId);
            } catch (Exception e) {
                logger.debug("AP " + accessPoint.getID() + ": Could not remove link partner", e);
                abortTransaction(accessPoint.getID(), taskId);
            }
        } else if (command instanceof RemoveLinkPartnerCommand) {
            logger.debug("AP {} : Abort remove link partner not supported by adapter", accessPoint.getID());
            abortTransaction(accessPoint.getID(), taskId);
        }
    }

    /**
     * The IP address from the command is handed to setDefaultIP unchanged; any adapter exception
     * aborts the task.
     */
    @Override
    protected void setAddress(final ShareableHMIPAccessPoint accessPoint,
            final ICommunicationAdapter hmipAdapter, final ICommand command, final int taskId) {
        if (command instanceof SetIPAddressCommand && hmipAdapter instanceof HomeMaticIPTRXCommAdapter) {
            HomeMaticIPTRXCommAdapter adapter = (HomeMaticIPTRXCommAdapter) hmipAdapter;
            SetIPAddressCommand setAddressCommand = (SetIPAddressCommand) command;

            try {
                adapter.setDefaultIP(setAddressCommand.getIPAddress(), accessPoint.getID(), taskId);
            } catch (Exception e) {
                logger.debug("AP " + accessPoint.getID() + ": Could not set ip address", e);
                abortTransaction(accessPoint.getID(), taskId);
            }

        } else if (command instanceof SetIPAddressCommand) {
            logger.debug("AP {} : Abort set address not supported by adapter", accessPoint.getID());
            abortTransaction(accessPoint.getID(), taskId);
        }
    }

    @Override
    protected void getInclusionData(final ShareableHMIPAccessPoint accessPoint,
            final ICommunicationAdapter hmipAdapter, final ICommand command, final int taskId) {
        // The cast comes before any type check, so callers must pass a GetInclusionDataCommand;
        // any other command raises ClassCastException here.
        GetInclusionDataCommand inclusionDataRequest = (GetInclusionDataCommand) command;

        IInclusionRequestFrame inclusionRequest = inclusionDataRequest.getInclusionRequest();
        // A missing inclusion request aborts the task at once, because every branch below reads
        // SGTIN, nonce and OTK from it.
        if (inclusionRequest == null) {
            logger.debug("No inclusion request given, abort transaction");
            abortTransaction(accessPoint.getID(), taskId);
            return;
        }

        // KeyServer.Mode defaults to "KEYSERVER"; the comparison with "LOCAL" is exact and
        // case-sensitive, so only that value sends every request to the superclass.
        String keyServerMode = ServiceProperties.get("KeyServer.Mode", "KEYSERVER");
        boolean oldKeyServer = InclusionHandling.isPostProductiveKeyExchangeVersion(inclusionRequest);
        // Handled here only when the mode is not LOCAL, the request is not a post-productive key
        // exchange version, and at least one of these holds: the frame is not a device inclusion
        // request, the key mode is VIA_DEVICE_MASTER_KEY, or the access point is the LAN routing
        // version. For example, in KEYSERVER mode, a device inclusion request with another key
        // mode on an access point without LAN routing goes to super.getInclusionData.
        if (!keyServerMode.equals("LOCAL") && !oldKeyServer && (inclusionDataRequest.getInclusionRequest().getFrameType() != HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_REQUEST
                || inclusionDataRequest.getInclusionKeyMode().equals(InclusionKeyMode.VIA_DEVICE_MASTER_KEY)
                || accessPoint.isLanRoutingVersion())) {
            if (command instanceof GetInclusionDataCommand) {
                try {
                    IHmIPTRXCommAdapter adapter = (IHmIPTRXCommAdapter) hmipAdapter;
                    // Byte 0 receives the accept frame type in the inclusion and backbone cases,
                    // and byte 1 the inclusion key mode value. The device inclusion case never
                    // passes this array.
                    byte[] authenticationData = new byte[2];
                    authenticationData[1] = inclusionDataRequest.getInclusionKeyMode().getValue();

                    // In every case the overload that takes the local key is chosen exactly when
                    // isLocalKeyAcceptDataRequested is true.
                    switch (inclusionDataRequest.getInclusionRequest().getFrameType()) {
                        case HMIP_NM_DEVICE_INCLUSION_REQUEST:
                            if (inclusionDataRequest.isLocalKeyAcceptDataRequested()) {
                                adapter.getInclusionData(inclusionRequest.getSGTIN(), inclusionRequest.getNonce(),
                                        inclusionRequest.getJoiningDeviceOTK(), inclusionDataRequest.getLocalKey(),
                                        accessPoint.getID(), taskId);
                            } else {
                                adapter.getInclusionData(inclusionRequest.getSGTIN(), inclusionRequest.getNonce(),
                                        inclusionRequest.getJoiningDeviceOTK(), accessPoint.getID(), taskId);
                            }
                            break;
                        case HMIP_NM_INCLUSION_REQUEST:
                            authenticationData[0] = NetworkManagementFrameType.INCLUSION_ACCEPT.getValue();
                            if (inclusionDataRequest.isLocalKeyAcceptDataRequested()) {
                                // The sequence number is encoded into 4 bytes before it is passed
                                // along with the new device address.
                                adapter.getInclusionAcceptData(inclusionRequest.getSGTIN(), inclusionRequest.getNonce(),
                                        inclusionRequest.getJoiningDeviceOTK(), authenticationData, inclusionDataRequest.getNewDeviceAddress(),
                                        ByteArrayUtils.getBytes(inclusionDataRequest.getSequenceNumber(), 4),
                                        inclusionDataRequest.getLocalKey(), accessPoint.getID(), taskId);
                            } else {
                                adapter.getInclusionAcceptData(inclusionRequest.getSGTIN(), inclusionRequest.getNonce(),
                                        inclusionRequest.getJoiningDeviceOTK(), authenticationData, inclusionDataRequest.getNewDeviceAddress(),
                                        ByteArrayUtils.getBytes(inclusionDataRequest.getSequenceNumber(), 4), accessPoint.getID(), taskId);
                            }
                            break;
                        case HMIP_NM_BACKBONE_INCLUSION_REQUEST:
                            authenticationData[0] = NetworkManagementFrameType.BACKBONE_INCLUSION_ACCEPT.getValue();
                            // The cast depends on the frame type: a frame reported as a backbone
                            // inclusion request must be a BackboneInclusionRequestFrame, or the
                            // ClassCastException is caught below and aborts the task.
                            byte requestedInclusionData = ((BackboneInclusionRequestFrame) inclusionRequest)
                                    .getRequestedInclusionData();

                            // Note: requestedInclusionData decides which additional inclusion data is needed.
                            ByteBuffer byteBuffer = ByteBuffer.allocate(50);
                            // If bit 0 is set then the Stack Device Address and Sequence Number is needed also.
                            if ((requestedInclusionData & 0x01) != 0) {
                                byteBuffer.put(inclusionDataRequest.getNewDeviceAddress());
                                byteBuffer.put(ByteArrayUtils.getBytes(inclusionDataRequest.getSequenceNumber(), 4));
                            }
                            // If bit 1 is set then the Backbone Stack Device Address and Backbone Sequence Number is
                            // needed also.
                            if ((requestedInclusionData & 0x02) != 0) {
                                byteBuffer.put(inclusionDataRequest.getNewBackboneDeviceAddress());
                                byteBuffer
                                        .put(ByteArrayUtils.getBytes(inclusionDataRequest.getBackboneSequenceNumber(), 8));
                            }

                            // The raw requestedInclusionData byte is passed to the adapter as
                            // well, alongside the extracted bytes.
                            byte[] additionalInclusionData = ByteArrayUtils.getUsedData(byteBuffer);

                            if (inclusionDataRequest.isLocalKeyAcceptDataRequested()) {
                                adapter.getBackboneInclusionAcceptData(inclusionRequest.getSGTIN(),
                                        inclusionRequest.getNonce(), inclusionRequest.getJoiningDeviceOTK(),
                                        authenticationData, requestedInclusionData, additionalInclusionData,
                                        inclusionDataRequest.getLocalKey(), accessPoint.getID(), taskId);
                            } else {
                                adapter.getBackboneInclusionAcceptData(inclusionRequest.getSGTIN(),
                                        inclusionRequest.getNonce(), inclusionRequest.getJoiningDeviceOTK(),
                                        authenticationData, requestedInclusionData, additionalInclusionData,
                                        accessPoint.getID(), taskId);
                            }
                            break;
                        // Any other frame type sends nothing and does not abort, so the task stays
                        // open.
                        default:
                            break;
                    }
                } catch (Exception e) {
                    logger.debug("AP " + accessPoint.getID() + ": Could not request key server data", e);
                    abortTransaction(accessPoint.getID(), taskId);
                }
            }
        } else {
            // Covers LOCAL mode, post-productive key exchange requests, and device inclusion
            // requests that none of the conditions above claims.
            super.getInclusionData(accessPoint, hmipAdapter, command, taskId);
        }
    }

    @Override
    protected void getConnectionData(final ShareableHMIPAccessPoint accessPoint,
            final ICommunicationAdapter hmipAdapter, final ICommand command, final int taskId) {
        // As in getInclusionData, this cast runs before the instanceof test, so a command of
        // another type throws here rather than falling through silently.
        GetConnectionDataCommand connectionDataRequest = (GetConnectionDataCommand) command;

        if ((command instanceof GetConnectionDataCommand) && (hmipAdapter instanceof HomeMaticIPTRXCommAdapter)) {
            try {
                HomeMaticIPTRXCommAdapter adapter = (HomeMaticIPTRXCommAdapter) hmipAdapter;
                // The access point's nonce and WebSocket key from the command are forwarded as
                // they are; the exception message reuses the key server wording.
                adapter.getConnectionData(connectionDataRequest.getAccessPointNonce(), connectionDataRequest.getAccessPointWebSocketKey(), accessPoint.getID(), taskId);

            } catch (Exception e) {
                logger.debug("AP " + accessPoint.getID() + ": Could not request key server data", e);
                abortTransaction(accessPoint.getID(), taskId);
            }
        } else if (command instanceof GetConnectionDataCommand) {
            logger.debug("AP {} : Abort get connection data not supported by adapter", accessPoint.getID());
            abortTransaction(accessPoint.getID(), taskId);
        }
    }

    /**
     * Neither the command nor the adapter type is checked. The adapter must implement
     * IHmIPTRXCommAdapter, and that cast sits outside the try, so a mismatch is not routed through
     * abortTransaction.
     */
    @Override
    protected void exececuteCommadapterFactoryResetCommand(final ShareableHMIPAccessPoint accessPoint,
            final ICommunicationAdapter hmipAdapter,
            final ICommand command, final int taskId) {
        IHmIPTRXCommAdapter adapter = (IHmIPTRXCommAdapter) hmipAdapter;

        try {
            adapter.factoryReset(accessPoint.getID(), taskId);
        } catch (Exception e) {
            logger.debug("AP " + accessPoint.getID() + ": Factory reset failed.", e);
            abortTransaction(accessPoint.getID(), taskId);
        }
    }

    @Override
    protected void exececuteCommadapterGetDutyCycleCommand(final ShareableHMIPAccessPoint accessPoint,
            final ICommunicationAdapter hmipAdapter,
            final ICommand command, final int taskId) {
        // Needs both a duty cycle command and a concrete HomeMaticIPTRXCommAdapter; a matching
        // command on another adapter aborts, and any other command is ignored.
        if ((command instanceof AccessPointCoprocessorGetDutyCycleCommand)
                && (hmipAdapter instanceof HomeMaticIPTRXCommAdapter)) {
            HomeMaticIPTRXCommAdapter adapter = (HomeMaticIPTRXCommAdapter) hmipAdapter;

            try {
                adapter.getDutyCycle(accessPoint.getID(), taskId);
            } catch (Exception e) {
                logger.debug("AP " + accessPoint.getID() + ": Get Duty Cycle failed.", e);
                abortTransaction(accessPoint.getID(), taskId);
            }

        } else if ((command instanceof AccessPointCoprocessorGetDutyCycleCommand)) {
            logger.debug("AP {} : Abort get duty cycle not supported by adapter", accessPoint.getID());
            abortTransaction(accessPoint.getID(), taskId);
        }

    }

    @Override
    protected void exececuteCommadapterGetCarrierSenseCommand(final ShareableHMIPAccessPoint accessPoint,
            final ICommunicationAdapter hmipAdapter, final ICommand command, final int taskId) {
        // Follows the same two-branch check as the duty cycle hook, with getCarrierSense as the
        // only adapter call.
        if ((command instanceof AccessPointCoprocessorGetCarrierSenseCommand)
                && (hmipAdapter instanceof HomeMaticIPTRXCommAdapter)) {
            HomeMaticIPTRXCommAdapter adapter = (HomeMaticIPTRXCommAdapter) hmipAdapter;

            try {
                adapter.getCarrierSense(accessPoint.getID(), taskId);
            } catch (Exception e) {
                logger.debug("AP " + accessPoint.getID() + ": Get Carrier Sense failed.", e);
                abortTransaction(accessPoint.getID(), taskId);
            }

        } else if ((command instanceof AccessPointCoprocessorGetCarrierSenseCommand)) {
            logger.debug("AP {} : Abort get carrier sense not supported by adapter", accessPoint.getID());
            abortTransaction(accessPoint.getID(), taskId);
        }

    }

    @Override
    protected void exececuteCommadapterGetDefaultIpCommand(final ShareableHMIPAccessPoint accessPoint,
            final ICommunicationAdapter hmipAdapter, final ICommand command, final int taskId) {

        // Follows the same pattern again; the request carries only the access point ID and task
        // id.
        if ((command instanceof AccessPointCoprocessorGetDefaultIpCommand)
                && (hmipAdapter instanceof HomeMaticIPTRXCommAdapter)) {
            HomeMaticIPTRXCommAdapter adapter = (HomeMaticIPTRXCommAdapter) hmipAdapter;

            try {
                adapter.getDefaultIP(accessPoint.getID(), taskId);
            } catch (Exception e) {
                logger.debug("AP " + accessPoint.getID() + ": Get Default IP failed.", e);
                abortTransaction(accessPoint.getID(), taskId);
            }

        } else if ((command instanceof AccessPointCoprocessorGetDefaultIpCommand)) {
            logger.debug("AP {} : Abort get default ip not supported by adapter", accessPoint.getID());
            abortTransaction(accessPoint.getID(), taskId);
        }
    }

    @Override
    protected void sendProtocolFrameOnOtauInterval(final ShareableHMIPAccessPoint accessPoint,
            final ICommunicationAdapter hmipAdapter,
            final ICommand command, final int taskId) {
        // The adapter cast is outside the try, so the adapter must implement IHmIPTRXCommAdapter.
        // A wrong command type is caught below and aborts.
        IHmIPTRXCommAdapter adapter = (IHmIPTRXCommAdapter) hmipAdapter;

        try {
            SendFrameOnOtauIntervalCommand sendFrame = (SendFrameOnOtauIntervalCommand) command;

            // Sent modes map as follows: SINGLE_BURST_LISTENER and
            // CYCLIC_AND_SINGLE_BURST_LISTENER map to Burst, and both triple variants map to
            // TrippleBurst. Every other mode, including plain cyclic ones, falls to Normal.
            BurstMode burstMode = BurstMode.Normal;
            switch (sendFrame.getSentMode()) {
            case SINGLE_BURST_LISTENER:
            case CYCLIC_AND_SINGLE_BURST_LISTENER:
                burstMode = BurstMode.Burst;
                break;

            case TRIPLE_BURST_LISTENER:
            case CYCLIC_AND_TRIPLE_BURST_LISTENER:
                burstMode = BurstMode.TrippleBurst;
                break;

            default:
                burstMode = BurstMode.Normal;
            }

            // The start-new-interval flag and the frame bytes come straight from the command; only
            // the burst mode is derived.
            adapter.sendOnOtauInterval(sendFrame.isStartNewOtauInterval(), sendFrame.getData(), burstMode,
                    accessPoint.getID(), taskId);
        } catch (Exception e) {
            logger.debug("AP " + accessPoint.getID() + ": Send protocol frame on OTAU interval failed.", e);
            abortTransaction(accessPoint.getID(), taskId);
        }
    }

    @Override
    protected void cancelOtauInterval(final ShareableHMIPAccessPoint accessPoint,
            final ICommunicationAdapter hmipAdapter,
            final ICommand command, final int taskId) {
        // The command is not read at all; the adapter cancels the interval for this access point
        // and task.
        IHmIPTRXCommAdapter adapter = (IHmIPTRXCommAdapter) hmipAdapter;

        try {
            adapter.cancelOtauInterval(accessPoint.getID(), taskId);
        } catch (Exception e) {
            logger.debug("AP " + accessPoint.getID() + ": Cancel OTAU interval failed.", e);
            abortTransaction(accessPoint.getID(), taskId);
        }
    }

    @Override
    protected void sendInclusionAcceptWithLocalKey(final ShareableHMIPAccessPoint accessPoint,
            final ICommunicationAdapter hmipAdapter,
            final SendInclusionAcceptWithLocalKey command, final int taskId) {
        // The parameter is already typed SendInclusionAcceptWithLocalKey, so the instanceof test
        // only excludes null. What actually varies is whether the adapter is a
        // HomeMaticIPTRXCommAdapter.
        if (command instanceof SendInclusionAcceptWithLocalKey && (hmipAdapter instanceof HomeMaticIPTRXCommAdapter)) {
            HomeMaticIPTRXCommAdapter adapter = (HomeMaticIPTRXCommAdapter) hmipAdapter;

            try {

                // The IP source in the request header names the joining device, and the reply is
                // addressed to it.
                byte[] ipSourceOfRequest = command.getInclusionRequest().getHeader().getIpSource();

                // Unlike the link partner hooks, these reads use each array's full length instead
                // of a fixed three bytes.
                int destiantionAddress = ByteArrayUtils.readInt(ipSourceOfRequest, 0, ipSourceOfRequest.length);

                int routerAddress = ByteArrayUtils.readInt(command.getInclusionRequest().getHeader().getSource(), 0,
                        command.getInclusionRequest().getHeader().getSource().length);

                // If the header's frame source differs from the IP source, the request arrived
                // through a router. Example: IP source 0x001234 and frame source 0x005678 make
                // routed true, and the frame source is passed as the last argument.
                boolean routed = routerAddress != destiantionAddress;

                int newDeviceAddress = ByteArrayUtils.readInt(command.getNewDeviceAddress(), 0,
                        command.getNewDeviceAddress().length);

                if (routed) {
                    adapter.sendInclusionAcceptWithLocalKey(destiantionAddress, command
                            .getInclusionRequest().getSGTIN(), command.getInclusionRequest()
                            .getNonce(), command.getInclusionRequest().getJoiningDeviceOTK(),
                            command.getLocalKey(), newDeviceAddress, command.getSequenceNumber(),
                            accessPoint.getID(), taskId, command.getInclusionRequest().getHeader().getSource());
                } else {
                    // For a direct request the router argument is null, and the frame goes
                    // straight to destiantionAddress.
                    adapter.sendInclusionAcceptWithLocalKey(destiantionAddress, command
                            .getInclusionRequest().getSGTIN(), command.getInclusionRequest()
                            .getNonce(), command.getInclusionRequest().getJoiningDeviceOTK(),
                            command.getLocalKey(), newDeviceAddress, command.getSequenceNumber(),
                            accessPoint.getID(), taskId, null);
                }

            } catch (Exception e) {
                logger.debug("AP " + accessPoint.getID() + ": Sending inclusion with local key failed.", e);
                abortTransaction(accessPoint.getID(), taskId);
            }
        } else if (command instanceof SendInclusionAcceptWithLocalKey) {
            logger.debug("AP {} : Abort get default ip not supported by adapter", accessPoint.getID());
            abortTransaction(accessPoint.getID(), taskId);
        }
    }

    /**
     * No task id is involved and nothing is caught, so an exception from the cast or the adapter
     * propagates to the caller instead of aborting a transaction.
     */
    @Override
    protected void disconnectAccessPoint(final ShareableHMIPAccessPoint accessPoint,
            final ICommunicationAdapter hmipAdapter,
            final ICommand command) {
        IHmIPTRXCommAdapter adapter = (IHmIPTRXCommAdapter) hmipAdapter;
        adapter.disconnectAccessPoint(accessPoint.getID());
    }

    @Override
    protected void getRoutingInformation(final ShareableHMIPAccessPoint accessPoint,
            final ICommunicationAdapter hmipAdapter,
            final ICommand command, final int taskId) {
        // Any other command type returns without an adapter call or abort. The device address from
        // the command is passed through as it is.
        if (command instanceof GetRoutingInformationCommand) {
            IHmIPTRXCommAdapter adapter = (IHmIPTRXCommAdapter) hmipAdapter;
            try {
                adapter.getRoutingInformation(((GetRoutingInformationCommand) command).getDeviceAddress(), accessPoint.getID(), taskId);
            } catch (Exception e) {
                logger.debug("AP " + accessPoint.getID() + ": get routing information failed.", e);
                abortTransaction(accessPoint.getID(), taskId);
            }
        }
    }

    @Override
    protected void getAdapterMIC(final ShareableHMIPAccessPoint accessPoint,
            final ICommunicationAdapter hmipAdapter,
            final ICommand command, final int taskId) {
        // Handled like getRoutingInformation: only an AccessPointGetAdapterMicCommand reaches the
        // adapter, and only its exceptions lead to abortTransaction.
        if (command instanceof AccessPointGetAdapterMicCommand) {
            IHmIPTRXCommAdapter adapter = (IHmIPTRXCommAdapter) hmipAdapter;
            try {
                adapter.getAdapterMic(accessPoint.getID(), taskId);
            } catch (Exception e) {
                logger.debug("AP " + accessPoint.getID() + ": get adapter MIC failed.", e);
                abortTransaction(accessPoint.getID(), taskId);
            }
        }
    }
}
