/*
 * Keeps one open RRD4J database per diagram id in an in-memory map, filled from the files of a
 * directory by initialize and extended by createDiagram. Values go in as samples stamped in whole
 * seconds and come back through a fetch over a second range with a chosen consolidation function.
 * To add or remove data sources, the database is closed, its file is rewritten by RrdToolkit, and
 * it is reopened into the map. Filesystem readiness is the presence of a status flag file, and I/O
 * failures re-check it, clearing the initialized flag when the file is gone.
 */
package de.eq3.lib.datalogging.rrd;

import de.eq3.lib.datalogging.rrd.internal.RrdDefinitionUtils;
import de.eq3.lib.datalogging.rrd.internal.RrdFilenameFilter;
import de.eq3.lib.measurement.DiagramData;
import de.eq3.lib.measurement.IDatalogging;
import de.eq3.lib.util.Eq3Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.DsDef;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.RrdToolkit;
import org.rrd4j.core.Sample;
import org.rrd4j.core.Util;

/**
 * Class which stores values for data sources (RRDTool).
 * 
 * 
 */
public class RrdDatalogging implements IDatalogging {

    private static Eq3Logger log = new Eq3Logger(RrdDatalogging.class);

    /**
     * Turns calendar milliseconds into the whole seconds RRD uses as timestamps; integer division
     * truncates, so 1500 ms becomes 1 s.
     */
    private static final int TIME_DIVIDER = 1000;

    /**
     * Presence of a key is what makes a diagram known to every method here, even after its
     * database object has been closed.
     */
    private Map<Integer, RrdDb> databases;

    private String pathToRrd;

    /**
     * Becomes true only when initialize opens every file; cleared by closeDatabases, by a failed
     * initialize and by isFileSystemReady when the flag file is missing.
     */
    private boolean dbInitialized;

    /**
     * Creates a Diagram Logging object for an rrd database.
     * 
     * @param pathToRrd
     *            the path to the rrd database files
     */
    public RrdDatalogging(String pathToRrd) {
        this.databases = new HashMap<Integer, RrdDb>();
        this.pathToRrd = pathToRrd;
        this.dbInitialized = false;
    }

    @Override
    public void closeDatabases() {
        // Entries stay in the map after closing, so containsDiagram still reports them; logValues
        // then returns 1, while adding and removing data sources reopen the file from its path.
        dbInitialized = false;
        Set<Integer> keys = databases.keySet();
        for (Integer diagramId : keys) {
            RrdDb db = databases.get(diagramId);
            try {
                // A failure on one database is logged and the loop goes on with the rest.
                db.close();
            } catch (IOException e) {
                log.error("The database file of diagram " + diagramId + " could not be closed", e);
            }
        }
    }

    @Override
    public boolean containsDiagram(int diagramId) {
        return databases.containsKey(diagramId);
    }

    @Override
    public boolean createDiagram(int diagramId, String[] dataSourcesIds, int[] dataSourceTypes) {
        // An existing id returns false and leaves its database untouched.
        if (!databases.containsKey(diagramId)) {
            RrdDef dbDefinition = RrdDefinitionUtils.getDataBaseDefinition(pathToRrd, diagramId, dataSourcesIds, dataSourceTypes);
            try {
                RrdDb db = new RrdDb(dbDefinition);
                databases.put(diagramId, db);
                return true;
            } catch (IOException e) {
                log.error("The diagram " + diagramId + " could not be created", e);
                isFileSystemReady();
                return false;
            } catch (IllegalArgumentException e) {
                log.error("The diagram " + diagramId + " could not be created", e);
                return false;
            }
        } else {
            log.debug("The diagram " + diagramId + " was not created, it already exist");
            return false;
        }
    }

    @Override
    public boolean deleteDiagram(int diagramId) {
        if (databases.containsKey(diagramId)) {
            RrdDb db = databases.get(diagramId);
            // The entry is dropped before closing, so the diagram is forgotten even if close or
            // delete fails.
            databases.remove((Integer) diagramId);
            try {
                db.close();
                File f = new File(db.getPath());
                f.delete();
                return true;
            } catch (IOException e) {
                log.error("The diagram " + diagramId + " could not be deleted", e);
                isFileSystemReady();
                return false;
            }
        } else {
            log.warn("The diagram " + diagramId + " is unknown");
            return false;
        }
    }

