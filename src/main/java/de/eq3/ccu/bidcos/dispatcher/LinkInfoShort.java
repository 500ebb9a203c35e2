package de.eq3.ccu.bidcos.dispatcher;

/**
 * Cached link state of a device: whether it has any link.
 */
public class LinkInfoShort {

    /**
     * False until set, so a new instance reports no link.
     */
    private boolean linked;

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }
}
