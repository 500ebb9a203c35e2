/*
 * Describes a data source with an id, group id, key, type and color, plus shared constants for its
 * type codes and measurement key names.
 */
package de.eq3.lib.measurement;

/**
 * This interfaces provide access to the data of a data source.
 * 
 */
public interface IDataSource {

    /**
     * Type codes stored through setType and read through getType.
     */
    public static final int TYPE_ABSOLUTE = 0;

    public static final int TYPE_COUNTER = 1;

    /**
     * Key names selecting the measured quantity; KEY_ALL stands beside the specific keys.
     */
    public static final String KEY_POWER = "POWER";

    public static final String KEY_IEC_POWER = "IEC_POWER";

    public static final String KEY_POWER_GAS = "GAS_POWER";

    public static final String KEY_ENERGY = "ENERGY_COUNTER";

    public static final String KEY_IEC_ENERGY = "IEC_ENERGY_COUNTER";

    public static final String KEY_ENERGY_GAS = "GAS_ENERGY_COUNTER";

    public static final String KEY_TEMPERATURE = "TEMPERATURE";

    public static final String KEY_ACTUAL_TEMPERATURE = "ACTUAL_TEMPERATURE";

    public static final String KEY_ALL = "ALL";

    public abstract String getId();

    public abstract void setId(String id);

    public abstract String getGroupId();

    public abstract void setGroupId(String groupId);

    public abstract String getKey();

    public abstract void setKey(String key);

    public abstract int getType();

    public abstract void setType(int type);

    public abstract int getColor();

    public abstract void setColor(int color);

    @Override
    public abstract boolean equals(Object o);

}
