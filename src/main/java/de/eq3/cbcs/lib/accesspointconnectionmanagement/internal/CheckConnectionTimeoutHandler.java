/*
 * Runs a one-shot 10-second watchdog for a connection check, working on the compound information
 * kept in the Vert.x shared local map. Constructing the handler does all the setup: if the entry's
 * last check started less than 10 s ago it logs and returns, otherwise it stamps the current time
 * and sets a timer. When the timer fires, and the access point is still the active one with
 * nothing received since the stamp, a force-disconnect request for it is sent on the event bus.
 */
package de.eq3.cbcs.lib.accesspointconnectionmanagement.internal;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs.RFDAccessPointCheckConnectionEvent;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.AccessPointCompoundInformation;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

public class CheckConnectionTimeoutHandler {

    private IEQ3Logger logger = EQ3LoggerFactory.getLogger(getClass());

    public static final long CHECK_CONNECTION_TIMEOUT = 10_000L;

    private LocalMap<String, AccessPointCompoundInformation> accessPointIdToCompoundInformationMap;

    private final Vertx vertx;
    private final String accessPointId;

    public CheckConnectionTimeoutHandler(Vertx vertx, String accessPointId) {
        this.vertx = vertx;
        this.accessPointId = accessPointId;
        accessPointIdToCompoundInformationMap =  vertx.sharedData().getLocalMap("shared.map.accesspointid.compoundinformation");
        // The map must already hold an entry for accessPointId; if it does not, the null result
        // makes the next line throw.
        AccessPointCompoundInformation accessPointCompoundInformation = accessPointIdToCompoundInformationMap.get(accessPointId);
        long now = System.currentTimeMillis();

        // Example: a check stamped at 100000 ms and a new one at 105000: 100000 > 95000, so the
        // new one is skipped; at 111000, 100000 > 101000 is false, so a new check starts.
        if(accessPointCompoundInformation.getLastConnectionCheckTimestamp() > now - CHECK_CONNECTION_TIMEOUT) {
            logger.warn("AP {}: HandlerId {}: another connection check is already running, will skip this one",
                    accessPointId,
                    accessPointCompoundInformation.getActiveAccessPointHandlerId());

            return;
        }
        accessPointCompoundInformation.setLastConnectionCheckTimestamp(now);
        vertx.setTimer(CHECK_CONNECTION_TIMEOUT, event -> handleTimeout());
    }

    private void handleTimeout() {

        long checkTimestamp = accessPointIdToCompoundInformationMap.get(accessPointId).getLastConnectionCheckTimestamp();
        AccessPointCompoundInformation accessPointCompoundInformation = accessPointIdToCompoundInformationMap.get(accessPointId);
        // If another access point has become active, or the active one was cleared to null,
        // nothing is done.
        if(accessPointId.equals(accessPointCompoundInformation.getActiveAccessPointSGTIN())) {

            // Example: stamp 100000 and last incoming 99000 forces a disconnect; last incoming
            // 104000 means traffic arrived during the check, so the connection stays.
            if(accessPointCompoundInformation.getLastIncomingTimestamp() < checkTimestamp) {

                logger.info("AP {}: active accesspoint connection from Accesspoint {} seems to be inactive, will force disconnect",
                        accessPointCompoundInformation.getPrimaryAccessPointId(),
                        accessPointId
                );
                JsonObject terminateCommand = new JsonObject();
                terminateCommand.put("sgtin", accessPointCompoundInformation.getActiveAccessPointSGTIN());
                vertx.eventBus().request("topic.accesspoint.connection.force.disconnect", terminateCommand);
            }
        }
    }

    public static void startCheckConnectionTimeoutTimer(Vertx vertx, RFDAccessPointCheckConnectionEvent checkConnectionEvent) {
        new CheckConnectionTimeoutHandler(vertx, checkConnectionEvent.connectedAccessPointId);
    }
}
