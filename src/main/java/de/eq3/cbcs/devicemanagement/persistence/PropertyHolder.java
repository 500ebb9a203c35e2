/*
 * Mutable bean that holds what a Property annotation declares, plus the annotated method's name
 * and the collection name. Name, type and collection can be set but are not read back here; only
 * embedded, subproperty and method have getters.
 */
package de.eq3.cbcs.devicemanagement.persistence;

/**
 * The information of one {@link Property} together with the name of the annotated method
 */
public class PropertyHolder {

    private String name;
    private String type;
    private boolean embedded;
    private String subproperty;
    private String method;
    private String collection;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEmbedded() {
        return this.embedded;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    /**
     * Stays null until setSubproperty is called.
     */
    public String getSubproperty() {
        return this.subproperty;
    }

    public void setSubproperty(String subproperty) {
        this.subproperty = subproperty;
    }

    public String getMethod() {
        return this.method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }
}
