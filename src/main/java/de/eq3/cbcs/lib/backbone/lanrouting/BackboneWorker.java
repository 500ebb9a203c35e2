/*
 * Bridges HmIP traffic between the access points and a UDP LAN backbone, using the Vert.x event
 * bus on one side and UdpServer on the other. Outgoing MAC frames are re-framed as backbone
 * frames, encrypted with the access point's backbone key and sent by UDP. Unicast frames are
 * tracked in pendingBackboneFrames and resent on a one-second timer until a six-byte ACK arrives.
 * Precompiled frames are queued per destination so that only one is in flight at a time. Incoming
 * datagrams are re-posted to backbone.in.hmip, then checked for MIC and sequence number (with a
 * counter validation handshake for unknown senders), and either update routing state or are
 * rebuilt as MAC frames for rf.in.hmip. ipAddressMap and backboneDeviceDataMap are shared by the
 * send and receive paths.
 */
package de.eq3.cbcs.lib.backbone.lanrouting;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.lib.backbone.lanrouting.util.BackboneDeviceData;
import de.eq3.cbcs.lib.backbone.lanrouting.util.BackboneFrame;
import de.eq3.cbcs.lib.backbone.lanrouting.util.IUdpFrameReceivedListener;
import de.eq3.cbcs.lib.backbone.lanrouting.util.PendingBackboneFrame;
import de.eq3.cbcs.lib.backbone.lanrouting.util.PendingPrecompiledBackboneFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneFrameContentType;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneHeader;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteManagementCommandType;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneSecurityControl;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.task.common.ErrorTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.ErrorUnreachTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.TargetSuccessTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.TaskRoutedTaskResponse;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.vertx.manager.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class to handle the traffic between access point and the backbone (IP routing). Also controls the communication
 * between vertx core worker and the udp server
 * 
 * handle rf.out.hmip.backbone by sending the frame over the backbone. Unicast frames are resent every second until
 * an ACK is received and are answered with an unreach task response if the maximum number of retries is exceeded
 * 
 * handle backbone.in.hmip (using udp server): frames are validated, decrypted and forwarded to rf.in.hmip
 */

@WaitForCondition("connector.open")
public class BackboneWorker extends AbstractVerticle implements IUdpFrameReceivedListener {

	/**
	 * Retry limit for unicast frames. The first send uses counter 0, and
	 * handleNotAcknowledgedFrame resends with 1 and then 2. When the attempt with counter 2 also
	 * times out, the frame is reported unreachable, so a frame goes out at most three times, about
	 * three seconds in all.
	 */
	private static final int			MAXIMUM_BACKBONE_RETRIES		= 2;

	/**
	 * Event bus address used in two places: onFrameReceived posts UDP datagrams to it, and the
	 * consumer registered in start handles them on this verticle.
	 */
	private static final String			QUEUE_BACKBONE_IN				= "backbone.in.hmip";

	/**
	 * JSON key carrying the sender host of a received datagram, between onFrameReceived and the
	 * backbone.in.hmip consumer.
	 */
	private static final String			JSON_ELEMENT_HOST				= "HOST";

	/**
	 * JSON key carrying the sender port of a received datagram, paired with JSON_ELEMENT_HOST.
	 */
	private static final String			JSON_ELEMENT_PORT				= "PORT";

	/**
	 * Upper bound for source addresses, compared after the three address bytes are read as an int.
	 * A frame with a multicast destination and a source at or below this value goes to every
	 * PRIMARY access point. Example: source 0x012345 with destination 0xE00000 qualifies, while
	 * source 0x3A0000 does not.
	 */
	private static final int			JOINING_DEVICES_MAXIMUM			= 0x1FFFFF;

	/**
	 * first any or multicast address
	 */
	private static final int			ANY_OR_MULTICAST_MINIMUM		= 0xE00000;

	/**
	 * One second, in milliseconds. It is the ACK timeout for unicast and precompiled frames, and
	 * also the time after which frames queued during a sequence number validation are discarded.
	 */
	private static final long			BACKBONE_RESEND_INTERVAL		= 1000L;

	/**
	 * Mask for the upper five bits of the route management command byte. After masking, the value
	 * is shifted right by three to get the protocol version. Example: 0x0A & 0xF8 = 0x08, and 0x08
	 * >> 3 = 1.
	 */
	private static final byte			ROUTE_MANAGEMENT_PROTOCOL_VERSION	= (byte) 0xF8;

	/**
	 * Mask for the lower three bits of the route management command byte, which hold the command
	 * type. Example: 0x0A & 0x07 = 2.
	 */
	private static final byte			ROUTE_MANAGEMENT_COMMAND_TYPE	= (byte) 0x07;

	private static IEQ3Logger			logger							= EQ3LoggerFactory.getLogger( BackboneWorker.class );

	/**
	 * Created in start and used for every outgoing datagram, and for telling whether a received
	 * frame came from this host.
	 */
	private UdpServer					udpServer;

	/**
	 * Shared map of access points keyed by access point ID. The incoming paths scan its values to
	 * find an access point by HmIP or backbone address.
	 */
	private LocalMap<String, ShareableHMIPAccessPoint>	accessPointMap;

	/**
	 * Shared device map. It is only scanned, when a multicast frame comes from an address above
	 * JOINING_DEVICES_MAXIMUM, to find the owning access point.
	 */
	private LocalMap<String, ShareableHMIPDevice>		deviceMap;

	/**
	 * Route managers keyed by access point ID. An entry is created lazily by the first decrypted
	 * incoming frame for that access point, so handleNotAcknowledgedFrame may find none.
	 */
	private LocalMap<String, ShareableRouteManager>		routeManagerMap;

	/**
	 * Maps a backbone address (hex) to the IP host last seen sending an authenticated or unsecured
	 * network management frame from it. The send methods use it to pick the target host, and
	 * notifyBackboneStateData reports it as IP_ADDRESS.
	 */
	private ConcurrentHashMap<String, String>			ipAddressMap					= new ConcurrentHashMap<>();

	/**
	 * Host of the frame currently being handled. handleBackboneFrame sets it right before
	 * handleBackboneFrameForSingleInstallation, which copies it into ipAddressMap, so it only
	 * means something during that call.
	 */
	private String										currentSourceHost;

	/**
	 * Per-peer replay state: last accepted sequence number, expected validation response and
	 * frames queued until validation ends. Remote peers are keyed by backbone address hex.
	 * Multicast traffic that the access point sends itself is keyed by the access point ID.
	 */
	private ConcurrentHashMap<String, BackboneDeviceData>	backboneDeviceDataMap			= new ConcurrentHashMap<>();

	/**
	 * Unicast frames waiting for an ACK, keyed by PendingBackboneFrame id. The ACK handler picks
	 * entries whose key starts with the access point ID and whose backbone address equals the
	 * ACK's source.
	 */
	private ConcurrentHashMap<String, PendingBackboneFrame>	pendingBackboneFrames			= new ConcurrentHashMap<>();

	/**
	 * Precompiled unicast frames per destination address (hex). The head of each list is the frame
	 * in flight and the others wait their turn. Lists stay in the map when they are empty, so the
	 * size check in the consumer works for the next frame.
	 */
	private ConcurrentHashMap<String, List<PendingPrecompiledBackboneFrame>>	pendingPrecompiledBackboneFrames= new ConcurrentHashMap<>();

