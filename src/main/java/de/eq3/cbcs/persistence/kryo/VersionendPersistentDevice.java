package de.eq3.cbcs.persistence.kryo;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;

/**
 * A {@link PersistentDevice} with the release version of its stored data. The release version tells which
 * migrations the stored data has already been through.
 */
public class VersionendPersistentDevice extends PersistentDevice {

    /** The release version of data that needs no migration */
    private static final int CURRENT_RELEASE_VERSION = 13;

    private int releaseVersion;

    private VersionendPersistentDevice() {
        // for deserialization
    }

    /**
     * Fresh data of a device without stored configuration; it needs no migration.
     *
     * @param device the device
     */
    public VersionendPersistentDevice(ShareableHMIPDevice device) {
        super(device);
        this.releaseVersion = CURRENT_RELEASE_VERSION;
    }

    /**
     * Data stored without a version (before versions existed): all migrations apply.
     *
     * @param persistentDevice the stored data
     */
    public VersionendPersistentDevice(PersistentDevice persistentDevice) {
        super(persistentDevice);
        this.releaseVersion = 0;
    }

    public int getReleaseVersion() {
        return this.releaseVersion;
    }

    public void setReleaseVersion(int releaseVersion) {
        this.releaseVersion = releaseVersion;
    }
}
