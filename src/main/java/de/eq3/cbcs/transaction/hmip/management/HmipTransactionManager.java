package de.eq3.cbcs.transaction.hmip.management;

import de.eq3.cbcs.transaction.Transaction;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.transaction.management.TransactionManager;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.core.shareddata.Shareable;

/**
 * The transaction manager of one access point. Its transactions live in the shared transaction map;
 * it runs on the context of the transaction management verticle that owns the access point.
 */
public class HmipTransactionManager extends TransactionManager implements Shareable {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HmipTransactionManager.class);

    /** Delay after which a manager with queued but blocked transactions looks at its queue again. */
    private static final long IDLE_RETRIGGER_DELAY = 1000;

    private final Vertx vertx;

    private final LocalMap<Integer, Transaction> transactionMap;

    private long idleTimerId = -1;

    public HmipTransactionManager(Vertx vertx, String accessPointId, LocalMap<Integer, Transaction> transactionMap) {
        super(accessPointId);
        this.vertx = vertx;
        this.transactionMap = transactionMap;
    }

    @Override
    public void queueTransaction(Transaction transaction) {
        if (transaction instanceof HmipTransaction) {
            ((HmipTransaction) transaction).setVertx(vertx);
        }
        super.queueTransaction(transaction);
    }

    @Override
    protected Transaction getTransaction(int transactionId) {
        return transactionMap.get(transactionId);
    }

    @Override
    protected void deleteTransaction(int transactionId) {
        transactionMap.remove(transactionId);
    }

    @Override
    protected void handleIdleState() {
        if (idleTimerId == -1) {
            idleTimerId = vertx.setTimer(IDLE_RETRIGGER_DELAY, timerId -> {
                idleTimerId = -1;
                logger.trace("AP {}: Retriggering transaction manager ...", getAccessPointId());
                trigger();
            });
        }
    }

    @Override
    public void cleanUp() {
        if (idleTimerId != -1) {
            vertx.cancelTimer(idleTimerId);
            idleTimerId = -1;
        }
        super.cleanUp();
    }
}
