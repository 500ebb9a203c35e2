/*
 * Writes a device's fields to a Kryo stream in one fixed order and reads them back in that same
 * order, so write and read must always be changed together. Reading checks the format version,
 * reads every scalar field, then looks up the access point and device type in the shared maps and
 * builds the device from the type's description before restoring the setters. Channels follow: the
 * stored channel count drives the loop, so every stored channel is consumed even if the
 * description has fewer. In analyze mode nothing is looked up or built and null is returned. Enum,
 * null and cast failures while reading are rethrown as KryoException.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPChannel;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Kryo serializer of a {@link ShareableHMIPDevice}: its identity, type, access point, counters, states, and per
 * channel the state parameter values and link partners. On reading, the device type is looked up in the device type
 * map and the access point in the access point map; the device is rebuilt from its description.
 * <p>
 * The stored channel count is written explicitly. If it differs from the channel count of the description, the
 * channels both have are restored and the device is noted in the channel count map (device id -> stored count).
 * <p>
 * In analyze mode the serializer only walks through the stored data, without looking anything up, and returns null:
 * it tells whether the stored data is readable at all.
 */
public class HMIPDeviceSerializer extends Serializer<ShareableHMIPDevice> {

    /**
     * Used only to report a stored channel count that differs from the description.
     */
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPDeviceSerializer.class);

    /** Version of the stored layout */
    private static final int FORMAT_VERSION = 1;

    /**
     * Read only during read; each entry holds the variants of one type, and findDeviceType picks
     * one by firmware version.
     */
    private final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap;

    /**
     * Keyed by the access point id that write stores; an id with no entry aborts reading the
     * device.
     */
    private final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

    /**
     * Filled by read and never cleared here, so the caller owns it and sees the entries of every
     * device read by this instance.
     */
    private final Map<String, Integer> channelCountChangeDevices;

    /**
     * Controls only what write emits; read follows the flag stored in the data, so data written
     * with either setting is readable by any instance.
     */
    private final boolean persistParameterValues;

    /**
     * Affects read only; can be switched between reads, for example to check the data first and
     * then restore it.
     */
    private boolean analyzeMode = false;

    /**
     * @param deviceTypesMap the device types by manufacturer code and device type id
     * @param accessPointMap the access points by id
     * @param channelCountChangeDevices receives the devices whose stored channel count differs from their description
     * @param persistParameterValues true if the state parameter values of the channels are written
     */
    public HMIPDeviceSerializer(LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap,
            LocalMap<String, ShareableHMIPAccessPoint> accessPointMap, Map<String, Integer> channelCountChangeDevices,
            boolean persistParameterValues) {
        this.deviceTypesMap = deviceTypesMap;
        this.accessPointMap = accessPointMap;
        this.channelCountChangeDevices = channelCountChangeDevices;
        this.persistParameterValues = persistParameterValues;
    }

    public void setAnalyzeMode(boolean analyzeMode) {
        this.analyzeMode = analyzeMode;
    }

    @Override
    public void write(Kryo kryo, Output output, ShareableHMIPDevice device) {
        // Written first so read can reject an unknown layout before interpreting any field.
        output.writeInt(FORMAT_VERSION);

        // identity
        output.writeString(device.getID());
        output.writeString(device.getAddress());
        output.writeString(device.getBackboneAddress());
        // Null when the device has no access point; read then finds no access point and aborts
        // outside analyze mode.
        output.writeString(device.getAccessPoint() != null ? device.getAccessPoint().getID() : null);
        output.writeInt(device.getDeviceType().getManufacturerCode());
        output.writeInt(device.getDeviceType().getId());

        // firmware and update
        output.writeInt(device.getFirmwareVersion());
        output.writeInt(device.getAvailableFirmwareVersion());
        output.writeInt(device.getDeliveringFirmwareVersion());
        // Enums are stored by name, so reordering constants is harmless but renaming or removing
        // one makes old data fail in valueOf.
        output.writeString(device.getUpdateState().name());
        output.writeString(device.getLiveUpdateState().name());
        output.writeString(device.getLiveServerUpdateState().name());
        output.writeByte(device.getUpdateID());
        output.writeInt(device.getOtauErrorCount());

        // listener modes
        output.writeString(device.getInclusionListenerMode().name());
        output.writeString(device.getListenerMode().name());

        // counters: getTelegramCounter() hands out the next counter; the stored one is thereby never sent, the
        // restored device continues after it
        output.writeInt(device.getSecurityCounter());
        output.writeByte(device.getTelegramCounter());

        // states and timestamps
        output.writeString(device.getInclusionState().name());
        output.writeBoolean(device.isDeviceConfigPending());
        output.writeBoolean(device.isLinkConfigPending());
        output.writeBoolean(device.isFirmwareUpdatePending());
        output.writeBoolean(device.isRebootFramePending());
        output.writeLong(device.getCyclicTimeoutInterval());
        output.writeLong(device.getLastCyclicInfoTelegramTimestamp());
        output.writeLong(device.getFirstInclusionTimestamp());

        // channels
        List<IChannel> channels = device.getChannelList();
        // Written even when false, so the reader knows whether parameter value blocks precede each
        // channel's link partners.
        output.writeBoolean(this.persistParameterValues);
        // Variable-length encoding; read must use readInt(true) as well.
        output.writeInt(channels.size(), true);
        for (IChannel channel : channels) {
            writeChannel(kryo, output, channel);
        }
    }

    private void writeChannel(Kryo kryo, Output output, IChannel channel) {
        if (this.persistParameterValues) {
            // Every channel is cast to HMIPChannel; the entries are copied so the written count
            // matches exactly the entries that follow it.
            Map<String, IParameterValue> values = ((HMIPChannel) channel).getParameterValues();
            List<Map.Entry<String, IParameterValue>> entries = new ArrayList<>(values.entrySet());
            output.writeInt(entries.size(), true);
            for (Map.Entry<String, IParameterValue> entry : entries) {
                output.writeString(entry.getKey());
                output.writeLong(entry.getValue().getTimestamp());
                // The class is written with the value so readClassAndObject can rebuild any type
                // Kryo knows.
                kryo.writeClassAndObject(output, entry.getValue().getValue());
            }
        }

        // Snapshot so the count written and the partners written agree.
        List<LinkPartner> linkPartners = new ArrayList<>(channel.getLinkPartners());
        output.writeInt(linkPartners.size(), true);
        for (LinkPartner linkPartner : linkPartners) {
            output.writeString(linkPartner.getLinkPartnerID());
            output.writeInt(linkPartner.getChannelIndex(), true);
            output.writeString(linkPartner.getAddress());
            output.writeString(linkPartner.getState().name());
        }
    }

    @Override
    public ShareableHMIPDevice read(Kryo kryo, Input input, Class<ShareableHMIPDevice> type) {
        int formatVersion = input.readInt();
        if (formatVersion != FORMAT_VERSION) {
            throw new KryoException("Unknown device format version " + formatVersion);
        }

        try {
            // Each read must mirror the matching write in type and order; one mismatch shifts
            // every later field.
            String id = input.readString();
            String address = input.readString();
            String backboneAddress = input.readString();
            String accessPointId = input.readString();
            int manufacturerCode = input.readInt();
            int deviceTypeId = input.readInt();

            int firmwareVersion = input.readInt();
            int availableFirmwareVersion = input.readInt();
            int deliveringFirmwareVersion = input.readInt();
            HMIPDeviceFirmwareUpdateState updateState = HMIPDeviceFirmwareUpdateState.valueOf(input.readString());
            HMIPDeviceFirmwareLiveUpdateState liveUpdateState = HMIPDeviceFirmwareLiveUpdateState.valueOf(input.readString());
            HMIPDeviceFirmwareLiveUpdateState liveServerUpdateState = HMIPDeviceFirmwareLiveUpdateState.valueOf(input.readString());
            byte updateID = input.readByte();
            int otauErrorCount = input.readInt();

            // The first mode is the one written from the inclusion listener mode and goes into the
            // constructor; the second is set afterwards.
            ListenerMode rxModes = ListenerMode.valueOf(input.readString());
            ListenerMode listenerMode = ListenerMode.valueOf(input.readString());

            int securityCounter = input.readInt();
            byte telegramCounter = input.readByte();

            InclusionState inclusionState = InclusionState.valueOf(input.readString());
            boolean configPending = input.readBoolean();
            boolean linkConfigPending = input.readBoolean();
            boolean firmwareUpdatePending = input.readBoolean();
            boolean rebootFramePending = input.readBoolean();
            long cyclicTimeoutInterval = input.readLong();
            long lastCyclicInfoTelegramTimestamp = input.readLong();
            long firstInclusionTimestamp = input.readLong();

            ShareableHMIPDevice device = null;
            // All lookups and construction happen only outside analyze mode; in analyze mode
            // device stays null.
            if (!this.analyzeMode) {
                // A null id and an unknown id both yield null and end reading with the same
                // exception.
                ShareableHMIPAccessPoint accessPoint = accessPointId != null ? this.accessPointMap.get(accessPointId) : null;
                if (accessPoint == null) {
                    throw new KryoException("Device " + id + ": access point " + accessPointId + " is not known");
                }
                DeviceType deviceType = findDeviceType(manufacturerCode, deviceTypeId, firmwareVersion);
                if (deviceType == null) {
                    throw new KryoException("Device " + id + ": no device type for manufacturer " + manufacturerCode + " type "
                            + deviceTypeId + " firmware " + firmwareVersion);
                }

                // The channel list comes from the description, so the channel count of the device
                // depends on the found device type, not on the stored data.
                device = new ShareableHMIPDevice(id, (HMIPDeviceDescription) deviceType.getDeviceDescription(), address,
                        firmwareVersion, securityCounter, telegramCounter, rxModes, deviceType);
                device.setAccessPoint(accessPoint);
                device.setBackboneAddress(backboneAddress);
                device.setAvailableFirmwareVersion(availableFirmwareVersion);
                device.setDeliveringFirmwareVersion(deliveringFirmwareVersion);
                device.setUpdateState(updateState);
                device.setLiveUpdateState(liveUpdateState);
                device.setLiveServerUpdateState(liveServerUpdateState);
                device.setUpdateID(updateID);
                device.setOtauErrorCount(otauErrorCount);
                device.setListenerMode(listenerMode);
                device.setInclusionState(inclusionState);
                device.setDeviceConfigPending(configPending);
                device.setLinkConfigPending(linkConfigPending);
                device.setFirmwareUpdatePending(firmwareUpdatePending);
                device.setRebootFramePending(rebootFramePending);
                device.setCyclicTimeoutInterval(cyclicTimeoutInterval);
                device.setLastCyclicInfoTelegramTimestamp(lastCyclicInfoTelegramTimestamp);
                device.setFirstInclusionTimestamp(firstInclusionTimestamp);
                // devices included in service mode are not stored
                device.setInclusionMetaData(new InclusionMetadata(id));
            }

            // Taken from the data, not from persistParameterValues, so the stream is parsed as it
            // was written.
            boolean withParameterValues = input.readBoolean();
            int storedChannelCount = input.readInt(true);
            // In analyze mode the list is empty, so every stored channel is read and dropped.
            List<IChannel> channels = device != null ? device.getChannelList() : new ArrayList<>();
            for (int i = 0; i < storedChannelCount; i++) {
                // Example: 5 stored, 4 in the description: channels 0 to 3 are restored and the
                // fifth is read and dropped; with 3 stored, channel 3 keeps its defaults.
                readChannel(kryo, input, withParameterValues, i < channels.size() ? channels.get(i) : null);
            }

            // The device check keeps analyze mode out of the map; in the examples above the map
            // gets id -> 5 or id -> 3.
            if (device != null && storedChannelCount != channels.size()) {
                logger.info("Device {}: {} channels stored, the description has {}", id, storedChannelCount, channels.size());
                this.channelCountChangeDevices.put(id, storedChannelCount);
            }

            return device;
        } catch (IllegalArgumentException | NullPointerException | ClassCastException e) {
            // an unknown enum constant or missing data: the stored data does not fit
            throw new KryoException("Invalid device data", e);
        }
    }

    /**
     * Returns null when the map has no list for the key; otherwise the list chooses by firmware
     * version and its result is null-checked by read.
     */
    private DeviceType findDeviceType(int manufacturerCode, int deviceTypeId, int firmwareVersion) {
        ShareableDeviceTypeList deviceTypes = this.deviceTypesMap.get(new DeviceTypeMapKey(manufacturerCode, deviceTypeId));
        if (deviceTypes == null) {
            return null;
        }
        return deviceTypes.getDeviceTypeByVersion(firmwareVersion);
    }

    /**
     * Reads one stored channel; its data is restored into the given channel, or dropped if channel is null.
     */
    private void readChannel(Kryo kryo, Input input, boolean withParameterValues, IChannel channel) {
        // Every field is read even when channel is null, to keep the stream position right for the
        // next channel.
        if (withParameterValues) {
            int valueCount = input.readInt(true);
            for (int v = 0; v < valueCount; v++) {
                String name = input.readString();
                long timestamp = input.readLong();
                Object value = kryo.readClassAndObject(input);
                if (channel != null) {
                    channel.setParameterValue(name, timestamp, value);
                }
            }
        }

        int linkPartnerCount = input.readInt(true);
        for (int l = 0; l < linkPartnerCount; l++) {
            String linkPartnerID = input.readString();
            int channelIndex = input.readInt(true);
            String address = input.readString();
            // valueOf runs before the null check, so an unknown link state fails the read even for
            // a dropped channel.
            LinkState state = LinkState.valueOf(input.readString());
            if (channel != null) {
                LinkPartner linkPartner = new LinkPartner(linkPartnerID, channelIndex, address);
                linkPartner.setState(state);
                channel.addLinkPartner(linkPartner);
            }
        }
    }
}
