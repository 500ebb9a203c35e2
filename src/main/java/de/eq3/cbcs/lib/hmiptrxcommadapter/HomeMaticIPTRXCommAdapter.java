/*
 * Connects one communication device to the coprocessor's subsystems and routes traffic both ways.
 * The first byte of each incoming frame picks the subsystem handler. The frame is handled while
 * holding a lock on the access point's CommunicationData, found by the access point id carried
 * with the frame. Most request methods look up that same CommunicationData by access point id,
 * store the caller's transaction id for the target subsystem, and delegate to the subsystem. Each
 * subsystem reports back through responseReceived. That method can reduce a version list to its
 * first entry and then passes the response on to every registered IResponseListener.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter;

import de.eq3.cbcs.lib.commdevice.DataFrameReceivedEventArgs;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.commdevice.IDataFrameReceivedListener;
import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.communicationadapter.ICarrierSenseEventListener;
import de.eq3.cbcs.lib.communicationadapter.IDutyCycleEventListener;
import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacOption;
import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacRxEventListener;
import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacWiredRxEventListener;
import de.eq3.cbcs.lib.communicationadapter.IProtocolFrameReceivedEventListener;
import de.eq3.cbcs.lib.communicationadapter.LowLevelMacWiredOption;
import de.eq3.cbcs.lib.hmiptrxcommadapter.dto.EncryptedNetworkKey;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.BackboneSubsystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.Bootloader;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.CommonSubsystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.CommunicationData;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.HMIPStack;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.LowLevelMacSubsystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.LowLevelMacWiredDataRate;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.LowLevelMacWiredSubsystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.ProductionSubsystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.RoutingSubsystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.SubSystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.TRXAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.backbone.IBackboneSubsysemHandler;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.FirmwareUpdateFrame;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.routing.MulticastFilter;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The Class HomeMaticIPTRXCommAdapter.
 * 
 */
