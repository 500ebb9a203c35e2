/*
 * Connects BidCos group virtual devices with their real member devices in both directions. start
 * registers one instance as a listener on the virtual device holder, the dispatcher and the
 * GroupDeviceHandler, then registers the group service and opens the callback server; once the
 * groups have loaded, it seeds them from the listed devices. Member events and configuration
 * values travel inward through showMemberValue, matched by member serial number, member type,
 * channel and parameter name. Values and paramsets that ReGa sets on a group travel outward
 * through valueChanged and paramsetChanged to each member via the dispatcher.
 */
package de.eq3.ccu.server.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.internal.BasicAPIHttpVertxHandler;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.RpcMethodDispatcher;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.Paramset;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.bidcos.dispatcher.IBidCosEventListener;
import de.eq3.ccu.groupdevice.service.BidCosGroupDefinitionMapper;
import de.eq3.ccu.groupdevice.service.BidCosGroupService;
import de.eq3.ccu.groupdevice.service.GroupDeviceHandler;
import de.eq3.ccu.groupdevice.service.internal.GroupVirtualChannel;
import de.eq3.ccu.groupdevice.service.internal.GroupVirtualDevice;
import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupMemberProvider;
import de.eq3.ccu.virtualdevice.service.IVirtualDeviceListener;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.DeviceAddressHelper;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosParameterMapping;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.IBidCosStatusAndConfigChangedListener;
import de.eq3.lib.groupadministration.GroupAdministrationService;
import de.eq3.lib.groupadministration.GroupMember;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.List;
import java.util.Map;

/**
 * The BidCos groups of a CCU: a GroupDeviceHandler on the BidCos dispatcher of the CCU's interfaces
 * (Ccu.BidCos.ConfigPath names the folder of the CCU's InterfacesList.xml), registered as the BidCos group service.
 * What ReGa puts on a BidCos group device goes to the members through the dispatcher; the dispatcher registers with
 * the interfaces (init) and the members' events show in the values of their groups. At the start the groups take their
 * members' values and configuration (GroupDeviceHandler reads them and tells this listener).
 */
public final class BidCosGroups implements IVirtualDeviceListener, IBidCosEventListener, IBidCosStatusAndConfigChangedListener {

	/** The event bus address of the interfaces' XML-RPC callbacks. */
	public static final String CALLBACK_API = "ccu.bidcos.callback";

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(BidCosGroups.class);

	private final BidCosRpcDispatcher dispatcher;
	/**
	 * Taken once from services at construction; showMemberValue, isResponsible, paramsetChanged
	 * and valueChanged all look group devices up here.
	 */
	private final VirtualDeviceHolder virtualDeviceHolder;
	private final CcuServices services;

	private BidCosGroups(BidCosRpcDispatcher dispatcher, CcuServices services) {
		this.dispatcher = dispatcher;
		this.virtualDeviceHolder = services.getVirtualDeviceHolder();
		this.services = services;
	}

