package de.eq3.cbcs.transaction.hmip;

/**
 * The queue priority of a HmIP transaction; devices that listen less often are served later.
 */
public enum HmipTransactionPriority {

    AS_SOON_AS_POSSIBLE(0),
    MULTICAST_LISTENER(1),
    PERMANENT_LISTENER(1),
    BURST_LISTENER(2),
    NON_PERMANENT_LISTENER(3),
    BACKGROUND(4);

    private final int value;

    HmipTransactionPriority(int value) {
        this.value = value;
    }

    /**
     * @return the priority of the transaction manager's queues, 0 is served first
     */
    public int getValue() {
        return value;
    }
}
