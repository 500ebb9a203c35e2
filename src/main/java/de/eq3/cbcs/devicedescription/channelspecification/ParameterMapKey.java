/*
 * Value key for parameter definitions. The same parameter id can appear under several subtypes,
 * and the one argument constructor files a parameter under "default".
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.Objects;

/**
 * Key of a parameter definition: the parameter id and its subtype ("default" if none is given).
 */
public class ParameterMapKey {

    public static final String DEFAULT_SUBTYPE = "default";

    private final String parameterID;
    private final String subtype;

    public ParameterMapKey(String parameterID) {
        this(parameterID, DEFAULT_SUBTYPE);
    }

    public ParameterMapKey(String parameterID, String subtype) {
        this.parameterID = parameterID;
        this.subtype = subtype;
    }

    public String getParameterID() {
        return parameterID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(parameterID, subtype);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ParameterMapKey)) {
            return false;
        }
        ParameterMapKey other = (ParameterMapKey) obj;
        // Both id and subtype take part in equality and hashing, so keys with equal ids but
        // different subtypes stay separate map entries. toString prints e.g. "LEVEL(default)".
        return Objects.equals(parameterID, other.parameterID) && Objects.equals(subtype, other.subtype);
    }

    @Override
    public String toString() {
        return parameterID + "(" + subtype + ")";
    }
}
