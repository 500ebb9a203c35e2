package de.eq3.ccu.measurement.http.service.intern;

import de.eq3.ccu.measurement.http.service.DiagramSummedUp;
import de.eq3.lib.datalogging.rrd.internal.RrdDefinitionUtils;
import de.eq3.lib.measurement.DiagramColors;
import de.eq3.lib.measurement.DiagramData;
import de.eq3.lib.measurement.IDataSource;
import de.eq3.lib.measurement.IDiagram;
import de.eq3.lib.measurement.MeasurementService;
import de.eq3.lib.measurement.internal.PersistentDiagram;
import de.eq3.lib.util.Eq3Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extended class derived from {@link PersistentDiagram} with independent
 * functions for the diagram.
 *
 */
public class HttpDiagram extends PersistentDiagram {

    // Helper constant
    private static final int SECONDS_TO_MILISECONDS_FACTOR = 1000;

    // Date formats for the visualized values and for the axis settings in JSON
    private static final SimpleDateFormat DATE_FORMAT_FOR_VISUALIZATION = new SimpleDateFormat("yyyy-MM-dd hh:mmaa");
    /**
     * hh is the 1–12 hour, so the aa marker is needed to tell morning from afternoon.
     */
    private static final SimpleDateFormat DATE_FORMAT_FOR_JSON = new SimpleDateFormat("MM-dd-yyyy hh:mmaa");

    // General settings of one graph
    private static final String GENERAL_SERIES_SETTINGS_LABEL = "label";

    // Identifiers which are used inside the axis settings
    // (the values are used on the client side as well)
    private static final String IDENTIFIER_MIN = "min";
    private static final String IDENTIFIER_MAX = "max";
    private static final String IDENTIFIER_CUSTOM_MIN_Y = "customMin";
    private static final String IDENTIFIER_CUSTOM_MAX_Y = "customMax";

    private static Eq3Logger log = new Eq3Logger(HttpDiagram.class);

    // Keep the identifier. This list is used for a valid access to the data
    // sources
    private List<String> identifierOfDataSources;

    // Keep the last start and end periods of the diagram data. E. g. it is
    // needed by the getTickInterval() method
    private GregorianCalendar startPeriod;
    private GregorianCalendar endPeriod;


    // For calculating the min and max values
    public static double minYValue = Double.MAX_VALUE;
    /**
     * -Double.MAX_VALUE is the most negative double, unlike Double.MIN_VALUE, which is the
     * smallest positive one. These start values are replaced by the first real value seen.
     */
    public static double maxYValue = -Double.MAX_VALUE;

    /**
     * This is read once when the class is loaded.
     */
    public static int measurementPointsPerHour = RrdDefinitionUtils.getMeasurementPointsPerHour();
    /**
     * This is overwritten by every call of setStartEndFromDefaultPeriod on any instance.
     */
    public static String defaultPeriod = "unknown";
    public static int diagramType = 0;

    // For summarizing the diagram data (to support large amounts of data)
    private DiagramSummedUp diagramSummedUp = new DiagramSummedUp();

    /**
     * Basic constructor. Sets default values for all diagram properties.
     * In addition the start and end periods of the diagram data are
     * prepared.
     */
    public HttpDiagram() {
        super.setId(0);
        // The new diagram starts with default period 1, which gives a 24h window.
        super.setType(4);
        super.setName("");
        super.setDescription("");
        super.setDefaultPeriod(1);
        super.setDefaultConsolidationFunction(0);
        super.setTemplateId(0);
        super.setDisplayedUnit("");
        super.setUsingCustomYAxisMin(false);
        super.setUsingCustomYAxisMax(false);
        super.setCustomYAxisMin(0.0);
        super.setCustomYAxisMax(0.0);
        super.setDataSources(new ArrayList<IDataSource>());
        super.setActive(true);
        super.setVisible(true);
        super.setOperable(true);

        this.identifierOfDataSources = new ArrayList<String>();
        // This must run after the defaults above, because it reads the default period and the
        // consolidation function.
        this.setStartEndFromDefaultPeriod();
    }

