package de.eq3.cbcs.devicedescription.channelspecification;

/**
 * The sound files of a sound player: the internal sound, the files 1 to 252, a random file, the old value and
 * "do not care", indexed by their on air value.
 */
public final class SoundFile {

    public static final String INTERNAL_SOUNDFILE = "INTERNAL_SOUNDFILE";
    public static final String RANDOM_SOUNDFILE = "RANDOM_SOUNDFILE";
    public static final String OLD_VALUE = "OLD_VALUE";
    public static final String DO_NOT_CARE = "DO_NOT_CARE";

    private static final int FILE_COUNT = 252;

    private SoundFile() {
    }

    public static String[] getNames() {
        String[] names = new String[FILE_COUNT + 4];
        names[0] = INTERNAL_SOUNDFILE;
        for (int i = 1; i <= FILE_COUNT; i++) {
            names[i] = String.format("SOUNDFILE_%03d", i);
        }
        names[FILE_COUNT + 1] = RANDOM_SOUNDFILE;
        names[FILE_COUNT + 2] = OLD_VALUE;
        names[FILE_COUNT + 3] = DO_NOT_CARE;
        return names;
    }
}
