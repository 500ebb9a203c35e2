/*
 * Binds Vert.x UDP sockets on the host's up, non-loopback IPv4 interfaces, joins the multicast
 * group or groups on each, hands every received datagram to the registered listeners and sends
 * outgoing frames through every bound socket. startReceiveAll gets interfaces from
 * NetworkIPAddresses, filters them by the Lan.Routing.Interface property and calls
 * bindSocketForMulticast for each. The bind completes asynchronously, and only its success
 * callback stores the socket in the sockets map and sets isReceiveAllActive. Packets that arrive
 * before a listener is added reach nobody, so listeners belong in place before binding.
 * stopReceiveAll, send and isSourceHost all work from that same map.
 */
package de.eq3.cbcs.lib.backbone.lanrouting;

import de.eq3.cbcs.lib.backbone.lanrouting.util.IUdpFrameReceivedListener;
import de.eq3.cbcs.lib.backbone.lanrouting.util.NetworkIPAddresses;
import de.eq3.cbcs.lib.backbone.lanrouting.util.NetworkInfo;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.datagram.DatagramSocket;
import io.vertx.core.datagram.DatagramSocketOptions;
import io.vertx.core.net.SocketAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives and sends UDP frames on the configured network interfaces.
 */
public class UdpServer {

	public final static String DEFAULT_MULTICAST_ADDRESS = "224.0.0.120";
	public final static int DEFAULT_PORT = 43438;

	// Konstanten
	public static final String ALL_INTERFACES = "all";
	
	/**
	 * Bound sockets keyed by the interface's IPv4 address. Entries are added only from a
	 * successful listen callback, and a second bind for the same IP replaces the earlier entry.
	 */
	private final Map<String, DatagramSocket> sockets = new LinkedHashMap<String, DatagramSocket>();
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(UdpServer.class);
	/**
	 * Set only after a listen succeeds and cleared by stopReceiveAll. While it is true,
	 * startReceiveAll does nothing.
	 */
	private boolean isReceiveAllActive = false;
	private final Vertx vertx;
	
	/**
	 * Every received packet on every socket is passed to these listeners in the order they were
	 * added.
	 */
	private final List<IUdpFrameReceivedListener> listeners;