    /**
     * Extended constructor.
     * This constructor calls the super class' constructor and prepares
     * the start and end periods from the default period.
     *
     * @param diagram
     */
    public HttpDiagram(final IDiagram diagram) {
        super(diagram);

        // Do the same as in the basic constructor
        this.identifierOfDataSources = new ArrayList<String>();
        // This runs after super(diagram), so the period and consolidation function come from the
        // copied diagram.
        this.setStartEndFromDefaultPeriod();
    }

    /**
     * Extended constructor.
     * This constructor calls the super class' constructor,
     * in addition the start and end periods are overwritten by the
     * incoming arguments.
     *
     * @param diagram
     * @param startPeriod
     * @param endPeriod
     */
    public HttpDiagram(final IDiagram diagram, final GregorianCalendar startPeriod, final GregorianCalendar endPeriod) {
        super(diagram);

        this.identifierOfDataSources = new ArrayList<String>();

        // Keep start and end periods
        if (startPeriod == null || endPeriod == null) {
            // Set start/ end values from the default value if necessary
            this.setStartEndFromDefaultPeriod();
        } else {
            // The caller's calendar objects are stored as references. Later changes to them by the
            // caller move this diagram's window.
            this.startPeriod = startPeriod;
            this.endPeriod = endPeriod;
        }
    }

    /**
     * Convert the time stamps with value(s) as retrived by the parents to a format to be understood by the
     * GUI library.
     *
     * @return One list of date/ value pairs per data source.
     */
    public List<List<Object[]>> getSummarizedDiagramData() {
        // The result which contains the values of all data sources
        final List<List<Object[]>> result = new ArrayList<List<Object[]>>();

        // Acquire "service"
        final MeasurementService measurementHandler = MeasurementService.getInstance();
        // This returns before the min and max reset, so those fields keep the values from the
        // previous call.
        if (measurementHandler == null) {
            // Just return the current result if there is no access to the measurement handler
            return result;
        }

        DiagramData data;

        // Keep the min and max values for calculating the value axis ranges
        minYValue = Double.MAX_VALUE;
        // These are static fields, so they are shared by every instance. They are reset on each
        // call and then cover all data sources of the most recent call. adjustYAxis reads them, so
        // this method must run before adjustAxes for the range to match this diagram.
        maxYValue = -Double.MAX_VALUE;

        // Get all required data
        try {
            data = measurementHandler.getDiagramData(this.getId(), this.startPeriod, this.endPeriod,
                                                     this.getDefaultConsolidationFunction());
        } catch (final IllegalArgumentException ex) {
            // If argument check were passed false values return the current result
            log.error("The arguments for retrieving the data are invalid", ex);
            // Returning here leaves identifierOfDataSources as it was after the previous
            // successful call. The min and max fields have already been reset to their extremes.
            return result;
        }

        // Extract data
        final String[] allDataSourceIds = data.getDataSourceIds();
        // Row i of values belongs to allDataSourceIds[i]. The loop below relies on there being at
        // least one id per row.
        final double[][] values = data.getValues();
        final long[] times = data.getTimes();

        // Prepare list with formatted time strings, will be assigned to the result in the loop later (s
        // save the parsing time of the date strings)
        final String[] timeStrings = new String[times.length];
        for (int i = 0; i < times.length; i++) {
            // Times are in seconds and are scaled to milliseconds for Timestamp. The result is
            // long arithmetic because times[i] is a long. Each string is formatted once here and
            // shared by all rows, which index it by column j.
            timeStrings[i] = DATE_FORMAT_FOR_VISUALIZATION.format(new Timestamp(times[i] * SECONDS_TO_MILISECONDS_FACTOR));
        }

        // Clear identifier list
        this.identifierOfDataSources.clear();

        // Prepare outer structure for all data source's values (one sources means one line)
        for (int i = 0; i < values.length; i++) {
            // Values for one line
            final double[] deviceData = values[i];

            // List to store all date/ value pairs for one device
            List<Object[]> device = new ArrayList<Object[]>();

            // Initialize list with correct data (skip invalid values ("NaN"))
            for (int j = 0; j < deviceData.length; j++) {
                // Add only valid entries, otherwise skip it
                if (!Double.isNaN(deviceData[j])) {
                    // Helper variable
                    final double currentValue = deviceData[j];

                    // Keep min and max value of the y-axis
                    HttpDiagram.updateMinYValue(currentValue);
                    HttpDiagram.updateMaxYValue(currentValue);

                    // NaN entries are skipped, so a position in this list does not equal the
                    // column index. The time string comes from timeStrings[j], which means no row
                    // may be longer than the times array.
                    device.add(new Object[] {
                        timeStrings[j],
                        currentValue
                    });
                }
            }

            // Summarize the data if this type of format is selected
            if  (this.getDefaultConsolidationFunction() == 3){
                // diagramType is static and is set only when consolidation function 3 is active.
                // Otherwise it keeps its last value.
                diagramType = this.getType();
                // The summarizer's list replaces the unsummarized one for this row.
                device = this.diagramSummedUp.getSummarizedDeviceData(device);
            }

            // Add data for one device (so it can be displayed as one line)
            result.add(device);

            // Add identifiers for data source as well
            this.identifierOfDataSources.add(allDataSourceIds[i]);
        }

        // Return values for one data source (for using with GUI library)
        return result;
    }

