package de.eq3.lib.measurement;

import de.eq3.ccu.server.internal.measurement.BidCosDataSourceGroup;
import de.eq3.ccu.server.internal.measurement.BidCosDataSourceValue;
import de.eq3.lib.measurement.internal.PersistentDiagram;
import de.eq3.lib.util.Eq3Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the diagrams (one per measured device, stored as "&lt;id&gt;.properties" in the diagram folder) and hands
 * each logged value to the {@link IDatalogging} of the diagrams that contain its data source.
 */
public class MeasurementService {

    private static final String DIAGRAM_FILE_EXTENSION = ".properties";

    /**
     * The values of one report arrive together (one system.multicall); they are logged as one sample this long
     * after the first of them, or once one of its data sources gets the next report's value.
     */
    private static final Executor REPORT_DELAY = CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS);

    private static Eq3Logger log = new Eq3Logger(MeasurementService.class);

    private static MeasurementService instance;

    private final IDatalogging datalogging;

    private final File diagramDirectory;

    private final Map<Integer, PersistentDiagram> diagrams = new HashMap<Integer, PersistentDiagram>();

    /** The values of each diagram that wait to be logged together. */
    private final Map<Integer, Map<String, Double>> pendingValues = new HashMap<Integer, Map<String, Double>>();

    /** The second each diagram's latest sample is stamped with. */
    private final Map<Integer, Long> sampleSeconds = new HashMap<Integer, Long>();

    /**
     * Loads the stored diagrams and opens their databases; the service is then the one {@link #getInstance()}
     * hands out.
     */
    public MeasurementService(IDatalogging datalogging, String diagramDirectory) {
        this.datalogging = datalogging;
        this.diagramDirectory = new File(diagramDirectory);
        this.diagramDirectory.mkdirs();
        if (!datalogging.initialize()) {
            log.warn("The measured values are not logged: the data logging could not be initialized");
        }
        File[] files = this.diagramDirectory.listFiles((dir, name) -> name.endsWith(DIAGRAM_FILE_EXTENSION));
        for (File file : files == null ? new File[0] : files) {
            PersistentDiagram diagram = new PersistentDiagram(file);
            diagrams.put(diagram.getId(), diagram);
            createDatabase(diagram);
        }
        instance = this;
    }

    public static MeasurementService getInstance() {
        return instance;
    }

    /**
     * Adds a diagram for a new group of data sources (named after the group), or the group's new data sources
     * to its diagram; nothing while the data logging is not initialized.
     */
    public synchronized void addDataSourceGroup(BidCosDataSourceGroup group) {
        if (!datalogging.isDbInitialized()) {
            return;
        }
        PersistentDiagram diagram = getDiagramOfGroup(group.getId());
        if (diagram == null) {
            diagram = new PersistentDiagram();
            diagram.setId(diagrams.isEmpty() ? 1 : Collections.max(diagrams.keySet()) + 1);
            diagram.setName(group.getId());
            diagram.setDescription(group.getName());
            diagram.setType(4);
            diagram.setDisplayedUnit("");
            diagram.setActive(true);
            diagram.setOperable(true);
            diagram.setVisible(true);
            diagram.setDataSources(new ArrayList<IDataSource>());
        }
        List<IDataSource> dataSources = diagram.getDataSources();
        for (IDataSource dataSource : group.getDataSources()) {
            if (!containsDataSource(diagram, dataSource.getId())) {
                dataSource.setColor(dataSources.size() % DiagramColors.Colors.length);
                dataSources.add(dataSource);
            }
        }
        diagram.setDataSources(dataSources);
        diagrams.put(diagram.getId(), diagram);
        createDatabase(diagram);
        store(diagram);
    }

    /**
     * Deletes the diagram of a group and its logged data.
     */
    public synchronized void removeDataSourceGroup(String groupId) {
        PersistentDiagram diagram = getDiagramOfGroup(groupId);
        if (diagram != null) {
            diagrams.remove(diagram.getId());
            pendingValues.remove(diagram.getId());
            datalogging.deleteDiagram(diagram.getId());
            new File(diagramDirectory, diagram.getId() + DIAGRAM_FILE_EXTENSION).delete();
        }
    }

    /**
     * Logs the value (a number or a boolean) in every diagram that contains its data source, together with the
     * other values of its report; nothing while the data logging is not initialized.
     */
    public synchronized void logValue(BidCosDataSourceValue value) {
        if (!datalogging.isDbInitialized()) {
            return;
        }
        Object rawValue = value.getValue();
        double number;
        if (rawValue instanceof Boolean) {
            number = (Boolean) rawValue ? 1.0 : 0.0;
        } else {
            number = Double.parseDouble(String.valueOf(rawValue));
        }
        for (PersistentDiagram diagram : diagrams.values()) {
            if (diagram.isActive() && containsDataSource(diagram, value.getId())) {
                int diagramId = diagram.getId();
                Map<String, Double> sample = pendingValues.get(diagramId);
                if (sample != null && sample.containsKey(value.getId())) {
                    logPendingValues(diagramId, sample);
                }
                if (!pendingValues.containsKey(diagramId)) {
                    // stamped when its first value arrives, as the data logging takes at most one sample a second
                    sampleSeconds.put(diagramId, Math.max(System.currentTimeMillis() / 1000, sampleSeconds.getOrDefault(diagramId, 0L) + 1));
                    Map<String, Double> newSample = new HashMap<String, Double>();
                    pendingValues.put(diagramId, newSample);
                    REPORT_DELAY.execute(() -> logPendingValues(diagramId, newSample));
                }
                pendingValues.get(diagramId).put(value.getId(), number);
            }
        }
    }

    /** Logs the sample if it still waits, stamped with the second of its first value. */
    private synchronized void logPendingValues(int diagramId, Map<String, Double> sample) {
        if (pendingValues.get(diagramId) == sample) {
            pendingValues.remove(diagramId);
            GregorianCalendar time = new GregorianCalendar();
            time.setTimeInMillis(sampleSeconds.get(diagramId) * 1000);
            datalogging.logValues(diagramId, sample, time);
        }
    }

    /**
     * @return copies of the diagrams
     */
    public synchronized List<IDiagram> getDiagrams() {
        List<IDiagram> copies = new ArrayList<IDiagram>();
        for (PersistentDiagram diagram : diagrams.values()) {
            copies.add(new PersistentDiagram(diagram));
        }
        return copies;
    }

    /**
     * @throws IllegalArgumentException
     *             the diagram is unknown or the period ends before it starts
     */
    public synchronized DiagramData getDiagramData(int diagramId, GregorianCalendar start, GregorianCalendar end,
            int consolidationFunction) {
        if (!diagrams.containsKey(diagramId) || start.after(end)) {
            throw new IllegalArgumentException("No data of diagram " + diagramId + " from " + start.getTime() + " to " + end.getTime());
        }
        return datalogging.getDiagramData(diagramId, start, end, consolidationFunction);
    }

    private PersistentDiagram getDiagramOfGroup(String groupId) {
        for (PersistentDiagram diagram : diagrams.values()) {
            if (diagram.getName().equals(groupId)) {
                return diagram;
            }
        }
        return null;
    }

    private static boolean containsDataSource(IDiagram diagram, String dataSourceId) {
        for (IDataSource dataSource : diagram.getDataSources()) {
            if (dataSource.getId().equals(dataSourceId)) {
                return true;
            }
        }
        return false;
    }

    private void createDatabase(IDiagram diagram) {
        List<IDataSource> dataSources = diagram.getDataSources();
        String[] ids = new String[dataSources.size()];
        int[] types = new int[dataSources.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = dataSources.get(i).getId();
            types[i] = dataSources.get(i).getType();
        }
        if (datalogging.containsDiagram(diagram.getId())) {
            datalogging.addDataSources(diagram.getId(), ids, types);
        } else {
            datalogging.createDiagram(diagram.getId(), ids, types);
        }
    }

    private void store(PersistentDiagram diagram) {
        try (OutputStream out = new FileOutputStream(new File(diagramDirectory, diagram.getId() + DIAGRAM_FILE_EXTENSION))) {
            diagram.getProperties().store(out, null);
        } catch (IOException e) {
            log.error("The diagram " + diagram.getId() + " could not be stored", e);
        }
    }
}
