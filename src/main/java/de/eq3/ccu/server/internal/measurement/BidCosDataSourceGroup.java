/*
 * A mutable holder of one BidCos device's id, its name and its data sources, with a toString
 * listing all three.
 */
package de.eq3.ccu.server.internal.measurement;

import de.eq3.lib.measurement.IDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The measured values of one BidCos device.
 */
public class BidCosDataSourceGroup {

	private String id;
	private String name;
	/**
	 * Starts as an empty list, so getDataSources returns null only after setDataSources(null); the
	 * list is returned and stored as is, shared with callers.
	 */
	private List<IDataSource> dataSources = new ArrayList<IDataSource>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<IDataSource> getDataSources() {
		return dataSources;
	}

	public void setDataSources(List<IDataSource> dataSources) {
		this.dataSources = dataSources;
	}

	@Override
	public String toString() {
		return "BidCosDataSourceGroup [id=" + id + ", name=" + name + ", dataSources=" + dataSources + "]";
	}
}
