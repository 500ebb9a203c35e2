/*
 * Carries a single link partner address for the report-link-partner-problem request: writeContent
 * emits the address bytes from getSerialData, and readContent parses one address with the
 * inherited readLinkPartnerAddress.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * A device reports a link partner it cannot reach. Content: link partner address.
 */
public class ReportLinkPartnerProblemFrame extends ConfigurationFrame {

    public ReportLinkPartnerProblemFrame(ApplicationHeader header) {
        super(header, ConfigurationRequestType.REPORT_LINK_PARTNER_PROBLEM);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        bb.put(getLinkPartnerAddress().getSerialData());
    }

    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        // The returned next index is discarded, so any bytes after the address are neither read
        // nor rejected.
        readLinkPartnerAddress(payload, index);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REPORT_LINK_PARTNER_PROBLEM;
    }
}