	/**
	 * Fetches the three shared maps and registers the outgoing, precompiled and incoming
	 * consumers. It starts the UDP server only after that, so datagrams forwarded by
	 * onFrameReceived already have a consumer on backbone.in.hmip.
	 */
	@Override
	public void start() throws Exception {
		super.start();
		accessPointMap = vertx.sharedData().getLocalMap( "devicemanagement.hmip.accesspoints" );
		deviceMap = vertx.sharedData().getLocalMap( "devicemanagement.hmip.devices" );
		routeManagerMap = vertx.sharedData().getLocalMap( "devicemanagement.hmip.accesspoints.route.management" );

		// Outgoing MAC frames for the backbone. The message carries accesspoint.id, frame.data and
		// task.id, and the task gets a response from this class when it succeeds, fails or is
		// unreachable.
		vertx.eventBus().consumer( "rf.out.hmip.backbone", message -> {
			JsonObject event = (JsonObject) message.body();
			String accessPointId = event.getString( "accesspoint.id" );
			byte[] frameData = event.getBinary( "frame.data" );
			int taskId = event.getInteger( "task.id" );

			// Clears bits 4 and 5 of the first MAC header byte in the received array before it is
			// parsed. Mask 0xcf = 11001111, so 0x3A becomes 0x0A.
			frameData[0] = (byte) (frameData[0] & 0xcf);

			// A retry counter of 0 marks the first attempt. handleNotAcknowledgedFrame calls the
			// same method again with higher counters.
			sendFrameToBackbone( accessPointId, frameData, taskId, 0 );

		} );

		// Frames whose backbone header is already built elsewhere. frame.data.raw is parsed only
		// to obtain the header, and frame.data is sent as the payload. No task response is
		// produced for these frames.
		vertx.eventBus().consumer( "rf.out.hmip.backbone.precompiled", message -> {
			JsonObject event = (JsonObject) message.body();
			String accessPointId = event.getString( "accesspoint.id" );
			try {
				ShareableHMIPAccessPoint accessPoint = accessPointMap.get( accessPointId );
				byte [] payload = event.getBinary( "frame.data" );
				BackboneHeader backboneHeader = new BackboneHeader();
				// If parsing throws, the frame is neither queued nor sent, and the error is logged
				// below.
				backboneHeader.parseBytes( event.getBinary( "frame.data.raw" ));

				// Unicast means the first destination byte is below 0xE0. Other addresses are sent
				// once and not tracked, since no ACK is expected.
				if (isUnicastAddress( backboneHeader.getDestination() )) {
					// queue unicast frames and wait for response before sending new frame to same destination
					String address = ByteArrayUtils.getHexString( backboneHeader.getDestination() );
					// Lazily creates the queue for this destination. The list is keyed by the hex
					// destination, which is the same form the ACK handler derives from an ACK's
					// source bytes.
					List<PendingPrecompiledBackboneFrame> pendingFrames = pendingPrecompiledBackboneFrames.get( address );
					if ( pendingFrames == null ) {
						pendingFrames = new ArrayList<>();
						pendingPrecompiledBackboneFrames.put( address, pendingFrames );
					}
					PendingPrecompiledBackboneFrame pendingBackboneFrame = new PendingPrecompiledBackboneFrame( accessPointId, backboneHeader, payload );
					pendingFrames.add( pendingBackboneFrame );

					// A size of 1 means the frame just added is the only one for this destination,
					// so it is sent now with an ACK timer. Otherwise it waits until
					// removePendingPrecompiledFrameAndSentNext pops the head after an ACK or a
					// timeout.
					if ( pendingFrames.size() <= 1) {
						// limit unicast communication to one frame per destination at a time and wait for ack
						String frameId = pendingBackboneFrame.getId();
						// After one second, the timer checks whether this frame still heads the
						// queue. If it does, no ACK removed it, and the queue moves on without
						// resending it.
						vertx.setTimer( BACKBONE_RESEND_INTERVAL, event1 -> {
							checkAcknowledgedPrecompiledFrame( address, frameId );
						} );

						// no pending frame of the same destination send frame over backbone
						sendBackboneFrameToBackbone( accessPoint, payload, backboneHeader );

					}
				} else {
					// being a multicast address, just send the frame, no ack is expected
					sendBackboneFrameToBackbone( accessPoint, payload, backboneHeader );
				}

			} catch ( InvalidParameterLengthException e ) {
				// Both parse and length errors are only logged. If sending threw after the frame
				// was queued, the timer is already armed and still advances the queue.
				logger.error( "AP " + accessPointId + ": Could not parse outgoing routing frame", e );
			} catch ( InvalidEnumValueException e ) {
				logger.error( "AP " + accessPointId + ": Could not parse outgoing routing frame", e );
			}


		} );

		// Datagrams re-posted by onFrameReceived. Each carries the raw bytes plus the sender host
		// and port.
		vertx.eventBus().consumer( QUEUE_BACKBONE_IN, message -> {
			JsonObject event = (JsonObject) message.body();
			String sourceHost = event.getString( JSON_ELEMENT_HOST );
			int sourcPort = event.getInteger( JSON_ELEMENT_PORT );
			byte[] frameData = event.getBinary( "frame.data" );

			// Dispatches on length. Exactly 6 bytes is an ACK (3-byte destination plus 3-byte
			// source, the layout sendBackboneAck builds), 10 or more bytes is a full backbone
			// frame, and anything else is logged and dropped.
			if (frameData.length == 6)
				handleBackboneAckFrame( sourceHost, sourcPort, frameData );
			else if (frameData.length >= 10)
				handleBackboneFrame( sourceHost, sourcPort, frameData );
			else
				logger.warn( "SYSTEM: received backbone from {}:{} frame with invalid length {}", sourceHost, sourcPort, frameData.length );

		} );

		logger.debug( "LanRoutingWorker starting" );
		// The UDP server calls onFrameReceived for each datagram after startReceiveAll, so this
		// verticle must be registered as a listener first.
		this.udpServer = new UdpServer( vertx );
		udpServer.addUdpFrameReceivedListener( this );
		udpServer.startReceiveAll();
		logger.info( "SYSTEM: {} Verticle or Worker started", getClass().getSimpleName() );

	}

	/**
	 * Timer callback for precompiled frames. It compares the frame id with the head of the
	 * destination's queue. If the head is a different frame or the queue is empty, an ACK already
	 * advanced it and nothing happens. Otherwise the unacknowledged frame is dropped and the next
	 * one is sent.
	 */
	private void checkAcknowledgedPrecompiledFrame( String address, String frameId)
	{
		List<PendingPrecompiledBackboneFrame> pendingFrames = pendingPrecompiledBackboneFrames.get( address );
		if ( pendingFrames != null && pendingFrames.size() >= 1) {
			PendingPrecompiledBackboneFrame pendingFrame = pendingFrames.get( 0 );
			if (frameId.equals( pendingFrame.getId() )) {
				// not acknowledged within time
				removePendingPrecompiledFrameAndSentNext( address );
			}
		}
	}

	/**
	 * Pops the head of a destination's precompiled queue and, if another frame waits, arms a new
	 * one-second timer for it and sends it. A missing or empty list is a no-op, which covers ACKs
	 * for destinations that never had precompiled frames.
	 */
	private void removePendingPrecompiledFrameAndSentNext( String address )
	{
		List<PendingPrecompiledBackboneFrame> pendingFrames = pendingPrecompiledBackboneFrames.get( address );
		if ( pendingFrames != null && !pendingFrames.isEmpty() ) {

			// remove first pending frame
			pendingFrames.remove( 0 );

			// The queue only advances from here, so each later frame for the destination is sent
			// only after the previous one was acknowledged or timed out.
			if (pendingFrames.size() >= 1) {
				// other pending frame with same destination. Send next frame with this destination
				PendingPrecompiledBackboneFrame pendingFrame = pendingFrames.get( 0 );

				// set new timer
				String frameId = pendingFrame.getId();
				vertx.setTimer( BACKBONE_RESEND_INTERVAL, event1 -> {
					checkAcknowledgedPrecompiledFrame( address, frameId );
				} );

				// The access point is looked up again by the ID stored with the frame, not taken
				// from the frame that was just removed.
				ShareableHMIPAccessPoint accessPoint = accessPointMap.get( pendingFrame.getAccessPointId() );
				try {
					// send the frame
					sendBackboneFrameToBackbone( accessPoint, pendingFrame.getPayload(), pendingFrame.getHeader() );
				} catch ( InvalidParameterLengthException e ) {
					// A length error is logged and the frame is not sent, but its timer was
					// already armed, so the queue still advances after one second.
					logger.error( "AP " + pendingFrame.getAccessPointId() + ": Could not parse outgoing routing frame", e );
				}
			}
		}
	}

	/**
	 * Called by UdpServer for each received datagram. It only packs the data into a JsonObject,
	 * and all parsing happens in the backbone.in.hmip consumer.
	 */
	@Override
	public void onFrameReceived( String sourceHost, int sourcPort, byte[] frameData ) {
		JsonObject event = new JsonObject();
		event.put( "frame.data", frameData );
		event.put( JSON_ELEMENT_HOST, sourceHost );
		event.put( JSON_ELEMENT_PORT, sourcPort );

		// The request's reply is not awaited. The consumer never replies.
		vertx.eventBus().request( QUEUE_BACKBONE_IN, event );
	}