public class HomeMaticIPTRXCommAdapter implements IDataFrameReceivedListener, IResponseListener, IHmIPTRXCommAdapter {
	/**
	 * A single logger shared by all adapter instances; frame-routing problems are logged here
	 * rather than thrown to the device.
	 */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HomeMaticIPTRXCommAdapter.class);
	/**
	 * Keys are access point ids. The map starts with one "default" entry, and frameReceived and
	 * getCommunicationData reject any id that is not a key. An entry is reached only through this
	 * map, so removing an id cuts off both frames and requests for it.
	 */
	private HashMap<String, CommunicationData> accessPointMap;
	private Bootloader bootloader;
	protected HMIPStack hmipStack;
	protected TRXAdapter trxAdapter;
	private CommonSubsystem commonSubsystem;
	private LowLevelMacSubsystem llm;
	private LowLevelMacWiredSubsystem llmWired;
	private RoutingSubsystem routingSubsystem;
	private BackboneSubsystem backboneSubsystem;
	private ICommDevice communicationDevice;
	/**
	 * Outside listeners that receive every subsystem response after responseReceived has processed
	 * it. add, remove and clear lock on the set itself.
	 */
	private Set<IResponseListener> responseListenerSet;
	/**
	 * Set by getApplicationVersion and cleared by getVersions. The next String[] response clears
	 * it again after cutting the data down to its first element, and volatile makes the change
	 * visible to the frame-delivery thread.
	 */
	private volatile boolean requestApplicationVersion;


	/**
	 * Stays null until setProductionSubSystem or executeProductionToolCommand assigns it. While it
	 * is null, frames for subsystem 0x06 are answered with SUBSYSTEM_NOT_SUPPORTED instead of
	 * being dispatched.
	 */
	private SubSystem productionSubSystem = null;
	/**
	 * Instantiates a new home matic ip trx comm adapter.
	 *
	 * @param comdevice
	 *            the comdevice
	 * @throws Exception
	 *             the exception
	 */
	public HomeMaticIPTRXCommAdapter(ICommDevice comdevice) throws Exception {
		// The adapter registers as frame listener before open() at the end of the constructor, so
		// frames delivered after opening already reach frameReceived.
		communicationDevice = comdevice;
		communicationDevice.addDataFrameReceivedListener(this);

		// The "default" entry lets the overloads that take only a transaction id work without the
		// caller first registering an access point.
		accessPointMap = new HashMap<String, CommunicationData>();
		CommunicationData communicationData = new CommunicationData(communicationDevice);
		communicationData.setAccessPointId("default");
		accessPointMap.put("default", communicationData);

		// The subsystems are created once per adapter and shared by all access points; the
		// CommunicationData argument tells them which access point and transaction a call belongs
		// to.
		bootloader = new Bootloader();
		hmipStack = new HMIPStack();
		trxAdapter = new TRXAdapter();
		commonSubsystem = new CommonSubsystem();
		llm = new LowLevelMacSubsystem();
		llmWired = new LowLevelMacWiredSubsystem();
		routingSubsystem = new RoutingSubsystem();
		backboneSubsystem = new BackboneSubsystem();

		// Registering the adapter with every subsystem funnels all their responses into
		// responseReceived, so outside listeners register in one place instead of on each
		// subsystem.
		bootloader.addResponseListener(this);
		hmipStack.addResponseListener(this);
		trxAdapter.addResponseListener(this);
		commonSubsystem.addResponseListener(this);
		llm.addResponseListener(this);
		llmWired.addResponseListener(this);
		routingSubsystem.addResponseListener(this);
		backboneSubsystem.addResponseListener(this);

		responseListenerSet = new HashSet<IResponseListener>();
		requestApplicationVersion = false;
		// Exceptions thrown while opening the device leave the constructor, so no adapter is
		// returned for a device that could not be opened.
		open();
	}

	/**
	 * Sets the production sub system.
	 *
	 * @param productionSubSystem
	 *            the productionSubSystem to set
	 */
	public void setProductionSubSystem(SubSystem productionSubSystem) {
		// The old production subsystem is detached first so its responses stop reaching this
		// adapter. The argument must be non-null, because addResponseListener is called on it
		// right after the assignment.
		if (this.productionSubSystem != null) {
			this.productionSubSystem.removeResponseListener(this);
		}
		this.productionSubSystem = productionSubSystem;
		this.productionSubSystem.addResponseListener(this);
	}

	@Override
	public void frameReceived(Object sender, DataFrameReceivedEventArgs e) {
		// The buffer is read from its current position, and each handler below gets it with the
		// subsystem byte already consumed.
		ByteBuffer data = e.getFrameData();

		// The access point id in the event decides which CommunicationData, and therefore which
		// stored transaction ids, the frame is matched against.
		CommunicationData commData = accessPointMap.get(e.getAccessPointId());
		if (commData == null) {
			logger.warn("SYSTEM: frame from unknown AccessPoint: {}", e.getAccessPointId());
			return;
		}

		try {
			// Locking on the access point's CommunicationData lets only one frame from the same
			// access point be handled at a time. Frames from different access points do not block
			// each other.
			synchronized (commData) {

				// The byte is signed, so 0xfe and 0xff arrive as -2 and -1; the case labels below
				// cast them to byte for that reason. An empty buffer throws
				// BufferUnderflowException here, and the catch block below handles it.
				byte subsystem = data.get();

				// Subsystem codes: 0x00 bootloader, 0x01 TRX adapter, 0x02 HMIP stack, 0x03
				// low-level MAC, 0x07 wired low-level MAC, 0x0a routing, 0x06 production, 0xfe
				// common, 0x0C backbone. Code 0xff is always refused.
				switch (subsystem) {

				case 0x00:
					bootloader.handleMessage(data, commData);
					break;
				case 0x01:
					trxAdapter.handleMessage(data, commData);
					break;
				case 0x02:
					hmipStack.handleMessage(data, commData);
					break;
				case 0x03:
					llm.handleMessage(data, commData);
					break;
				case 0x07:
					llmWired.handleMessage(data, commData);
					break;
				case 0x0a:
					routingSubsystem.handleMessage(data, commData);
					break;
				case 0x06:
					// Only a production subsystem installed earlier can take these frames; the
					// adapter never creates one from incoming traffic.
					if (productionSubSystem != null) {
						productionSubSystem.handleMessage(data, commData);
					} else {
						// The response carries the transaction id stored for this subsystem byte,
						// so the requester can match the refusal to its own call.
						HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(commData.getAccessPointId(),
								commData.getTransactionID(subsystem), subsystem);
						response.setCommandSuccess(false);
						response.setErrorReason("The subsystem is not supported");
						response.setResponsetype(HMIPTRXResponseType.SUBSYSTEM_NOT_SUPPORTED);
						responseReceived(response);
					}
					break;
				case (byte) 0xfe:
					commonSubsystem.handleMessage(data, commData);
					break;
				// Code 0xff never reaches a handler; it is turned into a failed
				// SUBSYSTEM_NOT_SUPPORTED response built the same way as the 0x06 fallback.
				case (byte) 0xff:
					HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(commData.getAccessPointId(),
							commData.getTransactionID(subsystem), subsystem);
					response.setCommandSuccess(false);
					response.setErrorReason("The subsystem is not supported");
					response.setResponsetype(HMIPTRXResponseType.SUBSYSTEM_NOT_SUPPORTED);
					responseReceived(response);
					break;
				case 0x0C:
					backboneSubsystem.handleMessage(data, commData);
					break;
				// Unknown codes produce only a log line; no response is sent, so a caller waiting
				// on a transaction id gets no answer.
				default:
					logger.warn("AP {}: Unknown Subsystem type: {}", e.getAccessPointId(), subsystem);
					break;
				}
			}
		} catch (Exception exception) {
			// Handler exceptions are logged at debug level and dropped, so frameReceived never
			// throws back into the device's delivery path. The caller learns nothing about the
			// failure.
			logger.debug("AP " + e.getAccessPointId() + ": Handle coprocessor message failed.", exception);
		}
	}

	/**
	 * The request wrappers that follow share one pattern: getCommunicationData resolves the access
	 * point, stores the transaction id for the target subsystem, and the subsystem sends the
	 * command. An unregistered access point id throws before anything is sent.
	 */
	public void startApplication(String accessPointId, int transactionId) throws Exception {
		commonSubsystem.StartApplication(
				this.getCommunicationData(accessPointId, commonSubsystem.getSubsystemType(), transactionId));
	}

	public void startBootloader(String accessPointId, int transactionId) throws Exception {
		commonSubsystem
				.startBootloader(this.getCommunicationData(accessPointId, commonSubsystem.getSubsystemType(), transactionId));
	}

	public void setDefaultIP(int ip, String accessPointId, int transactionId) throws Exception {
		hmipStack.setDefaultIP(ip, this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	public void getDefaultIP(String accessPointId, int transactionId) throws Exception {
		hmipStack.getDefaultIP(this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	@Override
	public void getInclusionData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, String accessPointId, int transactionId)
			throws Exception {

		// The overload without localKey and the one with it at 217 go to the matching hmipStack
		// overloads unchanged.
		hmipStack.getInclusionMetadata(deviceSGTIN, jdNonceA, jdOtk,
				this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	@Override
	public void getInclusionData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, byte[] localKey, String accessPointId,
			int transactionId) throws Exception {

		hmipStack.getInclusionMetadata(deviceSGTIN, jdNonceA, jdOtk, localKey,
				this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	@Override
	public void getInclusionAcceptData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, byte[] authenticationData,
			byte[] newDeviceAddress, byte[] newMacSequenceNumber, String accessPointId, int transactionId) throws Exception {

		hmipStack.getInclusionAcceptData(deviceSGTIN, jdNonceA, jdOtk, authenticationData, newDeviceAddress,
				newMacSequenceNumber, this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	@Override
	public void getInclusionAcceptData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, byte[] authenticationData,
			byte[] newDeviceAddress, byte[] newMacSequenceNumber, byte[] localKey, String accessPointId, int transactionId)
			throws Exception {

		hmipStack.getInclusionAcceptData(deviceSGTIN, jdNonceA, jdOtk, authenticationData, newDeviceAddress,
				newMacSequenceNumber, localKey,
				this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	@Override
	public void getBackboneInclusionAcceptData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, byte[] authenticationData,
			byte requestedInclusionData, byte[] additionalInclusionData, String accessPointId, int transactionId)
			throws Exception {

		// Backbone inclusion data goes through the backbone subsystem, not hmipStack, so its
		// transaction id is stored under the backbone subsystem's type.
		backboneSubsystem.getBackboneInclusionAcceptData(deviceSGTIN, jdNonceA, jdOtk, authenticationData,
				requestedInclusionData, additionalInclusionData, this
						.getCommunicationData(accessPointId, backboneSubsystem.getSubsystemType(), transactionId));
	}

	@Override
	public void getBackboneInclusionAcceptData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, byte[] authenticationData,
			byte requestedInclusionData, byte[] additionalInclusionData, byte[] localKey, String accessPointId,
			int transactionId) throws Exception {

		backboneSubsystem.getBackboneInclusionAcceptData(deviceSGTIN, jdNonceA, jdOtk, authenticationData,
				requestedInclusionData, additionalInclusionData, localKey, this
						.getCommunicationData(accessPointId, backboneSubsystem.getSubsystemType(), transactionId));
	}

	public void getConnectionData(byte[] apNonce, byte[] wsKey, String accessPointId, int transactionId) throws Exception {
		hmipStack.getConnectionData(apNonce, wsKey,
				this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	public void getBootloaderVersion(String accessPointId, int transactionId) throws Exception {
		bootloader.getVersion(this.getCommunicationData(accessPointId, bootloader.getSubsystemType(), transactionId));
	}

	public void sendUpdateFrame(ByteBuffer data, String accessPointId, int transactionId) throws Exception {
		// The update frame buffer goes to the bootloader as given; any frame splitting or ordering
		// belongs to the caller.
		bootloader.sendUpdateFrame(data, this.getCommunicationData(accessPointId, bootloader.getSubsystemType(), transactionId));
	}

	public void addLinkPartner(int ipAddress, byte operationMode, int destinationAddress, String accessPointId,
			int transactionId) throws Exception {
		hmipStack.addLinkPartner(ipAddress, operationMode, destinationAddress,
				this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	public void removeLinkPartner(int destinationAddress, String accessPointId, int transactionId) throws Exception {
		hmipStack.removeLinkPartner(destinationAddress,
				this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	@Override
	public void setNetworkKey(byte[] networkKey, String accessPointId, int transactionId) throws Exception {
		hmipStack.setNetworkKey(networkKey,
				this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	/**
	 * The public name says "Sent" but the call goes to setDefaultSendAttempts; both refer to the
	 * same setting.
	 */
	public void setDefaultSentAttempts(byte sendAttempts, String accessPointId, int transactionId) throws Exception {
		hmipStack.setDefaultSendAttempts(sendAttempts,
				this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	public void getDefaultSentAttempts(String accessPointId, int transactionId) throws Exception {
		hmipStack.getDefaultSendAttempts(this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	public void setDefaultCSMACAAttempts(byte sendAttempts, String accessPointId, int transactionId) throws Exception {
		// The parameter is named sendAttempts, but its value is passed as the CSMA/CA attempt
		// count.
		hmipStack.setDefaultCSMACAAttemps(sendAttempts,
				this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	public void getDefaultCSMACAAttempts(String accessPointId, int transactionId) throws Exception {
		hmipStack.getDefaultCSMACAAttemps(this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	public void setSecurityCounter(long counter, String accessPointId, int transactionId) throws Exception {
		hmipStack.setSecurityCounter(counter,
				this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	public void getSecurityCounter(String accessPointId, int transactionId) throws Exception {
		hmipStack.getSecurityCounter(this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	public void addListenerAddress(int address, String accessPointId, int transactionId) throws Exception {
		hmipStack.addListenerAddress(address,
				this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	public void removeListenerAddress(int address, String accessPointId, int transactionId) throws Exception {
		hmipStack.removeListenerAddress(address,
				this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	public void getApplicationVersion(String accessPointId, int transactionId) throws Exception {
		// The flag is set before the request goes out, so the matching String[] response is cut to
		// its first element in responseReceived.
		requestApplicationVersion = true;
		trxAdapter.getVersion(this.getCommunicationData(accessPointId, trxAdapter.getSubsystemType(), transactionId));
	}

	public void getVersions(String accessPointId, int transactionId) throws Exception {
		// Clearing the flag makes the full version array from the same trxAdapter request reach
		// the listeners unchanged.
		requestApplicationVersion = false;
		trxAdapter.getVersion(this.getCommunicationData(accessPointId, trxAdapter.getSubsystemType(), transactionId));
	}

	public void getSGTIN(String accessPointId, int transactionId) throws Exception {
		commonSubsystem.getSGTIN(this.getCommunicationData(accessPointId, commonSubsystem.getSubsystemType(), transactionId));
	}

	public void getSGTIN(int transactionId) throws Exception {
		// Always uses the "default" key. That key keeps working after
		// setAccessPointIdToDefaultCommunicationData, because the key is never removed there.
		commonSubsystem.getSGTIN(this.getCommunicationData("default", commonSubsystem.getSubsystemType(), transactionId));
	}

	/**
	 * Renames the default CommunicationData and also registers it under the new id. Afterwards
	 * "default" and accessPointID map to the same object, so both keys share its stored
	 * transaction ids and its lock in frameReceived. Returns the device of that entry.
	 */
	public ICommDevice setAccessPointIdToDefaultCommunicationData(String accessPointID) {
		CommunicationData commData = accessPointMap.get("default");
		commData.setAccessPointId(accessPointID);
		accessPointMap.put(accessPointID, commData);
		return commData.getCommdevice();
	}

	public void addAccessPointId(String accessPointId) {
		// The new entry uses the adapter's single device. Adding an id that already exists
		// replaces its entry, and the transaction ids stored on the old entry are lost.
		CommunicationData commData = new CommunicationData(communicationDevice, accessPointId);
		accessPointMap.put(accessPointId, commData);
	}

	public void removeAccessPointId(String accessPointId) {
		// After removal, frames for this id are dropped with a warning and requests for it throw
		// "unknown Access Point ID".
		accessPointMap.remove(accessPointId);
	}

	public void getDutyCycle(String accessPointId, int transactionId) throws Exception {
		trxAdapter.getDutyCycle(this.getCommunicationData(accessPointId, trxAdapter.getSubsystemType(), transactionId));
	}

	@Override
	public void factoryReset(String accessPointId, int transactionId) throws Exception {
		trxAdapter.factoryReset(this.getCommunicationData(accessPointId, trxAdapter.getSubsystemType(), transactionId));
	}

	public void getCarrierSense(String accessPointId, int transactionId) throws Exception {
		trxAdapter.getCarrierSense(this.getCommunicationData(accessPointId, trxAdapter.getSubsystemType(), transactionId));
	}

	public void getIdentify(String accessPointId, int transactionId) throws Exception {
		commonSubsystem
				.getIdentify(this.getCommunicationData(accessPointId, commonSubsystem.getSubsystemType(), transactionId));
	}

	public void getMCUType(String accessPointId, int transactionId) throws Exception {
		trxAdapter.getMCUType(this.getCommunicationData(accessPointId, trxAdapter.getSubsystemType(), transactionId));

	}

	public void getTeststatus(String accessPointId, int transactionId) throws Exception {
		trxAdapter.getTestStatus(this.getCommunicationData(accessPointId, trxAdapter.getSubsystemType(), transactionId));
	}

	public void getTeststatus(int transactionId) throws Exception {
		trxAdapter.getTestStatus(this.getCommunicationData("default", trxAdapter.getSubsystemType(), transactionId));
	}

	public void executeEmcCommand(int emcCommand, byte[] emcCommandData, String accessPointId, int transactionId)
			throws Exception {
		// The int command is narrowed to a byte, so only the low 8 bits are sent: 0x1A5 goes out
		// as 0xA5.
		trxAdapter.executeEmcCommand(this.getCommunicationData(accessPointId, trxAdapter.getSubsystemType(), transactionId),
				(byte) emcCommand, emcCommandData);
	}

	public void executeProductionToolCommand(int commandType, byte[] commandData, String accessPointId, int transactionId)
			throws Exception {
		// Anything that is not a ProductionSubsystem, null included, is replaced by a fresh
		// ProductionSubsystem. setProductionSubSystem detaches the previous one, so the cast below
		// always succeeds.
		if (!(productionSubSystem instanceof ProductionSubsystem)) {
			setProductionSubSystem(new ProductionSubsystem());
		}
		((ProductionSubsystem) productionSubSystem).executeCommand((byte) commandType, commandData,
				this.getCommunicationData(accessPointId, productionSubSystem.getSubsystemType(), transactionId));
	}

	/********************************************************************************************************************
	 * METHODS FOR INDIVIDUAL AP
	 *******************************************************************************************************************/

	protected CommunicationData getCommunicationData(String accessPointId, byte subSystemId, int transactionID)
			throws Exception {
		// This is the only lookup path for outgoing requests. An unknown id fails with a plain
		// Exception before any subsystem is touched.
		CommunicationData commData = accessPointMap.get(accessPointId);
		if (commData == null) {
			throw new Exception("unknown Access Point ID");
		}

		// The transaction id is stored under the subsystem id. frameReceived reads it back with
		// getTransactionID(subsystem) when it answers for a subsystem, so a request and its
		// response meet on this shared object.
		commData.setTransactionID(subSystemId, transactionID);
		return commData;
	}

	@Override
	public void addProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener listener) {
		// Protocol frame listeners are kept by hmipStack, not by the adapter, and
		// unregisterListenerForReinitialization clears them there.
		hmipStack.addProtocolFrameReceivedListener(listener);
	}

	@Override
	public void removeProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener listener) {
		hmipStack.removeProtocolFrameReceivedListener(listener);
	}

	/**
	 * Open the communication port.
	 *
	 * @throws Exception
	 *             the exception
	 */
	void open() throws Exception {
		// The check lets the constructor accept a device that is already open without opening it a
		// second time.
		if (!communicationDevice.isOpened()) {
			communicationDevice.open();
		}
	}

	public void close() throws Exception {
		// Only the device is closed; the adapter stays registered as its frame listener and keeps
		// its access point map.
		communicationDevice.close();
	}

	@Override
	public void addIdentifyReceivedListener(IIdentifyEventListener listener) {
		commonSubsystem.addIdentifyReceivedListener(listener);
	}

	@Override
	public void removeIdentifyReceivedListener(IIdentifyEventListener listener) {
		commonSubsystem.removeIdentifyReceivedListener(listener);
	}

	@Override
	public void sendProtocolFrame(byte[] protocolFrame, BurstMode burstMode, String accessPointId, int transactionId)
			throws Exception {
		// The interface passes the frame before the burst mode, while hmipStack.sendProtocolFrame
		// expects burstMode first.
		hmipStack.sendProtocolFrame(burstMode, protocolFrame,
				this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	@Override
	public void sendProtocolFrame(byte[] protocolframe, int duplicatedMessage, BurstMode burstMode,
			String accessPointId, int transactionId) throws Exception {
		// Passing a duplicatedMessage value selects the hmipStack send that skips MAC routing.
		hmipStack.sendProtocolFrameWithoutMacRouting(duplicatedMessage, burstMode, protocolframe,
				this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	@Override
	public void sendOnOtauInterval(boolean requestLiveMode, byte[] protocolFrame, BurstMode burstMode,
			String accesspointId, int transactionId) throws Exception {

		// requestLiveMode and the frame go to hmipStack.sendOnOtauInterval; cancelOtauInterval
		// below uses the same hmipStack transaction slot for the access point.
		hmipStack.sendOnOtauInterval(requestLiveMode, burstMode, protocolFrame,
				this.getCommunicationData(accesspointId, hmipStack.getSubsystemType(), transactionId));
	}

	@Override
	public void cancelOtauInterval(String accesspointId, int transactionId) throws Exception {
		hmipStack.cancelOtauInterval(
				this.getCommunicationData(accesspointId, hmipStack.getSubsystemType(), transactionId));
	}

	public void sendInclusionAcceptWithLocalKey(int destinationAddress, byte[] deviceSGTIN, byte[] jdNonceA,
			byte[] jdAuthentBytes, byte[] jdLocalKey, int newAddress, int newSequence, String accessPointId,
			int transactionId, byte[] backboneRouter) throws Exception {
		// This method is not part of the interface. Unlike the other wrappers, it passes
		// backboneRouter after the CommunicationData.
		hmipStack.sendInclusionAccept(destinationAddress, deviceSGTIN, jdNonceA, jdAuthentBytes, jdLocalKey, newAddress,
				newSequence, this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId),
				backboneRouter);
	}

	@Override
	public void getAdapterMic(String accessPointId, int transactionId) throws Exception {
		hmipStack.getAdapterMic(this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	public void setDutyCycleLimit(byte dutyCycleLimit, String accessPointId, int transactionId) throws Exception {
		// The limit byte goes to the TRX adapter as given; the adapter does no range check.
		trxAdapter.setDutyCycleLimit(dutyCycleLimit,
				this.getCommunicationData(accessPointId, trxAdapter.getSubsystemType(), transactionId));

	}

	public void getLinkPartnerList(String accessPointId, int transactionId) throws Exception {
		hmipStack.getLinkPartnerList(this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	@Override
	public void getEncryptedNetworkKey(String accessPointId, int transactionId) throws Exception {
		hmipStack.getEncryptedNetworkKey(
				this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));
	}

	@Override
	public void setEncryptedNetworkKey(EncryptedNetworkKey encryptedNetworkKey, String accessPointId, int transactionId)
			throws Exception {

		// The encrypted key object goes to hmipStack unchanged; setEncryptedBackboneKey below does
		// the same through the backbone subsystem.
		hmipStack.setEncryptedNetworkKey(encryptedNetworkKey,
				this.getCommunicationData(accessPointId, hmipStack.getSubsystemType(), transactionId));

	}

	@Override
	public void responseReceived(HMIPTRXCommAdapterResponse hmipCommAdapterResponse) {

		// only the application version was requested: pass on the first entry of the version list
		if (requestApplicationVersion && hmipCommAdapterResponse.getResponsedata() instanceof String[]) {
			// An empty String[] would throw ArrayIndexOutOfBoundsException here. The flag is
			// cleared only when a String[] response arrives, so responses of other types leave it
			// set.
			String[] data = (String[]) hmipCommAdapterResponse.getResponsedata();
			hmipCommAdapterResponse.setResponsedata(data[0]);
			requestApplicationVersion = false;
		}

		// Listeners are called from an array copy, so a listener that adds or removes listeners
		// during dispatch does not change the loop in progress.
		Object[] responseListeners = responseListenerSet.toArray();

		for (Object responseListener : responseListeners) {
			((IResponseListener) responseListener).responseReceived(hmipCommAdapterResponse);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.eq3.cbcs.lib.hmiptrxcommadapter.IHmIPTRXCommAdapter#addResponseListener(de.eq3.cbcs.lib.hmiptrxcommadapter.
	 * IResponseListener)
	 */
	@Override
	public void addResponseListener(IResponseListener listener) {
		// Adding the adapter to its own set would make responseReceived call itself for every
		// response, so that case is only logged.
		if (listener == this) {
			logger.warn("HomeMaticIPTRXCommAdapter cannot listen itself");
		} else {
			synchronized (responseListenerSet) {
				responseListenerSet.add(listener);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.eq3.cbcs.lib.hmiptrxcommadapter.IHmIPTRXCommAdapter#removeResponseListener(de.eq3.cbcs.lib.hmiptrxcommadapter.
	 * IResponseListener)
	 */
	@Override
	public void removeResponseListener(IResponseListener listener) {

		synchronized (responseListenerSet) {
			// Removing a listener that was never added has no effect on the set.
			responseListenerSet.remove(listener);
		}

	}

	public void addOtauResponseListener(IOtauResponseListener listener) {
		// OTAU response listeners are stored in hmipStack and reported separately from the general
		// response set.
		hmipStack.addOtauResponseListener(listener);
	}

	public void removeOtauResponseListener(IOtauResponseListener listener) {
		hmipStack.removeOtauResponseListener(listener);
	}

	@Override
	public void addDutyCycleEventListener(IDutyCycleEventListener listener) {
		// Duty-cycle and carrier-sense listeners are kept by trxAdapter; the adapter only forwards
		// the registration.
		trxAdapter.addDutyCycleEventListener(listener);
	}

	@Override
	public void removeDutyCycleEventListener(IDutyCycleEventListener listener) {
		trxAdapter.removeDutyCycleEventListener(listener);
	}

	@Override
	public void addCarrierSenseEventListener(ICarrierSenseEventListener listener) {
		trxAdapter.addCarrierSenseEventListener(listener);

	}

	@Override
	public void removeCarrierSenseEventListener(ICarrierSenseEventListener listener) {
		trxAdapter.removeCarrierSenseEventListener(listener);
	}

	@Override
	public boolean disconnectAccessPoint(String accessPointId) {
		// Always returns true without changing the access point map or the device.
		return true;
	}

	@Override
	public void addLowLevelMacWiredRxReceivedListener(ILowLevelMacWiredRxEventListener listener) {
		llmWired.addLowLevelMacRxReceivedListener(listener);
	}

	@Override
	public void removeLowLevelMacWiredRxReceivedListener(ILowLevelMacWiredRxEventListener listener) {
		llmWired.removeLowLevelMacRxReceivedListener(listener);
	}

	public <T extends Enum<T> & ILowLevelMacOption> void writeWiredFirmwareUpdateFrame(EnumSet<T> options,
			FirmwareUpdateFrame capturedframe, String accessPointId, int transactionId) throws Exception {
		// The captured frame is serialized with toByteArray and sent through the wired low-level
		// MAC. The options type must be an enum that implements ILowLevelMacOption.
		llmWired.transceive(options, capturedframe.toByteArray(),
				this.getCommunicationData(accessPointId, llmWired.getSubsystemType(), transactionId));
	}

	public void setWiredDataRate(EnumSet<LowLevelMacWiredOption> options, LowLevelMacWiredDataRate dataRate,
			String accessPointId, int transactionId) throws Exception {
		// Sets the wired data rate; the transaction id is stored under the wired subsystem's type,
		// the same slot writeWiredFirmwareUpdateFrame uses.
		llmWired.setDataRate(options, dataRate,
				this.getCommunicationData(accessPointId, llmWired.getSubsystemType(), transactionId));

	}

	@Override
	public void addLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener listener) {
		llm.addLowLevelMacRxReceivedListener(listener);
	}

	@Override
	public void removeLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener listener) {
		llm.removeLowLevelMacRxReceivedListener(listener);
	}

	public <T extends Enum<T> & ILowLevelMacOption> void writeFirmwareUpdateFrame(EnumSet<T> options, final int timestamp,
			FirmwareUpdateFrame capturedframe, final String accessPointId, final int transactionId) throws Exception {
		// Same as the wired variant, except the wireless low-level MAC also receives the timestamp
		// for the transmission.
		llm.transceive(options, timestamp, capturedframe.toByteArray(), this.getCommunicationData(accessPointId, llm.getSubsystemType(), transactionId));

	}

	public void waitForHmipLiveOtauInfoFrame(int timeout, byte[] newDeviceSgtin, String accessPointId, int transactionId)
			throws Exception {
		// The timeout and the new device's SGTIN go unchanged to the low-level MAC, which produces
		// the result through its own response.
		llm.waitForHmipLiveOtauInfoFrame(timeout, newDeviceSgtin,
				this.getCommunicationData(accessPointId, llm.getSubsystemType(), transactionId));
	}

	public void rxModeDefault(String accessPointId, int transactionId) throws Exception {
		// Sends rxModeDefault to the low-level MAC for this access point; no extra options are
		// passed.
		llm.rxModeDefault(this.getCommunicationData(accessPointId, llm.getSubsystemType(), transactionId));
	}

	public void getRoutingKey(byte[] nonce, String accessPointId, int transactionId) throws Exception {
		// The nonce goes to the routing subsystem unchanged; the key comes back later as a routing
		// response.
		routingSubsystem.getRoutingKey(nonce,
				this.getCommunicationData(accessPointId, routingSubsystem.getSubsystemType(), transactionId));

	}

	public void setSNCAddress(int address, String accessPointId, int transactionId) throws Exception {
		routingSubsystem.setSNCAddress(address,
				this.getCommunicationData(accessPointId, routingSubsystem.getSubsystemType(), transactionId));

	}

	public void enableRouting(boolean on, String accessPointId, int transactionId) throws Exception {
		// Routing on this adapter and backbone routing (next method) are switched separately,
		// through different subsystems.
		routingSubsystem.enableRouting(on,
				this.getCommunicationData(accessPointId, routingSubsystem.getSubsystemType(), transactionId));

	}

	public void enableBackboneRouting(boolean on, String accessPointId, int transactionId) throws Exception {
		backboneSubsystem.enableRouting(on,
				this.getCommunicationData(accessPointId, backboneSubsystem.getSubsystemType(), transactionId));

	}

	public void getBackboneKey(String accessPointId, int transactionId) throws Exception {
		backboneSubsystem.getBackboneKey(
				this.getCommunicationData(accessPointId, backboneSubsystem.getSubsystemType(), transactionId));

	}

	@Override
	public void setBackboneKey(String accessPointId, int transactionId,byte[] key) throws Exception {
		// Unlike most wrappers, the key comes after the CommunicationData in the subsystem call.
		backboneSubsystem.setBackboneKey(
				this.getCommunicationData(accessPointId, backboneSubsystem.getSubsystemType(), transactionId), key);
		
	}

	@Override
	public void getEncryptedBackboneKey(String accessPointId, int transactionId) throws Exception {
		backboneSubsystem.getEncryptedBackboneKey(
				this.getCommunicationData(accessPointId, backboneSubsystem.getSubsystemType(), transactionId));

	}

	@Override
	public void setEncryptedBackboneKey(EncryptedNetworkKey enc, String accessPointId, int transactionId)
			throws Exception {
		backboneSubsystem.setEncryptedBackboneKey(enc,
				this.getCommunicationData(accessPointId, backboneSubsystem.getSubsystemType(), transactionId));

	}

	@Override
	public void getRoutingInformation(byte[] address, String accessPointId, int tansactionId) throws Exception {

		// not supported by this adapter: answer directly with a "subsystem not supported" response
		HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(accessPointId, tansactionId,
				(byte) 12);
		// Subsystem byte 12 equals 0x0C, the backbone code in frameReceived. The refusal is sent
		// to listeners synchronously without contacting the device, and, unlike the refusals in
		// frameReceived, it sets no error reason.
		response.setCommandSuccess(false);
		response.setResponsetype(HMIPTRXResponseType.SUBSYSTEM_NOT_SUPPORTED);
		responseReceived(response);

	}

	public void addMulticastFilter(MulticastFilter filter, String accessPointId, int transactionId) throws Exception {
		// The filter goes to the routing subsystem unchanged; it is not checked here.
		routingSubsystem.addMulticastFilter(filter,
				this.getCommunicationData(accessPointId, routingSubsystem.getSubsystemType(), transactionId));

	}

	@Override
	public void sendRoutingProtocolFrame(byte[] destination, String accessPointId, int transactionId) throws Exception {
		// destination is a raw byte address given to the routing subsystem, which builds and sends
		// the frame.
		routingSubsystem.sendRoutingProtocolFrame(destination,
				this.getCommunicationData(accessPointId, routingSubsystem.getSubsystemType(), transactionId));

	}

	@Override
	public void addRoutingProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener listener) {
		routingSubsystem.addRoutingProtocolFrameReceivedListener(listener);
	}

	@Override
	public void removeRoutingProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener listener) {
		routingSubsystem.removeRoutingProtocolFrameReceivedListener(listener);
	}
	
	public void unregisterListenerForReinitialization() {
		// Clears the listeners kept by trxAdapter, hmipStack, commonSubsystem and
		// routingSubsystem, plus the adapter's own response set. The adapter stays registered with
		// every subsystem, so responses still reach responseReceived but find no outside
		// listeners. Low-level MAC listeners and the backbone route listener are not touched.
		trxAdapter.removeDutyCycleEventListener();
		trxAdapter.removeCarrierSenseEventListener();
		hmipStack.removeProtocolFrameReceivedListener();
		synchronized (this.responseListenerSet) {
			this.responseListenerSet.clear();
		}
		commonSubsystem.removeIdentifyReceivedListener();
		hmipStack.removeOtauResponseListener();
		routingSubsystem.removeRoutingProtocolFrameReceivedListener();
	}
	
	public void setRouteToDestinationListener(IBackboneSubsysemHandler listener) {

		// Hands the backbone subsystem its single route-to-destination handler; the adapter keeps
		// no copy of it.
		backboneSubsystem.setRouteToDestinationListener(listener);
	}
}
