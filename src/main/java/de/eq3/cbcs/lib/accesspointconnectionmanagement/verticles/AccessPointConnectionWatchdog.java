/*
 * Watches the access point connections shared through a local map and asks for a connection check
 * on any master connection that has gone quiet. A periodic timer set up in start runs
 * checkConnectionIdleTimeout, which compares each master entry's last incoming timestamp against a
 * cutoff. That timestamp is written by the incoming frame handler on every accepted frame. Idle
 * entries with a protocol version above 3 only get a check if a device-included request succeeds
 * first, while older ones get it at once. Each run also reports the number of master connections
 * as a metric.
 */
package de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs.RFDAccessPointCheckConnectionEvent;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs.RFDDeviceCheckIncludedEvent;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.AccessPointCompoundInformation;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

public class AccessPointConnectionWatchdog extends AbstractVerticle {


    private IEQ3Logger logger = EQ3LoggerFactory.getLogger(this.getClass());

    /**
     * Two minutes (120000 ms) between runs, so an idle connection is first caught between 8 and 10
     * minutes after its last frame, then again every run until a frame arrives.
     */
    private static final long WATCHDOG_INTERVAL = 2 * 60 * 1000L;
    /**
     * Eight minutes (480000 ms) without an incoming frame counts as idle.
     */
    private static final long IDLE_TIMEOUT = 8 * 60 * 1000L;

    private long timerId;

    /**
     * Same shared map name as the frame handler, so both verticles see the same compound
     * information objects.
     */
    private LocalMap<String, AccessPointCompoundInformation> accessPointIdToCompoundInformationMap;


    @Override
    public void start() throws Exception {
        super.start();
        accessPointIdToCompoundInformationMap = vertx.sharedData().getLocalMap("shared.map.accesspointid.compoundinformation");

        // start periodic timer for the idle check
        timerId = vertx.setPeriodic(WATCHDOG_INTERVAL, event -> this.checkConnectionIdleTimeout());
        logger.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());
    }

    @Override
    public void stop() throws Exception {
        // Stops the periodic checks when the verticle is undeployed.
        if(timerId != 0) {
            vertx.cancelTimer(timerId);
        }
        super.stop();
    }

    private void checkConnectionIdleTimeout() {
        // Example: at now = 1000000 the cutoff is 520000, so an entry last heard at 500000 is idle
        // and one at 600000 is not.
        long timeoutTimestamp = System.currentTimeMillis() - IDLE_TIMEOUT;
        int activeAccessPointConnectionCount = 0;

        // The map is keyed by access point id, and several keys can share one compound information
        // whose active SGTIN names the current master.
        for (String accessPointId : accessPointIdToCompoundInformationMap.keySet()) {
            AccessPointCompoundInformation compoundInformation = accessPointIdToCompoundInformationMap.get(accessPointId);

            // we are only interested in the actual master connection for sending the request
            // so we skip the iteration if this accesspoint is not the one
            if(!accessPointId.equals(compoundInformation.getActiveAccessPointSGTIN())) {
                continue;
            }

            // Only master entries reach this point, so the metric below counts one per active
            // connection, idle or not.
            activeAccessPointConnectionCount++;
            // we check for the timestamp of the last incoming message
            if(compoundInformation.getLastIncomingTimestamp() < timeoutTimestamp) {

                // newer protocol versions are first asked whether the device is included
                if(Integer.valueOf(compoundInformation.getActiveAccessPointProtocolVersion()) > 3) {
                    // The connection check is sent only from the response callback, so a failed or
                    // timed-out reply means no check this round; the next run tries again.
                    RFDDeviceCheckIncludedEvent rfdDeviceCheckIncludedEvent = new RFDDeviceCheckIncludedEvent(accessPointId);

                    // we ask the AP if it is included anywhere, only continue if we get a successful answer
                    vertx.eventBus().request("/rfd/device/checkincluded/event", JsonObject.mapFrom(rfdDeviceCheckIncludedEvent),
                            (Handler<AsyncResult<Message<Object>>>) response -> {
                                if(response.succeeded()) {
                                    checkConnection(compoundInformation);
                                }
                            });
                } else {
                    // older devices do not reply on this
                    // so we do the request regardless
                    checkConnection(compoundInformation);
                }
            }
        }

        // Sent on every run, even when the count is 0, so the metric is overwritten with the
        // current value.
        JsonObject apConnMetrics = new JsonObject();
        apConnMetrics.put("action", "set");
        apConnMetrics.put("name", "access point connections");
        apConnMetrics.put("n", activeAccessPointConnectionCount);
        vertx.eventBus().request("cbcs.cloud.metrics", apConnMetrics);

        logger.info("SYSTEM: There are currently {} Accesspoints with active websocket connections", activeAccessPointConnectionCount);
    }

    /**
     * Published rather than requested, so every consumer of the topic gets the event and no reply
     * is awaited.
     */
    private void checkConnection(AccessPointCompoundInformation compoundInformation) {
        RFDAccessPointCheckConnectionEvent accessPointCheckConnectionEvent = new RFDAccessPointCheckConnectionEvent(
                compoundInformation.getActiveAccessPointSGTIN(),
                compoundInformation.getActiveAccessPointProtocolVersion(),
                compoundInformation.getPrimaryAccessPointId());
        vertx.eventBus().publish("/rfd/access.point/checkconnection/event", JsonObject.mapFrom(accessPointCheckConnectionEvent));
    }
}