	/**
	 * An ACK is 3 bytes of destination (this side's backbone address) followed by 3 bytes of
	 * source (the peer that received the frame). The handler finds the access point whose backbone
	 * address equals the destination. It then completes every pending unicast frame of that access
	 * point sent to the ACK's source, and advances the precompiled queue for that source.
	 */
	private void handleBackboneAckFrame( String sourceHost, int sourcPort, byte[] frameData ) {
		try {
			byte[] destination = ByteArrayUtils.readBytes( frameData, 0, 3 );
			byte[] source = ByteArrayUtils.readBytes( frameData, 3, 3 );

			// for non ACP access points the backbone communication happens by the backbone address
			String destinationAddress = ByteArrayUtils.getHexString( destination );

			// Access points are matched only by backbone address, never by HmIP address. If none
			// matches, the ACK is logged with "???" and otherwise ignored.
			ShareableHMIPAccessPoint accessPoint = null;

			for ( ShareableHMIPAccessPoint tempAccessPoint : accessPointMap.values() ) {
				if ( tempAccessPoint.getBackboneAddress() != null && !tempAccessPoint.getBackboneAddress().isEmpty()
						&& destinationAddress.equals( tempAccessPoint.getBackboneAddress() )) {
					accessPoint = tempAccessPoint;
					break;
				}
			}

			logger.trace( "AP {}: Received backbone ACK with destination {} and source {}", accessPoint != null ? accessPoint.getID() : "???", ByteArrayUtils.getHexString( destination ), ByteArrayUtils.getHexString( source ) );
			if ( accessPoint != null) {

				PendingBackboneFrame pendingBackboneFrame = null;
				// Each matching pending frame gets a TaskRoutedTaskResponse and is removed while
				// the key set is iterated, which ConcurrentHashMap allows. If several frames to
				// the same peer are pending, one ACK completes all of them.
				for ( String pendingFrameId : pendingBackboneFrames.keySet() ) {
					if ( pendingFrameId.startsWith( accessPoint.getID() )) {
						PendingBackboneFrame tempPendingBackboneFrame = pendingBackboneFrames.get( pendingFrameId );
						// The backbone address was set to the frame's destination in
						// sendFrameToBackbone, so a match means the ACK comes from the addressed
						// peer.
						if ( Arrays.equals( tempPendingBackboneFrame.getBackboneAddress(), source ))
						{
							pendingBackboneFrame = tempPendingBackboneFrame;
							TransactionManagement.processTaskResponse( vertx, accessPoint.getID(), new TaskRoutedTaskResponse( pendingBackboneFrame.getTaskId() ) );
							pendingBackboneFrames.remove( pendingFrameId );
						}
					}
				}
				if ( pendingBackboneFrame != null)
					pendingBackboneFrames.remove( pendingBackboneFrame.getId() );

				// check for sending pending frames
				String backboneSource = ByteArrayUtils.getHexString( source );
				// Precompiled queues are keyed by the destination of the queued frames, which is
				// the source of the ACK.
				removePendingPrecompiledFrameAndSentNext( backboneSource );

			}

		} catch ( InvalidParameterLengthException e ) {
			// Parse failures only produce a debug log, and the ACK is dropped.
			logger.debug( "SYSTEM: Could not parse routing frame " + ByteArrayUtils.getHexString( frameData ), e );
		}
	}

	/**
	 * Parses a full backbone frame and decides which access point or points it belongs to. There
	 * are three cases: multicast from a low source address goes to all PRIMARY access points
	 * without ACK. Multicast from another source goes to the access point owning the matching
	 * device. Unicast goes to the access point whose HmIP address (no ACK) or backbone address
	 * (with ACK) equals the destination.
	 */
	private void handleBackboneFrame( String sourceHost, int sourcPort, byte[] frameData ) {
		try {
			// Frames whose sender host the UDP server reports as its own are dropped before
			// parsing.
			if (udpServer.isSourceHost( sourceHost ))
				return;


			BackboneHeader backboneHeader = new BackboneHeader();
			// parseBytes returns the offset where the encrypted or plain payload starts, and
			// everything from there on is passed along as framePayload.
			int payloadIndex = backboneHeader.parseBytes( frameData );

			// The three address bytes are read as one int for the range checks, e.g. E0 00 01
			// gives 0xE00001, which is at or above ANY_OR_MULTICAST_MINIMUM.
			int deviceAddressAsInt = ByteArrayUtils.readInt( backboneHeader.getSource(), 0, backboneHeader.getSource().length );
			String deviceAddress = ByteArrayUtils.getHexString( backboneHeader.getSource() );

			int destinationAddressAsInt = ByteArrayUtils.readInt( backboneHeader.getDestination(), 0, backboneHeader.getDestination().length );
			String destinationAddress  = ByteArrayUtils.getHexString( backboneHeader.getDestination() );

			byte[] framePayload = ByteArrayUtils.readToEnd( frameData, payloadIndex );

			// for general access points (which have their own devices) the backbone communiication
			// happens by the hmip address
			// for example here: destinationAddressAsInt < 0xE00000 (which are not broadcast or multicast addresses)

			boolean allAccessPoints = false;
			ShareableHMIPAccessPoint accessPoint = null;
			boolean sendBackBoneAck = false;
			// Example: destination 0xE00000 and source 0x012345 selects all primary access points.
			// Destination 0xE00000 with source 0x3A1234 falls through to the device lookup.
			if (destinationAddressAsInt >= ANY_OR_MULTICAST_MINIMUM && deviceAddressAsInt <= JOINING_DEVICES_MAXIMUM) {
				// addressed to any access points or multicast
				allAccessPoints = true;
				sendBackBoneAck = false;
			} else if (destinationAddressAsInt >= ANY_OR_MULTICAST_MINIMUM) {
				// Only the first device whose address matches the source is used. If none matches,
				// accessPoint stays null and the frame is silently dropped further down.
				for (ShareableHMIPDevice device: deviceMap.values()) {
					if (DeviceAddressingUtil.isDeviceAddressMatching( device, deviceAddress )) {
						accessPoint = (ShareableHMIPAccessPoint) device.getAccessPoint();
						sendBackBoneAck = false;
						break;
					}
				}
			} else {
				// most access points receive messages by their hmip address
				// only access points which are configured as backbone master
				// receive all messages by their backbone address


				for ( ShareableHMIPAccessPoint tempAccessPoint : accessPointMap.values() ) {
					// Each access point is checked for its HmIP address before its backbone
					// address. The first match in iteration order wins, and only a backbone
					// address match asks for an ACK.
					if ( tempAccessPoint.getAddress() != null && !tempAccessPoint.getAddress().isEmpty()
							&& destinationAddress.equals( tempAccessPoint.getAddress() )) {
						accessPoint = tempAccessPoint;
						sendBackBoneAck = false;
						break;
					} else if ( tempAccessPoint.getBackboneAddress() != null && !tempAccessPoint.getBackboneAddress().isEmpty()
							&& destinationAddress.equals( tempAccessPoint.getBackboneAddress() )) {
						accessPoint = tempAccessPoint;
						sendBackBoneAck = true;
						break;
					}
				}
			}
			// When allAccessPoints is set, accessPoint is ignored and the frame is decrypted
			// separately for each primary access point with that access point's own key.
			if ( allAccessPoints ) {

				if (logger.isTraceEnabled())
					logger.trace( "SYSTEM: SourceHost: {}:{} Destination: {} Source: {}"
							+ " FrameType: {}", sourceHost, sourcPort, destinationAddress, deviceAddress,
							backboneHeader.getFrameContentType().name());
				// Must be set before handleBackboneFrameForSingleInstallation, which stores it in
				// ipAddressMap as the host for the sender.
				currentSourceHost = sourceHost;

				// send to all primary access points backbone, no ack requested
				for ( ShareableHMIPAccessPoint tempAccessPoint : accessPointMap.values() ) {


					// Only access points in LanRouterState.PRIMARY take part in this fan-out.
					if ( tempAccessPoint.getLanRouterState() != LanRouterState.PRIMARY )
						continue;

					// The ACK flag is false here, so no ACK is sent for multicast frames even
					// after validation.
					handleBackboneFrameForSingleInstallation( backboneHeader, framePayload, tempAccessPoint, false );
				}


			} else if ( accessPoint != null) {

				if (logger.isTraceEnabled())
					logger.trace( "AP {}: SourceHost: {}:{} Destination: {} Source: {}"
							+ " FrameType: {}", accessPoint.getID(), sourceHost, sourcPort, destinationAddress, deviceAddress,
							backboneHeader.getFrameContentType().name());
				// Same reason as above: the per-installation handler reads this field to learn the
				// sender's host.
				currentSourceHost = sourceHost;

				handleBackboneFrameForSingleInstallation( backboneHeader, framePayload, accessPoint, sendBackBoneAck );

			}

		} catch ( InvalidParameterLengthException e ) {
			// Parse errors from the header or from the downstream decoding are logged at debug
			// level, and the frame is dropped without any response.
			logger.debug( "SYSTEM: Could not parse routing frame " + ByteArrayUtils.getHexString( frameData ), e );
		} catch ( InvalidEnumValueException e ) {
			logger.debug( "SYSTEM: Could not parse routing frame " + ByteArrayUtils.getHexString( frameData ), e );
		}
	}