    @Override
    public boolean addDataSources(int diagramId, String[] dataSourcesIds, int[] dataSourceTypes) {
        if (databases.containsKey(diagramId)) {
            try {
                // An empty request counts as success and never touches the database.
                if (dataSourcesIds.length == 0) {
                    log.debug("No data sources given that should be added to diagram " + diagramId);
                    return true;
                }
                RrdDb db = databases.get(diagramId);
                String pathToDb = db.getPath();
                // Reopens from the path, for example after closeDatabases.
                if (db.isClosed()) {
                    db = new RrdDb(pathToDb);
                }

                List<DsDef> definitions = new ArrayList<DsDef>();
                // dataSourceTypes is read in parallel with the ids and must be at least as long.
                for (int i = 0; i < dataSourcesIds.length; i++) {
                    String dataSourceId = dataSourcesIds[i];
                    int dataSourceType = dataSourceTypes[i];
                    // Names already in the database are skipped; with ids {"A","B"} where A
                    // exists, only B gets a definition.
                    if (!db.containsDs(dataSourceId)) {
                        definitions.add(RrdDefinitionUtils.getDataSourceDefinition(dataSourceId, dataSourceType));
                    }
                }
                // Nothing new to add returns true without rewriting the file.
                if (definitions.size() == 0) {
                    log.debug("The data sources must not be added to the diagram " + diagramId);
                    return true;
                }
                // The database must be closed before RrdToolkit rewrites its file; false asks for
                // no backup copy.
                db.close();
                RrdToolkit.addDatasources(pathToDb, definitions, false);
                // A fresh object replaces the closed one so later calls see the new data sources.
                databases.put(diagramId, new RrdDb(pathToDb));
                return true;
            } catch (IOException e) {
                log.error("The data sources could not be added to the diagram " + diagramId, e);
                isFileSystemReady();
                return false;
            } catch (IllegalArgumentException e) {
                log.error("The data sources could not be added to the diagram " + diagramId, e);
                return false;
            }
        } else {
            log.warn("The diagram " + diagramId + " is unknown");
            return false;
        }
    }

    @Override
    public boolean removeDataSources(int diagramId, String[] dataSourceIds) {
        if (databases.containsKey(diagramId)) {
            return removeDataSourceFromDiagram(diagramId, dataSourceIds);
        } else {
            log.warn("The diagram " + diagramId + " is unknown");
            return false;
        }
    }

