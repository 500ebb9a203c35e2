package de.eq3.lib.measurement;

/**
 * The logged values of a diagram: one row of values per data source, one column per time stamp (seconds).
 */
public class DiagramData {

    private String[] dataSourceIds = new String[0];

    private double[][] values = new double[0][0];

    private long[] times = new long[0];

    public String[] getDataSourceIds() {
        return dataSourceIds;
    }

    public void setDataSourceIds(String[] dataSourceIds) {
        this.dataSourceIds = dataSourceIds;
    }

    public double[][] getValues() {
        return values;
    }

    public void setValues(double[][] values) {
        this.values = values;
    }

    public long[] getTimes() {
        return times;
    }

    public void setTimes(long[] times) {
        this.times = times;
    }
}