	/**
	 * Per-source state drives the logic. A sender never seen before, or one with no accepted
	 * sequence number yet (0), needs validation. Unsecured network management frames skip all
	 * checks. Secured frames are decrypted and checked by MIC, then either queued behind a
	 * validation request, rejected as replays, or handled. Any other combination of security and
	 * content type is ignored.
	 */
	private void handleBackboneFrameForSingleInstallation( BackboneHeader backboneHeader, byte[]
			framePayload, ShareableHMIPAccessPoint accessPoint, boolean sendBackBoneAck ) throws
			InvalidEnumValueException, InvalidParameterLengthException {
		String sourceAddress = ByteArrayUtils.getHexString( backboneHeader.getSource() );
		BackboneDeviceData backboneDeviceData = backboneDeviceDataMap.get( sourceAddress );
		boolean validationNeeded = false;
		// The state is created before the MIC is checked, so it stays in the map with sequence
		// number 0 even if this frame fails the check.
		if ( backboneDeviceData == null ) {
			backboneDeviceData = new BackboneDeviceData( sourceAddress, accessPoint );
			backboneDeviceDataMap.put( sourceAddress, backboneDeviceData );
			validationNeeded = true;
		} else {
			// A last sequence number of 0 means no secured non-control frame has been accepted
			// from this source yet.
			validationNeeded = backboneDeviceData.getLastSequenceNumber() == 0L;
		}

		// immediately send ack frame ?
		// Extended ack frame with the sequence number indicates to the sender, that a validation needs to be done
		// Do not send this ack, if extended ack is expected (see below)
		if ( sendBackBoneAck
				&& !validationNeeded
				&& backboneHeader.getFrameContentType() != BackboneFrameContentType.HM_IP_BACKBONE_CONTROL )
			sendBackboneAck( backboneHeader, accessPoint );

		// only network management frames (as a device's inclusion) come without backbone security, as they are sent
		if ( backboneHeader.getBackboneSecurityControl() == BackboneSecurityControl.MAC_SECURITY_DISABLED
				&& backboneHeader.getFrameContentType() == BackboneFrameContentType.HM_IP_NETWORK_MANAGEMENT ) {
			// The host is recorded only for frames that pass the checks, so unauthenticated
			// secured frames never change where replies go.
			ipAddressMap.put( sourceAddress, currentSourceHost );
			handleDecryptedBackboneFrame( accessPoint, backboneHeader, framePayload );
			notifyBackboneStateData( accessPoint, backboneHeader.getSource() );
		} else if ( backboneHeader.getBackboneSecurityControl() == BackboneSecurityControl.BACKBONE_SECURITY_ENABLED ) {

			// The nonce and authentication data must match the layout the sender used when it
			// encrypted, see sendBackboneFrameToBackbone.
			byte[] nonce = generateBackboneProtocolNonce( backboneHeader );
			byte[] authenticationData = getBackboneProtocolAuthenticationData( backboneHeader );

			byte[] backboneKey = accessPoint.getBackboneKey();

			// The payload is decrypted first, and the MIC is then computed over the plaintext and
			// compared with the 8-byte code in the header.
			byte[] tempUnencryptedData = CbcMacAes.encryptOrDecrypt( backboneKey, framePayload, nonce );

			byte[] calculatedMIC = CbcMacAes.calculateMIC( backboneKey, tempUnencryptedData, authenticationData, nonce, 8 );

			// A MIC mismatch leaves ipAddressMap and the sequence state unchanged. It is only
			// logged at trace level.
			if ( !Arrays.equals( backboneHeader.getMacIntegrityCode(), calculatedMIC ) ) {
				if (logger.isTraceEnabled())
					logger.trace( "AP {}: MIC doesn't match, Router {} - {} Mismatch between receivedMIC {} and calculated MIC {}", accessPoint.getID(), ByteArrayUtils.getHexString( backboneHeader.getSource() ), backboneHeader.toString(),
						ByteArrayUtils.getHexString( backboneHeader.getMacIntegrityCode() ), ByteArrayUtils.getHexString( calculatedMIC ) );
			} else {
				ipAddressMap.put( sourceAddress, currentSourceHost );
				// The 8-byte security number is read as a long and then compared unsigned, so
				// values with the top bit set still order correctly.
				long backboneSequenceNumber = ByteArrayUtils.readLong( backboneHeader.getBackboneSecurityNumber(), 0,
						backboneHeader.getBackboneSecurityNumber().length );

				// send counter request
				if ( validationNeeded && backboneHeader.getFrameContentType() != BackboneFrameContentType.HM_IP_BACKBONE_CONTROL ) {
					if (logger.isTraceEnabled())
						logger.trace( "AP {}: Router {} - Request validation of sequencenumber {} ", accessPoint.getID(), ByteArrayUtils.getHexString( backboneHeader.getSource() ),
								Long.toUnsignedString( backboneSequenceNumber ) );
					// The decrypted frame is held until the sender answers the counter request,
					// together with the flag saying whether an ACK is owed. This is why the
					// immediate ACK above is skipped while validation is needed. Control frames
					// are never queued: they reach the sequence check below, pass it against a
					// last value of 0, and are handled at once, which is how validation responses
					// get through.
					backboneDeviceData.getQueuedFrames().add( new BackboneFrame( backboneHeader, tempUnencryptedData,
							sendBackBoneAck ) );

					// send validation request
					byte[] responsePayload = new byte[10];
					// Control payload: type 0x00, then flags 0x03, which
					// handleBackboneControlFrame reads as bit 1 (request) and bit 0 (response),
					// followed by the 8 received counter bytes. The request therefore also echoes
					// the sender's counter as a response.
					responsePayload[0] = 0x00;
					responsePayload[1] = 0x03;
					for ( int i = 0; i < backboneHeader.getBackboneSecurityNumber().length; i++ )
						responsePayload[i + 2] = backboneHeader.getBackboneSecurityNumber()[i];

					// The response header sets only content type, hop limit and both addresses.
					// Security, nonce and MIC come from sendBackboneFrameToBackbone.
					BackboneHeader responseHeader = new BackboneHeader();
					responseHeader.setFrameContentType( BackboneFrameContentType.HM_IP_BACKBONE_CONTROL );
					responseHeader.setLocalHopLimit( (byte) 1 );
					responseHeader.setDestination( backboneHeader.getSource() );
					responseHeader.setSource( DeviceAddressingUtil.getAccessPointBackboneAddress( accessPoint ) );
					sendBackboneFrameToBackbone( accessPoint, responsePayload, responseHeader );
					// Reads back the security number that sendBackboneFrameToBackbone assigned to
					// responseHeader when it encrypted the frame. This works only after the send,
					// and the sender's validation response must echo this value.
					long expectedValidationResponse = ByteArrayUtils.readLong(
							responseHeader.getBackboneSecurityNumber(), 0,
							responseHeader.getBackboneSecurityNumber().length );

					backboneDeviceData.setExpectedValidationResponse( expectedValidationResponse );

					// After one second, any frames still queued for this source are dropped. If
					// the validation response arrived in time, the queue was already drained and
					// this does nothing.
					vertx.setTimer( BACKBONE_RESEND_INTERVAL, event -> {
						BackboneDeviceData backboneDeviceData1 = backboneDeviceDataMap.get( sourceAddress );
						if ( backboneDeviceData1 != null )
							backboneDeviceData1.getQueuedFrames().clear();
					} );

				} else if ( Long.compareUnsigned( backboneSequenceNumber, backboneDeviceData.getLastSequenceNumber() ) <= 0 ) {
					// Reached when the counter is not strictly greater than the last accepted one
					// (unsigned). Example: last 0x10, received 0x10 or 0x0F is dropped, while 0x11
					// is accepted.
					if (logger.isDebugEnabled())
						logger.debug( "AP {}: Router {} - Mismatch between last sequencenumber {} and received {}",
							accessPoint.getID(), ByteArrayUtils.getHexString( backboneHeader.getSource() ),
							Long.toUnsignedString( backboneDeviceData.getLastSequenceNumber() ),
							Long.toUnsignedString( backboneSequenceNumber ) );
				} else {

					// Control frames do not advance the sequence number here. Their counter is
					// stored by handleBackboneControlFrame only when a validation response
					// matches.
					if ( backboneHeader.getFrameContentType() != BackboneFrameContentType.HM_IP_BACKBONE_CONTROL ) {
						backboneDeviceData.setLastSequenceNumber( backboneSequenceNumber );
					}
					// The frame is handled before the state notification, so any routing updates
					// for the sender happen first.
					handleDecryptedBackboneFrame( accessPoint, backboneHeader, tempUnencryptedData );
					notifyBackboneStateData( accessPoint, backboneHeader.getSource() );

				}
			}
		}
	}

	/**
	 * Publishes on channel 0 of the device behind the backbone source: its IP host from
	 * ipAddressMap, UNREACH false and whether configuration is pending. The source is first mapped
	 * to its HmIP address. If no device or no channel 0 exists, nothing is sent.
	 */
	private void notifyBackboneStateData( ShareableHMIPAccessPoint accessPoint, byte [] backboneSource )
	{
		/*
		 * sometimes the backbone source in the hmip header is different from the hmip source. In this case, the
		 * backbone source contains the temporary address, which must be switched to the hmip address
		 */
		String backboneDeviceAddress = ByteArrayUtils.getHexString( backboneSource );
		byte [] hmipSourceAddress = DeviceAddressingUtil.getHmIPAddressByBackboneAddress( accessPoint, backboneSource );
		String hmipDeviceSourceAddress = ByteArrayUtils.getHexString( hmipSourceAddress );

		// The caller has just stored this entry, so it holds the host of the frame being handled.
		String sourceHost = ipAddressMap.get( backboneDeviceAddress );
		// is doing a state notification on channel 0 (for all devices a status data exists).
		int channelIndex = 0;

		HMIPDevice device = (HMIPDevice) accessPoint.getDevice( hmipDeviceSourceAddress );
		if ( device == null || device.getChannel( channelIndex ) == null)
			return;

		HashMap<String, Object> parameterMap = new HashMap<>();
		parameterMap.put( "IP_ADDRESS", sourceHost );
		parameterMap.put( "UNREACH", Boolean.FALSE );
		parameterMap.put( "CONFIG_PENDING", device.isAnyConfigurationTransmissionPending() );
		VertxNotificationUtil.tryToSetDeviceChannelStatusAndNotify( vertx, accessPoint.getID(), device.getID(),
				channelIndex, parameterMap );
	}

