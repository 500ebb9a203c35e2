/*
 * Holds the in-memory state of one managed device: its identifiers and addresses, its channels
 * built from a device description, listener modes, message counters, firmware update states,
 * pending-work flags and timing values. The constructors create one channel per channel
 * description. updateDeviceTypeAndDescription later swaps the type and either rebuilds those
 * channels or only re-describes them. The pending flags are set through setters, except the link
 * flag, which updateLinkConfigPending recomputes from the channels' link partners.
 * isAnyTransmissionPending and isAnyConfigurationTransmissionPending fold these flags into one
 * answer each.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.persistence.Entity;
import de.eq3.cbcs.devicemanagement.persistence.Properties;
import de.eq3.cbcs.devicemanagement.persistence.Property;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.util.ArrayList;

@Entity(collection = "devices")
public class HMIPDevice implements IDevice {
    /**
     * Default value for lastCyclicInfoMessageTimeStamp
     */
    private static final long DEFAULT_LAST_CYCLIC_INFO_MESSAGE_TIMESTAMP = -1;

    private String address;

    /**
     * Lazily filled cache of the address converted by ByteArrayUtils. The address has no setter,
     * so once this is filled it stays in step with the address.
     */
    private byte[] addressBytes = null;

    private String backboneAddress;

    /**
     * Cache of the converted backbone address, filled either by setBackboneAddress or on first
     * read in getBackboneAddressBytes.
     */
    private byte[] backboneAddressBytes = null;

    private ArrayList<HMIPChannel> channelList;

    private HMIPDeviceDescription deviceDescription;

    private int firmwareVersion;

    private int availableFirmwareVersion;

    private int deliveringFirmwareVersion;

    private HMIPDeviceFirmwareUpdateState updateState;

    private HMIPDeviceFirmwareLiveUpdateState liveUpdateState;

    private HMIPDeviceFirmwareLiveUpdateState liveServerUpdateState;

    private byte updateID;

    private int otauErrorCount;

    /**
     * Listener mode fixed at construction: PERMANENT_LISTENER unless the eight-argument
     * constructor passes one in. getInclusionListenerMode always returns this value, while
     * listenerMode below may be changed later.
     */
    private final ListenerMode rxModes;

    private ListenerMode listenerMode;

    private int securityCounter;

    /**
     * A single signed byte, so it wraps from 127 to -128. Only getTelegramCounter and
     * setTelegramCounter change it.
     */
    private byte telegramCounter;

    private final String sgtin;

    private InclusionState inclusionState;

    /**
     * Every constructor leaves this initializer in place, so a new device starts with no inclusion
     * in progress.
     */
    private InclusionProcessState inclusionProcessState = InclusionProcessState.NoInclusionInProgress;

    /**
     * Null until setAccessPoint is called; getAccessPoint returns null before then.
     */
    private IAccessPoint accessPoint = null;

    /**
     * Stays null when the two-argument constructor is used, until updateDeviceTypeAndDescription
     * assigns a type.
     */
    private DeviceType devicetype;

    private boolean configPending;

    private boolean firmwareUpdatePending;

    private boolean rebootFramePending;

    private boolean linkConfigPending;

    // Timeout handling values:

    private long lastCyclicInfoMessageTimestamp = DEFAULT_LAST_CYCLIC_INFO_MESSAGE_TIMESTAMP;

    /**
     * Zero until setCyclicTimeoutInterval is called; nothing in this class reads it besides its
     * getter.
     */
    private long cyclicTimeoutInterval;

    private long firstInclusionTimeStamp;

    private InclusionMetadata inclusionMetaData;

    /**
     * Final and created fresh by each constructor; getDeviceUpdateMetaData hands out this same
     * instance, and there is no setter.
     */
    private final DeviceUpdateMetaData deviceUpdateMetaData;

    /**
     * Minimal constructor: it sets no description or type and leaves the channel list empty, so
     * getChannel returns null for every non-negative index.
     */
    public HMIPDevice(String sgtin, String address) {
        this.sgtin = sgtin;

        this.firmwareVersion = 0;

        this.securityCounter = 0;
        this.telegramCounter = 0;
        this.inclusionState = InclusionState.UNKNOWN;

        this.address = address;
        this.deviceUpdateMetaData = new DeviceUpdateMetaData();

        this.channelList = new ArrayList<HMIPChannel>();

        this.rxModes = ListenerMode.PERMANENT_LISTENER;
        // The current listener mode starts equal to the construction-time mode.
        this.listenerMode = this.rxModes;

        this.updateState = HMIPDeviceFirmwareUpdateState.UP_TO_DATE;

        this.liveUpdateState = HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE;

        this.liveServerUpdateState = HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE;

        this.updateID = (byte) 0;

        this.availableFirmwareVersion = 0;

        // Each constructor stamps the current time here. A device rebuilt from stored data must
        // call setFirstInclusionTimestamp after construction, or the stored value is replaced by
        // the rebuild time.
        this.firstInclusionTimeStamp = System.currentTimeMillis();

    }

    /**
     * @param sgtin
     * @param deviceDescription
     * @param address
     * @param deviceType
     */
    public HMIPDevice(String sgtin, HMIPDeviceDescription deviceDescription, String address, DeviceType deviceType) {
        this.sgtin = sgtin;

        this.firmwareVersion = 0;

        this.securityCounter = 0;
        this.telegramCounter = 0;
        this.inclusionState = InclusionState.UNKNOWN;

        this.address = address;
        this.deviceDescription = deviceDescription;
        this.deviceUpdateMetaData = new DeviceUpdateMetaData();

        // deviceDescription must not be null here. Channel i is created from channel description
        // i, and getChannel and updateDeviceTypeAndDescription rely on that index pairing.
        this.channelList = new ArrayList<HMIPChannel>(deviceDescription.getChannelDescriptionList().size());
        for (ChannelDescription cd : deviceDescription.getChannelDescriptionList()) {
            HMIPChannel channel = new HMIPChannel(cd);
            this.channelList.add(channel);
        }

        this.rxModes = ListenerMode.PERMANENT_LISTENER;
        this.listenerMode = this.rxModes;

        this.devicetype = deviceType;

        this.updateState = HMIPDeviceFirmwareUpdateState.UP_TO_DATE;

        this.liveUpdateState = HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE;

        this.liveServerUpdateState = HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE;

        this.updateID = (byte) 0;

        this.availableFirmwareVersion = 0;

        this.firstInclusionTimeStamp = System.currentTimeMillis();

    }

    /**
     * @param sgtin
     * @param deviceDescription
     * @param address
     * @param firmwareVersion
     * @param securityCounter
     * @param telegramCounter
     * @param rxModes
     * @param deviceType
     */
    public HMIPDevice(String sgtin, HMIPDeviceDescription deviceDescription, String address, int firmwareVersion, int securityCounter,
                      byte telegramCounter, ListenerMode rxModes, DeviceType deviceType) {
        // Full constructor: like the four-argument one, but it also takes the firmware version,
        // both counters and the construction-time listener mode instead of defaults.
        this.sgtin = sgtin;
        this.firmwareVersion = firmwareVersion;

        this.securityCounter = securityCounter;
        this.telegramCounter = telegramCounter;
        this.inclusionState = InclusionState.UNKNOWN;

        this.address = address;
        this.deviceDescription = deviceDescription;
        this.deviceUpdateMetaData = new DeviceUpdateMetaData();

        this.channelList = new ArrayList<HMIPChannel>(deviceDescription.getChannelDescriptionList().size());
        for (ChannelDescription cd : deviceDescription.getChannelDescriptionList()) {
            HMIPChannel channel = new HMIPChannel(cd);
            this.channelList.add(channel);
        }

        this.rxModes = rxModes;
        this.listenerMode = this.rxModes;

        this.devicetype = deviceType;

        this.updateState = HMIPDeviceFirmwareUpdateState.UP_TO_DATE;

        this.liveUpdateState = HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE;

        this.liveServerUpdateState = HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE;

        this.updateID = (byte) 0;

        this.availableFirmwareVersion = 0;

        this.firstInclusionTimeStamp = System.currentTimeMillis();

    }

    @Override
    public String toString() {
        // Reads the counter field directly rather than calling getTelegramCounter, so building
        // this string does not advance the counter.
        return "@HomeMaticIPDevice " + sgtin + " : " + address + " | firmwareVersion " + firmwareVersion + " | securityCounter "
                + this.securityCounter + " | telegramCounter " + this.telegramCounter;
    }

    /**
     * Increments the telegram counter and returns the new value
     */
    @Override
    public byte getTelegramCounter() {
        // Pre-increment, so each call both advances the counter and returns the new value. For
        // example, a stored 5 makes the call return 6, and a stored 127 returns -128. Calling it
        // only to read the value still consumes a counter step.
        this.telegramCounter++;

        return this.telegramCounter;
    }

    public void setTelegramCounter(byte telegramCounter) {
        this.telegramCounter = telegramCounter;
    }

    @Override
    @Property(order = 1, name = "deviceId", type = "String")
    public String getID() {
        return sgtin;
    }

    @Override

    @Property(order = 3, name = "accessPointId", type = "String", embedded = true, subproperty = "getID")
    public IAccessPoint getAccessPoint() {
        return this.accessPoint;
    }

    @Override
    public void setAccessPoint(IAccessPoint adapter) {
        this.accessPoint = adapter;
    }

    /**
     * @return a copy of the channelList
     */
    @Override
    public ArrayList<IChannel> getChannelList() {
        // A new list holding the same channel objects. Adding to or removing from it leaves the
        // device's channels unchanged, but changes made to a channel object are seen by the
        // device.
        ArrayList<IChannel> channels = new ArrayList<>();

        channels.addAll(this.channelList);

        return channels;
    }

    @Override
    public IChannel getChannel(int channelIndex) {
        // An index at or past the size, such as 3 on a three-channel device, returns null. A
        // negative index reaches ArrayList.get and throws.
        if (channelIndex < this.channelList.size()) {
            return this.channelList.get(channelIndex);
        }
        else {
            return null;
        }
    }

    /**
     * @return the inclusionState
     */
    @Override
    @Property(order = 9, name = "inclusionState", type = "int", embedded = true, subproperty = "getValue")
    public InclusionState getInclusionState() {
        return this.inclusionState;
    }

    @Override
    public void setInclusionState(InclusionState inclusionState) {
        this.inclusionState = inclusionState;
    }

    /**
     * Returns the current Inclusion Process State
     *
     * @return the inclusionProcessState
     */
    @Override
    public InclusionProcessState getInclusionProcessState() {
        return this.inclusionProcessState;
    }

    @Override
    public synchronized void setInclusionProcessState(InclusionProcessState inclusionProcessState) {
        this.inclusionProcessState = inclusionProcessState;
    }

    /**
     * @return the address
     */
    @Override
    @Property(order = 2, name = "deviceAddress", type = "String")
    public String getAddress() {
        return this.address;
    }

    /**
     * @return the address bytes
     */
    public byte[] getAddressBytes() {
        // Converted once on first use and reused afterwards; every caller receives the same array
        // instance.
        if (this.addressBytes == null) {
            this.addressBytes = ByteArrayUtils.getBytes(this.address);
        }

        return this.addressBytes;
    }

    /**
     * @return the backboneAddress
     */
    @Property(order = 19, name = "backboneAddress", type = "String")
    public String getBackboneAddress() {
        return this.backboneAddress;
    }

    public void setBackboneAddress(String backboneAddress) {
        this.backboneAddress = backboneAddress;

        // Only a non-null address refreshes the cache here; with null, the previously cached bytes
        // are kept.
        if (this.backboneAddress != null) {
            this.backboneAddressBytes = ByteArrayUtils.getBytes(backboneAddress);
        }
    }

    public byte[] getBackboneAddressBytes() {
        // Converts lazily only when nothing is cached and the address is non-empty; otherwise it
        // returns whatever is cached, which may be null.
        if (this.backboneAddressBytes == null && this.backboneAddress != null && !this.backboneAddress.isEmpty()) {
            this.backboneAddressBytes = ByteArrayUtils.getBytes(this.backboneAddress);
        }

        return this.backboneAddressBytes;
    }

    /**
     * @return the rxMode
     */
    @Override
    @Property(order = 4, name = "listenerMode", type = "byte", embedded = true, subproperty = "getValue")
    public ListenerMode getInclusionListenerMode() {
        return this.rxModes;
    }

    @Override
    public ListenerMode getListenerMode() {
        // A null current mode falls back to the construction-time mode, so this getter never
        // returns null as long as rxModes is non-null.
        if (this.listenerMode == null) {
            return this.rxModes;
        }

        return this.listenerMode;
    }

    @Override
    public void setListenerMode(ListenerMode listenerMode) {
        this.listenerMode = listenerMode;
    }

    /**
     * @return the deviceDescription
     */
    @Override
    public HMIPDeviceDescription getDeviceDescription() {
        return this.deviceDescription;
    }

    /**
     * @return the deviceType
     */
    @Override
    @Properties({
            // One getter feeds two stored values: the type id and the manufacturer code, both read
            // from the returned DeviceType.
            @Property(order = 5, name = "deviceType", type = "int", embedded = true, subproperty = "getId"),
            @Property(order = 6, name = "deviceManufacturer", type = "int", embedded = true, subproperty = "getManufacturerCode")})
    public DeviceType getDeviceType() {
        return this.devicetype;
    }

    /**
     * @return the firmwareVersion
     */
    @Override
    @Property(order = 7, name = "firmwareVersion", type = "int")
    public int getFirmwareVersion() {
        return this.firmwareVersion;
    }

    /**
     * @param firmwareVersion the firmwareVersion to set
     */
    @Override
    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * @return the availableFirmwareVersion
     */
    @Override
    @Property(order = 13, name = "availableFirmware", type = "int")
    public int getAvailableFirmwareVersion() {
        return this.availableFirmwareVersion;
    }

    /**
     * @param availableFirmwareVersion the availableFirmwareVersion to set
     */
    public void setAvailableFirmwareVersion(int availableFirmwareVersion) {
        this.availableFirmwareVersion = availableFirmwareVersion;
    }

    /**
     * @return the updateState
     */
    @Override
    @Property(order = 12, name = "updateState", type = "int", embedded = true, subproperty = "getValue")
    public HMIPDeviceFirmwareUpdateState getUpdateState() {
        return this.updateState;
    }

    /**
     * @param updateState the updateState to set
     */
    public void setUpdateState(HMIPDeviceFirmwareUpdateState updateState) {
        this.updateState = updateState;
    }

    /**
     * @return the liveUpdateState
     */
    @Override
    @Property(order = 18, name = "liveUpdateState", type = "int", embedded = true, subproperty = "getValue")
    public HMIPDeviceFirmwareLiveUpdateState getLiveUpdateState() {
        return this.liveUpdateState;
    }

    /**
     * @param liveUpdateState the liveUpdateState to set
     */
    public void setLiveUpdateState(HMIPDeviceFirmwareLiveUpdateState liveUpdateState) {
        this.liveUpdateState = liveUpdateState;
    }

    /**
     * @return the liveServerUpdateState
     */
    @Override
    @Property(order = 20, name = "liveServerUpdateState", type = "int", embedded = true, subproperty = "getValue")
    public HMIPDeviceFirmwareLiveUpdateState getLiveServerUpdateState() {
        return this.liveServerUpdateState;
    }

    /**
     * @param liveServerUpdateState the liveServerUpdateState to set
     */
    public void setLiveServerUpdateState(HMIPDeviceFirmwareLiveUpdateState liveServerUpdateState) {
        this.liveServerUpdateState = liveServerUpdateState;
    }

    /**
     * @return the updateID
     */
    @Property(order = 15, name = "updateID", type = "byte")
    public byte getUpdateID() {
        return this.updateID;
    }

    /**
     * @param updateID the updateID to set
     */
    public void setUpdateID(byte updateID) {
        this.updateID = updateID;
    }

    /**
     * @return the deliveringFirmwareVersion
     */
    @Property(order = 16, name = "deliveringFirmwareVersion", type = "int")
    public int getDeliveringFirmwareVersion() {
        return this.deliveringFirmwareVersion;
    }

    /**
     * @param deliveringFirmwareVersion the deliveringFirmwareVersion to set
     */
    public void setDeliveringFirmwareVersion(int deliveringFirmwareVersion) {
        this.deliveringFirmwareVersion = deliveringFirmwareVersion;
    }

    /**
     * @return the otauErrorCount
     */
    @Property(order = 17, name = "otauErrorCount", type = "int")
    public int getOtauErrorCount() {
        return this.otauErrorCount;
    }

    /**
     * @param otauErrorCount the otauErrorCount to set
     */
    public void setOtauErrorCount(int otauErrorCount) {
        this.otauErrorCount = otauErrorCount;
    }

    /**
     * Increment the error count by 1
     */
    public void incrementOtauErrorCount() {
        // Plain int increment; setOtauErrorCount is the only way to reset it.
        this.otauErrorCount++;
    }

    /**
     * @return the securityCounter
     */
    @Override
    @Property(order = 8, name = "securityCounter", type = "int")
    public int getSecurityCounter() {

        return this.securityCounter;
    }

    /**
     * @param securityCounter the securityCounter to set
     */
    @Override
    public void setSecurityCounter(int securityCounter) {
        this.securityCounter = securityCounter;
    }

    @Override
    @Property(order = 10, name = "configPending", type = "boolean")
    public boolean isDeviceConfigPending() {
        return this.configPending;
    }

    @Override
    public void setDeviceConfigPending(boolean configPending) {
        this.configPending = configPending;
    }

    @Override
    public boolean isFirmwareUpdatePending() {
        return this.firmwareUpdatePending;
    }

    @Override
    public void setFirmwareUpdatePending(boolean firmwareUpdatePending) {
        this.firmwareUpdatePending = firmwareUpdatePending;
    }

    @Override
    public boolean isRebootFramePending() {
        return this.rebootFramePending;
    }

    @Override
    public void setRebootFramePending(boolean rebootFramePending) {
        this.rebootFramePending = rebootFramePending;
    }

    /**
     * Returns true if any of six conditions holds: exclusion pending, device config, link config,
     * an update in DO_UPDATE_PENDING, a pending firmware-update reply, or a pending reboot frame.
     * Because each check returns at once, their order does not change the result. This is a
     * superset of isAnyConfigurationTransmissionPending.
     */
    @Override
    public boolean isAnyTransmissionPending() {
        // Inclusion replies
        if (this.inclusionState == InclusionState.TO_BE_EXCLUDED) {
            return true;
        }

        // Device configuration
        if (this.configPending) {
            return true;
        }

        // Channel/Link configuration
        if (this.linkConfigPending) {
            return true;
        }

        // Firmware update transmission
        if (this.updateState == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING) {
            return true;
        }

        // Firmware update related reply
        if (this.firmwareUpdatePending) {
            return true;
        }

        // Reboot frame reply
        if (this.rebootFramePending) {
            return true;
        }

        return false;
    }

    /**
     * Covers only the first three checks of isAnyTransmissionPending. Firmware update and reboot
     * frame work therefore do not count as configuration.
     */
    @Override
    public boolean isAnyConfigurationTransmissionPending() {
        // Inclusion
        if (this.inclusionState == InclusionState.TO_BE_EXCLUDED) {
            return true;
        }

        // Device configuration
        if (this.configPending) {
            return true;
        }

        // Channel configuration
        if (this.linkConfigPending) {
            return true;
        }

        return false;
    }

    /**
     * Check if this IDevice should be reachable
     *
     * @return True if the device is a permanent listener
     */
    @Override
    public boolean isReachable() {
        // Uses the same null fallback as getListenerMode. For example, a NonPermanent current mode
        // makes the device unreachable even if it was created as a permanent listener.
        if (this.listenerMode != null) {
            return !this.listenerMode.isNonPermanentListener();
        }

        return !this.rxModes.isNonPermanentListener();
    }

    @Override
    @Property(order = 11, name = "linkConfigPending", type = "boolean")
    public boolean isLinkConfigPending() {
        return this.linkConfigPending;
    }

    /**
     * @param linkConfigPending the linkConfigPending to set
     */
    public void setLinkConfigPending(boolean linkConfigPending) {
        this.linkConfigPending = linkConfigPending;
    }

    /**
     * Update the linkConfigPending status according to the states of the
     * channels' link partners
     */
    @Override
    public void updateLinkConfigPending() {
        // Stops at the first link partner in any of the four TO_BE_* states and sets the flag to
        // true. With no channels, no partners, or only partners in other states, the loops finish
        // and the flag becomes false. The flag is therefore fully recomputed on each call and does
        // not keep an earlier setLinkConfigPending value.
        for (IChannel channel : this.channelList) {
            // Check if any link partner needs any action
            for (LinkPartner linkPartner : channel.getLinkPartners()) {
                switch (linkPartner.getState()) {
                    case TO_BE_ADDED:
                    case TO_BE_ADDED_AND_CONFIGURED:
                    case TO_BE_CONFIGURED:
                    case TO_BE_REMOVED:
                        this.linkConfigPending = true;
                        return;

                    default:
                        // Nothing to do
                        break;
                }
            }
        }

        // Since there are no link partners that need any action, we can safely set the
        // link config pending to false
        this.linkConfigPending = false;
    }

    /**
     * Updates the DeviceType and DeviceDescription and the channels accordingly.
     *
     * @param deviceType New DeviceType
     * @return True if all old channels have been wiped and regained
     */
    public boolean updateDeviceTypeAndDescription(DeviceType deviceType) {
        // Because && binds tighter than ||, a wipe happens when the old description id is the
        // first literal and the new one is the second, or whenever the old id is the third
        // literal, whatever the new type is. A null old type never wipes.
        boolean wipeOldChannels = false;

        if (this.devicetype != null && ("ASIR_V1".equals(this.devicetype.getDeviceDescription().getId()) && "ASIR_V2".equals(deviceType.getDeviceDescription().getId())
                || "HMIPW_DRAP_V1".equals(this.devicetype.getDeviceDescription().getId()))) {
            // These type changes require all old channels to be deleted and regained
            wipeOldChannels = true;
        }

        // Update the type and description
        this.devicetype = deviceType;
        // deviceType must not be null, and its description must be an HMIPDeviceDescription, or
        // this cast throws.
        this.deviceDescription = (HMIPDeviceDescription) this.devicetype.getDeviceDescription();

        // Update the channels
        if (wipeOldChannels) {
            // Wipe old channels and rebuild them from the new description
            this.channelList = new ArrayList<HMIPChannel>(this.deviceDescription.getChannelDescriptionList().size());
            for (ChannelDescription cd : this.deviceDescription.getChannelDescriptionList()) {
                HMIPChannel channel = new HMIPChannel(cd);
                this.channelList.add(channel);
            }

        }
        else {
            // Only update channel description, but not content (persistence data)

            // Update existing channel descriptions
            for (int i = 0; i < this.channelList.size() && i < this.deviceDescription.getChannelDescriptionList().size(); i++) {
                // Keeps each existing channel object and its content and only swaps in the
                // description at the same index. For example, with 4 old channels and a new
                // description listing 2, channels 0 and 1 get the new descriptions, while channels
                // 2 and 3 remain with their old ones.
                HMIPChannel channel = this.channelList.get(i);
                channel.setChannelDescription(this.deviceDescription.getChannelDescriptionList().get(i));
            }

            // Add potential new channels
            if (this.deviceDescription.getChannelDescriptionList().size() > this.channelList.size()) {
                // Appends channels for the extra descriptions. For example, going from 4 channels
                // to a description listing 6 creates channels 4 and 5 fresh from descriptions 4
                // and 5.
                for (int i = this.channelList.size(); i < this.deviceDescription.getChannelDescriptionList().size(); i++) {
                    ChannelDescription cd = this.deviceDescription.getChannelDescriptionList().get(i);
                    HMIPChannel channel = new HMIPChannel(cd);
                    this.channelList.add(channel);
                }

            }
        }

        // True only on the rebuild path, where every previous channel object and its content were
        // dropped.
        return wipeOldChannels;
    }

    @Override
    public long getCyclicTimeoutInterval() {
        return this.cyclicTimeoutInterval;
    }

    @Override
    public void setCyclicTimeoutInterval(long cyclicTimeoutInterval) {
        this.cyclicTimeoutInterval = cyclicTimeoutInterval;
    }

    @Override
    public long getLastCyclicInfoTelegramTimestamp() {
        return this.lastCyclicInfoMessageTimestamp;
    }

    public boolean isLastCyclicInfoTelegramTimestampSet() {
        // -1 is the "never received" marker. Any other value, including 0, counts as set.
        return this.lastCyclicInfoMessageTimestamp != DEFAULT_LAST_CYCLIC_INFO_MESSAGE_TIMESTAMP;
    }

    @Override
    public void setLastCyclicInfoTelegramTimestamp(long timestamp) {
        // Passing -1 here makes isLastCyclicInfoTelegramTimestampSet report false again.
        this.lastCyclicInfoMessageTimestamp = timestamp;
    }

    @Override
    @Property(order = 14, name = "firstInclusionTimeStamp", type = "long")
    public long getFirstInclusionTimestamp() {
        return this.firstInclusionTimeStamp;
    }

    @Override
    public void setFirstInclusionTimestamp(long timestamp) {
        this.firstInclusionTimeStamp = timestamp;
    }

    public InclusionMetadata getInclusionMetaData() {
        return this.inclusionMetaData;
    }

    public void setInclusionMetaData(InclusionMetadata inclusionMetaData) {
        this.inclusionMetaData = inclusionMetaData;
    }

    public DeviceUpdateMetaData getDeviceUpdateMetaData() {
        return this.deviceUpdateMetaData;
    }

}
