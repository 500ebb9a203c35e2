package de.eq3.cbcs.devicedescription.channelspecification;

/**
 * The repetition counts of an output sequence: no repetition, 1 to {@code count - 2} repetitions, infinite.
 */
public final class Repetitions {

    public static final String NO_REPETITION = "NO_REPETITION";
    public static final String INFINITE_REPETITIONS = "INFINITE_REPETITIONS";

    private Repetitions() {
    }

    /**
     * @param count the number of values the device knows (e.g. 16 for 4 bits, 256 for 8 bits)
     * @return the names, indexed by their on air value
     */
    public static String[] getNames(int count) {
        String[] names = new String[count];
        names[0] = NO_REPETITION;
        for (int i = 1; i < count - 1; i++) {
            names[i] = String.format("REPETITIONS_%03d", i);
        }
        names[count - 1] = INFINITE_REPETITIONS;
        return names;
    }
}
