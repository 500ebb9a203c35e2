package de.eq3.cbcs.devicedescription;

import java.util.List;

/**
 * An internal link between two channels of one device, with the link parameters that deviate from the channel
 * types' ones on the source and on the target side.
 */
public class InternalLinkDescription {

    private final int sourceIndex;
    private final int targetIndex;
    private final List<ConfigurationParameter> deviantSourceParameters;
    private final List<ConfigurationParameter> deviantTargetParameters;

    public InternalLinkDescription(int sourceIndex, int targetIndex, List<ConfigurationParameter> deviantSourceParameters,
        List<ConfigurationParameter> deviantTargetParameters) {

        this.sourceIndex = sourceIndex;
        this.targetIndex = targetIndex;
        this.deviantSourceParameters = deviantSourceParameters;
        this.deviantTargetParameters = deviantTargetParameters;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public int getTargetIndex() {
        return targetIndex;
    }

    public List<ConfigurationParameter> getDeviantSourceParameters() {
        return deviantSourceParameters;
    }

    public List<ConfigurationParameter> getDeviantTargetParameters() {
        return deviantTargetParameters;
    }
}
