package de.eq3.lib.datalogging.rrd.internal;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the database files of the diagrams: "&lt;diagram id&gt;.rrd".
 */
public class RrdFilenameFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        return name.matches("\\d+\\" + RrdDefinitionUtils.FILE_EXTENSION);
    }
}
