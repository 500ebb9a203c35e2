package de.eq3.ccu.server.internal.measurement;

/**
 * A value that a BidCos event reports for a data source.
 */
public class BidCosDataSourceValue extends BidCosDataSource {

	private Object value;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
