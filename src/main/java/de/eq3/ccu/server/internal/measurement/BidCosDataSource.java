package de.eq3.ccu.server.internal.measurement;

import de.eq3.lib.measurement.internal.PersistentDataSource;

/**
 * One measured value of a BidCos channel: id "&lt;channel address&gt;_&lt;type identifier&gt;", group the device.
 */
public class BidCosDataSource extends PersistentDataSource {
}