	/**
	 * Builds the 7 bytes of additional authenticated data for the MIC: routing version, IP address
	 * extension control, content type, one packed byte and the three destination bytes. The send
	 * and receive paths both call this, so the MIC is computed the same way on both sides.
	 */
	private byte[] getBackboneProtocolAuthenticationData( BackboneHeader backboneHeader ) {
		byte[] authenticationData = new byte[7];
		authenticationData[0] = (byte) backboneHeader.getRoutingVersion();
		authenticationData[1] = backboneHeader.getIpAddressExtensionControl().getValue();
		authenticationData[2] = backboneHeader.getFrameContentType().getValue();
		// [homematicip version] << 4 | [local hop limit] << 1 | [mac qos]
		authenticationData[3] = (byte) (((backboneHeader.getHomeMaticIPVersion() << 4)) | (backboneHeader.getLocalHopLimit()<< 1) | (backboneHeader.isMacQoSLow() ? 1:0));
		authenticationData[4] = backboneHeader.getDestination()[0];
		authenticationData[5] = backboneHeader.getDestination()[1];
		authenticationData[6] = backboneHeader.getDestination()[2];

		return authenticationData;
	}

	/**
	 * Builds the 13-byte receive nonce: two zero bytes, the 3-byte sender address, then the 8-byte
	 * security number. sendBackboneFrameToBackbone builds the same layout from its own source and
	 * counter, and this layout has to match between both ends.
	 */
	private byte[] generateBackboneProtocolNonce( BackboneHeader backboneHeader ) {
		byte[] nonce = new byte[13];
		nonce[0] = 0x00;
		nonce[1] = 0x00;
		nonce[2] = backboneHeader.getSource()[0];
		nonce[3] = backboneHeader.getSource()[1];
		nonce[4] = backboneHeader.getSource()[2];
		for ( int i = 0; i < 8; i++ )
			nonce[i + 5] = backboneHeader.getBackboneSecurityNumber()[i];
		return nonce;
	}

	/**
	 * Decodes a verified frame. It parses the IP address control bytes, then branches by content
	 * type. Backbone control updates direct reachability and goes to handleBackboneControlFrame.
	 * Route management forwards requests or applies route responses. Any other type except
	 * ROUTER_CONFIGURATION is rebuilt as a MAC frame and posted to rf.in.hmip.
	 */
	private void handleDecryptedBackboneFrame( ShareableHMIPAccessPoint accessPoint, BackboneHeader backboneHeader,
			byte[] unencryptedData ) throws InvalidEnumValueException, InvalidParameterLengthException {
		// parseIPAddressControlBytes fills the IP source and destination fields of the header and
		// returns where the actual payload begins.
		int index = backboneHeader.parseIPAddressControlBytes( unencryptedData );

		// next is the payload
		byte[] payload = ByteArrayUtils.readToEnd( unencryptedData, index );

		// Created here on first use with the access point's HmIP address bytes. Later lookups,
		// including handleNotAcknowledgedFrame, find it in the shared map.
		ShareableRouteManager routeManager = routeManagerMap.get( accessPoint.getID() );
		if ( routeManager == null ) {
			routeManager = new ShareableRouteManager( ByteArrayUtils.getBytes( accessPoint.getAddress() ), accessPoint );
			routeManagerMap.put( accessPoint.getID(), routeManager );
		}

		if (logger.isTraceEnabled()) {
			// For application frames, the trace decodes the frame type from the low six bits of
			// the first payload byte and prints the second byte as unsigned.
			if ( backboneHeader.getFrameContentType() == BackboneFrameContentType.HM_IP_APPLICATION )
				logger.trace( "AP {}: Backbone frame received; Source: {}({}) Destination {}({}) FrameType: {} : {} {}",
						accessPoint.getID(),
						ByteArrayUtils.getHexString( backboneHeader.getIpSource() ),
						ByteArrayUtils.getHexString( backboneHeader.getSource() ),
						ByteArrayUtils.getHexString( backboneHeader.getIpDestination() ),
						ByteArrayUtils.getHexString( backboneHeader.getDestination() ),
						backboneHeader.getFrameContentType(), ApplicationFrameType.getByValue( payload[0] & 0x3F ).name(), payload[1] & 0xFF );
			else
				logger.trace( "AP {}: Backbone frame received; Source: {}({}) Destination {}({}) FrameType: {} ",
						accessPoint.getID(),
						ByteArrayUtils.getHexString( backboneHeader.getIpSource() ),
						ByteArrayUtils.getHexString( backboneHeader.getSource() ),
						ByteArrayUtils.getHexString( backboneHeader.getIpDestination() ),
						ByteArrayUtils.getHexString( backboneHeader.getDestination() ),
						backboneHeader.getFrameContentType());
		}

		// handle the contents
		if ( backboneHeader.getFrameContentType() == BackboneFrameContentType.HM_IP_BACKBONE_CONTROL ) {
			// sometimes no route management is sent, but only backbone control (and no application).
			// in this case, a last hop device need to be put in the routing table
			if ( backboneHeader.getIpAddressExtensionControl() == IPAddressExtensionControl.SINGLE_HOP ) {
				// A single-hop control frame from a peer means it is directly reachable. Both its
				// HmIP address and its backbone address are entered, with router flags taken from
				// the device found for each address.
				byte [] sourceAddress = DeviceAddressingUtil.getHmIPAddressByBackboneAddress( accessPoint, backboneHeader.getSource() );
				JsonArray addresses = new JsonArray();

				BackboneRouteEntry routeEntry = new BackboneRouteEntry( sourceAddress );

				routeEntry.setRouter( DeviceAddressingUtil.isBackboneRouter( (HMIPDevice) DeviceAddressingUtil.getDeviceForAddress( accessPoint, sourceAddress) ) );
				boolean forceRoutingTableUpdate = false;
				// updateDirectReachableEntry reports whether the table changed, and only changed
				// addresses are collected for the route management notification.
				if ( routeManager.updateDirectReachableEntry( routeEntry, true ) ) {
					addresses.add( ByteArrayUtils.getHexString( sourceAddress ) );
					forceRoutingTableUpdate = true;
				}

				routeEntry = new BackboneRouteEntry( backboneHeader.getSource() );
				routeEntry.setRouter( DeviceAddressingUtil.isBackboneRouter( (HMIPDevice) DeviceAddressingUtil.getDeviceForAddress( accessPoint, backboneHeader.getSource()) ) );
				if ( routeManager.updateDirectReachableEntry( routeEntry, true ) ) {
					addresses.add( ByteArrayUtils.getHexString( backboneHeader.getSource() ) );
					forceRoutingTableUpdate = true;
				}

				// The request goes to out.hmip.rf.route.management only if at least one of the two
				// entries changed.
				if (forceRoutingTableUpdate) {
					vertx.eventBus().request( "out.hmip.rf.route.management", new JsonObject()
							.put( "accesspoint.id", accessPoint.getID() )
							.put( "list.device.addresses", addresses ) );
				}
			}

			// Runs for every control frame, whether single-hop or not, and after the routing
			// update.
			handleBackboneControlFrame( accessPoint, backboneHeader, payload );
		} else if ( backboneHeader.getFrameContentType() == BackboneFrameContentType.HM_IP_BACKBONE_ROUTE_MANAGEMENT ) {
			// Version and command type are taken from the first byte of the decrypted data.
			// Example: 0x0A gives version 1 and command value 2.
			byte protocolVersion = (byte) ((unencryptedData[0] & ROUTE_MANAGEMENT_PROTOCOL_VERSION) >> 3);
			BackboneRouteManagementCommandType commandType = BackboneRouteManagementCommandType
					.getByValue(
							unencryptedData[0] & ROUTE_MANAGEMENT_COMMAND_TYPE );
			byte[] routingPayload = ByteArrayUtils.readToEnd( unencryptedData, 1 );

			// Only protocol version 1 is handled. Other versions and unknown command types are
			// ignored without a log.
			if ( protocolVersion == 1 ) {
				switch ( commandType ) {
				case REQUEST:
					// forward the route request to the backbone route management
					JsonObject request = new JsonObject();
					// The request names the access point and the requesting router's backbone
					// address as deviant.address. Answering it is left to the
					// out.hmip.backbone.route.management consumer.
					request.put( "accesspoint.id", accessPoint.getID() );
					request.put( "deviant.address",
							ByteArrayUtils.getHexString( backboneHeader.getSource() ) );
					vertx.eventBus().request( "out.hmip.backbone.route.management", request );
					break;
				case RESPONSE:

					// update routing table and report changes (changed route means send command
					// to device because it moved to other routing device
					// The backbone route entries are update with new last hop address and ipV6address but old hmip
					// address
					List<BackboneRouteEntry> backboneRouteEntries = BackboneRouteEntry.parseRouteEntries(
							backboneHeader.getSource(), routingPayload, accessPoint.getAddressBytes() );
					// The trace lists each entry's IP destination prefix, which keeps the log
					// readable when a router reports many entries.
					if (logger.isTraceEnabled()) {
						StringBuilder sb = new StringBuilder();
						sb.append( "AP " );
						sb.append( accessPoint.getID() );
						sb.append( ": Router: " );
						sb.append( ByteArrayUtils.getHexString( backboneHeader.getSource() ) );
						sb.append( " Routing entries: " );
						for ( BackboneRouteEntry entry : backboneRouteEntries ) {
							sb.append( ByteArrayUtils.getHexString( entry.getIpDestinationPrefix().getAddress() ) );
							sb.append( ", " );
						}
						logger.trace( sb.toString() );
					}

					// updateRoutingTable returns the addresses whose routes changed. Only a
					// non-empty result triggers the RF route management request.
					JsonArray updatedAddresses = routeManager.updateRoutingTable( backboneRouteEntries );
					if ( updatedAddresses != null && updatedAddresses.size() > 0 ) {
						vertx.eventBus().request( "out.hmip.rf.route.management", new JsonObject()
								.put( "accesspoint.id", accessPoint.getID() )
								.put( "list.device.addresses", updatedAddresses ) );
					}

					break;
				default:
					break;

				}

			}
		} else if ( backboneHeader.getFrameContentType() != BackboneFrameContentType.ROUTER_CONFIGURATION ) {
			// Backbone addresses are mapped back to HmIP addresses, because the rebuilt MAC frame
			// has to carry the device addresses that the RF side uses.
			byte[] sourceAddress = DeviceAddressingUtil.getHmIPAddressByBackboneAddress( accessPoint, backboneHeader.getSource() );
			byte[] destinationAddress = DeviceAddressingUtil.getHmIPAddressByBackboneAddress( accessPoint, backboneHeader.getDestination() );

			if ( backboneHeader.getIpAddressExtensionControl() == IPAddressExtensionControl.SINGLE_HOP ) {
				// we can always directly reach the source and destination
				BackboneRouteEntry routeEntry = new BackboneRouteEntry( sourceAddress );
				// For single-hop frames, both the HmIP and the backbone source are marked directly
				// reachable. Unlike the control frame path, no route management request is sent
				// here.
				routeManager.updateDirectReachableEntry( routeEntry, true );

				routeEntry = new BackboneRouteEntry( backboneHeader.getSource() );
				routeManager.updateDirectReachableEntry( routeEntry, true );
			}

			// The MAC content type is looked up by the same numeric value as the backbone content
			// type, so both enums must share values for every type that reaches this point.
			MacHeader header = new MacHeader( sourceAddress, destinationAddress, FrameContentType
					.getByValue( backboneHeader.getFrameContentType().getValue() ) );

			header.setIpAddressExtensionControl( backboneHeader.getIpAddressExtensionControl() );
			header.setLocalHopLimit( backboneHeader.getLocalHopLimit() );
			header.setMacQoSLow( backboneHeader.isMacQoSLow() );
			header.setHomeMaticIPVersion( backboneHeader.getHomeMaticIPVersion() );
			header.setIPDestination( backboneHeader.getIpDestination() );
			header.setIPSource( backboneHeader.getIpSource() );
			// set mac security number and integrity code to 4 byte null. These bytes are not needed, as the
			// mac is using a no security control
			header.setMacIntegrityCode( new byte[4] );
			// The MIC and security number are filled with zeros so that the header serialises with
			// fields of the expected length.
			header.setMacSecurityNumber( new byte[4] );

			// The payload is appended after the serialised header. ByteBuffer.put throws
			// BufferOverflowException if it does not fit, and that exception is not caught by the
			// callers' handlers.
			ByteBuffer buffer = header.getRawHeaderData( 100, true );
			buffer.put( payload );
			byte[] hmipFrame = ByteArrayUtils.getUsedData( buffer );
			IncomingFrameDTO frameDTO = new IncomingFrameDTO( accessPoint.getID(), hmipFrame, System.currentTimeMillis(), true );
			// The frame is delivered as incoming RF traffic for this access point, stamped with
			// the current time.
			vertx.eventBus().request( "rf.in.hmip", frameDTO.toJson() );
		}
	}

