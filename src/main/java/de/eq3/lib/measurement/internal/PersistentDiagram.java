/*
 * Keeps a diagram's settings in plain fields and converts them to and from java.util.Properties so
 * a diagram can be saved to a file and loaded again. An instance is built empty, copied from any
 * IDiagram with each data source wrapped in a PersistentDataSource, or read from a properties file
 * with a default for each missing key. getProperties writes the same keys back and joins the data
 * sources' persistent strings with a semicolon; the file constructor splits that string again to
 * rebuild the sources. equals and hashCode work against any IDiagram, and compareTo orders
 * diagrams by name and then by id.
 */
package de.eq3.lib.measurement.internal;

import de.eq3.lib.measurement.IDataSource;
import de.eq3.lib.measurement.IDiagram;
import de.eq3.lib.util.Eq3Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The {@link PersistentDiagram} class is an implementation of the {@link IDiagram} interface which can be stored in and loaded from a properties file.
 */
public class PersistentDiagram implements IDiagram {
    // Keys for property file
    private final static String KEY_ID = "Id";
    private final static String KEY_NAME = "Name";
    private final static String KEY_DESCRIPTION = "Description";
    private final static String KEY_TYPE = "Type";
    private final static String KEY_ACTIVE = "Active";
    private final static String KEY_OPERABLE = "Operable";
    private final static String KEY_VISIBLE = "Visible";
    private final static String KEY_TEMPLATE_ID = "TemplateId";
    private final static String KEY_DEFAULT_PERIOD = "DefaultPeriod";
    private final static String KEY_DEFAULT_CONSOLIDATION_FUNCTION = "DefaultConsolidationFunction";
    private final static String KEY_DISPLAYED_UNIT = "DisplayedUnit";
    private final static String KEY_Y_SCALING_MODE_MAX = "YScalingModeMax";
    private final static String KEY_Y_SCALING_VALUE_MAX = "YScalingMaxValue";
    private final static String KEY_Y_SCALING_MODE_MIN = "YScalingModeMin";
    private final static String KEY_Y_SCALING_VALUE_MIN = "YScalingMinValue";
    /**
     * All data sources share this one key; their persistent strings are stored as a single value,
     * joined by DATA_SOURCE_SEPERATOR.
     */
    private final static String KEY_DATA_SOURCES = "DataSources";

    /**
     * This field defines the separator, which is used to seperate multiple data sources in persistent storage.
     */
    private final static String DATA_SOURCE_SEPERATOR = ";";

    /**
     * The logger, which is used to log on behalf of the {@link PersistentDiagram} class.
     */
    private static Eq3Logger log = new Eq3Logger(PersistentDiagram.class);

    /**
     * see {@link IDiagram#getId()}.
     */
    private int id;

    /**
     * see {@link IDiagram#getName()}.
     */
    private String name;

    /**
     * see {@link IDiagram#getDescription()}.
     */
    private String description;

    /**
     * see {@link IDiagram#getType()}.
     */
    private int type;

    /**
     * see {@link IDiagram#isActive()}.
     */
    private boolean active;

    /**
     * see {@link IDiagram#isOperable()}.
     */
    private boolean operable;

    /**
     * see {@link IDiagram#isVisible()}.
     */
    private boolean visible;

    /**
     * see {@link IDiagram#getTemplateId()}.
     */
    private int templateId;

    /**
     * see {@link IDiagram#getDefaultPeriod()}.
     */
    private int defaultPeriod;

    /**
     * see {@link IDiagram#getDefaultConsolidationFunction()}.
     */
    private int defaultConsolidationFunction;

    /**
     * see {@link IDiagram#getDisplayedUnit()}.
     */
    private String displayedUnit;

    /**
     * see {@link IDiagram#isUsingCustomYAxisMin()}.
     */
    private boolean usingCustomYAxisMin;

    /**
     * see {@link IDiagram#isUsingCustomYAxisMax()}.
     */
    private boolean usingCustomYAxisMax;

