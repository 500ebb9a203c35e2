package de.eq3.ccu.bidcos.dispatcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of the device infos and link states that the BidCos interfaces reported, by address.
 */
public class BidCosCache {

    private final Map<String, DeviceInfo> deviceInfos = new ConcurrentHashMap<>();
    private final Map<String, LinkInfoShort> linkInfos = new ConcurrentHashMap<>();

    public void addDeviceInfo(String address, DeviceInfo info) {
        deviceInfos.put(address, info);
    }

    /** Replaces all cached device infos. */
    public void setDeviceInfos(Map<String, DeviceInfo> infos) {
        deviceInfos.clear();
        deviceInfos.putAll(infos);
    }

    public DeviceInfo getDeviceInfo(String address) {
        return deviceInfos.get(address);
    }

    /** Removes the device or channel and its link state. */
    public void removeDeviceFromCache(String address) {
        deviceInfos.remove(address);
        linkInfos.remove(address);
    }

    public Set<String> getAllExistingDeviceAddress() {
        return new HashSet<>(deviceInfos.keySet());
    }

    public List<DeviceInfo> getAllDevices() {
        return new ArrayList<>(deviceInfos.values());
    }

    /** @return the children of the cached device, or null if the device is not cached */
    public String[] getChannelAddresses(String deviceAddress) {
        DeviceInfo info = deviceInfos.get(deviceAddress);
        return info == null ? null : info.getChildren();
    }

    public void addLinkInfo(String address, LinkInfoShort linkInfo) {
        linkInfos.put(address, linkInfo);
    }

    public LinkInfoShort getLinkInfo(String address) {
        return linkInfos.get(address);
    }
}
