/*
 * Holds the in-memory state of one access point: its address, its devices, the inclusion
 * whitelist, connection and duty-cycle timestamps, checks that depend on version, routing data and
 * firmware stages per device type. Most members are plain accessors, but several setters do more:
 * setAddress and setBackboneAddress also cache byte forms, setInclusionMode(MODE_OFF) empties the
 * whitelist, and setConnected records the time. Two counters move forward each time they are read.
 * The device maps are returned directly, so callers change the same maps the class uses.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HMIPAccessPoint implements IAccessPoint {
  // identification
  private final String id;
  private String       address;
  /**
   * Byte form of address, filled by setAddress or on first call of getAddressBytes.
   */
  private byte[]       addressBytes                    = null;
  // inclusion
  private InclusionMode inclusionMode                    = InclusionMode.MODE_OFF;
  /**
   * Devices keyed by their address; addDevice replaces any earlier device with the same address.
   */
  private ConcurrentHashMap<String, HMIPDevice> accessPointDevicesMap             = new ConcurrentHashMap<>();
  /**
   * Maps a backbone address to a device address; only addDevice adds to it, and only for devices
   * with a non-empty backbone address.
   */
  private ConcurrentHashMap<String, String> accessPointDevicesBackboneMap     = new ConcurrentHashMap<>();
  /**
   * Inclusion data keyed by device ID; setInclusionMode(MODE_OFF) clears it.
   */
  private ConcurrentHashMap<String, InclusionMetadata> inclusionWhiteList             = new ConcurrentHashMap<>();
  /**
   * Moves forward only through getApplicationSequenceNumber and wraps within the byte range.
   */
  private byte applicationSequenceNumber          = 0x00;
  private long         inclusionTimerID                = 0;
  private long         inclusionTimeoutTimestamp       = 0;
  /**
   * Set by setConnected(false) to the current time in milliseconds.
   */
  private long         disconnectTimestamp             = 0;
  private boolean      lazyLoad                        = false;
  private boolean      connected                       = false;
  private float dutyCycle                       = 0;
  private long  dutyCycleUpdateTimeStamp        = 0;
  private float carrierSense                    = 0;
  /**
   * Set only through setFirstConnectTimestamp, unlike lastConnectTimeStamp, which
   * setConnected(true) also updates.
   */
  private long  firstConnectTimeStamp;
  private long securityCounterOffset = 0;
  private IVersionInformation versionInformation           = new VersionInformation();
  private long                lastConnectTimeStamp;
  private final AccessPointUpdateMetaData accessPointUpdateMetaData  = new AccessPointUpdateMetaData();
  // AccessPoint exchange states
  private AccessPointNetworkKeyExchangeState nwkExchangeState       = AccessPointNetworkKeyExchangeState.BACKUP_NEEDED;
  private AccessPointNetworkKeyExchangeState bbkExchangeState       = AccessPointNetworkKeyExchangeState.BACKUP_NEEDED;
  private String                             identifyString         = "";
  // routing
  @Deprecated
  private       String           masterId                = "";
  /**
   * Starts as an empty array, not null.
   */
  private       String[]         routerIds               = new String[0];
  private       LanRouterState   lanRouterState          = LanRouterState.PRIMARY;
  /**
   * The next value getNextRoutingSecurityCounter hands out.
   */
  private       long             routingSecurityCounter  = 0L;
  private       String           backboneAddress;
  /**
   * Byte form of backboneAddress, filled like addressBytes.
   */
  private byte[] backboneAddressBytes = null;
  // firmware cluster configuration
  private Map<String, FirmwareStage> firmwareStageMap = new ConcurrentHashMap<>();

  public HMIPAccessPoint(final String adapterID) {
    this.id = adapterID;
  }

  @Override
  public IVersionInformation getVersionInformation() {
    return this.versionInformation;
  }

  @Override
  public void setVersionInformation(final IVersionInformation versionInformation) {
    this.versionInformation = versionInformation;
  }

  @Override
  public String getID() {
    return this.id;
  }

  @Override
  public String getAddress() {
    return this.address;
  }

  @Override
  public void setAddress(final String address) {
    this.address = address;
    // A null address leaves the cached bytes as they were.
    if (this.address != null) {
      this.addressBytes = ByteArrayUtils.getBytes(this.address);
    }
  }

  public byte[] getAddressBytes() {
    // Computes the bytes from address on first use when setAddress did not fill them.
    if (this.addressBytes == null) {
      this.addressBytes = ByteArrayUtils.getBytes(this.address);
    }
    return this.addressBytes;
  }

  @Override
  public IDevice getDevice(final String hmipAddress) {
    return this.accessPointDevicesMap.get(hmipAddress);
  }

  @Override
  public void addDevice(final IDevice device) {
    // The device is linked to this access point before the cast, and the cast requires an
    // HMIPDevice; any other IDevice throws ClassCastException after that link is made.
    device.setAccessPoint(this);
    final HMIPDevice hmipDevice = (HMIPDevice) device;
    this.accessPointDevicesMap.put(device.getAddress(), hmipDevice);
    if (hmipDevice.getBackboneAddress() != null && !hmipDevice.getBackboneAddress().isEmpty()) {
      this.accessPointDevicesBackboneMap.put(hmipDevice.getBackboneAddress(), hmipDevice.getAddress());
    }
  }

  @Override
  public ConcurrentHashMap<String, HMIPDevice> getDeviceMap() {
    return this.accessPointDevicesMap;
  }

  public ConcurrentHashMap<String, String> getDeviceBackboneMap() {
    return this.accessPointDevicesBackboneMap;
  }

  @Override
  public InclusionMode getInclusionMode() {
    return this.inclusionMode;
  }

  @Override
  public void setInclusionMode(final InclusionMode inclusionMode) {
    this.inclusionMode = inclusionMode;
    // Leaving inclusion mode drops every whitelisted entry and resets the timeout, but
    // inclusionTimerID stays as it was.
    if (this.inclusionMode == InclusionMode.MODE_OFF) {
      this.inclusionWhiteList.clear();
      this.inclusionTimeoutTimestamp = 0;
    }
  }

  @Override
  public void addToInclusionWhiteList(final InclusionMetadata inclusionData) {
    this.inclusionWhiteList.put(inclusionData.getDeviceID(), inclusionData);
  }

  @Override
  public void addToInclusionWhiteList(final String id) {
    // Replaces any existing metadata for this ID with a new, empty InclusionMetadata.
    this.inclusionWhiteList.put(id, new InclusionMetadata(id));
  }

  @Override
  public void addToInclusionWhiteList(final Collection<String> ids) {
    for (final String id : ids) {
      this.inclusionWhiteList.put(id, new InclusionMetadata(id));
    }
  }

  @Override
  public InclusionMetadata getInclusionDataFromWhiteList(final String id) {
    return this.inclusionWhiteList.get(id);
  }

  @Override
  public InclusionMetadata removeFromInclusionWhiteList(final String id) {
    return this.inclusionWhiteList.remove(id);
  }

  @Override
  public void clearInclusionWhiteList() {
    this.inclusionWhiteList.clear();
  }

  @Override
  public boolean inclusionWhiteListContains(final String id) {
    return this.inclusionWhiteList.containsKey(id);
  }

  public byte getApplicationSequenceNumber() {
    // Each call moves the number forward by two and returns the value in between. From 0, the
    // calls return 1, 3, 5 and so on. After 127 is returned the byte wraps to -128, and the next
    // call returns -127.
    this.applicationSequenceNumber++;
    return this.applicationSequenceNumber++;
  }

  @Override
  public void setInclusionTimerID(final long timerID) {
    this.inclusionTimerID = timerID;
  }

  @Override
  public long getInclusionTimerID() {
    return this.inclusionTimerID;
  }

  @Override
  public void setInclusionTimeoutTimestamp(final long timestamp) {
    this.inclusionTimeoutTimestamp = timestamp;
  }

  @Override
  public long getInclusionTimeoutTimestamp() {
    return this.inclusionTimeoutTimestamp;
  }

  @Override
  public long getDisconnectTimestamp() {
    return this.disconnectTimestamp;
  }

  @Override
  public void setDisconnectTimestamp(final long disconnectTimestamp) {
    this.disconnectTimestamp = disconnectTimestamp;
  }

  @Override
  public boolean isLazyLoad() {
    return this.lazyLoad;
  }

  @Override
  public void setLazyLoad(final boolean lazyLoad) {
    this.lazyLoad = lazyLoad;
  }

  @Override
  public boolean isConnected() {
    return this.connected;
  }

  @Override
  public void setConnected(final boolean connected) {
    // The time is recorded on every call, even when the connection state has not changed.
    if (connected) {
      this.setLastConnectTimestamp(System.currentTimeMillis());
    } else {
      this.setDisconnectTimestamp(System.currentTimeMillis());
    }
    this.connected = connected;
  }

  @Override
  public float getDutyCycle() {
    return this.dutyCycle;
  }

  public void setDutyCycle(final float dutyCycle) {
    this.dutyCycle = dutyCycle;
    // Records when the duty cycle was last set, for reading through getDutyCycleUpdateTimeStamp.
    this.dutyCycleUpdateTimeStamp = System.currentTimeMillis();
  }

  public long getDutyCycleUpdateTimeStamp() {
    return this.dutyCycleUpdateTimeStamp;
  }

  @Override
  public float getCarrierSense() {
    return this.carrierSense;
  }

  public void setCarrierSense(final float carrierSense) {
    this.carrierSense = carrierSense;
  }

  @Override
  public long getFirstConnectTimestamp() {
    return this.firstConnectTimeStamp;
  }

  @Override
  public void setFirstConnectTimestamp(final long timestamp) {
    this.firstConnectTimeStamp = timestamp;
  }

  @Override
  public long getLastConnectTimestamp() {
    return this.lastConnectTimeStamp;
  }

  @Override
  public void setLastConnectTimestamp(final long timestamp) {
    this.lastConnectTimeStamp = timestamp;
  }

  @Override
  public long getSecurityCounterOffset() {
    return this.securityCounterOffset;
  }

  @Override
  public void setSecurityCounterOffset(final long securityCounterOffset) {
    this.securityCounterOffset = securityCounterOffset;
  }

  public AccessPointUpdateMetaData getAccessPointUpdateMetaData() {
    return this.accessPointUpdateMetaData;
  }

  public AccessPointNetworkKeyExchangeState getNwkExchangeState() {
    return this.nwkExchangeState;
  }

  public void setNwkExchangeState(final AccessPointNetworkKeyExchangeState nwkExchangeState) {
    this.nwkExchangeState = nwkExchangeState;
  }

  public AccessPointNetworkKeyExchangeState getBbkExchangeState() {
    return this.bbkExchangeState;
  }

  public void setBbkExchangeState(final AccessPointNetworkKeyExchangeState bbkExchangeState) {
    this.bbkExchangeState = bbkExchangeState;
  }

  public boolean supportsCarrierSense() {
    // Compares the whole coprocessor application version as one number; the threshold itself also
    // counts.
    if (this.versionInformation.getCoprocessorApplicationVersion() >= 133632L) { // 0x00020A00
      return true;
    }
    return false;
  }

  public boolean isLanRoutingVersion() {
    // Strictly greater than the threshold here; otherwise the application-version check below can
    // still return true.
    if (this.versionInformation.getCoprocessorApplicationVersion() > 262418L) { // 0x00040112
      return true;
    }
    if (this.isWebSocketProtocolVersionFourOrGreater()) {
      return true;
    }
    return false;
  }

  // WebSocket-commLayerVersion >= 4 has LAN routing functionality
  public boolean isWebSocketProtocolVersionFourOrGreater() {
    // Compares the application version, not the coprocessor version, and needs a value strictly
    // above the threshold.
    if (this.versionInformation.getApplicationVersion() > 131328L) { // 0x00020100
      return true;
    }
    return false;
  }

  public String getIdentifyString() {
    return this.identifyString;
  }

  public void setIdentifyString(final String identifyString) {
    this.identifyString = identifyString;
  }

  @Deprecated
  public String getMasterId() {
    return this.masterId;
  }

  public boolean hasMaster() {
    // True only for a non-empty master ID that differs from this access point's own ID.
    return this.masterId != null && !this.masterId.isEmpty() && !this.masterId.equals(this.id);
  }

  @Deprecated
  public void setMasterId(final String masterId) {
    this.masterId = masterId;
  }

  public String[] getRouterIds() {
    return this.routerIds;
  }

  public void setRouterIds(final String[] routerIds) {
    this.routerIds = routerIds;
  }

  public LanRouterState getLanRouterState() {
    return this.lanRouterState;
  }

  public void setLanRouterState(final LanRouterState lanRouterState) {
    this.lanRouterState = lanRouterState;
  }

  public long getNextRoutingSecurityCounter() {
    // Returns the current value, then adds one, so after setRoutingSecurityCounter(5) the next two
    // calls return 5 and 6.
    return this.routingSecurityCounter++;
  }

  public void setRoutingSecurityCounter(final long routingSecurityCounter) {
    this.routingSecurityCounter = routingSecurityCounter;
  }

  public String getBackboneAddress() {
    return this.backboneAddress;
  }

  public void setBackboneAddress(final String backboneAddress) {
    this.backboneAddress = backboneAddress;
    if (this.backboneAddress != null) {
      this.backboneAddressBytes = ByteArrayUtils.getBytes(backboneAddress);
    }
  }

  public byte[] getBackboneAddressBytes() {
    if (this.backboneAddressBytes == null) {
      this.backboneAddressBytes = ByteArrayUtils.getBytes(this.backboneAddress);
    }
    return this.backboneAddressBytes;
  }

  public void setFirmwareStageMap(final Map<String, FirmwareStage> firmwareStageMap) {
    this.firmwareStageMap = firmwareStageMap;
  }

  public Map<String, FirmwareStage> getFirmwareStageMap() {
    return this.firmwareStageMap;
  }

  public Map<String, String> getRawFirmwareStageMap() {
    // Builds a new HashMap of stage names, so changes to it do not reach firmwareStageMap.
    final Map<String, String> rawFirmwareStageMap = new HashMap<>();
    for (final Map.Entry<String, FirmwareStage> entry : this.firmwareStageMap.entrySet()) {
      rawFirmwareStageMap.put(entry.getKey(), entry.getValue().toString());
    }
    return rawFirmwareStageMap;
  }

  public FirmwareStage getFirmwareStageForDeviceType(final int manufacturerCode,
      final int deviceTypeID) {
    // The key joins both numbers with a colon, so manufacturer 1 and type 42 give "1:42". A
    // missing entry means PRODUCTION.
    FirmwareStage firmwareStage = this.firmwareStageMap.get(manufacturerCode + ":" + deviceTypeID);
    if (firmwareStage == null) {
      firmwareStage = FirmwareStage.PRODUCTION;
    }
    return firmwareStage;
  }

  public void setFirmwareStageForDeviceType(final int manufacturerCode, final int deviceTypeID,
      final FirmwareStage firmwareStage) {
    // Uses the same "manufacturer:type" key and replaces any stage already stored under it.
    this.firmwareStageMap.put(manufacturerCode + ":" + deviceTypeID, firmwareStage);
  }

  public void removeFirmwareStageForDeviceType(final int manufacturerCode,
      final int deviceTypeID) {
    this.firmwareStageMap.remove(manufacturerCode + ":" + deviceTypeID);
  }
}
