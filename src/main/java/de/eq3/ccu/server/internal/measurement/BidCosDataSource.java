package de.eq3.ccu.server.internal.measurement;

import de.eq3.lib.measurement.IDataSource;

/**
 * One measured value of a BidCos channel: id "&lt;channel address&gt;_&lt;type identifier&gt;", group the device.
 */
public class BidCosDataSource implements IDataSource {

	private String id;
	private String groupId;
	private String key;
	private int type;
	private int color;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getGroupId() {
		return groupId;
	}

	@Override
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IDataSource && id != null && id.equals(((IDataSource) o).getId());
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return "BidCosDataSource [id=" + id + ", groupId=" + groupId + ", key=" + key + ", type=" + type + "]";
	}
}