    /**
     * Generate a list with colors formatted for use in the diagram as used in the current diagram template.
     *
     * @return The colors in hex format as a {@link List}.
     */
    public List<String> getFormattedSeriesColors() {
        // Return structure
        final List<String> formattedSeriesColors = new ArrayList<String>();

        // Default color black
        final String DEFAULT_COLOR = "#000000";

        // Helper for the following loop
        final String[] colors = DiagramColors.Colors;

        // Get the data sources from the current diagram
        final List<IDataSource> dataSources = this.getDataSources();

        // Loop over all colors of the diagram template and create the result from them
        // Only process the colors if the current data source is present in the identifier list
        for (final IDataSource dataSource : dataSources) {
            // Only use data if the current data source is as well present in the current identifier list
            if (this.identifierOfDataSources.contains(dataSource.getId())) {
                // Color index of current data source in the actual diagram template
                final int colorIndex = dataSource.getColor();

                // Check if stored color index fits to color in predefined color list
                if (colors.length > colorIndex) {
                    // Stored colors carry no '#', so it is prepended here. Colors follow the order
                    // of getDataSources(), filtered by the identifiers of the last data request.
                    formattedSeriesColors.add("#" + colors[colorIndex]);
                } else {
                    // Use black if wrong color index was used
                    formattedSeriesColors.add(DEFAULT_COLOR);
                }
            }
        }

        // Return result
        return formattedSeriesColors;
    }

    /**
     * Adjust the axes of diagram. HTTP (GUI) doesn't need the old labeling. The old settings are copied
     * and updated, so the other general settings (like colors, etc.) are kept as well.
     *
     * @param passedAxesSettings
     *            The axes settings as used in a standard template.
     * @return The new axes settings for tick application to the diagram.
     */
    public Map<String, Object> adjustAxes(final Map<String, Object> passedAxesSettings) {
        // Create a copy of the passed axes settings, so the originals are not changed
        // To always return a map, use the copied original or a brand new one
        final Map<String, Object> axesSettings = new HashMap<String, Object>(passedAxesSettings);

        // Adjust x-axis
        this.adjustXAxis(axesSettings);

        // Adjust y-axis as well
        this.adjustYAxis(axesSettings);

        // Return the manually adjusted axes values to be used as a partial diagram setting
        // Note that the loaded settings remain as they are
        return axesSettings;
    }