	/**
	 * Registers the BidCos group service and serves the interfaces' callbacks on an HTTP port of its own; nothing if
	 * no BidCos interfaces are configured.
	 *
	 * @return completes when the service's groups are loaded and have taken their members' values
	 */
	public static Future<Void> start(Vertx vertx, CcuServices services) {
		// An empty path, the default, turns BidCos groups off: no dispatcher, listener or callback
		// server is created, and the already succeeded future lets CcuServices' join go on at
		// once.
		String configPath = ServiceProperties.get("Ccu.BidCos.ConfigPath", "");
		if (configPath.isEmpty()) {
			logger.info("CCU: no BidCos interfaces configured, no BidCos groups");
			return Future.succeededFuture();
		}
		// The same ISO-8859-1 charset is given to the callback RpcMethodDispatcher below.
		BidCosRpcDispatcher dispatcher = new BidCosRpcDispatcher(configPath, "ISO-8859-1");
		BidCosGroups listener = new BidCosGroups(dispatcher, services);
		// The single listener instance is added to the holder for ReGa's writes to group devices,
		// to the dispatcher for member events, and to the GroupDeviceHandler both as a constructor
		// argument and as a BidCos event listener.
		services.getVirtualDeviceHolder().addEventListener(listener);
		dispatcher.addEventListener(listener);
		GroupDeviceHandler groupDeviceHandler = new GroupDeviceHandler(dispatcher, services.getVirtualDeviceHandlerRega(), listener,
				services.getVirtualDeviceHolder());
		groupDeviceHandler.addBidCosEventListener(listener);
		// Runs before the group service is registered, and that service is given the same
		// dispatcher through its BidCosGroupMemberProvider.
		dispatcher.initBidCosCache();
		Future<Void> groups = GroupAdministrationService.getInstance().registerGroupService(new BidCosGroupService(BidCosGroupDefinitionMapper.getBidCosGroupDefinitionProvider(),
				new BidCosGroupMemberProvider(dispatcher, BidCosGroupDefinitionMapper.getBidCosGroupDefinitionProvider()), groupDeviceHandler));

		// Only the methods that RpcMethodDispatcher.annotatedMethods picks from
		// BidCosRpcDispatcher are served for the callbacks.
		vertx.eventBus().consumer(CALLBACK_API, new RpcMethodDispatcher(vertx, dispatcher, RpcMethodDispatcher.annotatedMethods(BidCosRpcDispatcher.class),
				"ISO-8859-1"));
		vertx.createHttpServer().requestHandler(new BasicAPIHttpVertxHandler(vertx, CALLBACK_API))
				.listen(ServiceProperties.getInt("Ccu.BidCos.Callback.Port", 0)).onSuccess(server -> {
					logger.info("CCU: BidCos groups receive the interfaces' events on port {}", server.actualPort());
					// Clients are registered only inside onSuccess, so the interfaces are told
					// only a bound port; a failed listen registers nothing, and the returned
					// future does not wait for this listen.
					dispatcher.registerClients("http://127.0.0.1:" + server.actualPort());
				});
		// compose makes seeding wait for the group service registration, and a failed registration
		// skips seeding and reaches the onFailure log; executeBlocking keeps device listing off
		// the event loop, and false leaves runs unordered.
		return groups.compose(loaded -> vertx.<Void>executeBlocking(() -> {
			List<DeviceDescription> devices = dispatcher.listDevicesAndChannels();
			groupDeviceHandler.initializeVirtualDevicesWithValuesFromDevices(devices.toArray(new DeviceDescription[0]));
			return null;
		}, false)).onFailure(e -> logger.error("CCU: the BidCos groups could not take their members' values: " + e.getMessage()));
	}

	/**
	 * A member's value shows in the group channels' values that map to it, and ReGa gets it as their event.
	 */
	@Override
	public void event(String address, String valueKey, Object value) {
		showMemberValue(address, valueKey, value, false);
	}

	/**
	 * A member's configuration value shows in the group channels' MASTER values that map to it.
	 */
	@Override
	public void config(String address, String valueKey, Object value) {
		showMemberValue(address, valueKey, value, true);
	}

	/**
	 * Every group device is scanned, and a member is matched by its id against the serial number
	 * part of the address, so for "ABC:3" each group that has member ABC is tried with channel 3;
	 * the channel itself is matched later, inside the mappings.
	 */
	private void showMemberValue(String address, String valueKey, Object value, boolean config) {
		String serialNumber = DeviceAddressHelper.getDeviceSerialNumberFromChannelOrDeviceAddress(address);
		int channel = DeviceAddressHelper.getChannelIdFromVirtualDeviceAddress(address);
		for (VirtualDevice virtualDevice : virtualDeviceHolder.getVirtualDevices()) {
			if (!(virtualDevice instanceof GroupVirtualDevice)) {
				continue;
			}
			GroupVirtualDevice groupDevice = (GroupVirtualDevice) virtualDevice;
			for (GroupMember member : groupDevice.getBidCosGroup().getGroupMembers()) {
				if (member.getId().equals(serialNumber)) {
					showMemberValue(groupDevice, member, channel, valueKey, value, config);
				}
			}
		}
	}

