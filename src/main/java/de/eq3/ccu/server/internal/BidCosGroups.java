package de.eq3.ccu.server.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.Paramset;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.groupdevice.service.GroupDeviceHandler;
import de.eq3.ccu.groupdevice.service.internal.GroupVirtualDevice;
import de.eq3.ccu.virtualdevice.service.IVirtualDeviceListener;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.DeviceAddressHelper;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosParameterMapping;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelParameter;
import de.eq3.lib.groupadministration.GroupAdministrationService;
import de.eq3.lib.groupadministration.GroupMember;

import java.util.Map;

/**
 * The BidCos groups of a CCU: a GroupDeviceHandler on the BidCos dispatcher of the CCU's interfaces
 * (Ccu.BidCos.ConfigPath names the folder of the CCU's InterfacesList.xml). What ReGa puts on a BidCos group
 * device goes to the members through the dispatcher.
 */
public final class BidCosGroups implements IVirtualDeviceListener {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(BidCosGroups.class);

	private final BidCosRpcDispatcher dispatcher;
	private final VirtualDeviceHolder virtualDeviceHolder;

	private BidCosGroups(BidCosRpcDispatcher dispatcher, VirtualDeviceHolder virtualDeviceHolder) {
		this.dispatcher = dispatcher;
		this.virtualDeviceHolder = virtualDeviceHolder;
	}

	/**
	 * @return the handler of the BidCos groups, null if no BidCos interfaces are configured
	 */
	public static GroupDeviceHandler start(CcuServices services) {
		String configPath = ServiceProperties.get("Ccu.BidCos.ConfigPath", "");
		if (configPath.isEmpty()) {
			logger.info("CCU: no BidCos interfaces configured, no BidCos groups");
			return null;
		}
		BidCosRpcDispatcher dispatcher = new BidCosRpcDispatcher(configPath, "ISO-8859-1");
		BidCosGroups listener = new BidCosGroups(dispatcher, services.getVirtualDeviceHolder());
		services.getVirtualDeviceHolder().addEventListener(listener);
		return new GroupDeviceHandler(dispatcher, services.getVirtualDeviceHandlerRega(), listener, services.getVirtualDeviceHolder());
	}

	@Override
	public boolean isResponsible(String address) {
		return virtualDeviceHolder.getVirtualDevice(address) instanceof GroupVirtualDevice;
	}

	@Override
	public void virtualDeviceDeleted(VirtualDevice virtualDevice) {
		if (virtualDevice instanceof GroupVirtualDevice) {
			GroupAdministrationService.getInstance().deleteGroup(((GroupVirtualDevice) virtualDevice).getBidCosGroup().getGroup().getId());
		}
	}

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