    /**
     * Adjust the general series settings which are used as ticks for the diagram. Only the "label" entry is
     * changed, everything else is kept as it is.
     *
     * @param generalSettingsFromTemplate
     *            The series settings from the template which have to be changed to contain the new labels
     * @return The new general series settings (more specific, the series settings contain the correct
     *         labels, everything else is kept as loaded from the template)
     */
    public List<Map<String, Object>> adjustGeneralSeriesSettings(final List<Map<String, Object>> generalSettingsFromTemplate) {
        // The following generalSeriesSettings which will be generated are used as return value
        // It contains the modified labels
        Map<String, Object> seriesSettings;

        // Start with one entry which is copied later for every label while looping
        if (generalSettingsFromTemplate.size() > 0) {
            // Create from actual value
            seriesSettings = new HashMap<String, Object>(generalSettingsFromTemplate.get(0));

            // Remove key from cloned map
            HttpDiagram.removeKey(seriesSettings, HttpDiagram.GENERAL_SERIES_SETTINGS_LABEL);
        } else {
            // Create new map to be able to add entries
            seriesSettings = new HashMap<String, Object>();
        }

        // Used to return the created settings which contain an entry per label
        final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        // Create one entry per label in result
        for (int i = 0; i < this.identifierOfDataSources.size(); i++) {
            // Use clone of general settings
            final Map<String, Object> currentSeriesSettings = new HashMap<String, Object>(seriesSettings);

            // Add the label entry
            final String identifier = this.identifierOfDataSources.get(i);

            // The label is the identifier, a space, and the data source key. If no data source
            // matches, the entry has no "label" key, because it was removed from the template
            // copy.
            for (final IDataSource dataSource : this.getDataSources()) {
                // Find the correct name information
                if (dataSource.getId().equals(identifier)) {
                    // The label consists of the identifier followed by the data source key
                    currentSeriesSettings.put(HttpDiagram.GENERAL_SERIES_SETTINGS_LABEL, identifier + " " + dataSource.getKey());
                    break;
                }
            }

            // Add cloned map to collected general settings
            result.add(currentSeriesSettings);
        }

        // Return manually copied entries with the new label strings (data are fully kept)
        return result;
    }

    /**
     * Decode the part of a diagram which is received by JavaScript. Do not forget: they are encoded by
     * default inside the format in order to prevent characters not allowed inside a URL
     */
    public void decodeJavascript() {
        // Decode diagram name
        try {
            // URLDecoder turns '+' into a space and "%xx" into an ISO-8859-1 character. A
            // malformed '%' sequence throws IllegalArgumentException, and the name then stays
            // undecoded. Each field has its own try, so one failure does not stop the others.
            final String name = URLDecoder.decode(super.getName(), "ISO-8859-1");
            super.setName(name);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            HttpDiagram.log.error("The diagram name, description and displayed unit could not be decoded", e);
        }

        // Decode description
        try {
            // Same decoding rule as the name. The description stays unchanged if decoding fails.
            final String description = URLDecoder.decode(super.getDescription(), "ISO-8859-1");
            super.setDescription(description);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            HttpDiagram.log.error("The diagram name, description and displayed unit could not be decoded", e);
        }

        // Decode displayed unit
        try {
            // Same decoding rule. The displayed unit is used later as the y-axis label.
            final String displayedUnit = URLDecoder.decode(super.getDisplayedUnit(), "ISO-8859-1");
            super.setDisplayedUnit(displayedUnit);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            HttpDiagram.log.error("The diagram name, description and displayed unit could not be decoded", e);
        }
    }

    /**
     * Remove key from a {@link Map} if available.
     *
     * @param map
     *            The {@link Map} which potentially contains the key
     * @param key
     *            The key to remove
     */
    private static void removeKey(final Map<String, Object> map, final String key) {
        if (map.containsKey(key)) {
            map.remove(key);
        }
    }