    /**
     * see {@link IDiagram#getCustomYAxisMin()}.
     */
    private double customYAxisMin;

    /**
     * see {@link IDiagram#getCustomYAxisMax()}.
     */
    private double customYAxisMax;

    /**
     * see {@link IDiagram#getDataSources()}.
     */
    private List<PersistentDataSource> dataSources;

    /**
     * Constructs a new {@link PersistentDiagram} instance.
     */
    public PersistentDiagram() {
    }

    /**
     * Constructs a new {@link PersistentDiagram} instance based on a given {@link IDiagram}. The given {@link IDiagram} will not be referenced but instead a new {@link PersistentDiagram} instance will
     * be generated already containing all values of the given {@link IDiagram}.
     * 
     * @param diagram
     *            is the {@link IDiagram} instance the returned {@link PersistentDiagram} instance is based on.
     */
    public PersistentDiagram(IDiagram diagram) {
        // Primitive values are copied and String references are shared, which is harmless because
        // strings are immutable.
        this.id = diagram.getId();
        this.name = diagram.getName();
        this.description = diagram.getDescription();
        this.type = diagram.getType();
        this.templateId = diagram.getTemplateId();
        this.defaultPeriod = diagram.getDefaultPeriod();
        this.defaultConsolidationFunction = diagram.getDefaultConsolidationFunction();
        this.active = diagram.isActive();
        this.operable = diagram.isOperable();
        this.visible = diagram.isVisible();
        this.displayedUnit = diagram.getDisplayedUnit();
        // The setters only assign the field, so calling them here has the same effect as the
        // direct assignments above.
        this.setUsingCustomYAxisMin(diagram.isUsingCustomYAxisMin());
        this.setUsingCustomYAxisMax(diagram.isUsingCustomYAxisMax());
        this.setCustomYAxisMin(diagram.getCustomYAxisMin());
        this.setCustomYAxisMax(diagram.getCustomYAxisMax());
        // A new list is built, so adding or removing sources on the given diagram later leaves
        // this list unchanged; a null source list from the given diagram makes the for-each loop
        // throw NullPointerException.
        this.dataSources = new ArrayList<PersistentDataSource>();
        for (IDataSource dataSource : diagram.getDataSources()) {
            this.dataSources.add(new PersistentDataSource(dataSource));
        }
    }

