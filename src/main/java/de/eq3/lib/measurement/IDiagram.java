/*
 * Defines a diagram's settings as getter and setter pairs: its identity, display options, its data
 * sources and three flags, with an ordering among diagrams through Comparable.
 */
package de.eq3.lib.measurement;

import java.util.List;

/**
 * A diagram: the data sources whose values are logged together, and how they are shown.
 */
public interface IDiagram extends Comparable<IDiagram> {

    /**
     * The measurement service keys its diagrams by this id and names the database and the
     * properties file after it, so two diagrams must not share an id.
     */
    public abstract int getId();

    public abstract void setId(int id);

    public abstract String getName();

    public abstract void setName(String name);

    public abstract String getDescription();

    public abstract void setDescription(String description);

    /**
     * The type is a plain number; the measurement service gives the diagrams it creates type 4.
     */
    public abstract int getType();

    public abstract void setType(int type);

    public abstract int getTemplateId();

    public abstract void setTemplateId(int templateId);

    public abstract int getDefaultPeriod();

    public abstract void setDefaultPeriod(int defaultPeriod);

    public abstract int getDefaultConsolidationFunction();

    public abstract void setDefaultConsolidationFunction(int defaultConsolidationFunction);

    public abstract String getDisplayedUnit();

    public abstract void setDisplayedUnit(String displayedUnit);

    /**
     * Each custom y-axis bound comes with its own flag telling whether it is used.
     */
    public abstract boolean isUsingCustomYAxisMin();

    public abstract void setUsingCustomYAxisMin(boolean usingCustomYAxisMin);

    public abstract double getCustomYAxisMin();

    public abstract void setCustomYAxisMin(double customYAxisMin);

    public abstract boolean isUsingCustomYAxisMax();

    public abstract void setUsingCustomYAxisMax(boolean usingCustomYAxisMax);

    public abstract double getCustomYAxisMax();

    public abstract void setCustomYAxisMax(double customYAxisMax);

    /**
     * The measurement service appends data sources to this list and matches logged values to
     * diagrams by the sources' ids.
     */
    public abstract List<IDataSource> getDataSources();

    public abstract void setDataSources(List<IDataSource> dataSources);

    /**
     * The measurement service logs values only into active diagrams.
     */
    public abstract boolean isActive();

    public abstract void setActive(boolean active);

    public abstract boolean isOperable();

    public abstract void setOperable(boolean operable);

    public abstract boolean isVisible();

    public abstract void setVisible(boolean visible);
}
