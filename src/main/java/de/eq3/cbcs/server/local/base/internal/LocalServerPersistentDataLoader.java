/*
 * Loads the stored access points and then the stored devices through requests to the
 * persistence.hmip event bus address. It fulfils persistent.data.loaded once both replies have
 * arrived. Deployment waits for the KryoPersistenceWorker deployment, and other verticles such as
 * LocalServerAdapterInitialization wait for the condition.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.server.core.vertx.dto.persistence.IPersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.EnsuresCondition;
import de.eq3.vertx.manager.contract.WaitForDeployment;

import io.vertx.core.AbstractVerticle;

@WaitForDeployment("KryoPersistenceWorker")
public class LocalServerPersistentDataLoader extends AbstractVerticle {
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LocalServerPersistentDataLoader.class);
    /**
     * Set in start and used inside the reply callback to fulfil the condition; a later started
     * instance overwrites it.
     */
    private static LocalServerPersistentDataLoader m_Instance;

    /**
     * The condition is fulfilled in the nested reply callback, not when start returns.
     */
    @Override
    @EnsuresCondition("persistent.data.loaded")
    public void start() {
        /*
         * Store object reference.
         */
        m_Instance = this;

        IPersistenceCommandDTO commandDTO = new PersistenceBaseCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_ACESS_POINTS);
        // Devices are requested only after the access point request has replied. Neither reply is
        // inspected, so a failed request still moves on to the next step.
        vertx.eventBus().request("persistence.hmip", commandDTO.toJson(), event -> {
            /*
             * Load devices.
             */
            PersistenceBaseCommandDTO commandDTO1 = new PersistenceBaseCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICES);
            vertx.eventBus().request("persistence.hmip", commandDTO1.toJson(), event1 -> {
                /*
                 * Fire the condition event to inform any other verticle waiting for
                 * this condition that the persistent data has been loaded.
                 */
                Condition.fulfilled(m_Instance);
            });
        });

        // Logged right after the first request is sent, before loading has finished.
        logger.info("SYSTEM: {} Verticle or Worker started", getClass().getSimpleName());
    }
}