    /**
     * Constructs a new {@link PersistentDiagram} instance based on a given {@link File} instance.<br>
     * If the given {@link File} doesn't exist, does not represent a file or can not be read, the constructed {@link IDiagram} instance will not be filled and a warning will be logged instead.
     * 
     * @param configurationFile
     *            is the {@link File} from which the resulting {@link PersistentDiagram} instance is constructed.
     */
    public PersistentDiagram(File configurationFile) {
        // If the file cannot be opened or read, the catch blocks below leave every field at its
        // Java default (0, false or null), and that includes the data source list.
        Properties props = new Properties();
        try {
            InputStream is = new FileInputStream(configurationFile);
            props.load(is);
            is.close();

            // A missing key falls back to the given default, but a present value that is not a
            // valid number throws NumberFormatException, which these catch blocks do not handle,
            // so it leaves the constructor.
            this.id = Integer.parseInt(props.getProperty(KEY_ID, "0"));
            this.name = props.getProperty(KEY_NAME, "");
            this.description = props.getProperty(KEY_DESCRIPTION, "");
            // A missing type key yields 4, written as a number and converted to text only so that
            // it can serve as the default.
            this.type = Integer.parseInt(props.getProperty(KEY_TYPE, String.valueOf(4)));
            // Boolean.parseBoolean returns true only for "true" in any letter case, so the "False"
            // default and any other text give false; getProperties writes "true" or "false".
            this.active = Boolean.parseBoolean(props.getProperty(KEY_ACTIVE, "False"));
            this.operable = Boolean.parseBoolean(props.getProperty(KEY_OPERABLE, "False"));
            this.visible = Boolean.parseBoolean(props.getProperty(KEY_VISIBLE, "False"));
            this.templateId = Integer.parseInt(props.getProperty(KEY_TEMPLATE_ID, "0"));
            this.defaultPeriod = Integer.parseInt(props.getProperty(KEY_DEFAULT_PERIOD, "0"));
            this.displayedUnit = props.getProperty(KEY_DISPLAYED_UNIT, "");
            this.defaultConsolidationFunction = Integer.parseInt(props.getProperty(KEY_DEFAULT_CONSOLIDATION_FUNCTION, "0"));

            // The raw joined string is read here and split further down, after the new list has
            // been created.
            String dataSourcesString = props.getProperty(KEY_DATA_SOURCES, "");
            this.usingCustomYAxisMax = Boolean.parseBoolean(props.getProperty(KEY_Y_SCALING_MODE_MAX, "false"));
            this.customYAxisMax = Double.parseDouble(props.getProperty(KEY_Y_SCALING_VALUE_MAX, "0.0"));
            this.usingCustomYAxisMin = Boolean.parseBoolean(props.getProperty(KEY_Y_SCALING_MODE_MIN, "false"));
            this.customYAxisMin = Double.parseDouble(props.getProperty(KEY_Y_SCALING_VALUE_MIN, "0.0"));
            this.dataSources = new ArrayList<PersistentDataSource>();
            // An empty value means no sources, and skipping it avoids turning "" into one source
            // built from an empty string. For example, "A;B" yields two sources, while a trailing
            // ";" adds nothing, because String.split drops trailing empty parts.
            if (!dataSourcesString.equals("")) {
                String[] dataSources = dataSourcesString.split(DATA_SOURCE_SEPERATOR);
                for (String dataSourceString : dataSources) {
                    this.dataSources.add(new PersistentDataSource(dataSourceString));
                }
            }
        } catch (FileNotFoundException e) {
            // Only the file name is logged together with the exception, and the instance stays
            // unfilled instead of failing.
            log.warn("The configuration file \"" + configurationFile.getName() + "\" could not be loaded.", e);
        } catch (IOException e) {
            log.warn("The configuration file \"" + configurationFile.getName() + "\" could not be loaded.", e);
        }
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int getTemplateId() {
        return templateId;
    }

    @Override
    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    @Override
    public int getDefaultPeriod() {
        return defaultPeriod;
    }

    @Override
    public void setDefaultPeriod(int defaultPeriod) {
        this.defaultPeriod = defaultPeriod;
    }

    @Override
    public int getDefaultConsolidationFunction() {
        return defaultConsolidationFunction;
    }

    @Override
    public void setDefaultConsolidationFunction(int defaultConsolidationFunction) {
        this.defaultConsolidationFunction = defaultConsolidationFunction;
    }

    @Override
    public String getDisplayedUnit() {
        return displayedUnit;
    }

    @Override
    public void setDisplayedUnit(String displayedUnit) {
        this.displayedUnit = displayedUnit;
    }

    @Override
    public boolean isUsingCustomYAxisMin() {
        return usingCustomYAxisMin;
    }

    @Override
    public void setUsingCustomYAxisMin(boolean usingCustomYAxisMin) {
        this.usingCustomYAxisMin = usingCustomYAxisMin;
    }

    @Override
    public double getCustomYAxisMin() {
        return customYAxisMin;
    }

    @Override
    public void setCustomYAxisMin(double customYAxisMin) {
        this.customYAxisMin = customYAxisMin;
    }

    @Override
    public boolean isUsingCustomYAxisMax() {
        return usingCustomYAxisMax;
    }

    @Override
    public void setUsingCustomYAxisMax(boolean usingCustomYAxisMax) {
        this.usingCustomYAxisMax = usingCustomYAxisMax;
    }

    @Override
    public double getCustomYAxisMax() {
        return customYAxisMax;
    }

    @Override
    public void setCustomYAxisMax(double customYAxisMax) {
        this.customYAxisMax = customYAxisMax;
    }

    /**
     * Returns a new list holding the same PersistentDataSource objects, so callers can add or
     * remove entries without changing this diagram, but changes made to a source itself are seen
     * here.
     */
    @Override
    public List<IDataSource> getDataSources() {
        List<IDataSource> dataSources = new ArrayList<IDataSource>();
        for (IDataSource dataSource : this.dataSources) {
            dataSources.add(dataSource);
        }
        return dataSources;
    }

    @Override
    public void setDataSources(List<IDataSource> dataSources) {
        // Replaces the whole list, wrapping each given source in a new PersistentDataSource so
        // that only that type is stored.
        this.dataSources = new ArrayList<PersistentDataSource>();
        for (IDataSource dataSource : dataSources) {
            this.dataSources.add(new PersistentDataSource(dataSource));
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isOperable() {
        return operable;
    }

    @Override
    public void setOperable(boolean operable) {
        this.operable = operable;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * @return The properties describing this {@link PersistentDiagram} for persistent storage.
     */
    public Properties getProperties() {
        // name, description and displayedUnit must not be null here, because Properties, being a
        // Hashtable, throws NullPointerException for null values.
        Properties props = new Properties();
        props.setProperty(KEY_ID, "" + id);
        props.setProperty(KEY_NAME, name);
        props.setProperty(KEY_DESCRIPTION, description);
        props.setProperty(KEY_TYPE, String.valueOf(type));
        props.setProperty(KEY_ACTIVE, "" + active);
        props.setProperty(KEY_OPERABLE, "" + operable);
        props.setProperty(KEY_VISIBLE, "" + visible);
        props.setProperty(KEY_TEMPLATE_ID, "" + templateId);
        props.setProperty(KEY_DEFAULT_PERIOD, "" + defaultPeriod);
        props.setProperty(KEY_DEFAULT_CONSOLIDATION_FUNCTION, "" + defaultConsolidationFunction);
        props.setProperty(KEY_DISPLAYED_UNIT, displayedUnit);
        props.setProperty(KEY_Y_SCALING_MODE_MAX, "" + usingCustomYAxisMax);
        // String concatenation uses Double.toString, and the file constructor's Double.parseDouble
        // reads that text back to the same value.
        props.setProperty(KEY_Y_SCALING_VALUE_MAX, "" + customYAxisMax);
        props.setProperty(KEY_Y_SCALING_MODE_MIN, "" + usingCustomYAxisMin);
        props.setProperty(KEY_Y_SCALING_VALUE_MIN, "" + customYAxisMin);
        // Builds the joined value that the file constructor splits on DATA_SOURCE_SEPERATOR.
        String dataSources = "";
        if (this.dataSources != null) {
            for (PersistentDataSource dataSource : this.dataSources) {
                // This compares references: the variable still holds the "" literal until the
                // first append, and after that it is a new string, so every later source is
                // preceded by a separator. Sources A and B give "A;B".
                if (dataSources != "") {
                    dataSources += DATA_SOURCE_SEPERATOR;
                }
                dataSources += dataSource.getPersistentString();
            }
        }
        // With no sources, or a null list, an empty string is written, which the file constructor
        // reads back as no sources.
        props.setProperty(KEY_DATA_SOURCES, dataSources);
        return props;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, leaving out type, so diagrams that equals treats as
        // equal also get the same hash; 1231 and 1237 are the values Boolean.hashCode uses for
        // true and false.
        final int prime = 31;
        int result = 1;
        result = prime * result + (active ? 1231 : 1237);
        result = prime * result + defaultPeriod;
        result = prime * result + defaultConsolidationFunction;
        result = prime * result + (description == null ? 0 : description.hashCode());
        result = prime * result + id;
        result = prime * result + (name == null ? 0 : name.hashCode());
        result = prime * result + (operable ? 1231 : 1237);
        result = prime * result + templateId;
        result = prime * result + (displayedUnit == null ? 0 : displayedUnit.hashCode());
        result = prime * result + (isUsingCustomYAxisMin() ? 1231 : 1237);
        result = prime * result + (isUsingCustomYAxisMax() ? 1231 : 1237);
        result = prime * result + Double.valueOf(getCustomYAxisMin()).hashCode();
        result = prime * result + Double.valueOf(getCustomYAxisMax()).hashCode();
        // The list hash is built from each PersistentDataSource's own hashCode, taken in order.
        result = prime * result + (dataSources == null ? 0 : dataSources.hashCode());
        result = prime * result + (visible ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Accepts any IDiagram rather than only PersistentDiagram instances and reads the other
        // side through its getters; type takes no part in the comparison.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof IDiagram))
            return false;
        IDiagram other = (IDiagram) obj;
        if (active != other.isActive())
            return false;
        if (defaultPeriod != other.getDefaultPeriod())
            return false;
        if (defaultConsolidationFunction != other.getDefaultConsolidationFunction())
            return false;
        // Strings are compared null-safely: two nulls match, and a null on only one side does not.
        if (description == null) {
            if (other.getDescription() != null)
                return false;
        } else if (!description.equals(other.getDescription()))
            return false;
        if (id != other.getId())
            return false;
        if (name == null) {
            if (other.getName() != null)
                return false;
        } else if (!name.equals(other.getName()))
            return false;
        if (operable != other.isOperable())
            return false;
        if (templateId != other.getTemplateId())
            return false;
        if (displayedUnit == null) {
            if (other.getDisplayedUnit() != null)
                return false;
        } else if (!displayedUnit.equals(other.getDisplayedUnit()))
            return false;
        // The custom axis values are compared with ==, so a NaN on either side never matches,
        // while 0.0 and -0.0 count as equal.
        if (!(isUsingCustomYAxisMin() == other.isUsingCustomYAxisMin()) || !(isUsingCustomYAxisMax() == other.isUsingCustomYAxisMax())
                || !(getCustomYAxisMin() == other.getCustomYAxisMin()) || !(getCustomYAxisMax() == other.getCustomYAxisMax())) {
            return false;
        }
        // List.equals compares element by element and in order, so the result depends on
        // PersistentDataSource.equals against the other diagram's IDataSource elements, and the
        // same sources in a different order are not equal.
        if (dataSources == null) {
            if (other.getDataSources() != null)
                return false;
        } else if (!dataSources.equals(other.getDataSources()))
            return false;
        if (visible != other.isVisible())
            return false;
        return true;
    }

    @Override
    public String toString() {
        // The data sources are printed through the list's own toString, which prints each
        // element's toString.
        return "PersistentDiagram [id=" + id + ", name=" + name + ", description=" + description + ", type=" + type + ", active=" + active + ", operable=" + operable + ", visible=" + visible
                + ", templateId=" + templateId + ", defaultPeriod=" + defaultPeriod + ", defaultConsolidationFunction=" + defaultConsolidationFunction + ", diaplayedUnit=" + displayedUnit
                + ", usingCustomYAxisMin=" + isUsingCustomYAxisMin() + ", usingCustomYAxisMax=" + isUsingCustomYAxisMax() + ", customYAxisMin=" + getCustomYAxisMin() + ", customYAxisMax"
                + getCustomYAxisMax() + ", persistentDataSources=" + dataSources + "]";
    }

    @Override
    public int compareTo(IDiagram other) {
        // Both names must be non-null, because String.compareTo throws NullPointerException
        // otherwise. The comparison is lexicographic and case-sensitive, so "B" sorts before "a".
        int nameCompare = this.name.compareTo(other.getName());
        if (nameCompare != 0) {
            return nameCompare;
        }
        // Ids decide only between equal names: with ids 3 and 5 the result is -1, with 5 and 3 it
        // is 1, and equal ids give 0.
        if (this.id < other.getId()) {
            return -1;
        }
        if (this.id == other.getId()) {
            return 0;
        }
        return 1;
    }

}
