/*
 * Handles link subcommands for devices reached through a HomeMatic IP access point: creating and
 * removing links between two device channels or between a channel and the central device, reading
 * and writing link configuration, and sending unconditional switch frames. Each handler that
 * changes a link follows the same order. It first updates the channel's in-memory link partner
 * list and that partner's LinkState, then refreshes the device's pending-configuration flag and
 * publishes a config-pending notification. It then sends a persistence command, and only after
 * that queues a transaction for devices that are reachable. Replies go back as backend
 * notifications such as INVALID_CHANNEL, RESPONSE_NAK or TRANSMISSION_PENDING. Custom link
 * configuration values go through persistence first and are loaded back in a reply callback before
 * anything is sent to the device.
 */
package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.hmipcommand.internal.TargetInterfaceType;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.backend.WrongAccessPointException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicStartLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.handler.GetConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.SendLinkPendingConfigurationResponseHandler;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelLinksNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Relies on the inherited vertx field and the inherited sendBackendResponseObject,
 * sendPersistenceCommandObject and createBackendNotificationMessage helpers. The only field
 * declared here is the static logger, so each handler works entirely on the device, channel and
 * access point objects passed in by the caller.
 */
public class LinkSubcommandHandler extends AbstractSubcommandHandler {

    /**
     * Static and shared by every instance. The trace calls below check isTraceEnabled first, so
     * the String.format work is done only when trace output is on.
     */
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LinkSubcommandHandler.class);

    /**
     * Constructor
     *
     * @param vertx Vertx instance
     */
    public LinkSubcommandHandler(Vertx vertx) {
        // Hands vertx to the base class. The handlers below use it for config-pending
        // notifications, event bus requests and transaction queuing.
        super(vertx);
    }

    /**
     * Creates a link between two device channels on both devices
     *
     * @param callerID
     * @param requestID
     * @param accessPoint
     * @param firstDevice
     * @param firstDeviceChannelIndex
     * @param secondDevice
     * @param secondDeviceChannelIndex
     * @throws DeviceNotFoundException
     * @throws InvalidParameterLengthException
     * @throws WrongAccessPointException
     */
    public void handleCreateLinkCommand(final String callerID, final int requestID, ShareableHMIPAccessPoint accessPoint, IDevice firstDevice, int firstDeviceChannelIndex, IDevice secondDevice, int secondDeviceChannelIndex) throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {
        // Both channels are resolved before validation. invalidLinkConstellation decides whether
        // the pair may be linked at all and sends INVALID_CHANNEL itself, so this method only has
        // to return when it reports true, before any state has been touched.
        IChannel firstDeviceChannel = firstDevice.getChannel(firstDeviceChannelIndex);
        IChannel secondDeviceChannel = secondDevice.getChannel(secondDeviceChannelIndex);

        if (invalidLinkConstellation(callerID, requestID, accessPoint, firstDeviceChannel, secondDeviceChannel)) {
            // INVALID_CHANNEL has already been sent
            return;
        }

        // Each side stores the other as its partner: the first channel gets a partner naming the
        // second device, channel and address, and the second channel gets the reverse. An existing
        // equal partner is only traced here; the new partner is still added further down.
        LinkPartner firstLinkPartner = new LinkPartner(secondDevice.getID(), secondDeviceChannelIndex, secondDevice.getAddress());
        if (firstDeviceChannel.getLinkPartners().contains(firstLinkPartner)) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("The link that should be created already exist in the object model: %s:%d -> %s:%d",
                        firstDevice.getID(), firstDeviceChannelIndex, secondDevice.getID(), secondDeviceChannelIndex));
            }
        }

        LinkPartner secondLinkPartner = new LinkPartner(firstDevice.getID(), firstDeviceChannelIndex, firstDevice.getAddress());
        if (secondDeviceChannel.getLinkPartners().contains(secondLinkPartner)) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("The link that should be created already exist in the object model: %s:%d -> %s:%d",
                        secondDevice.getID(), secondDeviceChannelIndex, firstDevice.getID(), firstDeviceChannelIndex));
            }
        }

        // Create Local
        firstLinkPartner.setState(LinkState.TO_BE_ADDED);
        // The state is set before the partner enters the list, so the entry already carries
        // TO_BE_ADDED when updateLinkConfigPending runs and the config-pending notification is
        // built.
        firstDeviceChannel.addLinkPartner(firstLinkPartner);
        firstDevice.updateLinkConfigPending();
        VertxNotificationUtil.createAndSendConfigPending(vertx, firstDevice);
        // Persistence receives one ADD_DEVICE_LINK record per direction. This one is keyed from
        // the first device and channel to the second; the mirror record is sent after the second
        // channel has been updated.
        PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, firstDevice.getID(), firstDeviceChannelIndex, secondDevice.getID(), secondDeviceChannelIndex);
        sendPersistenceCommandObject(commandDTO.toJson());

        // TODO check if we shall set the link pending on the second channel as well?
        // or can we skip this if we don't have a linked HM device
        secondLinkPartner.setState(LinkState.TO_BE_ADDED);
        // The second channel is always updated too, mirroring the first with the device roles
        // swapped, whether or not the second device is reachable.
        secondDeviceChannel.addLinkPartner(secondLinkPartner);
        secondDevice.updateLinkConfigPending();

        VertxNotificationUtil.createAndSendConfigPending(vertx, secondDevice);

        // Local Link Persistence
        commandDTO = new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, secondDevice.getID(), secondDeviceChannelIndex, firstDevice.getID(), firstDeviceChannelIndex);
        sendPersistenceCommandObject(commandDTO.toJson());

        // Transactions are queued only for reachable devices and carry the partner's current
        // state, TO_BE_ADDED here. An unreachable side keeps its pending entry in the model and in
        // persistence.
        if (firstDevice.isReachable()) {
            // Build and queue create link transaction on the first device
            HmipTransaction transaction = TransactionTaskFactory.createCreateLinkTransaction(accessPoint, firstDevice, firstDeviceChannelIndex, secondDevice, secondDeviceChannelIndex, callerID, requestID, firstLinkPartner.getState(), false, false);
            TransactionManagement.queueTransaction(vertx, transaction);
        }

        if (secondDevice.isReachable()) {
            // Build and queue create link transaction on second device
            HmipTransaction transaction = TransactionTaskFactory.createCreateLinkTransaction(accessPoint, secondDevice, secondDeviceChannelIndex, firstDevice, firstDeviceChannelIndex, callerID, requestID, secondLinkPartner.getState(), false, false);
            TransactionManagement.queueTransaction(vertx, transaction);
        }

        // TRANSMISSION_PENDING is reported only when neither side could be queued. Example: first
        // reachable and second unreachable queues one transaction and sends no reply from this
        // method.
        if (!firstDevice.isReachable() && !secondDevice.isReachable()) {
            sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING));
        }
    }

    /**
     * Checks for invalid link constellation and sends INVALID_CHANNEL.
     * A link is invalid if both channels have the same link role or if they share no link type.
     *
     * @param callerID
     * @param requestID
     * @param accessPoint
     * @param firstDeviceChannel
     * @param secondDeviceChannel
     * @return {@code true} if the passed channels do not match to the rules for link creation so an INVALID_CHANNEL was sent, {@code false} otherwise
     */
    private boolean invalidLinkConstellation(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IChannel firstDeviceChannel, IChannel secondDeviceChannel) {
        // Rule one: the two channel types must have different link roles, such as one SENDER and
        // one RECEIVER. Two channels with the same role are rejected at once with INVALID_CHANNEL,
        // and the link-type check is skipped.
        if (firstDeviceChannel.getChannelDescription().getChannelTypeDescription().getLinkRole() == secondDeviceChannel.getChannelDescription().getChannelTypeDescription().getLinkRole()) {
            sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, BackendNotificationType.INVALID_CHANNEL));
            return true;
        }

        // Rule two: the two channel type descriptions must share at least one LinkType, compared
        // with equals. If either list is empty, no match can be found and the pair is rejected.
        boolean linkTypeMatches = false;
        for (LinkType firstLinktype : firstDeviceChannel.getChannelDescription().getChannelTypeDescription().getLinkTypes()) {
            for (LinkType secondLinktype : secondDeviceChannel.getChannelDescription().getChannelTypeDescription().getLinkTypes()) {
                if (secondLinktype.equals(firstLinktype)) {
                    linkTypeMatches = true;
                    // Ends the inner loop only. The check after it ends the outer loop, so the
                    // scan stops at the first common type found.
                    break;
                }
            }
            if (linkTypeMatches)
                break;
        }
        if (!linkTypeMatches) {
            sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, BackendNotificationType.INVALID_CHANNEL));
            return true;
        }

        // Reached only when the roles differ and a common link type exists. No message has been
        // sent in this case, and the caller continues with link creation.
        return false;
    }

    /**
     * Creates a link with a configuration on the first device and optionally the link on the second device
     *
     * @param callerID
     * @param requestID
     * @param accessPoint
     * @param firstDevice
     * @param firstDeviceChannelIndex
     * @param secondDevice
     * @param secondDeviceChannelIndex
     * @param parameters
     * @param createOnSecond
     * @throws ParameterNotFoundException
     * @throws DeviceNotFoundException
     * @throws WrongAccessPointException
     * @throws InvalidParameterLengthException
     */
    public void handleCreateLinkWithConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IDevice firstDevice, int firstDeviceChannelIndex, IDevice secondDevice, int secondDeviceChannelIndex, Map<String, Object> parameters, boolean createOnSecond)
            throws ParameterNotFoundException, DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {
        // Validation is the same as in handleCreateLinkCommand. However, the first device always
        // receives the link here, while the second is changed only when createOnSecond is true.
        IChannel firstDeviceChannel = firstDevice.getChannel(firstDeviceChannelIndex);
        IChannel secondDeviceChannel = secondDevice.getChannel(secondDeviceChannelIndex);

        if (invalidLinkConstellation(callerID, requestID, accessPoint, firstDeviceChannel, secondDeviceChannel)) {
            // INVALID_CHANNEL has already been sent
            return;
        }

        LinkPartner firstLinkPartner = new LinkPartner(secondDevice.getID(), secondDeviceChannelIndex, secondDevice.getAddress());
        if (firstDeviceChannel.getLinkPartners().contains(firstLinkPartner)) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("The link that should be created already exist in the object model: %s:%d -> %s:%d",
                        firstDevice.getID(), firstDeviceChannelIndex, secondDevice.getID(), secondDeviceChannelIndex));
            }
        }


        // Check whether the parameters are the default values
        // If they are, the link is created without a configuration
        boolean defaultParameter = true;
        // Parameter names are looked up in the first channel type's link configuration
        // description, and each supplied value is compared against that parameter's default value.
        ConfigurationDescription linkConfigurationDescription = firstDeviceChannel.getChannelDescription().getChannelTypeDescription().getLinkConfigurationDescription();
        ConfigurationParameter parameter;
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            parameter = linkConfigurationDescription.getParameter(entry.getKey());
            // A null value counts as a default and is skipped before the parameter is used. An
            // empty map, or a map holding only nulls, therefore keeps defaultParameter true and
            // takes the plain create path.
            if (entry.getValue() == null) {
                // NULL == default value
                // TODO check if we can use NULL for the default value and if we should introduce a static IS_DEFAULT variable or use the isDefault()-method
                continue;
            }

            // equals fails across boxed types, so numbers get a second check on doubleValue.
            // Example: an Integer 5 against a Double default 5.0 is unequal by equals, but 5.0 ==
            // 5.0, so it still counts as default. A differing value where either side is not a
            // Number ends the scan as non-default.
            if (!entry.getValue().equals(parameter.getDefaultValue())) {
                // Default value check failed
                if (entry.getValue() instanceof Number && parameter.getDefaultValue() instanceof Number) {
                    // Number <=> number comparison
                    Number newValue = (Number) entry.getValue();
                    Number defaultValue = (Number) parameter.getDefaultValue();
                    // The first differing value is enough: the loop breaks and the remaining
                    // entries are not checked.
                    if (newValue.doubleValue() != defaultValue.doubleValue()) {
                        defaultParameter = false;
                        break;
                    }
                } else {
                    // Different/no default value check failed
                    defaultParameter = false;
                    break;
                }
            }
        }

        // Check whether the channel type needs a create link transaction
        boolean needCreatLink = isChannelTypeNeedingCreateLink(firstDeviceChannel);

        // State selection worked through: all defaults gives TO_BE_ADDED. Non-default values where
        // the channel type needs a create-link transaction give TO_BE_ADDED_AND_CONFIGURED.
        // Non-default values otherwise give TO_BE_CONFIGURED.
        if (defaultParameter) {
            firstLinkPartner.setState(LinkState.TO_BE_ADDED);
        } else {
            if (needCreatLink) {
                firstLinkPartner.setState(LinkState.TO_BE_ADDED_AND_CONFIGURED);
            } else {
                firstLinkPartner.setState(LinkState.TO_BE_CONFIGURED);
            }
        }

        // The partner is added and the device's pending flag refreshed for all three states,
        // before any persistence command or transaction, so the notification already shows the
        // pending link.
        firstDeviceChannel.addLinkPartner(firstLinkPartner);
        firstDevice.updateLinkConfigPending();
        VertxNotificationUtil.createAndSendConfigPending(vertx, firstDevice);


        // With default values this follows the plain create path: an ADD_DEVICE_LINK record and,
        // if the device is reachable, a create-link transaction carrying TO_BE_ADDED.
        if (defaultParameter) {
            PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, firstDevice.getID(), firstDeviceChannelIndex, secondDevice.getID(), secondDeviceChannelIndex);
            sendPersistenceCommandObject(commandDTO.toJson());

            if (firstDevice.isReachable()) {
                HmipTransaction transaction = TransactionTaskFactory.createCreateLinkTransaction(accessPoint, firstDevice, firstDeviceChannelIndex, secondDevice, secondDeviceChannelIndex, callerID, requestID, firstLinkPartner.getState(), false, false);
                TransactionManagement.queueTransaction(vertx, transaction);
            }
        } else {
            // With custom values, the link and its parameter map are persisted first. The reply
            // callback then reloads the pending link and passes the result to
            // SendLinkPendingConfigurationResponseHandler. The callback does not inspect the
            // event, so it runs the same way whether the store succeeded or failed.
            final PersistenceDeviceLinkValuesCommandDTO createWithConfigcommandDTO = new PersistenceDeviceLinkValuesCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK_WITH_CONFIG, firstDevice.getID(), firstDeviceChannelIndex, secondDevice.getID(), secondDeviceChannelIndex, parameters);
            sendPersistenceCommandObject(createWithConfigcommandDTO.toJson(), new Handler<AsyncResult<Message<JsonObject>>>() {
                @Override
                public void handle(AsyncResult<Message<JsonObject>> event) {
                    // Reachability is checked when the persistence reply arrives, not when this
                    // method ran. An unreachable device gets no load request and no reply from
                    // this callback.
                    if (firstDevice.isReachable()) {
                        PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK, firstDevice.getID(), firstDeviceChannelIndex, secondDevice.getID(), secondDeviceChannelIndex);
                        sendPersistenceCommandObject(commandDTO.toJson(), new SendLinkPendingConfigurationResponseHandler(vertx, firstDevice, firstLinkPartner, firstDeviceChannelIndex, accessPoint, callerID, requestID));
                    }
                }
            });

            // The create-link transaction is queued as well only when the channel type needs one.
            // It is queued immediately and does not wait for the persistence reply handled above.
            if (firstDevice.isReachable() && needCreatLink) {
                HmipTransaction transaction = TransactionTaskFactory.createCreateLinkTransaction(accessPoint, firstDevice, firstDeviceChannelIndex, secondDevice, secondDeviceChannelIndex, callerID, requestID, firstLinkPartner.getState(), false, true);
                TransactionManagement.queueTransaction(vertx, transaction);
            }
        }
        // The reverse side gets a plain TO_BE_ADDED link without configuration values, built the
        // same way as in handleCreateLinkCommand.
        if (createOnSecond) {
            LinkPartner secondLinkPartner = new LinkPartner(firstDevice.getID(), firstDeviceChannelIndex, firstDevice.getAddress());
            if (secondDeviceChannel.getLinkPartners().contains(secondLinkPartner)) {
                if (logger.isTraceEnabled()) {
                    logger.trace(String.format("The link that should be created already exist in the object model: %s:%d -> %s:%d",
                            secondDevice.getID(), secondDeviceChannelIndex, firstDevice.getID(), firstDeviceChannelIndex));
                }
            }
            secondLinkPartner.setState(LinkState.TO_BE_ADDED);
            secondDeviceChannel.addLinkPartner(secondLinkPartner);
            secondDevice.updateLinkConfigPending();

            VertxNotificationUtil.createAndSendConfigPending(vertx, secondDevice);
            PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, secondDevice.getID(), secondDeviceChannelIndex, firstDevice.getID(), firstDeviceChannelIndex);
            sendPersistenceCommandObject(commandDTO.toJson());

            if (secondDevice.isReachable()) {
                HmipTransaction transaction = TransactionTaskFactory.createCreateLinkTransaction(accessPoint, secondDevice, secondDeviceChannelIndex, firstDevice, firstDeviceChannelIndex, callerID, requestID, secondLinkPartner.getState(), false, false);
                TransactionManagement.queueTransaction(vertx, transaction);
            }
        }

        // Example: first device unreachable and createOnSecond false gives TRANSMISSION_PENDING.
        // First device unreachable, createOnSecond true and second device reachable gives no reply
        // here, because a transaction was queued for the second device.
        if (!firstDevice.isReachable() && (!createOnSecond || !secondDevice.isReachable())) {
            sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING));
        }
    }

    /**
     * Marks the link between two device channels for removal on both devices
     *
     * @param callerID
     * @param requestID
     * @param accessPoint
     * @param firstDevice
     * @param firstDeviceChannelIndex
     * @param secondDevice
     * @param secondDeviceChannelIndex
     * @throws DeviceNotFoundException
     * @throws InvalidParameterLengthException
     * @throws WrongAccessPointException
     */
    public void handleRemoveLinkCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IDevice firstDevice, int firstDeviceChannelIndex, IDevice secondDevice, int secondDeviceChannelIndex)
            throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {
        // Removal does no role or link-type validation. It works on whatever matching partners are
        // present in either channel.
        IChannel firstDeviceChannel = firstDevice.getChannel(firstDeviceChannelIndex);
        IChannel secondDeviceChannel = secondDevice.getChannel(secondDeviceChannelIndex);

        // The probe partners are built exactly as on creation. They serve both the trace check and
        // the indexOf lookup that finds the stored entry.
        LinkPartner firstLinkPartner = new LinkPartner(secondDevice.getID(), secondDeviceChannelIndex, secondDevice.getAddress());
        if (!firstDeviceChannel.getLinkPartners().contains(firstLinkPartner)) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("The link that should be removed does not exist in the object model: %s:%d -> %s:%d",
                        firstDevice.getID(), firstDeviceChannelIndex, secondDevice.getID(), secondDeviceChannelIndex));
            }
        }

        LinkPartner secondLinkPartner = new LinkPartner(firstDevice.getID(), firstDeviceChannelIndex, firstDevice.getAddress());
        if (!secondDeviceChannel.getLinkPartners().contains(secondLinkPartner)) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("The link that should be removed does not exist in the object model: %s:%d -> %s:%d",
                        secondDevice.getID(), secondDeviceChannelIndex, firstDevice.getID(), firstDeviceChannelIndex));
            }
        }

        // Set the link pending for removal
        // Removing locally will be done on the update link config call
        int index = firstDeviceChannel.getLinkPartners().indexOf(firstLinkPartner);
        // linkFound records whether either channel held the partner, and transactionQueued whether
        // any remove transaction went out. Together they choose the reply at the end.
        boolean linkFound = false;
        boolean transactionQueued = false;
        if (index != -1) {
            linkFound = true;
            firstLinkPartner.setState(LinkState.TO_BE_REMOVED);
            // The matched entry is replaced by the new partner object carrying TO_BE_REMOVED
            // rather than deleted, so the list keeps its size and every other index stays valid.
            firstDeviceChannel.getLinkPartners().set(index, firstLinkPartner);
            firstDevice.updateLinkConfigPending();
            VertxNotificationUtil.createAndSendConfigPending(vertx, firstDevice);
            // Removal is persisted by saving the whole device record, not through a per-link
            // command as creation uses.
            PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, firstDevice.getID());
            sendPersistenceCommandObject(commandDTO.toJson());

            // A device marked TO_BE_EXCLUDED gets no remove transaction even when reachable, and
            // only that case is logged. An unreachable device that is not being excluded is
            // skipped without a log entry and left pending.
            if (firstDevice.isReachable() && (firstDevice.getInclusionState() != InclusionState.TO_BE_EXCLUDED)) {
                HmipTransaction transaction = TransactionTaskFactory.createRemoveLinkTransaction(accessPoint, firstDevice, firstDeviceChannelIndex, firstLinkPartner, callerID, requestID, false);
                TransactionManagement.queueTransaction(vertx, transaction);
                transactionQueued = true;
            } else if (firstDevice.getInclusionState() == InclusionState.TO_BE_EXCLUDED) {
                logger.debug("AP {}: Device {} skip creating of remove link transaction, it should be excluded", accessPoint.getID(), firstDevice.getID());
            }
        }
        // The second side is handled independently. It is marked even when the first channel had
        // no matching entry, and the reverse also holds.
        index = secondDeviceChannel.getLinkPartners().indexOf(secondLinkPartner);
        if (index != -1) {
            linkFound = true;
            // Remove link from second device, if it exists
            secondLinkPartner.setState(LinkState.TO_BE_REMOVED);
            secondDeviceChannel.getLinkPartners().set(index, secondLinkPartner);
            secondDevice.updateLinkConfigPending();
            VertxNotificationUtil.createAndSendConfigPending(vertx, secondDevice);
            PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, secondDevice.getID());
            sendPersistenceCommandObject(commandDTO.toJson());

            if (secondDevice.isReachable() && (secondDevice.getInclusionState() != InclusionState.TO_BE_EXCLUDED)) {
                HmipTransaction transaction = TransactionTaskFactory.createRemoveLinkTransaction(accessPoint, secondDevice, secondDeviceChannelIndex, secondLinkPartner, callerID, requestID, false);
                TransactionManagement.queueTransaction(vertx, transaction);
                transactionQueued = true;
            } else if (secondDevice.getInclusionState() == InclusionState.TO_BE_EXCLUDED) {
                logger.debug("AP {}: Device {} skip creating of remove link transaction, it should be excluded", accessPoint.getID(), secondDevice.getID());
            }

        }
        // Reply rules: neither side found gives RESPONSE_NAK. Found but nothing queued, because
        // the device is unreachable or being excluded, gives TRANSMISSION_PENDING. Any queued
        // transaction means no reply is sent from this method.
        if (!linkFound) {
            sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_NAK));
        } else if (!transactionQueued) {
            sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING));
        }
    }

    /**
     * Creates a link between a device channel and the central device
     *
     * @param callerID
     * @param requestID
     * @param accessPoint
     * @param firstDevice
     * @param firstDeviceChannelIndex
     * @param secondDeviceChannelIndex
     * @throws DeviceNotFoundException
     * @throws WrongAccessPointException
     * @throws InvalidParameterLengthException
     */
    public void handleCreateCentralDeviceLinkCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IDevice firstDevice, int firstDeviceChannelIndex, int secondDeviceChannelIndex)
            throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {
        // Central links skip the link-type check and only require the channel role to be SENDER or
        // RECEIVER. Any other role returns INVALID_CHANNEL before the model is touched.
        IChannel firstDeviceChannel = firstDevice.getChannel(firstDeviceChannelIndex);
        if ((firstDeviceChannel.getChannelDescription().getChannelTypeDescription().getLinkRole() != LinkRole.SENDER) &&
                (firstDeviceChannel.getChannelDescription().getChannelTypeDescription().getLinkRole() != LinkRole.RECEIVER)) {
            sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, BackendNotificationType.INVALID_CHANNEL));
            return;
        }

        // No IDevice object is used for the central side, so the partner is built from the fixed
        // ID CENTRAL_DEVICE, the requested central channel index and the access point's address.
        // The same triple is used for lookups in the central remove and set-config handlers.
        LinkPartner firstLinkPartner = new LinkPartner("CENTRAL_DEVICE", secondDeviceChannelIndex, accessPoint.getAddress());
        if (firstDeviceChannel.getLinkPartners().contains(firstLinkPartner)) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("The link that should be created already exist in the object model: %s:%d -> %s:%d",
                        firstDevice.getID(), firstDeviceChannelIndex, "CENTRAL_DEVICE", secondDeviceChannelIndex));
            }
        }


        // Create Local link
        firstLinkPartner.setState(LinkState.TO_BE_ADDED);
        // Only the device's own channel is updated and persisted; no mirror record is written for
        // the central side.
        firstDeviceChannel.addLinkPartner(firstLinkPartner);
        firstDevice.updateLinkConfigPending();
        VertxNotificationUtil.createAndSendConfigPending(vertx, firstDevice);
        PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, firstDevice.getID(), firstDeviceChannelIndex, "CENTRAL_DEVICE", secondDeviceChannelIndex);
        sendPersistenceCommandObject(commandDTO.toJson());


        // Exactly one outcome here: either a transaction is queued or TRANSMISSION_PENDING is
        // sent.
        if (firstDevice.isReachable()) {
            // Build and queue transaction to create a link with the central device on the first device
            HmipTransaction transaction = TransactionTaskFactory.createCreateCentralDeviceLinkTransaction(accessPoint, firstDevice, firstDeviceChannelIndex, secondDeviceChannelIndex, callerID, requestID, firstLinkPartner.getState(), false);
            TransactionManagement.queueTransaction(vertx, transaction);
        } else {
            sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING));
        }
    }

    /**
     * Marks the link between a device channel and the central device for removal
     *
     * @param callerID
     * @param requestID
     * @param accessPoint
     * @param firstDevice
     * @param firstDeviceChannelIndex
     * @param centralDeviceChannelIndex
     * @throws DeviceNotFoundException
     * @throws WrongAccessPointException
     * @throws InvalidParameterLengthException
     */
    public void handleRemoveCentralDeviceLinkCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IDevice firstDevice, int firstDeviceChannelIndex, int centralDeviceChannelIndex)
            throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {
        // Mirrors one side of handleRemoveLinkCommand, with the partner identified by
        // CENTRAL_DEVICE and the access point's address.
        IChannel firstDeviceChannel = firstDevice.getChannel(firstDeviceChannelIndex);

        LinkPartner firstLinkPartner = new LinkPartner("CENTRAL_DEVICE", centralDeviceChannelIndex, accessPoint.getAddress());
        if (!firstDeviceChannel.getLinkPartners().contains(firstLinkPartner)) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("The link that should be removed does not exist in the object model: %s:%d -> %s:%d",
                        firstDevice.getID(), firstDeviceChannelIndex, "CENTRAL_DEVICE", centralDeviceChannelIndex));
            }
        }

        // Set the link pending for removal

        // Removing locally will be done on the update link config call

        int index = firstDeviceChannel.getLinkPartners().indexOf(firstLinkPartner);
        // Only an existing entry is marked and persisted. If none matches, RESPONSE_NAK is sent
        // and nothing changes.
        if (index != -1) {
            firstLinkPartner.setState(LinkState.TO_BE_REMOVED);
            firstDeviceChannel.getLinkPartners().set(index, firstLinkPartner);
            firstDevice.updateLinkConfigPending();
            VertxNotificationUtil.createAndSendConfigPending(vertx, firstDevice);
            PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, firstDevice.getID());
            sendPersistenceCommandObject(commandDTO.toJson());

            if (firstDevice.isReachable() && (firstDevice.getInclusionState() != InclusionState.TO_BE_EXCLUDED)) {
                HmipTransaction transaction = TransactionTaskFactory.createRemoveCentralDeviceLinkTransaction(accessPoint, firstDevice, firstDeviceChannelIndex, centralDeviceChannelIndex, callerID, requestID, false);
                TransactionManagement.queueTransaction(vertx, transaction);
            } else {
                // The excluded case and the unreachable case both end in TRANSMISSION_PENDING, but
                // only the excluded case is logged.
                if (firstDevice.getInclusionState() == InclusionState.TO_BE_EXCLUDED) {
                    logger.debug("AP {}: Device {} skip creating of remove link transaction, it should be excluded", accessPoint.getID(), firstDevice.getID());
                }
                sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING));
            }
        } else {
            sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_NAK));
        }
    }

    /**
     * @param callerID
     * @param requestID
     * @param accessPoint
     * @param device
     * @param channelIndex
     */
    public void handleGetLinksCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex) {
        // Answers from the in-memory model only, without contacting the device. Every partner is
        // listed whatever its LinkState, so entries still TO_BE_ADDED or TO_BE_REMOVED are
        // included. Each DTO carries only the partner ID and channel index.
        IChannel channel = device.getChannel(channelIndex);

        ArrayList<LinkPartnerDTO> links = new ArrayList<LinkPartnerDTO>();
        for (LinkPartner link : channel.getLinkPartners()) {
            links.add(new LinkPartnerDTO(link.getLinkPartnerID(), link.getChannelIndex()));
        }
        DeviceChannelLinksNotificationDTO notification = new DeviceChannelLinksNotificationDTO(accessPoint.getID(), device.getID(), channelIndex, callerID, requestID, BackendNotificationType.RESPONSE_LINK_LIST, links);
        sendBackendResponseObject(notification.toJson());
    }

    /**
     * @param callerID
     * @param requestID
     * @param accessPoint
     * @param device
     * @param channelIndex
     * @throws DeviceNotFoundException
     * @throws WrongAccessPointException
     */
    public void handleAskLinksCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex)
            throws DeviceNotFoundException, WrongAccessPointException {
        // Asks the device itself instead of the model. The request transaction starts at link
        // index 0, and no reply is sent from this method.
        byte startIndex = 0;

        // Send via Transaction
        HmipTransaction transaction = TransactionTaskFactory.createRequestLinksTransaction(accessPoint, device, channelIndex, callerID, requestID, startIndex);
        TransactionManagement.queueTransaction(vertx, transaction);
    }

    /**
     * @param callerID
     * @param requestID
     * @param accessPoint
     * @param device
     * @param channelIndex
     * @param linkPartnerDevice
     * @param linkPartnerChannelIndex
     * @param parameters
     * @throws ParameterNotFoundException
     * @throws ConversionException
     * @throws DeviceNotFoundException
     * @throws WrongAccessPointException
     */
    public void handleSetLinkConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, final IDevice device, final int channelIndex, IDevice linkPartnerDevice, int linkPartnerChannelIndex, Map<String, Object> parameters)
            throws ParameterNotFoundException, ConversionException, DeviceNotFoundException, WrongAccessPointException {
        // The partner is looked up by device ID, channel index and address. An unknown link is
        // only logged at debug level, and the caller gets no reply from this method.
        IChannel channel = device.getChannel(channelIndex);

        int index = channel.getLinkPartners().indexOf(new LinkPartner(linkPartnerDevice.getID(), linkPartnerChannelIndex, linkPartnerDevice.getAddress()));
        if (index != -1) {
            handleSetLinkConfigCommandForLinkPartnerIndex(callerID, requestID, accessPoint, device, channelIndex, linkPartnerDevice.getID(), linkPartnerChannelIndex, parameters, channel, index);
        } else {
            logger.debug("AP {}: Unknown link from {}:{} to {}:{}", accessPoint.getID(), device.getID(), channelIndex, linkPartnerDevice.getID(), linkPartnerChannelIndex);
        }
    }

    /**
     * Sets the link configuration for a link to the central device
     *
     * @param callerID
     * @param requestID
     * @param accessPoint
     * @param device
     * @param channelIndex
     * @param linkPartnerChannelIndex
     * @param parameters
     * @throws ParameterNotFoundException
     * @throws ConversionException
     * @throws DeviceNotFoundException
     * @throws WrongAccessPointException
     */
    public void handleSetCentralLinkConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, final IDevice device, final int channelIndex, final int linkPartnerChannelIndex, Map<String, Object> parameters)
            throws ParameterNotFoundException, ConversionException, DeviceNotFoundException, WrongAccessPointException {
        IChannel channel = device.getChannel(channelIndex);

        // Same lookup as handleSetLinkConfigCommand, but with the CENTRAL_DEVICE partner built
        // from the access point's address.
        int index = channel.getLinkPartners().indexOf(new LinkPartner("CENTRAL_DEVICE", linkPartnerChannelIndex, accessPoint.getAddress()));
        if (index != -1) {
            handleSetLinkConfigCommandForLinkPartnerIndex(callerID, requestID, accessPoint, device, channelIndex, "CENTRAL_DEVICE", linkPartnerChannelIndex, parameters, channel, index);
        } else {
            logger.debug("AP {}: Unknown link from {}:{} to {}:{}", accessPoint.getID(), device.getID(), channelIndex, "CENTRAL_DEVICE", linkPartnerChannelIndex);
        }
    }

    /**
     * @param callerID
     * @param requestID
     * @param accessPoint
     * @param device
     * @param channelIndex
     * @param linkPartnerDeviceId
     * @param linkPartnerChannelIndex
     * @param parameters
     * @param channel
     * @param index
     */
    public void handleSetLinkConfigCommandForLinkPartnerIndex(String callerID, int requestID, final ShareableHMIPAccessPoint accessPoint, final IDevice device, final int channelIndex, String linkPartnerDeviceId, final int linkPartnerChannelIndex, Map<String, Object> parameters, IChannel channel, int index) {
        // Works on the entry already stored in the list, so its current state decides the new one.
        // TO_BE_ADDED becomes TO_BE_ADDED_AND_CONFIGURED, keeping the pending add; any other state
        // becomes TO_BE_CONFIGURED. The index must come from a lookup on this same channel's list,
        // as both callers do.
        final LinkPartner linkPartner = channel.getLinkPartners().get(index);

        if (linkPartner.getState() == LinkState.TO_BE_ADDED) {
            linkPartner.setState(LinkState.TO_BE_ADDED_AND_CONFIGURED);
        } else {
            linkPartner.setState(LinkState.TO_BE_CONFIGURED);
        }
        // Writes the same object back at its own index. The state change above was already made on
        // that shared entry.
        channel.getLinkPartners().set(index, linkPartner);
        device.updateLinkConfigPending();
        VertxNotificationUtil.createAndSendConfigPending(vertx, device);

        // Values are first stored as the pending link configuration. The device is written only
        // after persistence replies, using the configuration loaded back from persistence.
        PersistenceDeviceLinkValuesCommandDTO commandDTO = new PersistenceDeviceLinkValuesCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK, device.getID(), channelIndex, linkPartnerDeviceId, linkPartnerChannelIndex, parameters);
        sendPersistenceCommandObject(commandDTO.toJson(), new Handler<AsyncResult<Message<JsonObject>>>() {
            @Override
            public void handle(AsyncResult<Message<JsonObject>> event) {
                // Reachability is checked when the reply arrives. An unreachable device gets
                // TRANSMISSION_PENDING, and the pending values stay in persistence.
                if (device.isReachable()) {
                    PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK, device.getID(), channelIndex, linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex());
                    sendPersistenceCommandObject(commandDTO.toJson(), new SendLinkPendingConfigurationResponseHandler(vertx, device, linkPartner, channelIndex, accessPoint, callerID, requestID));
                } else {
                    sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING));
                }
            }
        });
    }

    /**
     * @param callerID
     * @param requestID
     * @param accessPoint
     * @param device
     * @param channelIndex
     * @param linkPartnerDeviceID
     * @param linkPartnerChannelIndex
     */
    public void handleGetLinkConfigCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint, final IDevice device, final int channelIndex, final String linkPartnerDeviceID, final int linkPartnerChannelIndex) {
        // Reads the stored link configuration from persistence, not from the device. The answer
        // goes to GetConfigurationResponseHandler together with the access point ID, device ID,
        // channel index and caller identifiers.
        PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_LINK, device.getID(), channelIndex, linkPartnerDeviceID, linkPartnerChannelIndex);
        GetConfigurationResponseHandler responseHandler = new GetConfigurationResponseHandler(this.vertx, accessPoint.getID(), device.getID(), channelIndex, callerID, requestID);
        sendPersistenceCommandObject(commandDTO.toJson(), responseHandler);
    }


    /**
     * @param callerID
     * @param requestID
     * @param accessPoint
     * @param device
     * @param channelIndex
     * @param linkPartnerDeviceID
     * @param linkPartnerChannelIndex
     */
    public void handleAskLinkConfigCommand(String callerID, int requestID, final ShareableHMIPAccessPoint accessPoint, final IDevice device, final int channelIndex, final String linkPartnerDeviceID, final int linkPartnerChannelIndex) {
        // Reading the configuration from the device is delegated to the transaction subsystem at
        // event bus address transaction.subsystem, as a START_LINKCONFIG dynamic command. No reply
        // handler is attached here.
        TransactionSubsystemDynamicStartLinkCommandDTO commandDTO = new TransactionSubsystemDynamicStartLinkCommandDTO(accessPoint.getID(), device.getID(), TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG, callerID, requestID, channelIndex, linkPartnerDeviceID, linkPartnerChannelIndex);
        this.vertx.eventBus().request("transaction.subsystem",
                commandDTO.toJson());
    }

    /**
     * Sends the unconditional switch event to a single device
     *
     * @param callerId
     * @param requestId
     * @param accessPoint
     * @param device
     * @param channelIndex
     * @param isLongPress
     */
    public void handleSendUnconditionalSwitchCommand(final String callerId, final int requestId, final ShareableHMIPAccessPoint accessPoint, final IDevice device,
                                                     final int channelIndex, final boolean isLongPress) {
        // The frame is addressed directly to this device and uses the device's own listener mode
        // for delivery. It is queued as an application command transaction for that single device
        // ID.
        byte[] deviceAddress = ByteArrayUtils.getBytes(device.getAddress());

        SendFrameCommand command = new SendFrameCommand(
                HomeMaticIPFrameFactory.createUnconditionalSwitchCommand(
                        ByteArrayUtils.getBytes(accessPoint.getAddress()),
                        deviceAddress,
                        false,
                        accessPoint.getApplicationSequenceNumber(),
                        (byte) channelIndex,
                        isLongPress,
                        accessPoint.getApplicationSequenceNumber(),
                        true),
                device.getListenerMode());
        HmipTransaction transaction = TransactionTaskFactory
                .createApplicationCommandTransaction(accessPoint, device.getID(), callerId, requestId, command, device.getListenerMode());

        TransactionManagement.queueTransaction(vertx, transaction);
    }


    /**
     * Sends the unconditional switch event to a list of devices. The event counter is a field in the request and is used
     * by all devices in the list
     */
    public void handleSendUnconditionalSwitchMultiDeviceCommand(final String callerId,
                                                                final int requestId,
                                                                final ShareableHMIPAccessPoint accessPoint,
                                                                List<IDevice> devices,
                                                                int channelIndex,
                                                                int eventCounter,
                                                                boolean isLongPress) {

        // Use the AP's sequence counter
        byte applicationSequenceCounter = accessPoint.getApplicationSequenceNumber();

        // The broadcast is only sent when more than a single target is involved
        if (devices.size() > 1) {

            // Collects every target ID, so each broadcast transaction below is associated with all
            // the devices at once.
            List<String> deviceIds = new ArrayList<>();

            // setup an interesting default. The method naming and enum is missleading, so we turn around
            // the three different values and check for the most inclusive.
            ListenerMode listenerMode = ListenerMode.PERMANENT_LISTENER;
            // The most inclusive listener mode wins. Any TRIPLE_BURST device sets TRIPLE_BURST,
            // and a SINGLE_BURST device can only raise PERMANENT. Example: PERMANENT, SINGLE,
            // TRIPLE gives TRIPLE; TRIPLE then SINGLE stays TRIPLE; SINGLE then PERMANENT gives
            // SINGLE.
            for (IDevice device : devices) {
                deviceIds.add(device.getID());
                if (ListenerMode.TRIPLE_BURST_LISTENER.equals(device.getListenerMode())) {
                    listenerMode = ListenerMode.TRIPLE_BURST_LISTENER;
                } else if (ListenerMode.SINGLE_BURST_LISTENER.equals(device.getListenerMode()) && !ListenerMode.TRIPLE_BURST_LISTENER.equals(listenerMode)) {
                    listenerMode = ListenerMode.SINGLE_BURST_LISTENER;
                }
            }

            // Delegate first the complete event with the F address to react immediately and
            // just once in case of an existing backbone interface here.
            // If the backbone does not exist I have to send the commands once per device even in the
            // other mode
            byte[] allDevicesAddress = ByteArrayUtils.getBytes("F00001");

            // If the lan-routing service is running the receiving devices will listen to the Backbone
            // interface. Because of that we should send to the backbone interface as well.
            boolean lanRoutingEnabled = ServiceProperties.getBool("Lan.Routing.Enabled", false);
            // The backbone copy is sent only when the service property Lan.Routing.Enabled is
            // true, which defaults to false. It always uses PERMANENT_LISTENER and the BACKBONE
            // interface, whatever mode was chosen above.
            if (lanRoutingEnabled) {
                // The event counter is cut to its low byte: 300 & 0xFF gives 44, while 255 stays
                // 255. The broadcast frames pass false as the last frame argument, whereas the
                // per-device frames below pass true.
                SendFrameCommand backBoneCommand = new SendFrameCommand(
                        HomeMaticIPFrameFactory.createUnconditionalSwitchCommand(
                                ByteArrayUtils.getBytes(accessPoint.getAddress()),
                                allDevicesAddress,
                                false,
                                applicationSequenceCounter,
                                (byte) channelIndex,
                                isLongPress,
                                (byte) (eventCounter & 0xFF),
                                false),
                        ListenerMode.PERMANENT_LISTENER, false, TargetInterfaceType.BACKBONE);

                // The backbone transaction is tied to all collected device IDs rather than to a
                // single device.
                HmipTransaction allDevsBackboneTransaction = TransactionTaskFactory.
                        createApplicationCommandTransaction(accessPoint, deviceIds, callerId, requestId, backBoneCommand, ListenerMode.PERMANENT_LISTENER);
                TransactionManagement.queueTransaction(vertx, allDevsBackboneTransaction);
            }

            // Now for the wireless adapter for the all devices broadcast
            SendFrameCommand command = new SendFrameCommand(
                    HomeMaticIPFrameFactory.createUnconditionalSwitchCommand(
                            ByteArrayUtils.getBytes(accessPoint.getAddress()),
                            allDevicesAddress,
                            false,
                            applicationSequenceCounter,
                            (byte) channelIndex,
                            isLongPress,
                            (byte) (eventCounter & 0xFF),
                            false),
                    listenerMode, false, TargetInterfaceType.ADAPTER);
            // The adapter broadcast uses the chosen listener mode and is limited to a single
            // attempt. Addressed frames for each device follow regardless.
            command.setAdapterAttempts(1);
            HmipTransaction allDevsTransaction = TransactionTaskFactory.
                    createApplicationCommandTransaction(accessPoint, deviceIds, callerId, requestId, command, listenerMode);
            TransactionManagement.queueTransaction(vertx, allDevsTransaction);
        }

        // Every device also gets its own addressed frame, whether or not a broadcast was queued.
        // With one device this is the only frame, and an empty list queues nothing and sends no
        // reply. All frames share applicationSequenceCounter, which was read once from the access
        // point before any frame was built.
        for (IDevice device : devices) {
            byte[] deviceAddress = ByteArrayUtils.getBytes(device.getAddress());
            SendFrameCommand command = new SendFrameCommand(
                    HomeMaticIPFrameFactory.createUnconditionalSwitchCommand(
                            ByteArrayUtils.getBytes(accessPoint.getAddress()),
                            deviceAddress,
                            false,
                            applicationSequenceCounter,
                            (byte) channelIndex,
                            isLongPress,
                            (byte) (eventCounter & 0xFF),
                            true),
                    device.getListenerMode());
            HmipTransaction transaction = TransactionTaskFactory.
                    createApplicationCommandTransaction(accessPoint, device.getID(), callerId, requestId, command, device.getListenerMode());
            TransactionManagement.queueTransaction(vertx, transaction);
        }

    }
}
