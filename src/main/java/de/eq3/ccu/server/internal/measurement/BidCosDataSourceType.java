package de.eq3.ccu.server.internal.measurement;

/**
 * A measured BidCos value: the number that identifies it in data source ids, and how it is logged
 * ({@link de.eq3.lib.measurement.IDataSource#TYPE_ABSOLUTE} or {@code TYPE_COUNTER}).
 */
public class BidCosDataSourceType {

	private final int typeIdentifier;
	private final int loggingType;

	public BidCosDataSourceType(int typeIdentifier, int loggingType) {
		this.typeIdentifier = typeIdentifier;
		this.loggingType = loggingType;
	}

	public int getTypeIdentifier() {
		return typeIdentifier;
	}

	public int getLoggingType() {
		return loggingType;
	}
}
