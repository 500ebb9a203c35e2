/*
 * Takes encoded adapter commands from the "rf.out.hmip" event bus address, looks up the access
 * point and its communication adapter in the shared local maps, decodes the command and dispatches
 * it by type. It either calls the adapter directly or hands the command to the abstract methods
 * that subclasses implement. One static map gives each adapter a single set of listeners, shared
 * by every worker instance. Those listeners are registered at start, on every
 * ACCESS_POINT_CONNECTED notification and on first use of an adapter. Any failure along the way
 * ends the task's transaction with a RESPONSE_NAK error response.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorFactoryResetCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetCarrierSenseCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDefaultIpCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDutyCycleCommand;
import de.eq3.cbcs.hmipcommand.AccessPointDisconnectCommand;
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
import de.eq3.cbcs.hmipcommand.SetIPAddressCommand;
import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IHmIPTRXCommAdapter;
import de.eq3.cbcs.protocol.hmip.networkmanagement.IInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.internal.HMIPAdapterCarrierSenseEventListener;
import de.eq3.cbcs.server.core.internal.HMIPAdapterDutyCycleEventListener;
import de.eq3.cbcs.server.core.internal.HMIPAdapterOtauResponseListener;
import de.eq3.cbcs.server.core.internal.HMIPAdapterResponseListener;
import de.eq3.cbcs.server.core.internal.InclusionHandling;
import de.eq3.cbcs.server.core.task.targetinterface.ErrorNotificationTaskResponse;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.dto.command.HmipCommandDTOFactory;
import de.eq3.cbcs.server.core.vertx.dto.task.WriterWorkerCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base of the writer worker verticles: takes the adapter commands of the transactions from "rf.out.hmip", hands each
 * to the communication adapter of its access point and lets the adapter's answers flow back to the transactions
 * (the adapter's response listener). Subclasses execute the commands that need the adapter's own interface.
 */
