package de.eq3.lib.measurement;

/**
 * The colors of the diagram series (hex RGB); a data source's color is an index into them.
 */
public class DiagramColors {

    public static final String[] Colors = { "4BB2C5", "EAA228", "C5B47F", "579575", "839557", "958C12", "953579",
            "4B5DE4", "D8B83F", "FF5800", "0085CC", "C747A3" };

    private DiagramColors() {
    }
}
