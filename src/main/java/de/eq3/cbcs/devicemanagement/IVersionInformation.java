package de.eq3.cbcs.devicemanagement;

/**
 * Version information of an access point: its application and its coprocessor
 */
public interface IVersionInformation {

	/**
	 * @return the application version as 0x00MMmmpp
	 */
	public long getApplicationVersion();

	/**
	 * @return the coprocessor application version as 0x00MMmmpp
	 */
	public long getCoprocessorApplicationVersion();

	/**
	 * @return the coprocessor application version as "major.minor.patch"
	 */
	public String getCoprocessorApplicationVersionAsMajorMinorPatch();
}
