/*
 * Holds two raw version numbers of an access point, set at construction, and formats the
 * coprocessor version as major.minor.patch.
 */
package de.eq3.cbcs.devicemanagement;

/**
 * Version information of an access point. Versions are held as 0x00MMmmpp (major, minor, patch).
 */
public class VersionInformation implements IVersionInformation {

    private long applicationVersion;

    private long coprocessorApplicationVersion;

    /**
     * Leaves both versions at 0.
     */
    public VersionInformation() {
    }

    public VersionInformation(long applicationVersion, long coprocessorApplicationVersion) {
        this.applicationVersion = applicationVersion;
        this.coprocessorApplicationVersion = coprocessorApplicationVersion;
    }

    @Override
    public long getApplicationVersion() {
        return this.applicationVersion;
    }

    @Override
    public long getCoprocessorApplicationVersion() {
        return this.coprocessorApplicationVersion;
    }

    @Override
    public String getCoprocessorApplicationVersionAsMajorMinorPatch() {
        // Takes bits 16 to 23, 8 to 15 and 0 to 7; e.g. 0x00020A03 gives 2.10.3, and any higher
        // bits are ignored.
        return ((this.coprocessorApplicationVersion >> 16) & 0xFF) + "." + ((this.coprocessorApplicationVersion >> 8) & 0xFF) + "."
                + (this.coprocessorApplicationVersion & 0xFF);
    }
}
