package de.eq3.lib.measurement;

import java.util.GregorianCalendar;
import java.util.Map;

/**
 * Stores the values of the data sources of each diagram and reads them back.
 */
public interface IDatalogging {

    public abstract boolean initialize();

    public abstract boolean isDbInitialized();

    public abstract boolean isFileSystemReady();

    public abstract void closeDatabases();

    public abstract boolean containsDiagram(int diagramId);

    public abstract boolean createDiagram(int diagramId, String[] dataSourcesIds, int[] dataSourceTypes);

    public abstract boolean deleteDiagram(int diagramId);

    public abstract boolean addDataSources(int diagramId, String[] dataSourcesIds, int[] dataSourceTypes);

    public abstract boolean removeDataSources(int diagramId, String[] dataSourceIds);

    public abstract boolean removeDataSources(String[] dataSourceIds);

    /**
     * @return 0 when the values are stored, else an error code
     */
    public abstract int logValues(int diagramId, Map<String, Double> values);

    public abstract int logValues(int diagramId, Map<String, Double> values, GregorianCalendar dateTime);

    /**
     * @param consolidationFunction
     *            0 average, 1 minimum, 2 maximum, 3 average (summed up for display)
     */
    public abstract DiagramData getDiagramData(int diagramId, GregorianCalendar start, GregorianCalendar end,
            int consolidationFunction);
}
