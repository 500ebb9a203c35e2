/*
 * Serves both directions of the SGTIN exchange with one class: the request flag decides whether
 * writeContent emits the SGTIN bytes and which frame type getFrameType reports, and readContent
 * sets the flag from whether any content bytes follow.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import java.nio.ByteBuffer;

/**
 * Requests (no content) or reports (content: the SGTIN bytes) the SGTIN of a device.
 */
public class RequestReportSGTINFrame extends ConfigurationFrame {

    /**
     * Defaults to false, so a new frame is a report until setRequest(true) is called.
     */
    private boolean request;
    private byte[] sgtin = new byte[0];

    public void setRequest(boolean request) {
        this.request = request;
    }

    public byte[] getSGTIN() {
        return sgtin;
    }

    public void setSGTIN(byte[] sgtin) {
        this.sgtin = sgtin;
    }

    public RequestReportSGTINFrame(ApplicationHeader header) {
        super(header, ConfigurationRequestType.REQUEST_REPORT_SGTIN);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        if (!request) {
            bb.put(sgtin);
        }
    }

    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        sgtin = ByteArrayUtils.readToEnd(payload, index);
        // An empty remainder means a request, so a report written with an empty SGTIN reads back
        // as a request.
        request = sgtin.length == 0;
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return request ? HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REQUEST_SGTIN : HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REPORT_SGTIN;
    }
}
