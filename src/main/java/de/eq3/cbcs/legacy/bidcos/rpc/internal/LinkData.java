/*
 * Immutable name and description of one link, Serializable so that LinkUtil's store can persist
 * it; LinkUtil replaces null texts with empty strings.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import java.io.Serializable;

/**
 * Name and description that the logic layer gave a link.
 */
public class LinkData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;

    public LinkData(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
