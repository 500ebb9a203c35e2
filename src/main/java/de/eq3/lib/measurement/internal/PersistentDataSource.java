/*
 * Holds a data source's five values and converts them to and from one comma-separated string,
 * id,groupId,key,type,color. That string form also drives equals, hashCode and toString, so any
 * two IDataSource objects with the same five values count as equal.
 */
package de.eq3.lib.measurement.internal;

import de.eq3.lib.measurement.IDataSource;

/**
 * An {@link IDataSource} that is stored as one string of a diagram's properties.
 */
public class PersistentDataSource implements IDataSource {

    private static final String FIELD_SEPERATOR = ",";

    private String id;
    private String groupId;
    private String key;
    private int type;
    private int color;

    public PersistentDataSource() {
    }

    public PersistentDataSource(IDataSource dataSource) {
        this.id = dataSource.getId();
        this.groupId = dataSource.getGroupId();
        this.key = dataSource.getKey();
        this.type = dataSource.getType();
        this.color = dataSource.getColor();
    }

    /**
     * @param persistentString
     *            as {@link #getPersistentString()} writes it
     */
    public PersistentDataSource(String persistentString) {
        // The limit -1 keeps trailing empty fields, so "a,,,1,2" gives five fields with groupId
        // and key empty. Fewer than five fields throws an index exception, and a non-numeric type
        // or color throws NumberFormatException.
        String[] fields = persistentString.split(FIELD_SEPERATOR, -1);
        this.id = fields[0];
        this.groupId = fields[1];
        this.key = fields[2];
        this.type = Integer.parseInt(fields[3]);
        this.color = Integer.parseInt(fields[4]);
    }

    public String getPersistentString() {
        // A null id, groupId or key is written as the text "null". The values must hold no comma
        // for the string to read back into the same fields.
        return id + FIELD_SEPERATOR + groupId + FIELD_SEPERATOR + key + FIELD_SEPERATOR + type + FIELD_SEPERATOR + color;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public boolean equals(Object o) {
        // Copies o into this class, so any IDataSource implementation can match it.
        return o instanceof IDataSource && getPersistentString().equals(new PersistentDataSource((IDataSource) o).getPersistentString());
    }

    @Override
    public int hashCode() {
        return getPersistentString().hashCode();
    }

    @Override
    public String toString() {
        return getPersistentString();
    }
}