	public UdpServer(Vertx vertx) throws IOException {
		this.listeners = new ArrayList<IUdpFrameReceivedListener>();
		this.vertx = vertx;
	}
	
	
	/**
	 * Start to listen on all available Network Interfaces.
	 */
	public void startReceiveAll() {
		// The flag is set asynchronously, so two calls made before any listen completes both
		// enumerate the interfaces and bind.
		if( !isReceiveAllActive ) {
			try {				
				final List<NetworkInfo> networkInfo = NetworkIPAddresses.getNetworkInformation( false );
				// The value "all", in any case, selects every interface. Any other value is
				// compared case-insensitively with each interface's IP and name, so "eth0" selects
				// just that interface.
				String networkInterface = ServiceProperties.get("Lan.Routing.Interface",ALL_INTERFACES);
				
				for( final NetworkInfo netInfo : networkInfo ) {					
					if (networkInterface.equalsIgnoreCase(ALL_INTERFACES) || 
						(networkInterface.equalsIgnoreCase(netInfo.getIP())) || 
						(networkInterface.equalsIgnoreCase(netInfo.getNetworkInterfaceName()))) 
					{						
						// Always true here, so each socket binds the wildcard address and joins
						// multicast on the named interface.
						bindSocketForMulticast(netInfo, true);
					}
					
				}

			} catch( final Exception e ) {
				// Any failure ends the loop and is only logged, including the NullPointerException
				// from a null interface list. Interfaces already passed to bindSocketForMulticast
				// keep their binds.
				logger.warn("SYSTEM: " + e.getMessage());
			}
		}

	}
	
	
	/**
	 * True only for an IP whose socket finished binding. It stays true after stopReceiveAll,
	 * because closed sockets are not removed from the map.
	 */
	public boolean isSourceHost(String sourceIp ) {		
		return this.sockets.containsKey( sourceIp );
	}
	
	
	public void bindSocketForMulticast(NetworkInfo netInfo, boolean replaceHost ) {
		DatagramSocketOptions datagramSocketOptions = new DatagramSocketOptions();
		// Address reuse lets several sockets share the same port, which the per-interface wildcard
		// binds from startReceiveAll rely on.
		datagramSocketOptions.setReuseAddress(true);
		String host;

		if (replaceHost) { // bind to wildcard
			host = "0.0.0.0";
		} else {
			host = netInfo.getIP();
		}
					
		final String multicastAddress = ServiceProperties.get( "Lan.Routing.Multicast.Address", DEFAULT_MULTICAST_ADDRESS );
		// The default group is always joined. A second join happens only when the configured
		// address differs from the default.
		final boolean customAddress = !DEFAULT_MULTICAST_ADDRESS.equals( multicastAddress );
		final int port = ServiceProperties.getInt("Lan.Routing.Port", DEFAULT_PORT);
		logger.info("UDP Routing configuration: trying to bind port {} on {} {} -> {}", port, netInfo.getNetworkInterfaceName(), host, netInfo.getIP());

		try {			
			// Using vertx
			final DatagramSocket socket = this.vertx.createDatagramSocket(datagramSocketOptions);
			// listen returns at once and the callback runs later on the Vert.x event loop, so this
			// method cannot report whether the bind worked.
			socket.listen(port, host , asyncListenResult ->
			{
				if (asyncListenResult.succeeded())
				{
					logger.info("UDP Routing established on network interface " + netInfo.getNetworkInterfaceName() + " : " + host + " (" + netInfo.getIP() + ")");
					this.sockets.put( netInfo.getIP(), socket );
					this.isReceiveAllActive = true;
					// Each datagram's bytes go to every listener together with the sender's host
					// and port.
					socket.handler(packet ->
					{
						final byte[] data = packet.data().getBytes();
						final SocketAddress sender = packet.sender();
						
						for( final IUdpFrameReceivedListener listener : this.listeners )
						{
							listener.onFrameReceived( sender.host(), sender.port() , data);
						}
					});

					// Join the multicast groups
					try
					{			
						// For wildcard sockets, the join names netInfo's interface and passes a
						// null source, so there is no source filter.
						if (replaceHost) {
							String source = null;
							socket.listenMulticastGroup(DEFAULT_MULTICAST_ADDRESS, netInfo.getNetworkInterfaceName(), source, asyncResult -> {
								if (asyncResult.succeeded())
								{
									logger.info("UDP Routing multi cast 'DEFAULT_MULTICAST_ADDRESS' established on network interface {} : {}", netInfo.getNetworkInterfaceName(), netInfo.getIP());
								}
								else
								{
									logger.info("UDP Routing multi cast 'DEFAULT_MULTICAST_ADDRESS' could not be established on network interface {} : {}", netInfo.getNetworkInterfaceName(), host);
								}
							});

							if( customAddress ) {
								socket.listenMulticastGroup(multicastAddress, netInfo.getNetworkInterfaceName(), source, asyncResult -> {
									if (asyncResult.succeeded())
									{
										logger.info("UDP Routing multi cast '{}' established on network interface {} : {}", multicastAddress, netInfo.getNetworkInterfaceName(), netInfo.getIP());
									}
									else
									{
										logger.info("UDP Routing multi cast '{}' could not be established on network interface {} : {}", multicastAddress, netInfo.getNetworkInterfaceName(), host);
									}
								});
							}
						} else {
							// Here the socket is bound to netInfo's own IP, and the join uses the
							// form without an interface name.
							socket.listenMulticastGroup(DEFAULT_MULTICAST_ADDRESS, asyncResult -> {
								if (asyncResult.succeeded())
								{
									logger.info("UDP Routing multi cast 'DEFAULT_MULTICAST_ADDRESS' established on network interface {} : {}", netInfo.getNetworkInterfaceName(), netInfo.getIP());
								}
								else
								{
									logger.info("UDP Routing multi cast 'DEFAULT_MULTICAST_ADDRESS' could not be established on network interface {} : {}", netInfo.getNetworkInterfaceName(), host);
								}
							});

							if( customAddress ) {
								socket.listenMulticastGroup(multicastAddress, asyncResult -> {
									if (asyncResult.succeeded())
									{
										logger.info("UDP Routing multi cast '{}' established on network interface {} : {}", multicastAddress, netInfo.getNetworkInterfaceName(), netInfo.getIP());
									}
									else
									{
										logger.info("UDP Routing multi cast '{}' could not be established on network interface {} : {}", multicastAddress, netInfo.getNetworkInterfaceName(), host);
									}
								});
							}
						}
					}
					catch( final Exception e )
					{
						// Catches only exceptions thrown synchronously by the join calls.
						// Asynchronous join failures are logged by the callbacks above.
						logger.warn( "CAUTION - UDP Multicast Routing could not be established for {} on {} {} -> {} Exception: {}", port, netInfo.getNetworkInterfaceName(), host, netInfo.getIP(), e.getMessage() );
					}
				}
				else
				{
					logger.info("UDP Routing could not be established on network interface " + netInfo.getNetworkInterfaceName() + " : " + netInfo.getIP());
				}// if (asyncListenResult.succeeded())
			});
		}
		catch( final Exception e )
		{
			logger.warn( "CAUTION - UDP Routing could not be established for {} on {} {} -> {} Exception: {}", port, netInfo.getNetworkInterfaceName(), host, netInfo.getIP(), e.getMessage() );
		}// try/catch
	}// bindSocketForMulticast()
	
	/**
	 * Stop to listen all.
	 */
	public void stopReceiveAll() {

		// Sockets are closed but not removed, so send and isSourceHost still see these entries
		// afterwards.
		for( DatagramSocket socket : this.sockets.values() ) {
			socket.close();
		}
		isReceiveAllActive = false;
	}

	/**
	 * Add an IUdpFrameReceivedListener.
	 *
	 * @param listener IUdpFrameReceivedListener
	 */
	public void addUdpFrameReceivedListener(IUdpFrameReceivedListener listener) {
		listeners.add(listener);
	}


	/**
	 * Sends the frame to the given host and port over every bound socket.
	 *
	 * @param routerFrame byte[]
	 */
	public void send( final byte[] routerFrame, final int port, final String host ) {

		// All sends share one buffer. With sockets on three interfaces, the frame goes out three
		// times to the same host and port.
		final Buffer packet = Buffer.buffer( routerFrame );
		for( final DatagramSocket socket : this.sockets.values() ) {
			socket.send( packet, port, host, new Handler<AsyncResult<Void>>() {
				@Override
				public void handle(AsyncResult<Void> event) {
					if( !event.succeeded() ) {
						// A failure is only logged at debug level with the frame in hex, and the
						// caller is never told.
						logger.debug ("SYSTEM: Router {} Could not send frame {} because {}", host, ByteArrayUtils.getHexString( routerFrame ), event.cause().toString());
					}
				}
			} );
		}
	}

}