	/**
	 * Converts a MAC frame to a backbone frame and sends it. It parses the MAC header, maps both
	 * addresses to backbone addresses, chooses whether to use backbone security, and copies the
	 * header fields. Unicast frames are registered for ACK and resend, while multicast frames are
	 * answered with success straight away. Each retry comes back here with the original bytes and
	 * a higher counter, so it gets a new pending entry and a new security counter.
	 */
	private void sendFrameToBackbone( String accessPointId, byte[] frameData, int taskId, int retryCounter ) {
		try {
			// A missing access point gets an error response instead of a send.
			ShareableHMIPAccessPoint accessPoint = (ShareableHMIPAccessPoint) accessPointMap.get( accessPointId );
			if ( accessPoint != null) {
				MacHeader header = new MacHeader();
				int index = header.parseBytes( frameData );
				byte[] payload = ByteArrayUtils.readToEnd( frameData, index );
				// The next hop is the backbone address mapped from the MAC destination, and the
				// UDP host is later looked up by that address.
				byte[] source = DeviceAddressingUtil.getBackboneAddressByHmIPAddress( accessPoint, header.getSource() );

				byte [] destination = DeviceAddressingUtil.getBackboneAddressByHmIPAddress( accessPoint, header.getDestination() );

				if (logger.isTraceEnabled()) {
					if (header.getFrameContentType() == FrameContentType.HM_IP_APPLICATION)
						logger.trace( "AP {}: Task {}: Send Backbone frame {} : {} to {} with next hop {}", accessPointId, taskId, header.getFrameContentType().name(), ApplicationFrameType.getByValue( payload[0] & 0x3F ).name()
							, ByteArrayUtils.getHexString( header.getIpDestination() ), ByteArrayUtils.getHexString( destination ));
					else
						logger.trace( "AP {}: Task {}: Send Backbone frame {} : {} to {} with next hop {}", accessPointId, taskId, header.getFrameContentType().name(), Integer.toString( payload[0], 16 )
							, ByteArrayUtils.getHexString( header.getIpDestination() ), ByteArrayUtils.getHexString( destination ));
				}

				// Encryption is switched off only when all four conditions hold: MAC security
				// disabled, single-hop or last-routed, network management, and a first payload
				// byte below 0xF0. Example: payload starting 0x10 goes out unencrypted, while 0xF2
				// is encrypted. This matches the receive side, which accepts unsecured frames only
				// for network management.
				BackboneSecurityControl backboneSecurityControl = BackboneSecurityControl.BACKBONE_SECURITY_ENABLED;
				if ( header.getMacSecurityControl() == MacSecurityControl.MAC_SECURITY_DISABLED
						&& (header.getIpAddressExtensionControl() == IPAddressExtensionControl.SINGLE_HOP
								|| header.getIpAddressExtensionControl() == IPAddressExtensionControl.LAST_ROUTED)
						&& header.getFrameContentType() == FrameContentType.HM_IP_NETWORK_MANAGEMENT
						&& (payload[0] & 0xFF) < 0xF0 )
					backboneSecurityControl = BackboneSecurityControl.MAC_SECURITY_DISABLED;

				BackboneHeader backboneHeader = new BackboneHeader();
				backboneHeader.setFrameContentType(
						BackboneFrameContentType.getByValue( header.getFrameContentType().getValue() ) );
				backboneHeader.setDestination( destination );

				backboneHeader.setSource( source );

				backboneHeader.setBackboneSecurityControl( backboneSecurityControl );
				backboneHeader.setIpAddressExtensionControl( header.getIpAddressExtensionControl() );
				backboneHeader.setLocalHopLimit( header.getLocalHopLimit() );
				backboneHeader.setMacQoSLow( header.isMacQoSLow() );
				backboneHeader.setHomeMaticIPVersion( header.getHomeMaticIPVersion() );
				backboneHeader.setIpDestination( header.getIpDestination() );
				backboneHeader.setIpSource( header.getIpSource() );

				// no broadcast or multicast
				if ( isUnicastAddress( destination ) ) {

					// store for resend
					PendingBackboneFrame pendingBackboneFrame = new PendingBackboneFrame(
							taskId, frameData, accessPointId, retryCounter );
					// The ACK handler compares this address with the ACK's source to find the
					// frames it completes.
					pendingBackboneFrame.setBackboneAddress( destination );

					// Registered before the frame is sent, and the timer below looks it up again
					// by id. If an ACK removed the entry first, the timer does nothing.
					pendingBackboneFrames.put( pendingBackboneFrame.getId(), pendingBackboneFrame );

					// The timeout only acts when the entry is still present, meaning no ACK
					// arrived within one second.
					vertx.setTimer( BACKBONE_RESEND_INTERVAL, event -> {
						PendingBackboneFrame tempPendingBackboneFrame = pendingBackboneFrames
								.get( pendingBackboneFrame.getId() );
						if ( tempPendingBackboneFrame != null ) {
							// handle not acknowledged frames separately for unreach processing
							handleNotAcknowledgedFrame( tempPendingBackboneFrame );
						}
					} );
				}

				sendBackboneFrameToBackbone( accessPoint, payload, backboneHeader );
				// Multicast frames are not acknowledged, so the task succeeds as soon as they are
				// sent. Unicast tasks end later, with TaskRoutedTaskResponse on ACK or
				// ErrorUnreachTaskResponse after the retries.
				if ( !isUnicastAddress( destination ) ) {
					TransactionManagement.processTaskResponse( vertx, accessPoint.getID(),
							new TargetSuccessTaskResponse( taskId ) );
				}
			} else {
				logger.error( "AP {}: Task {}: Access point not found. Could not send frame", accessPointId, taskId );
				sendTaskResponseNAK( accessPointId, taskId );
			}
		} catch ( NullPointerException e ) {
			// Null pointers while building or sending are turned into an error task response
			// instead of being thrown to the event bus.
			logger.error( "AP " + accessPointId + ": Could not send routing frame", e );
			sendTaskResponseNAK( accessPointId, taskId );
		} catch ( InvalidParameterLengthException e ) {
			logger.error( "AP " + accessPointId + ": Could not parse routing frame", e );
			sendTaskResponseNAK( accessPointId, taskId );
		} catch ( InvalidEnumValueException e ) {
			logger.error( "AP " + accessPointId + ": Could not parse routing frame", e );
			sendTaskResponseNAK( accessPointId, taskId );
		}

	}