    @Override
    public boolean removeDataSources(String[] dataSourceIds) {
        // Stops at the first diagram that fails, leaving earlier diagrams changed and later ones
        // untouched; an empty map returns true.
        Set<Integer> ids = databases.keySet();
        for (Integer diagramId : ids) {
            if (!removeDataSourceFromDiagram(diagramId, dataSourceIds)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int logValues(int diagramId, Map<String, Double> values) {
        try {
            RrdDb db = databases.get(diagramId);
            if (db == null || db.isClosed()) {
                return 1;
            }
            // RRD4J stamps a new sample with the current time.
            Sample sample = db.createSample();
            for (String dataSourceId : values.keySet()) {
                sample.setValue(dataSourceId, values.get(dataSourceId));
            }
            sample.update();
            return 0;
        } catch (IllegalArgumentException e) {
            log.error("The values could not be added to the database " + diagramId, e);
            return 2;
        } catch (IOException e) {
            log.error("The values could not be added to the database " + diagramId, e);
            isFileSystemReady();
            return 3;
        }
    }

    @Override
    public int logValues(int diagramId, Map<String, Double> values, GregorianCalendar dateTime) {
        try {
            // For example, 1700000000999 ms becomes 1700000000 s.
            long timeInSeconds = dateTime.getTimeInMillis() / TIME_DIVIDER;

            RrdDb db = databases.get(diagramId);
            if (db == null || db.isClosed()) {
                return 1;
            }
            Sample sample = db.createSample();
            sample.setTime(timeInSeconds);
            for (String dataSourceId : values.keySet()) {
                // Unlike the other overload, values for ids the database lacks are skipped instead
                // of failing the whole sample.
                if (db.containsDs(dataSourceId)) {
                    sample.setValue(dataSourceId, values.get(dataSourceId));
                } else {
                    log.debug("Ignore value for id " + dataSourceId + " in diagram " + diagramId);
                }
            }
            sample.update();
            return 0;
        } catch (IllegalArgumentException e) {
            log.error("The values could not be added to the database " + diagramId, e);
            return 2;
        } catch (IOException e) {
            log.error("The values could not be added to the database " + diagramId, e);
            isFileSystemReady();
            return 3;
        }
    }

    @Override
    public DiagramData getDiagramData(int diagramId, GregorianCalendar start, GregorianCalendar end,
            int consolidationFunction) {

        long secondStart = start.getTimeInMillis() / TIME_DIVIDER;
        long secondEnd = end.getTimeInMillis() / TIME_DIVIDER;

        // Codes 0 and 3 and any unlisted code give AVERAGE; 1 gives MIN and 2 gives MAX.
        ConsolFun consolFun = ConsolFun.AVERAGE;
        switch (consolidationFunction) {
        case 0:
            consolFun = ConsolFun.AVERAGE;
            break;
        case 1:
            consolFun = ConsolFun.MIN;
            break;
        case 2:
            consolFun = ConsolFun.MAX;
            break;
        case 3:
            consolFun = ConsolFun.AVERAGE;
            break;
        default:
            break;
        }

        DiagramData result = new DiagramData();
        // An unknown diagram yields a DiagramData with nothing set.
        if (databases.containsKey(diagramId)) {
            RrdDb db = databases.get(diagramId);
            FetchRequest request = db.createFetchRequest(consolFun, secondStart, secondEnd);
            try {
                // If the last update lies before the start, for example last update 1000 and start
                // 2000, no fetch is made and the result has no times and one empty value row per
                // data source.
                if (db.getLastUpdateTime() >= secondStart) {
                    FetchData data = request.fetchData();
                    long[] timeStamps = data.getTimestamps();
                    result.setValues(data.getValues());
                    result.setTimes(timeStamps);
                    result.setDataSourceIds(data.getDsNames());
                } else {
                    result.setTimes(new long[] {});
                    String[] dsNames = db.getDsNames();
                    result.setDataSourceIds(dsNames);
                    result.setValues(new double[dsNames.length][0]);
                }
            } catch (IOException e) {
                // The result is still returned, holding whatever was set before the failure.
                log.error("The data of diagram " + diagramId + " could not be retrieved", e);
                isFileSystemReady();
            }
        }

        return result;
    }

    @Override
    public boolean isDbInitialized() {
        return dbInitialized;
    }

    @Override
    public boolean isFileSystemReady() {
        File initializedFlag = new File("/var/status/SDinitialised");
        // Clearing dbInitialized here is what lets I/O error handlers mark the logging as
        // uninitialized.
        if (!initializedFlag.exists()) {
            dbInitialized = false;
            return false;
        }

        return true;
    }

    @Override
    public boolean initialize() {
        if (isFileSystemReady()) {
            // first load the database files and create the corresponding
            // RrdDb Objects
            File rrdDirectory = new File(pathToRrd);
            if (!rrdDirectory.exists()) {
                rrdDirectory.mkdirs();
            }

            // Catches both a path that is a file and a directory that mkdirs could not create.
            if (!rrdDirectory.isDirectory()) {
                log.error("The rrd database directory is not a directory");
                dbInitialized = false;
                return false;
            }

            // First clear all old database objects from memory
            closeDatabases();
            databases.clear();

            // Then load the rrd database files in to the memory
            String[] rrdFiles = rrdDirectory.list(new RrdFilenameFilter());
            try {
                for (int i = 0; i < rrdFiles.length; i++) {
                    String fileName = rrdFiles[i];
                    // The diagram id is the file name up to its first dot, so "12.rrd" gives 12; a
                    // non-numeric prefix throws and fails the whole initialization.
                    int id = Integer.parseInt(fileName.substring(0, fileName.indexOf(".")));
                    RrdDb db = new RrdDb(pathToRrd + Util.getFileSeparator() + fileName);
                    databases.put(id, db);
                }
                // On failure the flag stays false, but diagrams opened before the failing file
                // remain in the map.
                dbInitialized = true;
            } catch (Exception e) {
                log.error("Could not initialize rrd database", e);
                dbInitialized = false;
                return false;
            }

            return true;
        } else {
            log.error("The rrd database file system is not ready");
            return false;
        }
    }

    /**
     * The diagram must already be in the map; both callers ensure this before calling.
     */
    private boolean removeDataSourceFromDiagram(int diagramId, String[] dataSourceNames) {
        try {
            RrdDb db = databases.get(diagramId);
            String pathToDb = db.getPath();
            if (db.isClosed()) {
                db = new RrdDb(pathToDb);
            }
            // check in DB if data source exist must be removed
            List<String> dsNames = Arrays.asList(db.getDsNames());
            // The file must be closed before RrdToolkit rewrites it.
            db.close();

            for (int i = 0; i < dataSourceNames.length; i++) {
                String dataSourceName = dataSourceNames[i];
                log.debug("Remove data source " + dataSourceName + " from diagram " + diagramId);
                // Names the diagram lacks are skipped rather than treated as errors.
                if (dsNames.contains(dataSourceName)) {
                    RrdToolkit.removeDatasource(pathToDb, dataSourceName, false);
                }
            }
            // Reopens even when nothing was removed, since the database was closed above.
            databases.put(diagramId, new RrdDb(pathToDb));
            return true;
        } catch (IOException e) {
            log.error("The data sources could not be removed from diagram " + diagramId, e);
            isFileSystemReady();
            return false;
        } catch (IllegalArgumentException e) {
            log.error("The data sources could not be removed from diagram " + diagramId, e);
            return false;
        }
    }
}
