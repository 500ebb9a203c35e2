package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.lib.backbone.lanrouting.BackboneWorker;
import de.eq3.cbcs.lib.backbone.lanrouting.RouteManagementWorker;
import de.eq3.cbcs.server.core.vertx.RoutingNotificationHandler;

/**
 * Definition class for local server related remote communication and backbone 
 * management verticles.
 */
public interface LocalServerRemoteVerticleIdentifier {
    /*
     * Verticle IDs.
     */
    public static final String VERTICLE_ROUTING_NOTIFICATION_HANDLER    = RoutingNotificationHandler.class.getName();
    
    /*
     * Worker IDs.
     */
    public static final String WORKER_LAN_ROUTING                       = BackboneWorker.class.getName();
    /**
     * Like the other identifiers, this value is the worker's fully qualified class name.
     */
    public static final String WORKER_LAN_ROUTE_MANAGEMENT              = RouteManagementWorker.class.getName();
}