	/**
	 * Only the first address byte is checked. Below 0xE0 is unicast, which for a 3-byte address
	 * equals being below ANY_OR_MULTICAST_MINIMUM. Example: 0xDF1234 is unicast, 0xE00000 is not.
	 */
	private boolean isUnicastAddress( byte [] destination) {
		int msb = destination[0] & 0xFF;
		return msb < 0xE0;
	}

	/**
	 * Runs when a unicast frame got no ACK within one second. The entry is removed first, so a
	 * late ACK no longer completes it. Below the retry limit the frame is resent with counter + 1.
	 * At the limit, the device is marked unreachable, the route is marked broken and the task
	 * fails.
	 */
	private void handleNotAcknowledgedFrame( PendingBackboneFrame backboneFrame ) {
		pendingBackboneFrames.remove( backboneFrame.getId() );

		if ( backboneFrame.getRetryCounter() >= MAXIMUM_BACKBONE_RETRIES) {

			ShareableHMIPAccessPoint accessPoint = accessPointMap.get( backboneFrame.getAccessPointId() );
			byte 	[] hmipAddress = DeviceAddressingUtil.getHmIPAddressByBackboneAddress( accessPoint, backboneFrame.getBackboneAddress() );
			String hmipDeviceSourceAddress = ByteArrayUtils.getHexString( hmipAddress );
			// is doing a state notification on channel 0 (for all devices a status data exists).
			int channelIndex = 0;

			// UNREACH is set on channel 0, and only when the device and that channel exist.
			HMIPDevice device = (HMIPDevice) accessPoint.getDevice( hmipDeviceSourceAddress );
			if ( device != null && device.getChannel( channelIndex ) != null) {
				HashMap<String, Object> parameterMap = new HashMap<>();
				parameterMap.put( "UNREACH", Boolean.TRUE );
				VertxNotificationUtil.tryToSetDeviceChannelStatusAndNotify( vertx, backboneFrame.getAccessPointId(),
						device.getID(), channelIndex, parameterMap );
			}

			// May be null if no frame from this access point has been decrypted yet, in which case
			// the routing table is left alone.
			ShareableRouteManager routeManager = routeManagerMap.get( accessPoint.getID() );

			// mark last known (or first known) hop as unreachable. Next hop may not be known at the access point
			if (routeManager != null)
				routeManager.updateRoutingTableRouterUnreach( hmipAddress, backboneFrame.getBackboneAddress() );

			// The flag passed here is false, and the task fails with
			// BackendNotificationType.UNREACH.
			TransactionManagement.processTaskResponse( vertx, backboneFrame.getAccessPointId(),
					new ErrorUnreachTaskResponse( backboneFrame.getTaskId(), BackendNotificationType.UNREACH,
							false ) );
		} else {
			// The original MAC frame bytes are reused, so the resend is rebuilt from scratch with
			// a new security counter.
			sendFrameToBackbone( backboneFrame.getAccessPointId(), backboneFrame
					.getFrameData(), backboneFrame.getTaskId(), backboneFrame.getRetryCounter() + 1 );
		}

	}

	/**
	 * Fails the task with a plain ErrorTaskResponse, used when the frame could not be built or
	 * sent at all.
	 */
	private void sendTaskResponseNAK( String accessPointId, int taskId ) {
		TransactionManagement.processTaskResponse( vertx, accessPointId, new ErrorTaskResponse( taskId ) );
	}

	/**
	 * Builds the wire frame and sends it. The host comes from ipAddressMap for the destination,
	 * falling back to the configured multicast address, and the port comes from configuration.
	 * With backbone security, it draws the next counter, computes nonce and MIC, encrypts the
	 * encrypted-header part together with the payload, and records the counter as the expected
	 * validation response. Without security, that part goes out in plain.
	 */
	private void sendBackboneFrameToBackbone( ShareableHMIPAccessPoint accessPoint, byte[] payload,
			BackboneHeader backboneHeader ) throws InvalidParameterLengthException {
		String destinationAddress = ByteArrayUtils.getHexString( backboneHeader.getDestination() );
		String host = ipAddressMap.get( destinationAddress );

		// Destinations not yet heard from (no learned host) and multicast destinations go to the
		// multicast group.
		if ( host == null )
			host = ServiceProperties.get( "Lan.Routing.Multicast.Address", "224.0.0.120" );

		// by default use Lan.Routing.Port which is 43438
		int port = ServiceProperties.getInt( "Lan.Routing.Port", 43438 );

		byte[] encryptedData = null;

		if ( backboneHeader.getBackboneSecurityControl() == BackboneSecurityControl.BACKBONE_SECURITY_ENABLED ) {
			ByteBuffer unencryptedDataBuffer = ByteBuffer.allocate( 250 );

			// The part of the header covered by encryption comes first in the plaintext, then the
			// payload. The 250-byte buffer bounds the combined size.
			backboneHeader.getEncryptedHeaderData( unencryptedDataBuffer );
			unencryptedDataBuffer.put( payload );
			byte[] unencryptedData = ByteArrayUtils.getUsedData( unencryptedDataBuffer );

			// Each secured frame consumes one counter value from the access point, and that value
			// becomes the frame's security number.
			long backboneSecurityCounterLong = accessPoint.getNextRoutingSecurityCounter();

			// persist the access point every 256 routing security counter values
			if ( (backboneSecurityCounterLong & 0xFF) == 0xFF )
				sendSaveAccessPoint( accessPoint );

			// The counter is written as 8 bytes, matching the nonce and header field sizes.
			byte[] backboneSecurityCounter = ByteArrayUtils.getBytes( backboneSecurityCounterLong, 8 );
			backboneHeader.setBackboneSecurityNumber( backboneSecurityCounter );
			// Nonce bytes 0 and 1 stay zero from array initialisation. Bytes 2 to 4 are the source
			// and 5 to 12 the counter, the layout generateBackboneProtocolNonce rebuilds on
			// receipt.
			byte[] nonce = new byte[13];

			System.arraycopy( backboneHeader.getSource(), 0, nonce, 2, backboneHeader.getSource().length );
			System.arraycopy( backboneSecurityCounter, 0, nonce, 5, backboneSecurityCounter.length );

			byte[] backboneKey = accessPoint.getBackboneKey();
			byte[] authenticationData = getBackboneProtocolAuthenticationData( backboneHeader );

			// The MIC is computed over the plaintext with the same 7 authentication bytes the
			// receiver derives. It must be set on the header before getUnencryptedHeaderData
			// serialises it, because the receiver reads it from the parsed header.
			byte[] mic = CbcMacAes.calculateMIC( backboneKey, unencryptedData, authenticationData, nonce, 8 );
			backboneHeader.setMacIntegrityCode( mic );

			encryptedData = CbcMacAes.encryptOrDecrypt( backboneKey, unencryptedData, nonce );

			// remember sequence number for bidirectional traffic
			BackboneDeviceData backboneDeviceData = null;
			// Multicast frames record the expected response under the access point ID, unicast
			// frames under the destination. handleBackboneControlFrame accepts a response matching
			// either value.
			int destinationAddressAsInt = ByteArrayUtils.readInt( backboneHeader.getDestination(), 0, backboneHeader
					.getDestination().length );
			if ( destinationAddressAsInt >= ANY_OR_MULTICAST_MINIMUM ) {
				backboneDeviceData = backboneDeviceDataMap.get( accessPoint.getID() );
				if ( backboneDeviceData == null ) {
					backboneDeviceData = new BackboneDeviceData( accessPoint.getID(), accessPoint );
					backboneDeviceDataMap.put( accessPoint.getID(), backboneDeviceData );
				}
			} else {
				backboneDeviceData = backboneDeviceDataMap.get( destinationAddress );
				if ( backboneDeviceData == null ) {
					backboneDeviceData = new BackboneDeviceData( destinationAddress, accessPoint );
					backboneDeviceDataMap.put( destinationAddress, backboneDeviceData );
				}
			}

			if ( backboneDeviceData != null) {
				long expectedValidationResponse = ByteArrayUtils.readLong(
						backboneHeader.getBackboneSecurityNumber(), 0,
						backboneHeader.getBackboneSecurityNumber().length );
				backboneDeviceData.setExpectedValidationResponse( expectedValidationResponse );
			}
		}

		// The header is serialised only now, after the security number and MIC were set above.
		ByteBuffer frameDataBuffer = backboneHeader.getUnencryptedHeaderData();
		if ( backboneHeader.getBackboneSecurityControl() == BackboneSecurityControl.BACKBONE_SECURITY_ENABLED ) {
			frameDataBuffer.put( encryptedData );
		} else {
			// Without security, the encrypted-header part and the payload follow in plain, in the
			// same order as the plaintext built in the secured branch.
			backboneHeader.getEncryptedHeaderData( frameDataBuffer );
			frameDataBuffer.put( payload );
		}

		byte[] routerFrame = ByteArrayUtils.getUsedData( frameDataBuffer );

		udpServer.send( routerFrame, port, host );
	}

