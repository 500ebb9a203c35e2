package de.eq3.cbcs.protocol.hmip;

import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.ACCESS_POINT;
import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.DEVICE;
import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.bytes;
import static de.eq3.cbcs.protocol.hmip.FrameTestSupport.roundTrip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationDataRequestFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ConfigurationFramesTest {

    private static final LinkPartnerAddress PARTNER = new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, new byte[] { 0x02, 0x34, 0x56 });

    @Test
    void configurationReadRequestAndResponseParseBackToTheirValues() throws Exception {
        ConfigurationDataRequestFrame request = roundTrip(HomeMaticIPFrameFactory.createConfigurationDataRequest(ACCESS_POINT, DEVICE,
                false, (byte) 1, (byte) 3, PARTNER, (byte) 2, (byte) 1, (byte) 0x10));
        assertEquals(HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_CONFIGURATION_DATA_REQUEST, request.getFrameType());
        assertEquals(3, request.getChannelNumber());
        assertEquals(PARTNER, request.getLinkPartnerAddress());
        assertEquals(2, request.getLinkPartnerChannelNumber());
        assertEquals(1, request.getParameterListNumber());
        assertEquals(0x10, request.getParameterId());

        ResponseConfigurationDataFrame response = roundTrip(HomeMaticIPFrameFactory.createResponseConfigurationData(DEVICE, ACCESS_POINT,
                false, (byte) 2, (byte) 0, LinkPartnerAddress.getDeviceConfigurationLinkPartner(), (byte) 0, (byte) 0, (byte) 0x21,
                new ConfigurationData[] { new ConfigurationData((byte) 0x20, (byte) 0x05), new ConfigurationData((byte) 0x21, (byte) 0x7F) }));
        assertEquals(LinkPartnerAddress.getDeviceConfigurationLinkPartner(), response.getLinkPartnerAddress());
        assertEquals(0x21, response.getLastParameterID());
        assertEquals(2, response.getConfigurationParameters().length);
        assertEquals(0x7F, response.getConfigurationParameters()[1].getValue());
    }

    @Test
    void shortOrUnknownConfigurationFramesTakeTheErrorPath() throws Exception {
        byte[] create = bytes(HomeMaticIPFrameFactory.createCreateLink(ACCESS_POINT, DEVICE, false, (byte) 5, (byte) 1, PARTNER,
                (byte) 0, (byte) 0, (byte) 0));

        assertThrows(InvalidApplicationFramePayloadException.class,
                () -> HomeMaticIPFrameFactory.parseFrameData(Arrays.copyOf(create, create.length - 2)));

        byte[] unknownRequest = create.clone();
        unknownRequest[create.length - 7] = 0x3F; // the request type byte after the channel
        assertThrows(InvalidEnumValueException.class, () -> HomeMaticIPFrameFactory.parseFrameData(unknownRequest));
    }
}