    /**
     * Sets invalid values of the x-axis to re-calculated values which is done for every diagram.
     *
     * @param axesSettings
     *            The axes settings as loaded from stored template
     */
    private void adjustXAxis(final Map<String, Object> axesSettings) {
        // The identifier to get help from the axesSetting map
        final String IDENTIFIER_XAXIS = "xaxis";
        final String IDENTIFIER_TICK_INTERVAL = "tickInterval";

        // Settings for x-axis
        Map<String, Object> xAxisSettings;

        // Get x-axis map (which may not be available if the stored values are initially used)
        if (axesSettings.containsKey(IDENTIFIER_XAXIS)) {
            // Settings that exist are changed in place. Otherwise a new map is created and
            // registered, so the puts below end up in the returned settings.
            xAxisSettings = (Map<String, Object>) axesSettings.get(IDENTIFIER_XAXIS);
        } else {
            // Create new one and add it to x-axis map
            xAxisSettings = new HashMap<String, Object>();
            // The new map is added before it is filled, so later puts reach the outer settings
            // through this reference.
            axesSettings.put(IDENTIFIER_XAXIS, xAxisSettings);
        }

        // Remove old, invalid values
        HttpDiagram.removeKey(xAxisSettings, IDENTIFIER_TICK_INTERVAL);
        HttpDiagram.removeKey(xAxisSettings, HttpDiagram.IDENTIFIER_MIN);
        HttpDiagram.removeKey(xAxisSettings, HttpDiagram.IDENTIFIER_MAX);

        // Add tick string (when used all 10 (+/-1) ticks are marked)
        xAxisSettings.put(IDENTIFIER_TICK_INTERVAL, this.getTickInterval());

        // Add min/ max values for x-axis
        xAxisSettings.put(HttpDiagram.IDENTIFIER_MIN, HttpDiagram.DATE_FORMAT_FOR_JSON.format(new Timestamp(this.startPeriod.getTimeInMillis())));
        // The x-axis range is always the requested window, not the span of the returned data. The
        // format uses a 12-hour clock with an AM/PM marker.
        xAxisSettings.put(HttpDiagram.IDENTIFIER_MAX, HttpDiagram.DATE_FORMAT_FOR_JSON.format(new Timestamp(this.endPeriod.getTimeInMillis())));
    }

    /**
     * Adjust y-axis. Entries as 'label' are replaced. Also the min/max values are adjusted.
     *
     * @param axesSettings
     */
    private void adjustYAxis(final Map<String, Object> axesSettings) {
        // The identifier to get help from the axesSetting map
        final String IDENTIFIER_YAXIS = "yaxis";

        // Settings for y-axis
        Map<String, Object> yAxisSettings;

        // Get y-axis map (which may not be available if the stored values are initially used)
        if (axesSettings.containsKey(IDENTIFIER_YAXIS)) {
            // Same handling as the x-axis: use the stored map or register a new one.
            yAxisSettings = (Map<String, Object>) axesSettings.get(IDENTIFIER_YAXIS);
        } else {
            // Create new one and add it to y-axis map
            yAxisSettings = new HashMap<String, Object>();
            // Registered first so that the entries added below appear in the result.
            axesSettings.put(IDENTIFIER_YAXIS, yAxisSettings);
        }

        // Remove old, invalid values
        HttpDiagram.removeKey(yAxisSettings, HttpDiagram.GENERAL_SERIES_SETTINGS_LABEL);
        HttpDiagram.removeKey(yAxisSettings, HttpDiagram.IDENTIFIER_MIN);
        HttpDiagram.removeKey(yAxisSettings, HttpDiagram.IDENTIFIER_MAX);

        // Define helper for min and max values
        double yAxisMin, yAxisMax;

        // Get entries from new settings
        yAxisMin = this.isUsingCustomYAxisMin() ? this.getCustomYAxisMin() : this.getAdjustedYAxisMinMax(true);
        // If no valid value was seen since the last reset, max - min overflows to -Infinity. The
        // computed bound is then infinite: +Infinity for min and -Infinity for max. The check
        // below then leaves both min and max unset, even if the other bound is custom.
        yAxisMax = this.isUsingCustomYAxisMax() ? this.getCustomYAxisMax() : this.getAdjustedYAxisMinMax(false);

        // Set values which determine if min/ max values will be used
        yAxisSettings.put(HttpDiagram.IDENTIFIER_CUSTOM_MIN_Y, this.isUsingCustomYAxisMin());
        // These booleans tell the client whether min and max come from the user or from the data.
        yAxisSettings.put(HttpDiagram.IDENTIFIER_CUSTOM_MAX_Y, this.isUsingCustomYAxisMax());

        // Add/ replace entries for y-axis
        yAxisSettings.put(HttpDiagram.GENERAL_SERIES_SETTINGS_LABEL, this.getDisplayedUnit());

        // Only add the max and min values if they are valid
        if (!Double.isInfinite(yAxisMin) && !Double.isInfinite(yAxisMax)) {
            // Set numbers
            yAxisSettings.put(HttpDiagram.IDENTIFIER_MIN, yAxisMin);
            // Both bounds are written together or not at all.
            yAxisSettings.put(HttpDiagram.IDENTIFIER_MAX, yAxisMax);
        }
    }

