/*
 * Holds a mutable list of communication adapters. getAdapterList returns that list itself, so
 * callers see and can change its contents.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;

import java.util.ArrayList;

public class LocalServerConfiguration {
	
	ArrayList<ICommunicationAdapter> adapterList = new ArrayList<ICommunicationAdapter>();

	public ArrayList<ICommunicationAdapter> getAdapterList() {
		return this.adapterList;
	}
	
	public void addAdapter(ICommunicationAdapter adapter){
		this.adapterList.add(adapter);
	}

}
