package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.commdevice.ICommDevice;

import java.util.HashMap;

/**
 * The Class CommunicationData
 * 
 */
public class CommunicationData {

	/**
	 * This is keyed by the subsystem type byte and holds the last transaction id set for that
	 * subsystem.
	 */
	private HashMap<Byte, Integer> transactionIDMap;

	private ICommDevice commdevice;
	
	private String AccessPointId;

	/**
	 * A hashmap for the Command objects. There is only one object per
	 * subsystem.
	 * Since the same commands are used again and again the same object is
	 * reused
	 */
	private HashMap<SubSystem, Command> commandMap;

	/**
	 * A hashmap for the SequenceCounter objects. There is a different
	 * SequenceCounter
	 * object for every sub system.
	 */
	private HashMap<SubSystem, SequenceCounter> sequenceCounterMap;

	/**
	 * Creates a new stroage object for protocol variable values
	 */
	public CommunicationData(ICommDevice commDevice) {
		this.commdevice = commDevice;
		this.transactionIDMap = new HashMap<>();
		this.commandMap = new HashMap<>();
		this.sequenceCounterMap = new HashMap<>();
	}

	/**
	 * With the other constructor, the access point id stays null until setAccessPointId is called.
	 */
	public CommunicationData(ICommDevice commDevice, String AccessPointId) {
	    this(commDevice);
		this.AccessPointId = AccessPointId;
	}


	public String getAccessPointId() {
		return AccessPointId;
	}

	public void setAccessPointId(String accessPointId) {
		AccessPointId = accessPointId;
	}
	
	

	/**
	 * Returns a sequence counter object for the current calling sub system. If
	 * there
	 * is no entry for the current sub system, a new SeqCounter is generated.
	 * The max amount of SeqCounter objects == max amout of sub systems
	 * 
	 * @return the sequence counter object
	 */
	public SequenceCounter getSequenceCounter(SubSystem subsystem) {
		// One counter is created lazily per subsystem and then reused. The maps use no locking.
		SequenceCounter counter;
		// get the seq counted object for the current subsystem
		counter = sequenceCounterMap.get(subsystem);

		if (counter == null) {
			counter = new SequenceCounter();
			sequenceCounterMap.put(subsystem, counter);
		}
		return counter;
	}

	public ICommDevice getCommdevice() {
		return commdevice;
	}

	/**
	 * There is a single Command per subsystem, so each send overwrites the previous message.
	 * Responses are always matched against the most recent command.
	 */
	public Command getCommand(SubSystem subsystem) {
		// get the command object for the current sub system
		Command command = commandMap.get(subsystem);

		if (command == null) {
			command = new Command();
			commandMap.put(subsystem, command);
		}

		return command;
	}

	public int getTransactionID(byte subsystemType) {
        Integer transactionID = transactionIDMap.get(subsystemType);
        // This returns -1 when no transaction was set, which is the same "no transaction" value
        // the response uses.
        return transactionID != null ? transactionID : -1;
    }
	
	public void setTransactionID(byte subsystemType, int transactionID) {
       // This replaces any earlier id for the subsystem.
       transactionIDMap.put(subsystemType, transactionID);   
    }
}
