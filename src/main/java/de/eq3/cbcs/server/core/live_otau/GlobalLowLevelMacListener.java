/*
 * Forwards low-level MAC radio frames that carry the FREQUENCY_BITRATE_869_50K option to the
 * Vert.x event bus, addressed per sender and with the payload as a hex string. It drops radio
 * frames without that option, and only logs wired frames at debug level.
 */
package de.eq3.cbcs.server.core.live_otau;

import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacRxEventListener;
import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacWiredRxEventListener;
import de.eq3.cbcs.lib.communicationadapter.LowLevelMacOption;
import de.eq3.cbcs.lib.communicationadapter.LowLevelMacWiredOption;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.EnumSet;

public class GlobalLowLevelMacListener implements ILowLevelMacRxEventListener, ILowLevelMacWiredRxEventListener {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(GlobalLowLevelMacListener.class);
    private Vertx vertx;

    public GlobalLowLevelMacListener(Vertx vertx) {
        this.vertx = vertx;
    }

    @Override
    public void lowLevelMacWiredRxEventReceived(Object sender, EnumSet<LowLevelMacWiredOption> options, byte[] data) {
        logger.debug("Got Low Level Mac Wired Event");
    }

    @Override
    public void lowLevelMacRxEventReceived(Object sender, EnumSet<LowLevelMacOption> options, byte rssi, int timestamp, byte[] data) {
        // Frames without this option are dropped with no log. The sender's string form ends the
        // address, so each sender gets its own address; request expects a reply, but the returned
        // future is not used.
        if(options.contains(LowLevelMacOption.FREQUENCY_BITRATE_869_50K)) {
            vertx.eventBus().request("firmware.live.update.ll.mac.notification." + sender, new JsonObject().put("data", ByteArrayUtils.getHexString(data)));
        }

    }
}
