/*
 * Consumes blind level correction commands and completes the command's values map with LEVEL and
 * LEVEL_2. Missing entries are taken from the nearest preceding blind transmitter channel of the
 * same device, but only when the stored value's status is NORMAL; otherwise they default to 0.0.
 * It then asks "persistence.hmip" to load the device configuration for that transmitter channel.
 * The reply goes to a BlindLevelCorrectionResponseHandler, which also receives the completed
 * values, the original channel index and the command's IDs and deviant address.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.StateParameterStatus;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Map;

public class LegacyBlindLevelCorrectionHandler extends AbstractVerticle implements Handler<Message<JsonObject>> {

    public static final String QUEUE_LEGACY_BLIND_LEVEL_CORRECTION = "QUEUE_LEGACY_BLIND_LEVEL_CORRECTION";
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LegacyBlindLevelCorrectionHandler.class);

    MessageConsumer<JsonObject> blindLevelCorrectionConsumer;
    private LocalMap<String, ShareableHMIPDevice> deviceMap;

    @SuppressWarnings({"deprecation", "unchecked"})
    @Override
    public void start() throws Exception {
        super.start();
        blindLevelCorrectionConsumer = vertx
                .eventBus()
                .consumer(QUEUE_LEGACY_BLIND_LEVEL_CORRECTION, this);
        deviceMap = vertx
                .sharedData()
                .getLocalMap("devicemanagement.hmip.devices");
        logger.info("SYSTEM: {} Verticle or Worker started", this
                .getClass()
                .getSimpleName());
    }

    @Override
    public void stop() throws Exception {
        blindLevelCorrectionConsumer.unregister();
        super.stop();
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    @Override
    public void handle(Message<JsonObject> event) {
        DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO();
        commandDTO.init(event.body());

        int channelIndex = commandDTO.getChannelIndex();
        // The device is looked up in the shared HmIP device map by the command's device ID.
        IDevice device = deviceMap.get(commandDTO.getDeviceId());
        Map<String, Object> values = commandDTO.getValues();
        // The search for the transmitter starts one channel below the commanded channel.
        int realChannelIndex = channelIndex - 1;

        IChannel realChannel = device.getChannel(realChannelIndex);

        // For a command on channel 5 where channel 3 is the blind transmitter, channel 4 fails the
        // check and the search stops at 3. When no transmitter exists, the loop ends at channel 0
        // without checking its type.
        while (realChannelIndex > 0 && realChannel
                .getChannelDescription()
                .getChannelTypeDescription()
                .getChannelType() != ChannelType.BLIND_TRANSMITTER) {
            realChannelIndex--;
            realChannel = device.getChannel(realChannelIndex);
        }
        // realChannel is now the nearest preceding blind transmitter, or channel 0 if there is none

        if (!values.containsKey("LEVEL_2") && realChannel.getParameterValue("LEVEL_2") != null && realChannel.getParameterValue("LEVEL_2_STATUS") != null
                && StateParameterStatus.NORMAL.name().equals(realChannel.getParameterValue("LEVEL_2_STATUS").getValue())) {
            // A LEVEL_2 already present in the command is kept. The stored value is copied only
            // when both the value and its status exist and the status is NORMAL.
            values.put("LEVEL_2", realChannel.getParameterValue("LEVEL_2").getValue());
        }
        else if (!values.containsKey("LEVEL_2")) {
            // The command lacks LEVEL_2 and no usable stored value exists, for example because the
            // status is not NORMAL, so 0.0 is used.
            values.put("LEVEL_2", 0.0);
        }

        // LEVEL follows the same rule as LEVEL_2, using LEVEL_STATUS.
        if (!values.containsKey("LEVEL") && realChannel.getParameterValue("LEVEL") != null && realChannel.getParameterValue("LEVEL_STATUS") != null
                && StateParameterStatus.NORMAL.name().equals(realChannel.getParameterValue("LEVEL_STATUS").getValue())) {
            values.put("LEVEL", realChannel.getParameterValue("LEVEL").getValue());
        }
        else if (!values.containsKey("LEVEL")) {
            values.put("LEVEL", 0.0);
        }

        // The configuration load targets the transmitter channel found above, while the response
        // handler gets the original commanded channel index.
        PersistenceDeviceChannelCommandDTO persistentCommandDTO = new PersistenceDeviceChannelCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, device.getID(), realChannelIndex);
        vertx
                .eventBus()
                .request("persistence.hmip", persistentCommandDTO.toJson(), new BlindLevelCorrectionResponseHandler(vertx, commandDTO.getAccessPointId(),
                        device, channelIndex, commandDTO.getRequestId(), values, commandDTO.getDeviantAddress()));
    }
}