    /**
     * Generates the tick string useful for calculation of 10 marks in the chart. The format is
     * "[n] minutes" with at least 1 minute.
     *
     * @return The tick string which should lead to 10 marks.
     */
    private String getTickInterval() {
        // The divisor to get from ms to seconds
        final int MILI_DIVISOR = HttpDiagram.SECONDS_TO_MILISECONDS_FACTOR;

        // The default value is "1 year" in case of errors
        final String ERROR_RETURN_VALUE = "1 year";
        
        // Seconds per minute, used to convert the window length to minutes.
        final long SECONDS_ONE_MINUTE = 60;

        // The desired number of ticks (10 would lead to 11)
        final int NUMBER_OF_TICKS = 10;

        // Calculate interval with start and end values from last request
        final long minTimeOfLastDiagram = this.startPeriod.getTimeInMillis() / HttpDiagram.SECONDS_TO_MILISECONDS_FACTOR;
        // Milliseconds are turned into whole seconds. The fraction is dropped.
        final long maxTimeOfLastDiagram = this.endPeriod.getTimeInMillis() / HttpDiagram.SECONDS_TO_MILISECONDS_FACTOR;

        // Check for valid settings
        if (minTimeOfLastDiagram == Long.MAX_VALUE || maxTimeOfLastDiagram == Long.MIN_VALUE) {
            // If invalid values were detected guarantee a valid return value
            return ERROR_RETURN_VALUE;
        }

        // The difference between the two values in seconds
        final long difference = maxTimeOfLastDiagram - minTimeOfLastDiagram;

        // The return value consists of the tickInterval (in format "1 minutes", "2 minutes" etc.) (calculated)
        final long minuteDifference = difference / SECONDS_ONE_MINUTE;

        // Below ten minutes the division would give 0, so at least one minute is returned.
        if (minuteDifference < NUMBER_OF_TICKS)
        	return 1 + " minutes";

        // Integer division gives about ten ticks across the window. A 24h window of 1440 minutes
        // gives "144 minutes", and the doubled 2-day window of 2880 minutes gives "288 minutes". A
        // 7-day window of 10080 minutes gives "1008 minutes".
        return (minuteDifference / NUMBER_OF_TICKS) + " minutes";
                
    }

