/*
 * Describes one device type: a label, id, manufacturer code, OEM string, an updatable flag, update
 * capabilities packed as bit flags, and an inclusive firmware version range whose upper bound 0
 * means open-ended. A device description can be attached after construction. Two copy constructors
 * derive variants that differ in manufacturer code or update mode. findDeviceTypeByVersion picks
 * the first type in a collection whose range contains a given version. equals and hashCode use id,
 * manufacturer code, version bounds, label and updatable, and ignore OEM, update mode and
 * description.
 */
package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.util.core.FirmwareVersion;

import java.util.Collection;

public class DeviceType {
    
    /**
     * These bits are combined in updateMode; for example 0x03 means background and live update but
     * not live server update.
     */
    public final static int  BACKGROUND_UPDATE_FLAG         = 0x01;
    public final static int  LIVE_UPDATE_FLAG               = 0x02;
    public final static int  LIVE_SERVER_UPDATE_FLAG        = 0x04;
    
    private final String     label;
    private final int        id;
    private final int        manufacturerCode;
    private final String     oem;
    private boolean          updatable;
    private final int        updateMode;
    private final int        minVersion;
    private final int        maxVersion;
    
    private IDeviceDescription deviceDescription;
    
    public DeviceType(String label, int id, int manufacturerCode, String oem,
        boolean updatable, int updateMode, int minVersion, int maxVersion) {
        
        this.label = label;
        this.id = id;
        this.manufacturerCode = manufacturerCode;
        this.oem = oem;
        this.updatable = updatable;
        this.updateMode = updateMode;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
    }
    
    /**
     * maxVersion is set to 0, which isVersionMatching treats as having no upper limit.
     */
    public DeviceType(String label, int id, int manufacturerCode, String oem,
        boolean updatable, int updateMode, int minVersion) {
        
        this.label = label;
        this.id = id;
        this.manufacturerCode = manufacturerCode;
        this.oem = oem;
        this.updatable = updatable;
        this.updateMode = updateMode;
        this.minVersion = minVersion;
        this.maxVersion = 0;
    }
    
    /**
     * Copies every field, including the same description reference, but takes the given
     * manufacturer code; with a different code the copy is not equal to its source.
     */
    public DeviceType(DeviceType source, int manufacturerCode) {
        
        this.label = source.label;
        this.id = source.id;
        this.oem = source.oem;
        this.updatable = source.updatable;
        this.updateMode = source.updateMode;
        this.minVersion = source.minVersion;
        this.maxVersion = source.maxVersion;
        this.deviceDescription = source.deviceDescription;
        this.manufacturerCode = manufacturerCode;
    }
    
    /**
     * If replaceUpdateMode is false, the updateMode argument is ignored. Since equals ignores
     * update mode, the copy always equals its source.
     */
    public DeviceType(DeviceType source, boolean replaceUpdateMode,
        int updateMode) {
        
        this.label = source.label;
        this.id = source.id;
        this.oem = source.oem;
        this.updatable = source.updatable;
        this.manufacturerCode = source.manufacturerCode;
        this.minVersion = source.minVersion;
        this.maxVersion = source.maxVersion;
        this.deviceDescription = source.deviceDescription;
        
        if (replaceUpdateMode) {
            this.updateMode = updateMode;
        } else {
            this.updateMode = source.updateMode;
        }
        
    }
    
    public String getLabel() {
        
        return label;
    }
    
    public int getId() {
        
        return id;
    }
    
    public int getManufacturerCode() {
        
        return manufacturerCode;
    }
    
    public String getOem() {
        
        return oem;
    }
    
    public boolean isUpdatable() {
        
        return updatable;
    }
    
    public int getUpdateMode() {
        
        return updateMode;
    }
    
    public IDeviceDescription getDeviceDescription() {
        
        return deviceDescription;
    }
    
    
    /**
     * Only the copy constructors carry a description over; the other constructors leave it null
     * until this is called.
     */
    protected void setDeviceDescription(IDeviceDescription deviceDescription) {
        
        this.deviceDescription = deviceDescription;
    }
    
    /**
     * Builds a new FirmwareVersion from the raw int on every call.
     */
    public FirmwareVersion getMinVersion() {
        
        return new FirmwareVersion(minVersion);
    }
    
    
    public FirmwareVersion getMaxVersion() {
        
        return new FirmwareVersion(maxVersion);
    }
    
    /**
     * Both bounds are inclusive. With min 10 and max 20, version 20 matches and 21 does not; with
     * max 0, version 21 matches too.
     */
    boolean isVersionMatching(int version) {
        
        if (version >= minVersion) {
            // a maxVersion of 0 means there is no upper limit
            if (maxVersion == 0) {
                return true;
            }
            if (version <= maxVersion) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the first match in the collection's iteration order, so overlapping ranges are
     * resolved by order. Returns null for a null or empty collection or when nothing matches.
     */
    public static DeviceType findDeviceTypeByVersion(
        Collection<DeviceType> deviceTypes, int version) {
        
        if (deviceTypes != null) {
            for (DeviceType devType : deviceTypes) {
                if (devType.isVersionMatching(version)) {
                    return devType;
                }
            }
        }
        return null;
    }
    
    /**
     * Hashes the same fields equals compares, so equal objects get equal hashes. 1231 and 1237 are
     * the values Boolean.hashCode uses.
     */
    @Override
    public int hashCode() {
        
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        result = prime * result + manufacturerCode;
        result = prime * result + maxVersion;
        result = prime * result + minVersion;
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((updatable) ? 1231 : 1237);
        return result;
    }
    
    
    /**
     * Each capability test checks a single bit; with updateMode 0x05 this and
     * isBackgroundUpdateable return true while isLiveUpdateable returns false.
     */
    public boolean isLiveServerUpdateable() {
        
        return ((updateMode & LIVE_SERVER_UPDATE_FLAG) == LIVE_SERVER_UPDATE_FLAG);
    }
    
    public boolean isLiveUpdateable() {
        
        return ((updateMode & LIVE_UPDATE_FLAG) == LIVE_UPDATE_FLAG);
    }
    
    public boolean isBackgroundUpdateable() {
        
        return ((updateMode & BACKGROUND_UPDATE_FLAG) == BACKGROUND_UPDATE_FLAG);
    }
    
    /**
     * Comparing getClass rather than using instanceof means an instance of a subclass is never
     * equal to a plain DeviceType.
     */
    @Override
    public boolean equals(Object obj) {
        
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeviceType other = (DeviceType) obj;
        if (id != other.id) {
            return false;
        }
        if (manufacturerCode != other.manufacturerCode) {
            return false;
        }
        if (maxVersion != other.maxVersion) {
            return false;
        }
        if (minVersion != other.minVersion) {
            return false;
        }
        if (label == null) {
            if (other.label != null) {
                return false;
            }
        } else if (!label.equals(other.label)) {
            return false;
        }
        if (updatable != other.updatable) {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString() {
        
        return "DeviceType [label=" + label + ", id=" + id
            + ", manufacturerCode=" + manufacturerCode + ", updatable="
            + updatable + ", minVersion=" + minVersion + ", maxVersion="
            + maxVersion + "]";
    }
    
}
