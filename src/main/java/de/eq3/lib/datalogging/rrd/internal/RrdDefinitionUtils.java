package de.eq3.lib.datalogging.rrd.internal;

import de.eq3.lib.measurement.IDataSource;

import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.DsDef;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Util;

/**
 * The layout of the diagrams' round robin databases: one value every five minutes, kept for two days, hourly
 * for two months and daily for two years, each as average, minimum and maximum.
 */
public class RrdDefinitionUtils {

    public static final String FILE_EXTENSION = ".rrd";

    private static final long STEP_SECONDS = 300;
    private static final long HEARTBEAT_SECONDS = 2 * STEP_SECONDS;
    private static final int STEPS_PER_HOUR = (int) (3600 / STEP_SECONDS);
    private static final int STEPS_PER_DAY = 24 * STEPS_PER_HOUR;

    private RrdDefinitionUtils() {
    }

    public static int getMeasurementPointsPerHour() {
        return STEPS_PER_HOUR;
    }

    /**
     * @return the definition of the database file "&lt;diagramId&gt;.rrd" under the given folder
     */
    public static RrdDef getDataBaseDefinition(String pathToRrd, int diagramId, String[] dataSourcesIds, int[] dataSourceTypes) {
        RrdDef definition = new RrdDef(pathToRrd + Util.getFileSeparator() + diagramId + FILE_EXTENSION, STEP_SECONDS);
        definition.setStartTime(Util.getTime() - STEP_SECONDS);
        for (int i = 0; i < dataSourcesIds.length; i++) {
            definition.addDatasource(getDataSourceDefinition(dataSourcesIds[i], dataSourceTypes[i]));
        }
        for (ConsolFun consolFun : new ConsolFun[] { ConsolFun.AVERAGE, ConsolFun.MIN, ConsolFun.MAX }) {
            definition.addArchive(consolFun, 0.5, 1, 2 * STEPS_PER_DAY);
            definition.addArchive(consolFun, 0.5, STEPS_PER_HOUR, 62 * 24);
            definition.addArchive(consolFun, 0.5, STEPS_PER_DAY, 2 * 366);
        }
        return definition;
    }

    /**
     * @param dataSourceType
     *            {@link IDataSource#TYPE_COUNTER} for a counter (logged as its rate), else an absolute value
     */
    public static DsDef getDataSourceDefinition(String dataSourceId, int dataSourceType) {
        DsType type = dataSourceType == IDataSource.TYPE_COUNTER ? DsType.COUNTER : DsType.GAUGE;
        return new DsDef(dataSourceId, type, HEARTBEAT_SECONDS, Double.NaN, Double.NaN);
    }
}