    /**
     * Set the start and end period from the default period of the diagram. The end period is "now",
     * the start period lies one (or for summarized data two) periods back.
     */
    private void setStartEndFromDefaultPeriod() {
        // Start period (and in some cases the end period as well)
        this.startPeriod = new GregorianCalendar();

        // Set the "distance" when the values are summarized (when the diagram has less values and the period is set
        // too much back the diagram seems to be empty)
        final int periodOffset1 = this.getDefaultConsolidationFunction() == 3
                                                                                                                                ? 2
                                                                                                                                : 1;
        // With consolidation function 3 the window doubles: 2 days instead of 1, 14 days instead
        // of 7, and 2 months or 2 years instead of 1.
        final int periodOffset2 = this.getDefaultConsolidationFunction() == 3
                                                                                                                                ? 14
                                                                                                                                : 7;

        // Set start period according to selected period
        switch (this.getDefaultPeriod()) {
            // Periods 0, 1 and any unknown value all fall back to a 24h window.
            case 0: // 24h
            case 1: // 24h
            default:
                // This writes the static field, so the period set by the last diagram built is
                // what every caller sees.
                this.defaultPeriod = "24h";
                this.startPeriod.add(Calendar.DATE, -periodOffset1);                
                break;

            case 2: // week
                this.defaultPeriod = "week";
                this.startPeriod.add(Calendar.DATE, -periodOffset2);
                break;

            case 3: // month
                this.defaultPeriod = "month";
                this.startPeriod.add(Calendar.MONTH, -periodOffset1);
                break;

            case 4: // year
                this.defaultPeriod = "year";
                // This is the last case, so it needs no break.
                this.startPeriod.add(Calendar.YEAR, -periodOffset1);
        }

        // Set end period to "now"
        this.endPeriod = new GregorianCalendar();
    }

    /**
     * @param minYValue
     *            the minYValue to set
     */
    public static void updateMinYValue(final double minYValue) {
        // NaN compares false here, so a NaN argument never replaces the stored minimum.
        if (HttpDiagram.minYValue > minYValue) {
            HttpDiagram.minYValue = minYValue;
        }
    }

    /**
     * @param maxYValue
     *            the maxYValue to set
     */
    public static void updateMaxYValue(final double maxYValue) {
        // NaN compares false here as well, so the stored maximum never becomes NaN.
        if (HttpDiagram.maxYValue < maxYValue) {
            HttpDiagram.maxYValue = maxYValue;
        }
    }

    /**
     * Get leicht angepasste Min- und Max-Werte für die y-Achse.
     *
     * @param isMinValue
     *            Soll der Wert fuer die Min- und nicht fuer die Max-Funktion berechnet werden.
     * @return Den korrigierten Min- oder Max-Wert.
     */
    private double getAdjustedYAxisMinMax(final boolean isMinValue) {
        // Factor to use to increment the min and max value
        final double ADJUSTING_FACTOR = 0.05;

        // Add/ subtract x% or 0.5 to/ from min or max value (eventually factor would cause nothing but at least one step
        // is achieved at every case at least 1/2 has to been added/ subtracted)
        double add = (maxYValue - minYValue) * ADJUSTING_FACTOR * (isMinValue ? -1 : 1);

        // When the 5% margin is smaller than half a unit, it is forced to ±0.5 so each bound still
        // moves outward. With min 20.3 and max 21.1 the spread is 0.8 and 5% is only 0.04, so 0.5
        // is used instead, giving floor(19.8) = 19 and ceil(21.6) = 22. With min 0 and max 100 the
        // margin is 5, giving -5 and 105.
        if (add < 0.5 && add > -0.5) {
            add = isMinValue ? -0.5 : 0.5;
        }

        // Returns the correct min value. In some cases the values have a strange offset so they are floated
        return isMinValue ? Math.floor(HttpDiagram.minYValue + add) : Math.ceil(HttpDiagram.maxYValue + add);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(final IDiagram other) {
        // If the other object is not of this type compare by super class' method
        if (!(other instanceof HttpDiagram)) {
            // A diagram that is not an HttpDiagram is ordered only by the super class rule.
            return super.compareTo(other);
        }

        // Cast other to checked type
        final HttpDiagram otherDiagram = (HttpDiagram) other;

        // Compare names and return on inequality
        final int nameComparison = this.getName().toUpperCase().compareTo(otherDiagram.getName().toUpperCase());
        // Names are compared after upper-casing, so differences in case alone do not affect the
        // order. Equal names fall back to the super class order.
        if (nameComparison != 0) {
            return nameComparison;
        }

        // Fall back to the comparison of the super class
        return super.compareTo(other);
    }
}
