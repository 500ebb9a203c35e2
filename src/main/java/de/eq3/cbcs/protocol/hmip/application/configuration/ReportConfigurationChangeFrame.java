package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Reports a changed parameter list. Content: link partner address, [1] link partner channel, [1] parameter list, optionally [1] first and [1] last changed index.
 */
public class ReportConfigurationChangeFrame extends ConfigurationFrame {

    private Byte indexStart;
    private Byte indexEnd;

    /** @return the first changed index, null if the whole list changed */
    public Byte getIndexStart() {
        return indexStart;
    }

    public void setIndexStart(byte indexStart) {
        this.indexStart = indexStart;
    }

    /** @return the last changed index, null if the whole list changed */
    public Byte getIndexEnd() {
        return indexEnd;
    }

    public void setIndexEnd(byte indexEnd) {
        this.indexEnd = indexEnd;
    }

    public ReportConfigurationChangeFrame(ApplicationHeader header) {
        super(header, ConfigurationRequestType.REPORT_CONFIGURATION_CHANGE);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        writeLinkPartnerParameterList(bb);
        if (indexStart != null && indexEnd != null) {
            bb.put(indexStart);
            bb.put(indexEnd);
        }
    }

    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        int next = readLinkPartnerParameterList(payload, index);
        indexStart = null;
        indexEnd = null;
        if (payload.length >= next + 2) {
            indexStart = payload[next];
            indexEnd = payload[next + 1];
        }
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REPORT_CONFIGURATION_CHANGE;
    }
}
