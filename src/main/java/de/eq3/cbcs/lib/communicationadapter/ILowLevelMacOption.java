package de.eq3.cbcs.lib.communicationadapter;

/**
 * An option of the low level MAC; each option is one bit of the options byte sent to and received from the module.
 */
public interface ILowLevelMacOption {

	public byte getValue();
}