	/**
	 * Walks every group channel and takes its definition by channel id. Each mapping whose member
	 * type, channel and parameter name all match writes the value under the group parameter's own
	 * name, so one member value can set several group parameters.
	 */
	private void showMemberValue(GroupVirtualDevice groupDevice, GroupMember member, int channel, String valueKey, Object value, boolean config) {
		for (VirtualChannel virtualChannel : groupDevice.getChannels()) {
			BidCosVirtualChannelDefinition definition = groupDevice.getBidCosGroup().getBidCosGroupDefinition()
					.getVirtualChannelDefinition(((GroupVirtualChannel) virtualChannel).getChannelId());
			for (BidCosVirtualChannelParameter parameter : config ? definition.getConfigParameters() : definition.getStatusParameters()) {
				for (BidCosParameterMapping mapping : parameter.getParameterMappings()) {
					if (mapping.getBidCosDeviceType().getId().equals(member.getGroupMemberType().getId()) && mapping.getChannel() == channel
							&& mapping.getParameterName().equals(valueKey)) {
						if (config) {
							((GroupVirtualChannel) virtualChannel).setConfigValue(parameter.getName(), value);
						} else {
							virtualChannel.setValue(parameter.getName(), value);
							// Setting the channel directly, unlike
							// VirtualDeviceHolder.setValueAndPropagate, calls no
							// IVirtualDeviceListener, so the member's value is not echoed back to
							// the members through valueChanged.
							services.getVirtualDeviceHandlerRega().event(virtualChannel.getDeviceDescription().getAddress(), parameter.getName(), value);
						}
					}
				}
			}
		}
	}

	/**
	 * The holder calls valueChanged only on listeners that answer true here; a channel address
	 * resolves to its device, so any channel of a group device qualifies.
	 */
	@Override
	public boolean isResponsible(String address) {
		return virtualDeviceHolder.getVirtualDevice(address) instanceof GroupVirtualDevice;
	}

	/**
	 * Deleting a group device in ReGa deletes its group in the group administration as well; other
	 * virtual devices are ignored.
	 */
	@Override
	public void virtualDeviceDeleted(VirtualDevice virtualDevice) {
		if (virtualDevice instanceof GroupVirtualDevice) {
			GroupAdministrationService.getInstance().deleteGroup(((GroupVirtualDevice) virtualDevice).getBidCosGroup().getGroup().getId());
		}
	}

	/**
	 * For each member, the group device supplies a map from member address to paramset: MASTER
	 * takes the config map, any other key the status map. Each entry is put on its address under
	 * the same key; addresses that are not group devices are ignored.
	 */
	@Override
	public void paramsetChanged(String address, String paramsetKey, Paramset paramset) {
		VirtualDevice virtualDevice = virtualDeviceHolder.getVirtualDevice(address);
		if (!(virtualDevice instanceof GroupVirtualDevice)) {
			return;
		}
		GroupVirtualDevice groupDevice = (GroupVirtualDevice) virtualDevice;
		for (GroupMember member : groupDevice.getBidCosGroup().getGroupMembers()) {
			Map<String, Paramset> paramsets = "MASTER".equals(paramsetKey) ? groupDevice.getAddressConfigParamsetMap(member)
					: groupDevice.getAddressStatusParamsetMap(member);
			for (Map.Entry<String, Paramset> memberParamset : paramsets.entrySet()) {
				dispatcher.putParameterSet(memberParamset.getKey(), paramsetKey, memberParamset.getValue());
			}
		}
	}

	/**
	 * The group parameter is found by channel id and value key, and a key without a definition is
	 * dropped. Each member is written once per mapping whose device type equals the member's type,
	 * so member ABC with a mapping for channel 1 and STATE gets setValue("ABC:1", "STATE", value);
	 * members with no matching mapping get nothing.
	 */
	@Override
	public void valueChanged(VirtualDevice virtualDevice, String address, String valueKey, Object value) {
		if (!(virtualDevice instanceof GroupVirtualDevice)) {
			return;
		}
		GroupVirtualDevice groupDevice = (GroupVirtualDevice) virtualDevice;
		BidCosVirtualChannelParameter parameter = groupDevice.getBidCosGroup().getBidCosGroupDefinition()
				.getVirtualChannelParameter(DeviceAddressHelper.getChannelIdFromVirtualDeviceAddress(address), valueKey);
		if (parameter == null) {
			return;
		}
		for (GroupMember member : groupDevice.getBidCosGroup().getGroupMembers()) {
			String serialNumber = DeviceAddressHelper.getDeviceSerialNumberFromChannelOrDeviceAddress(member.getId());
			for (BidCosParameterMapping mapping : parameter.getParameterMappings()) {
				if (mapping.getBidCosDeviceType().getId().equals(member.getGroupMemberType().getId())) {
					dispatcher.setValue(serialNumber + ":" + mapping.getChannel(), mapping.getParameterName(), value);
				}
			}
		}
	}
}
