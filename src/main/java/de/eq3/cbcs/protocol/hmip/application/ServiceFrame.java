/*
 * Wraps a service type and raw service data as a payload with the type code in the first byte and
 * the data after it. The data is not interpreted here. setPayload resolves the type byte through
 * ServiceType and keeps the rest as data.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Service frame. Payload: [0] service type, [1..] service data.
 */
public class ServiceFrame extends MacFrame {

    /**
     * These defaults let getPayload work before anything is set: the INVALID_OR_UNKNOWN code and
     * no data give a one-byte payload.
     */
    private ServiceType serviceType = ServiceType.INVALID_OR_UNKNOWN;
    private byte[] serviceData = new byte[0];

    public ServiceFrame(ApplicationHeader header) {
        super(header);
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public byte[] getServiceData() {
        return serviceData;
    }

    public void setServiceData(byte[] serviceData) {
        // Null is stored as an empty array so that getPayload can take its length.
        this.serviceData = serviceData == null ? new byte[0] : serviceData;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        byte[] payload = new byte[1 + serviceData.length];
        payload[0] = serviceType.getValue();
        System.arraycopy(serviceData, 0, payload, 1, serviceData.length);
        return payload;
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        requireLength(payload, 1);
        serviceType = ServiceType.getByValue(payload[0]);
        // Every byte after the type byte becomes service data.
        serviceData = ByteArrayUtils.readToEnd(payload, 1);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_SERVICE;
    }
}
