/*
 * Serves the ReGa side of the virtual-device RPC interface. A caller registers a callback URL
 * under an interface id through init; the handler keeps one XML-RPC client per interface id in a
 * Vert.x shared map, plus a URL-to-id map that is persisted to a tab-separated handler file.
 * Description, paramset and value queries are answered from the VirtualDeviceHolder. New devices
 * are pushed to each registered client directly, while deletions and value events go out as event
 * bus messages, one per registered interface. Each registration hands an update-devices command to
 * a backend worker and then waits up to ten seconds on a one-slot queue.
 */
package de.eq3.ccu.virtualdevice.service.internal.rega;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.Paramset;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcFactory;
import de.eq3.cbcs.legacy.communication.rpc.RpcIOException;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.ccu.virtualdevice.service.IRegaConfiguration;
import de.eq3.ccu.virtualdevice.service.IVirtualDeviceListener;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.AbstractVirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.DeviceAddressHelper;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.rega.vertx.ShareableRegaClient;
import de.eq3.lib.util.Eq3Logger;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VirtualDeviceHandlerRega implements IRegaServer {
	private static Eq3Logger log = new Eq3Logger(VirtualDeviceHandlerRega.class);

	/**
	 * Keyed by interface id and obtained by name from Vert.x shared data, so any code opening
	 * "REGA_CLIENT_MAP" in the same Vert.x instance sees these clients.
	 */
	private final LocalMap<String, ShareableRegaClient> regaClients;
	/**
	 * Maps the normalized callback URL to its interface id; unregistration can only find the id
	 * through this map, and it is the sole content of the handler file.
	 */
	private Map<String, String> urlInterfaceIds = new HashMap<String, String>();

	private IRegaConfiguration regaConfiguration = null;
	private List<IVirtualDeviceListener> virtualDeviceListeners = new ArrayList<IVirtualDeviceListener>();
	private VirtualDeviceHolder virtualDeviceHolder;
	private Vertx vertx;

	public VirtualDeviceHandlerRega(IRegaConfiguration regaConfiguration, VirtualDeviceHolder virtualDeviceHolder, Vertx vertx) {
		this.regaConfiguration = regaConfiguration;
		this.virtualDeviceHolder = virtualDeviceHolder;
		// Gives the holder a back-reference to this handler; setVirtualDeviceHolder repeats this
		// for a replacement holder.
		this.virtualDeviceHolder.setVirtualDeviceHandlerRega(this);
		
		this.vertx = vertx; 
		this.regaClients = this.vertx.sharedData().getLocalMap("REGA_CLIENT_MAP");
	}

	/**
	 * A non-empty interfaceId registers the URL, while a null or empty one unregisters whatever id
	 * was stored for that URL; the handler file is rewritten in both cases.
	 */
	@RpcMethod("init")
	public void registerCallback(final String url, final String interfaceId) {
		log.info("(un)registerCallback on VirtualDeviceHandlerRega called from url: " + url);

		// normalize the callback url to a plain http url
		String httpUrl = getUrlAshttpUrl(url);

		// In debug mode the loopback address in the callback is replaced by the configured ReGa
		// IP, so calls reach a ReGa running on another host.
		if (regaConfiguration != null && regaConfiguration.isDebug()) {
			httpUrl = httpUrl.replaceAll("127.0.0.1", regaConfiguration.getRegaIp());
		}

		if (interfaceId != null && !interfaceId.isEmpty()) {
			IRegaClient regaClient = RpcFactory.httpClient(RpcType.XmlRpc, IRegaClient.class, httpUrl, "ISO-8859-1");
			ShareableRegaClient shareableRegaClient = new ShareableRegaClient(interfaceId, httpUrl, regaClient);
			// Registering an interface id that already exists replaces its client in the shared
			// map.
			regaClients.put(interfaceId, shareableRegaClient);
			urlInterfaceIds.put(httpUrl, interfaceId);

			log.info("Added InterfaceId: " + interfaceId);

			// Capacity one is enough for a single reply; the poll result is discarded, and after
			// ten seconds without a reply poll returns null and init carries on.
			LinkedBlockingQueue<JsonObject> queue = new LinkedBlockingQueue<JsonObject>(1);
			BackendCommand command = new BackendUpdateDevicesCommand(regaClient, interfaceId, queue, virtualDeviceHolder.getVirtualDevices());
			executeBackendCommand(command);
			
			try {
				queue.poll(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			// No id is supplied on unregistration, so it is looked up by URL; an unknown URL
			// changes nothing.
			String oldInterfaceId = urlInterfaceIds.get(httpUrl);
			if (oldInterfaceId != null) {
				log.info("Removed InterfaceId: " + interfaceId);
				regaClients.remove(oldInterfaceId);
				urlInterfaceIds.remove(httpUrl);
			}
		}
		
		synchronized(urlInterfaceIds) {
			writeHandlerList();
		}
	}
	
	/**
	 * The command object itself stays in the shared map "HM_BACKEND_COMMANDS" and only its
	 * hashCode string travels on the event bus, so a consumer of "HM_BACKEND_WORKER" must fetch it
	 * from that map by id; two commands with equal hash codes would share one key, and the later
	 * put replaces the earlier one.
	 */
	private void executeBackendCommand(BackendCommand command) {
		LocalMap<String, BackendCommand> backendCommands = vertx.sharedData().getLocalMap("HM_BACKEND_COMMANDS");
		backendCommands.put(String.valueOf(command.hashCode()), command);
		
		vertx.eventBus().send("HM_BACKEND_WORKER", new JsonObject().put("COMMAND_ID", String.valueOf(command.hashCode())));
	}

	@RpcMethod("getParamsetDescription")
	public ParamsetDescription getParamsetDescription(final String address, final String paramsetType) {
		AbstractVirtualDevice virtualChannelOrDevice = virtualDeviceHolder.getVirtualDeviceOrChannel(address);
		if (virtualChannelOrDevice != null) {
			log.debug("Returning paramset description for address " + address + " of type " + paramsetType);
			ParamsetDescription paramsetDescription = virtualChannelOrDevice.getParamsetDescription(paramsetType);
			return paramsetDescription;
		} else {
			log.debug("Returning no paramset description for address " + address + " of type " + paramsetType);
		}
		// Unknown addresses get an empty description rather than null.
		return new ParamsetDescription(new RpcStruct());
	}

	/**
	 * Link partners are not supported, so the result is always an empty array and flags are
	 * ignored.
	 */
	public Object[] getLinks(final String address, final Integer flags) {
		log.debug("ReGa is calling to get link partners...");
		return new Object[] {};
	}

	/**
	 * Scans devices linearly. An exact, case-insensitive match returns the device. Otherwise, if
	 * the requested address contains the device address (for example "ABC:1" contains "ABC"), that
	 * device's channels are searched. That containment test is case-sensitive. With no match, an
	 * empty DeviceDescription is returned.
	 */
	public DeviceDescription getDeviceDescription(final String address) {
		log.debug("ReGa is calling to get device description for address " + address);
		if (address != null) {
			for (VirtualDevice virtualDevice : virtualDeviceHolder.getVirtualDevices()) {
				String virtualDeviceAddress = virtualDevice.getDeviceDescription().getAddress();
				if (virtualDeviceAddress.equalsIgnoreCase(address)) {
					log.debug("Returning device description for address " + address);
					// The full description is logged only for device-level addresses, meaning
					// those without a colon.
					if (address.indexOf(":") == -1) {
						log.debug(virtualDevice.getDeviceDescription().toString());
					}
					return virtualDevice.getDeviceDescription();
				} else if (address.contains(virtualDeviceAddress)) {
					for (VirtualChannel virtualChannel : virtualDevice.getChannels()) {
						if (virtualChannel.getDeviceDescription().getAddress().equalsIgnoreCase(address)) {
							log.debug("Returning device description for address " + address);
							log.debug(virtualChannel.getDeviceDescription().toString());
							return virtualChannel.getDeviceDescription();
						}
					}
				}
			}
		} else {
			log.error("getDeviceDescription called for address null!");
		}
		log.info("getDeviceDescription: Found no matching device description for address " + address);
		return new DeviceDescription();
	}

	/**
	 * Builds a lowercase id from device type, optional channel id and paramset type: type "VIR-X",
	 * channel 2 and "MASTER" give "vir-x_2_master", and with channel id -1 the result is
	 * "vir-x_master". An unknown address yields "".
	 */
	public String getParamsetId(final String address, final String paramsetType) {
		log.debug("ReGa is calling to get paramset id for address " + address + " of type " + paramsetType);

		VirtualDevice virtualDevice = getVirtualDeviceHolder().getVirtualDevice(address);
		if (virtualDevice != null) {
			String deviceType = virtualDevice.getDeviceDescription().getType();
			int channelId = DeviceAddressHelper.getChannelIdFromVirtualDeviceAddress(address);
			if (channelId == -1) {
				return (deviceType + "_" + paramsetType).toLowerCase();
			} else {
				return (deviceType + "_" + channelId + "_" + paramsetType).toLowerCase();
			}
		} else {
			return "";
		}

	}

	public Paramset getParamset(final String address, final String paramset_key) {
		log.debug("ReGa is calling to get paramset for address " + address + " of type " + paramset_key);
		AbstractVirtualDevice virtualChannelOrDevice = virtualDeviceHolder.getVirtualDeviceOrChannel(address);
		if (virtualChannelOrDevice != null) {
			return virtualChannelOrDevice.getParamset(paramset_key);
		} else {
			log.error("getParamset: VirtualDevice not found for address " + address);
			// Unknown addresses get an empty paramset after an error log.
			return new Paramset(new RpcStruct());
		}
	}

	public String[] systemListMethods() {
		log.debug("system.listMethods");
		// These names are what the interface advertises, including system.listMethods itself, and
		// they should match the methods ReGa is allowed to call.
		return new String[] { "init", "getParamsetDescription", "getLinks", "getDeviceDescription", "getParamsetId", "getParamset", "putParamset", "system.listMethods", "listDevices", "getValue", "setValue", "listReplaceableDevices",
				"deleteDevice" };
	}

	/**
	 * The device's own description comes first, followed by each channel's. The device is added to
	 * the holder before any client hears of it, so lookups such as getDeviceDescription can
	 * already answer for it. Each registered client gets newDevices, and then setReadyConfig for
	 * every description that has children. A null device does nothing, and the result is true in
	 * every case.
	 */
	public boolean createVirtualDevice(VirtualDevice device) {
		log.debug("createVirtualDevice started. Devicename: " + (device != null ? device.getDeviceDescription().getAddress() : null));

		if (device != null) {
			List<DeviceDescription> devices = new ArrayList<DeviceDescription>();
			devices.add(device.getDeviceDescription());
			for (VirtualChannel channel : device.getChannels()) {
				devices.add(channel.getDeviceDescription());
			}
			// Sized exactly, so toArray fills this array in place for each client call below.
			DeviceDescription[] deviceDescriptions = new DeviceDescription[devices.size()];

			virtualDeviceHolder.addVirtualDevice(device);

			for (String interfaceId : regaClients.keySet()) {
				ShareableRegaClient regaClient = regaClients.get(interfaceId);
				regaClient.getRegaClient().newDevices(interfaceId, devices.toArray(deviceDescriptions));
			}

			for (DeviceDescription dd : devices) {
				if (dd.getChildren() != null && dd.getChildren().length > 0) {
					for (String interfaceId : regaClients.keySet()) {
						ShareableRegaClient regaClient = regaClients.get(interfaceId);
						log.info("set ready config of " + dd.getAddress());
						regaClient.getRegaClient().setReadyConfig(interfaceId, dd.getAddress());
					}
				}
			}
		}
		log.debug("create new virtual device end");
		return true;
	}

	public void deleteVirtualDevice(String virtualDeviceId) {
		// An unknown id resolves to null, which the overload ignores.
		deleteVirtualDevice(getVirtualDeviceHolder().getVirtualDevice(virtualDeviceId));

	}

	/**
	 * Collects the device address and all channel addresses. It sends one "rega.deleteDevices"
	 * message per registered interface and then removes the device from the holder; with no
	 * interfaces registered, only the removal happens.
	 */
	public void deleteVirtualDevice(VirtualDevice device) {
		if (device != null) {
			List<String> deviceAdresses = new ArrayList<>();
			deviceAdresses.add(device.getDeviceDescription().getAddress());
			for (VirtualChannel channel : device.getChannels()) {
				deviceAdresses.add(channel.getDeviceDescription().getAddress());
			}
			JsonArray adressesArray = new JsonArray(deviceAdresses);
			for (String interfaceId : regaClients.keySet()) {
				JsonObject eventData = new JsonObject();
				eventData.put("interface_id", interfaceId);
				eventData.put("addresses", adressesArray);
				vertx.eventBus().send("rega.deleteDevices", eventData);
			}
			virtualDeviceHolder.removeVirtualDevice(device);
		}
	}

	public void setExistingVirtualDevices(List<VirtualDevice> existingDevices) {
		// Replaces the holder's whole device list without notifying any client.
		virtualDeviceHolder.setVirtualDevices(existingDevices);
	}

	/**
	 * Returns a flat array in which each device is followed by its channels, the same order
	 * createVirtualDevice sends.
	 */
	public DeviceDescription[] listDevices() {
		log.debug("listDevices called");
		List<DeviceDescription> deviceDescriptions = new ArrayList<DeviceDescription>();
		for (VirtualDevice virtualDevice : virtualDeviceHolder.getVirtualDevices()) {
			deviceDescriptions.add(virtualDevice.getDeviceDescription());
			for (VirtualChannel virtualChannel : virtualDevice.getChannels()) {
				deviceDescriptions.add(virtualChannel.getDeviceDescription());
			}
		}
		DeviceDescription[] result = new DeviceDescription[deviceDescriptions.size()];
		return deviceDescriptions.toArray(result);
	}

	public String systemMethodHelp(String method) {
		// No help text is provided for any method.
		return "";
	}

	@Override
	public Object getValue(String address, String value_key) {
		// Values come only from the holder; this handler keeps no value state of its own.
		Object value = this.virtualDeviceHolder.getValue(address, value_key);
		log.debug("getValue({}, {}) called returns {}", address, value_key, value);
		return value;
	}

	@Override
	public void setValue(String address, String value_key, Object value) {
		log.debug("setValue({}, {}, {}) called", address, value_key, value);

		// Writes go through the holder, which receives this call with its address, key and value
		// unchanged.
		virtualDeviceHolder.setValueAndPropagate(address, value_key, value);
	}

	/**
	 * Answers a ping by emitting a PONG event from "CENTRAL" that carries the caller's id to every
	 * registered interface; the result is always true.
	 */
	@Override
	public boolean ping(String my_id) {
		event("CENTRAL", "PONG", my_id);
		return true;
	}


	public String getVersion() {
		return "UNDEFINED";
	}

	/**
	 * Sends one "rega.event" message per registered interface id; with no registrations nothing is
	 * sent.
	 */
	public void event(String address, String value_key, Object value) {
		for (String interfaceId : regaClients.keySet()) {
			JsonObject eventData = new JsonObject();
			eventData.put("interface_id", interfaceId);
			eventData.put("address", address);
			eventData.put("value_key", value_key);
			eventData.put("value", value);
			vertx.eventBus().send("rega.event", eventData);
		}
	}

	/**
	 * Linking is not supported; both link methods ignore their arguments.
	 */
	public void addLink(String sender, String receiver, String name, String description) {
	}

	public void removeLink(String sender, String receiver) {
	}

	/**
	 * The address must resolve to a device or channel in the holder, because the lookup result is
	 * used without a null check. The Paramset wrapper is built only for the log line, and the raw
	 * struct is what gets passed on.
	 */
	@RpcMethod("putParamset")
	public void putParamset(String address, String paramset_key, RpcStruct set) {
		Paramset paramset = new Paramset(set);
		log.debug("putParamset for " + address + " : " + paramset_key + " : " + paramset);
		AbstractVirtualDevice virtualDevice = virtualDeviceHolder.getVirtualDeviceOrChannel(address);
		virtualDevice.putParamset(paramset_key, set);
	}

	public VirtualDeviceHolder getVirtualDeviceHolder() {
		return virtualDeviceHolder;
	}

	public void setVirtualDeviceHolder(VirtualDeviceHolder virtualDeviceHolder) {
		this.virtualDeviceHolder = virtualDeviceHolder;
		this.virtualDeviceHolder.setVirtualDeviceHandlerRega(this);
	}

	/**
	 * Usage reports are accepted and ignored.
	 */
	@Override
	public boolean reportValueUsage(String address, String value_id, int ref_counter) {
		return true;
	}

	/**
	 * Replacement is not supported: replaceDevice always returns false, and listReplaceableDevices
	 * always returns an empty array.
	 */
	@Override
	public boolean replaceDevice(String oldDeviceAddress, String newDeviceAddress) {
		return false;
	}

	@Override
	public DeviceDescription[] listReplaceableDevices(String newDeviceAddress) {
		return new DeviceDescription[0];
	}

	/**
	 * Does not remove the device from the holder itself. Each listener that claims the address is
	 * notified on its own new thread, so the RPC returns without waiting for it; flags are ignored
	 * and unknown addresses are only logged.
	 */
	@Override
	public void deleteDevice(String address, Integer flags) {
		final VirtualDevice virtualDevice = virtualDeviceHolder.getVirtualDevice(address);
		if (virtualDevice != null) {
			for (final IVirtualDeviceListener virtualDeviceListener : virtualDeviceListeners) {
				if (virtualDeviceListener.isResponsible(address)) {
					Runnable runnable = new Runnable() {
						public void run() {
							virtualDeviceListener.virtualDeviceDeleted(virtualDevice);
						}
					};
					new Thread(runnable).start();
				}
			}
			log.info("Virtual device deleted: " + address);
		} else {
			log.info("Virtual device not deleted, because not found: " + address);
		}
	}

	/**
	 * Listeners are kept in a plain list; deleteDevice consults them in insertion order.
	 */
	public void addVirtualDeviceListener(IVirtualDeviceListener virtualDeviceListener) {
		virtualDeviceListeners.add(virtualDeviceListener);
	}

	public void removeVirtualDeviceListener(IVirtualDeviceListener virtualDeviceListener) {
		virtualDeviceListeners.remove(virtualDeviceListener);
	}

	/**
	 * Rebuilds registrations from the handler file, whose lines have the form
	 * "url<TAB>interfaceId". Blank lines and lines without a tab are skipped, and only the first
	 * two fields are used. Each entry is registered as init would register it, including the
	 * ten-second wait. Nothing happens when the configuration is null or the file is missing.
	 */
	public void initFromHandlerFile() {
		if (regaConfiguration != null) {
			File handlerFile = new File(regaConfiguration.getHandlerFilePath());
			if (handlerFile.exists()) {
				log.info("Add Interfaces from handler list");
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(handlerFile));
					String line;

					while ((line = br.readLine()) != null) {
						if (!line.isEmpty()) {
							if (line.contains("\t")) {
								String httpUrl = line.split("\t")[0];
								String interfaceId = line.split("\t")[1];
								IRegaClient regaClient = RpcFactory.httpClient(RpcType.XmlRpc, IRegaClient.class, httpUrl, "ISO-8859-1");
								ShareableRegaClient shareableRegaClient = new ShareableRegaClient(interfaceId, httpUrl, regaClient);
								try {
									// The maps are updated before the backend command runs, so an
									// entry whose RpcIOException is caught below stays registered,
									// and the loop continues with the next line.
									urlInterfaceIds.put(httpUrl, interfaceId);
									regaClients.put(interfaceId, shareableRegaClient);
									log.info("Added from HandleFile: InterfaceId= " + interfaceId);
									LinkedBlockingQueue<JsonObject> queue = new LinkedBlockingQueue<JsonObject>(1);
									BackendCommand command = new BackendUpdateDevicesCommand(regaClient, interfaceId, queue, virtualDeviceHolder.getVirtualDevices());
									executeBackendCommand(command);
									queue.poll(10, TimeUnit.SECONDS);
								} catch (RpcIOException ex) {
									log.info("Could not add interface: " + interfaceId, ex);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}

				} catch (IOException ex) {
					log.error("Could not initialize from handler file", ex);
				} finally {
					try {
						if (br != null) {
							br.close();
						}
					} catch (IOException e) {
						log.error("Could not close handler file", e);
					}
				}
				// Rewrites the file from the URL map, which drops skipped lines and leaves one
				// line per URL.
				writeHandlerList();
			}
		}
	}

	private String getUrlAshttpUrl(String url) {
		String httpUrl = "http://";
		httpUrl += url.split("//")[1];
		return httpUrl;
	}

	/**
	 * Truncates the file and writes one tab-separated line per map entry, in HashMap iteration
	 * order. This needs a non-null configuration. PrintWriter does not throw IOException, so only
	 * failures opening the FileWriter reach the catch.
	 */
	private void writeHandlerList() {
		File handlerFile = new File(regaConfiguration.getHandlerFilePath());
		try {
			FileWriter outFile = new FileWriter(handlerFile, false);
			PrintWriter out = new PrintWriter(outFile);

			for (String interfaceUrl : this.urlInterfaceIds.keySet()) {
				String interfaceId = this.urlInterfaceIds.get(interfaceUrl);
				out.println(interfaceUrl + '\t' + interfaceId);
			}
			out.close();
		} catch (IOException e) {
			log.error("The handler list could not be written", e);
		}
	}
}