	/**
	 * Sends a 6-byte ACK: first the original sender's address, then this access point's backbone
	 * address. This is the layout handleBackboneAckFrame expects on the other side. It carries no
	 * security and is sent to the sender's learned host or to the multicast group.
	 */
	private void sendBackboneAck( BackboneHeader backboneHeader, ShareableHMIPAccessPoint accessPoint ) {
		String destinationAddress = ByteArrayUtils.getHexString( backboneHeader.getSource() );
		String host = ipAddressMap.get( destinationAddress );

		if ( host == null )
			host = ServiceProperties.get( "Lan.Routing.Multicast.Address", "224.0.0.120" );

		// by default use Lan.Routing.Port which is 43438
		int port = ServiceProperties.getInt( "Lan.Routing.Port", 43438 );
		ByteBuffer frameDataBuffer = ByteBuffer.allocate( 6 );

		// The ACK's destination is the source of the frame being acknowledged. When queued frames
		// are replayed, the header of the validating control frame is passed in, which has the
		// same source.
		frameDataBuffer.put( backboneHeader.getSource() );

		frameDataBuffer.put( DeviceAddressingUtil.getAccessPointBackboneAddress( accessPoint ) );

		byte[] routerFrame = ByteArrayUtils.getUsedData( frameDataBuffer );

		udpServer.send( routerFrame, port, host );

	}

	private void handleBackboneControlFrame( ShareableHMIPAccessPoint accessPoint, BackboneHeader backboneHeader,
			byte[] payload ) throws InvalidParameterLengthException, InvalidEnumValueException {
		int index = 0;
		// The first payload byte is the control type. Only 0x00 (sequence number validation) is
		// handled, and other types are logged and ignored.
		byte backBoneControlFrameType = payload[index++];

		if ( backBoneControlFrameType == 0x00 ) {
			// Bit 1 of the second byte asks for a validation response and bit 0 carries one.
			// Example: 0x03 sets both, 0x01 only the response.
			boolean validationRequest = (payload[index] & 0x02) != 0;
			boolean validationResponse = (payload[index] & 0x01) != 0;
			index++;

			// The rest of the payload is the echoed counter. It is only considered when it is
			// exactly 8 bytes long.
			byte[] response = ByteArrayUtils.readToEnd( payload, index );

			if (validationResponse && response.length == 8) {
				String sourceAddress = ByteArrayUtils.getHexString( backboneHeader.getSource() );

				BackboneDeviceData backboneDeviceData = backboneDeviceDataMap.get( sourceAddress );

				// multicast traffic
				BackboneDeviceData multicastBackboneDeviceData = backboneDeviceDataMap.get( accessPoint.getID() );
				// The per-access-point entry holds the counter of the last multicast frame this
				// side sent. A peer may echo that counter instead of one from a unicast frame.
				if ( multicastBackboneDeviceData == null ) {
					multicastBackboneDeviceData = new BackboneDeviceData( accessPoint.getID(), accessPoint );
					backboneDeviceDataMap.put( accessPoint.getID(), multicastBackboneDeviceData );
				}

				// Example: this side sent a validation request with counter 0x...2A, so the peer
				// must echo 0x...2A for it to match.
				long sequenceNumberValidationResponse = ByteArrayUtils.readLong( response, 0, response.length );
				if (logger.isTraceEnabled())
					logger.trace( "AP {}: Router {} - Received sequence number validation response {} expected {} or {}",
						accessPoint.getID(), ByteArrayUtils.getHexString( backboneHeader.getSource() ),
						sequenceNumberValidationResponse, backboneDeviceData.getExpectedValidationResponse(), multicastBackboneDeviceData.getExpectedValidationResponse() );
				// If the echo matches neither expected counter, nothing is stored and the queued
				// frames are left for the one-second cleanup to discard.
				if ( sequenceNumberValidationResponse != backboneDeviceData.getExpectedValidationResponse()
						&& sequenceNumberValidationResponse != multicastBackboneDeviceData
								.getExpectedValidationResponse() ) {
					logger.warn(
							"AP {}: Router {} - Received sequence number validation response {} does not match, expected {} or {}",
							accessPoint.getID(), ByteArrayUtils.getHexString( backboneHeader.getSource() ),
							sequenceNumberValidationResponse, backboneDeviceData.getExpectedValidationResponse(),
							multicastBackboneDeviceData.getExpectedValidationResponse() );
					return;
				} else {
					// The counter stored is that of this control frame, not the echoed one, so
					// later frames from the peer must carry a higher value.
					long backboneSequenceNumber = ByteArrayUtils.readLong( backboneHeader.getBackboneSecurityNumber(),
							0, backboneHeader.getBackboneSecurityNumber().length );

					if ( backboneDeviceData != null ) {
						backboneDeviceData.setLastSequenceNumber( backboneSequenceNumber );

						// The queued frames are replayed in arrival order, and an ACK is sent for
						// each one that owed one.
						for ( BackboneFrame backboneFrame = backboneDeviceData
								.getQueuedFrames().poll(); backboneFrame != null; backboneFrame = backboneDeviceData
										.getQueuedFrames().poll() ) {
							if ( backboneFrame.isBackboneAckNeeded() )
								sendBackboneAck( backboneHeader, accessPoint );
							handleDecryptedBackboneFrame( accessPoint, backboneFrame
									.getBackboneHeader(), backboneFrame.getPayload() );
						}
					}

				}
			}

			// Answers the peer's request by echoing the control frame's own counter with flags
			// 0x01, for the peer to compare with its expected value.
			if ( validationRequest ) {
				byte[] responsePayload = new byte[10];

				responsePayload[0] = 0x00;
				responsePayload[1] = 0x01;

				for ( int i = 0; i < backboneHeader.getBackboneSecurityNumber().length; i++ )
					responsePayload[i + 2] = backboneHeader.getBackboneSecurityNumber()[i];

				// Built like the validation request in handleBackboneFrameForSingleInstallation,
				// so it is secured and draws a new counter when sent.
				BackboneHeader responseHeader = new BackboneHeader();
				responseHeader.setFrameContentType( BackboneFrameContentType.HM_IP_BACKBONE_CONTROL );
				responseHeader.setLocalHopLimit( (byte) 1 );
				responseHeader.setDestination( backboneHeader.getSource() );
				responseHeader.setSource( DeviceAddressingUtil.getAccessPointBackboneAddress( accessPoint ) );
				sendBackboneFrameToBackbone( accessPoint, responsePayload, responseHeader );
			}

		} else {
			// Unknown control types are only logged.
			logger.warn( "AP {}: Source {} - Unhandled backbone control type {}", accessPoint.getID(),
					ByteArrayUtils.getHexString( backboneHeader.getSource() ), backBoneControlFrameType );
		}

	}

	/**
	 * Asks the persistence service to save the access point. sendBackboneFrameToBackbone calls
	 * this whenever the counter's low byte is 0xFF, i.e. once every 256 values, for example at
	 * 0x1FF and 0x2FF.
	 */
	private void sendSaveAccessPoint( ShareableHMIPAccessPoint accessPoint )
	{
		PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, accessPoint.getID(  ) );
		// The request's reply is not awaited.
		vertx.eventBus().request( "persistence.hmip", saveCommandDTO.toJson() );
	}
}