public abstract class HMIPAbstractWriterWorker extends AbstractVerticle implements Handler<Message<JsonObject>> {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPAbstractWriterWorker.class);

	/**
	 * The listeners each adapter reports to (one set per adapter, for all instances of the worker). They are
	 * registered again when the access point (re)connects, as a reinitialization of the adapter removes them.
	 */
	private static final Map<ICommunicationAdapter, AdapterListeners> adapterListeners = Collections
			.synchronizedMap(new WeakHashMap<>());

	/**
	 * Access points keyed by access point ID, in a local map shared by all verticles of the same
	 * Vert.x instance.
	 */
	private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

	/**
	 * Communication adapters keyed by access point ID. handle only runs a command when this map
	 * and accessPointMap both hold an entry for that ID.
	 */
	private LocalMap<String, ICommunicationAdapter> commAdapterMap;

	@Override
	public void start() throws Exception {
		// Both maps are fetched before the consumer is registered, because handle reads them for
		// every message.
		super.start();
		accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		commAdapterMap = vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");
		// Every deployed instance registers its own consumer on the same address. For messages
		// sent point to point, Vert.x hands each message to one of these consumers.
		vertx.eventBus().consumer("rf.out.hmip", this);
		// adapters that are set up (now or later) report to the transactions from then on
		for (String accessPointId : commAdapterMap.keySet()) {
			// Covers only the adapters already present at start. Adapters added later are
			// registered by the notification consumer below or by the check in handle.
			registerAdapterListeners(accessPointId, commAdapterMap.get(accessPointId));
		}
		vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> {
			AccessPointNotificationDTO notification = new AccessPointNotificationDTO();
			notification.init(message.body());
			// Only ACCESS_POINT_CONNECTED with an access point ID whose adapter is already in the
			// map triggers registration; all other notifications are ignored. Registration has to
			// be repeated after a reconnect because reinitializing the adapter drops its
			// listeners.
			if (notification.getNotificationType() == BackendNotificationType.ACCESS_POINT_CONNECTED
					&& notification.getAccessPointId() != null && commAdapterMap.get(notification.getAccessPointId()) != null) {
				registerAdapterListeners(notification.getAccessPointId(), commAdapterMap.get(notification.getAccessPointId()));
			}
		});
		logger.info("SYSTEM: {} Verticle or Worker started", getClass().getSimpleName());
	}

	@Override
	public void handle(Message<JsonObject> message) {
		// The task ID read here is the one that every error response from this worker carries
		// back, so the right transaction is ended.
		WriterWorkerCommandDTO commandDTO = new WriterWorkerCommandDTO(message.body());
		String accessPointId = commandDTO.getAccessPointId();
		int taskId = commandDTO.getTaskId();

		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointId);
		ICommunicationAdapter adapter = commAdapterMap.get(accessPointId);
		// Without both entries there is nothing to send through, so the transaction is ended with
		// a NAK at once.
		if (accessPoint == null || adapter == null) {
			logger.debug("AP {}: Task {}: No access point or adapter to execute the command", accessPointId, taskId);
			abortTransaction(accessPointId, taskId);
			return;
		}
		// Registers an adapter that this map has never seen, for example one that appeared without
		// a connected notification, so its answers can reach the transaction. An adapter already
		// in the map is not registered again here.
		if (!adapterListeners.containsKey(adapter)) {
			registerAdapterListeners(accessPointId, adapter);
		}

		ICommand command;
		try {
			// Any exception while rebuilding the command ends the transaction rather than leaving
			// it without an answer.
			command = HmipCommandDTOFactory.createCommand(commandDTO.getHmipCommandDTO());
		} catch (Exception e) {
			logger.debug("AP " + accessPointId + ": Task " + taskId + ": The command could not be decoded", e);
			abortTransaction(accessPointId, taskId);
			return;
		}
		executeCommand(accessPoint, adapter, command, taskId);
	}

	/**
	 * Lets the adapter of the access point report its answers, the results of the frames it sent on the OTAU interval,
	 * duty cycle and carrier sense to the same listeners
	 * for all instances of the worker; registering them again does not add them twice.
	 */
	private void registerAdapterListeners(String accessPointId, ICommunicationAdapter adapter) {
		// On the synchronized map, computeIfAbsent runs under the map's lock, so concurrent
		// workers create only one listener set per adapter. The duty cycle and carrier sense
		// listeners keep the access point ID of the first registration. The map holds adapters
		// weakly, so an entry disappears once nothing else references its adapter.
		AdapterListeners listeners = adapterListeners.computeIfAbsent(adapter,
				a -> new AdapterListeners(new HMIPAdapterResponseListener(vertx),
						new HMIPAdapterDutyCycleEventListener(vertx, accessPointId),
						new HMIPAdapterCarrierSenseEventListener(vertx, accessPointId), new HMIPAdapterOtauResponseListener(vertx)));
		// Response and OTAU response listeners exist only on the IHmIPTRXCommAdapter interface.
		// Other adapters get only the identify, duty cycle and carrier sense listeners.
		if (adapter instanceof IHmIPTRXCommAdapter) {
			((IHmIPTRXCommAdapter) adapter).addResponseListener(listeners.response);
			((IHmIPTRXCommAdapter) adapter).addOtauResponseListener(listeners.otauResponse);
		}
		adapter.addIdentifyReceivedListener(listeners.response);
		// The stored instance is removed before it is added, so a repeated call re-adds that one
		// instance instead of appending it beside the old one. The carrier sense listener below is
		// handled the same way.
		adapter.removeDutyCycleEventListener(listeners.dutyCycle);
		adapter.addDutyCycleEventListener(listeners.dutyCycle);
		adapter.removeCarrierSenseEventListener(listeners.carrierSense);
		adapter.addCarrierSenseEventListener(listeners.carrierSense);
	}

	/**
	 * Hands the command to the adapter (directly or through the subclass).
	 */
	protected void executeCommand(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter adapter, ICommand command,
			int taskId) {
		// The chain takes the first matching branch. SendFrameOnOtauIntervalCommand is tested
		// ahead of SendFrameCommand, so a command matching both goes to the OTAU interval
		// handling.
		if (command instanceof SendFrameOnOtauIntervalCommand) {
			sendProtocolFrameOnOtauInterval(accessPoint, adapter, command, taskId);
		} else if (command instanceof SendFrameCommand) {
			sendProtocolFrame(accessPoint, adapter, (SendFrameCommand) command, taskId);
		} else if (command instanceof SendInclusionAcceptWithLocalKey) {
			sendInclusionAcceptWithLocalKey(accessPoint, adapter, (SendInclusionAcceptWithLocalKey) command, taskId);
		} else if (command instanceof GetInclusionDataCommand) {
			getInclusionData(accessPoint, adapter, command, taskId);
		} else if (command instanceof AddLinkPartnerCommand) {
			addLinkPartner(accessPoint, adapter, command, taskId);
		} else if (command instanceof RemoveLinkPartnerCommand) {
			removeLinkPartner(accessPoint, adapter, command, taskId);
		} else if (command instanceof SetIPAddressCommand) {
			setAddress(accessPoint, adapter, command, taskId);
		} else if (command instanceof GetConnectionDataCommand) {
			getConnectionData(accessPoint, adapter, command, taskId);
		} else if (command instanceof AccessPointCoprocessorFactoryResetCommand) {
			exececuteCommadapterFactoryResetCommand(accessPoint, adapter, command, taskId);
		} else if (command instanceof AccessPointCoprocessorGetDutyCycleCommand) {
			exececuteCommadapterGetDutyCycleCommand(accessPoint, adapter, command, taskId);
		} else if (command instanceof AccessPointCoprocessorGetCarrierSenseCommand) {
			exececuteCommadapterGetCarrierSenseCommand(accessPoint, adapter, command, taskId);
		} else if (command instanceof AccessPointCoprocessorGetDefaultIpCommand) {
			exececuteCommadapterGetDefaultIpCommand(accessPoint, adapter, command, taskId);
		} else if (command instanceof CancelOtauIntervalCommand) {
			cancelOtauInterval(accessPoint, adapter, command, taskId);
		} else if (command instanceof AccessPointDisconnectCommand) {
			// disconnectAccessPoint is the only dispatched operation that receives no task ID, so
			// it cannot end a transaction through abortTransaction.
			disconnectAccessPoint(accessPoint, adapter, command);
		} else if (command instanceof GetRoutingInformationCommand) {
			getRoutingInformation(accessPoint, adapter, command, taskId);
		} else if (command instanceof AccessPointGetAdapterMicCommand) {
			getAdapterMIC(accessPoint, adapter, command, taskId);
		} else if (command instanceof EmcCommand) {
			executeEmcCommand(accessPoint, adapter, (EmcCommand) command, taskId);
		} else if (command instanceof ProductionToolCommand) {
			executeProductionToolCommand(accessPoint, adapter, (ProductionToolCommand) command, taskId);
		} else {
			// A null command also ends up here, because instanceof is false for null; that is why
			// the class name is read null-safely.
			logger.debug("AP {}: Task {}: Command {} is not supported by the adapter", accessPoint.getID(), taskId,
					command == null ? null : command.getClass().getSimpleName());
			// accessPoint is non-null on the path from handle, which returns early when it is
			// missing.
			abortTransaction(accessPoint.getID(), taskId);
		}
	}

	/**
	 * Sends a protocol frame with the burst that the listener mode of its destination needs.
	 */
	protected void sendProtocolFrame(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter,
			SendFrameCommand command, int taskId) {
		try {
			// The access point ID and task ID go with the frame. If the adapter throws, the
			// transaction is ended here instead of waiting for an answer.
			hmipAdapter.sendProtocolFrame(command.getData(), getBurstMode(command.getSentMode()), accessPoint.getID(), taskId);
		} catch (Exception e) {
			logger.debug("AP " + accessPoint.getID() + ": Send protocol frame failed.", e);
			abortTransaction(accessPoint.getID(), taskId);
		}
	}

	/**
	 * Requests the inclusion data of a joining device from the adapter: the network key encrypted for the device,
	 * which the key server turns into the key of the inclusion accept (see
	 * {@link InclusionHandling#handleGetInclusionDataResponse}).
	 */
	protected void getInclusionData(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter,
			ICommand command, int taskId) {
		GetInclusionDataCommand inclusionDataRequest = (GetInclusionDataCommand) command;
		IInclusionRequestFrame inclusionRequest = inclusionDataRequest.getInclusionRequest();
		// Inclusion data need the IHmIPTRXCommAdapter interface and the frame of the joining
		// device. If either is missing, the task is answered with a NAK.
		if (inclusionRequest == null || !(hmipAdapter instanceof IHmIPTRXCommAdapter)) {
			logger.debug("AP {}: No inclusion request or no adapter for inclusion data, abort transaction", accessPoint.getID());
			abortTransaction(accessPoint.getID(), taskId);
			return;
		}
		IHmIPTRXCommAdapter adapter = (IHmIPTRXCommAdapter) hmipAdapter;
		try {
			// Both variants pass the device's SGTIN, nonce and one-time key; the local key variant
			// also passes the local key the command carries.
			if (inclusionDataRequest.isLocalKeyAcceptDataRequested()) {
				adapter.getInclusionData(inclusionRequest.getSGTIN(), inclusionRequest.getNonce(),
						inclusionRequest.getJoiningDeviceOTK(), inclusionDataRequest.getLocalKey(), accessPoint.getID(), taskId);
			} else {
				adapter.getInclusionData(inclusionRequest.getSGTIN(), inclusionRequest.getNonce(),
						inclusionRequest.getJoiningDeviceOTK(), accessPoint.getID(), taskId);
			}
		} catch (Exception e) {
			logger.debug("AP " + accessPoint.getID() + ": Could not request inclusion data", e);
			abortTransaction(accessPoint.getID(), taskId);
		}
	}

	/**
	 * Lets the adapter's radio execute an EMC test command.
	 */
	protected void executeEmcCommand(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter,
			EmcCommand command, int taskId) {
		// Needs the concrete HomeMaticIPTRXCommAdapter class, a narrower test than the interface
		// check used for inclusion data.
		if (!(hmipAdapter instanceof HomeMaticIPTRXCommAdapter)) {
			logger.debug("AP {} : Abort EMC command not supported by adapter", accessPoint.getID());
			abortTransaction(accessPoint.getID(), taskId);
			return;
		}
		try {
			((HomeMaticIPTRXCommAdapter) hmipAdapter).executeEmcCommand(command.getEmcCommand(),
					command.getEmcCommandData(), accessPoint.getID(), taskId);
		} catch (Exception e) {
			logger.debug("AP " + accessPoint.getID() + ": EMC command failed.", e);
			abortTransaction(accessPoint.getID(), taskId);
		}
	}

	/**
	 * Lets the adapter execute a production tool command; its answer data go back to the transaction.
	 */
	protected void executeProductionToolCommand(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter,
			ProductionToolCommand command, int taskId) {
		// Uses the same concrete class check as the EMC command; any other adapter answers the
		// task with a NAK.
		if (!(hmipAdapter instanceof HomeMaticIPTRXCommAdapter)) {
			logger.debug("AP {} : Abort production tool command not supported by adapter", accessPoint.getID());
			abortTransaction(accessPoint.getID(), taskId);
			return;
		}
		try {
			((HomeMaticIPTRXCommAdapter) hmipAdapter).executeProductionToolCommand(command.getCommandType(),
					command.getCommandData(), accessPoint.getID(), taskId);
		} catch (Exception e) {
			logger.debug("AP " + accessPoint.getID() + ": Production tool command failed.", e);
			abortTransaction(accessPoint.getID(), taskId);
		}
	}

	/**
	 * Ends the transaction of the task: the command could not be executed.
	 */
	protected void abortTransaction(String accessPointId, int taskId) {
		// The error response goes through the normal task response path of the transaction
		// management for this access point, as an answer from the adapter would.
		TransactionManagement.processTaskResponse(vertx, accessPointId,
				new ErrorNotificationTaskResponse(taskId, BackendNotificationType.RESPONSE_NAK));
	}

	/**
	 * @return the burst the adapter has to send with to reach a device of the given listener mode
	 */
	protected static BurstMode getBurstMode(ListenerMode listenerMode) {
		// No listener mode means the destination needs no burst, so a plain send is used.
		if (listenerMode == null) {
			return BurstMode.Normal;
		}
		switch (listenerMode) {
		// Example: a device whose mode is CYCLIC_AND_SINGLE_BURST_LISTENER gets Burst.
		// CYCLIC_AND_TRIPLE_BURST_LISTENER maps to TrippleBurst below.
		case SINGLE_BURST_LISTENER:
		case CYCLIC_AND_SINGLE_BURST_LISTENER:
			return BurstMode.Burst;
		case TRIPLE_BURST_LISTENER:
		case CYCLIC_AND_TRIPLE_BURST_LISTENER:
			return BurstMode.TrippleBurst;
		// Every other listener mode, including any added to the enum later, falls back to a normal
		// send.
		default:
			return BurstMode.Normal;
		}
	}

	/**
	 * executeCommand calls each of these abstract operations with the access point and adapter
	 * that handle found in the shared maps, both non-null on that path.
	 */
	protected abstract void addLinkPartner(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter,
			ICommand command, int taskId);

	protected abstract void removeLinkPartner(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter,
			ICommand command, int taskId);

	protected abstract void setAddress(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter,
			ICommand command, int taskId);

	protected abstract void getConnectionData(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter,
			ICommand command, int taskId);

	protected abstract void exececuteCommadapterFactoryResetCommand(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command, int taskId);

	protected abstract void exececuteCommadapterGetDutyCycleCommand(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command, int taskId);

	protected abstract void exececuteCommadapterGetCarrierSenseCommand(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command, int taskId);

	protected abstract void exececuteCommadapterGetDefaultIpCommand(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command, int taskId);

	protected abstract void sendProtocolFrameOnOtauInterval(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command, int taskId);

	protected abstract void cancelOtauInterval(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter,
			ICommand command, int taskId);

	protected abstract void sendInclusionAcceptWithLocalKey(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, SendInclusionAcceptWithLocalKey command, int taskId);

	protected abstract void disconnectAccessPoint(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter,
			ICommand command);

	protected abstract void getRoutingInformation(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter,
			ICommand command, int taskId);

	protected abstract void getAdapterMIC(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter,
			ICommand command, int taskId);

	/** The listeners of one adapter. */
	private static final class AdapterListeners {

		/**
		 * All four listeners are created once per adapter and kept final. Each later registration
		 * reuses the same instances, which is what lets the remove calls in
		 * registerAdapterListeners match the ones added before.
		 */
		private final HMIPAdapterResponseListener response;

		private final HMIPAdapterDutyCycleEventListener dutyCycle;

		private final HMIPAdapterCarrierSenseEventListener carrierSense;

		private final HMIPAdapterOtauResponseListener otauResponse;

		private AdapterListeners(HMIPAdapterResponseListener response, HMIPAdapterDutyCycleEventListener dutyCycle,
				HMIPAdapterCarrierSenseEventListener carrierSense, HMIPAdapterOtauResponseListener otauResponse) {
			this.response = response;
			this.dutyCycle = dutyCycle;
			this.carrierSense = carrierSense;
			this.otauResponse = otauResponse;
		}
	}
}
