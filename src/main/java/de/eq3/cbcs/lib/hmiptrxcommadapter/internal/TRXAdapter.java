package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.ICarrierSenseEventListener;
import de.eq3.cbcs.lib.communicationadapter.IDutyCycleEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public class TRXAdapter extends SubSystem {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(TRXAdapter.class);

	private Set<IDutyCycleEventListener> dutyCycleListenerList = new HashSet<IDutyCycleEventListener>();
	private Set<ICarrierSenseEventListener> carrierSenseListenerList = new HashSet<ICarrierSenseEventListener>();

	private static final byte DUTY_CYLE_FALLING = 0x01;

	public TRXAdapter() {
		super((byte) 0x01);
	}

	@Override
	public void handleMessage(ByteBuffer message, CommunicationData commData) {

		byte seqId = message.get();
		byte commandId = message.get();

		switch (commandId) {
		case TRXAdapterCommand.RESPONSE:

			synchronized (responselistenerList) {
				if (responselistenerList.size() > 0) {

					HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(
							commData.getAccessPointId(), commData.getTransactionID(getSubsystemType()),
							getSubsystemType());
					logger.trace("AP {}: trx adapter response", response.getAccessPointId());

					if (seqId == commData.getSequenceCounter(this).getCounter()
							&& commData.getCommand(this).getSubsystem() == this.getSubsystemType()) {

						byte responseType = message.get();

						switch (responseType) {
						case 1: // ACK

							response.setResponsetype(HMIPTRXResponseType.ACK);
							if (parsResponseData(message, response, commData) == true) {
								response.setCommandSuccess(true);

							} else {
								if (logger.isDebugEnabled()) {
									response.setErrorReason("TRXAdapter response unable to pars response data");
								}
							}

							break;

						case 2: // BUSY
							response.setResponsetype(HMIPTRXResponseType.BUSY);
							response.setBusy(true);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("TRXAdapter response busy");
							}

							break;

						case 3: // WRONG_INPUT
							response.setResponsetype(HMIPTRXResponseType.WRONG_INPUT);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("TRXAdapter response input error");
							}
							break;

						case 0: // ERROR
							response.setResponsetype(HMIPTRXResponseType.ERROR);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("TRXAdapter response error");
							}
							break;

						default:
							response.setResponsetype(HMIPTRXResponseType.UNKNOWN_RESPONSE);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("TRXAdapter response unknown");
							}
							break;

						}

						for (IResponseListener listener : responselistenerList) {
							listener.responseReceived(response);
						}

					}

				}
				break;
			}

		case TRXAdapterCommand.DUTY_CYCLE_EVENT:
			float cycle = new Float(message.get() & 0xff);
			cycle /= 2.0f;
			int direction = message.get();
			boolean isRising = true;
			if (direction == DUTY_CYLE_FALLING) {
				isRising = false;
			}
			if (logger.isDebugEnabled() == true) {
				if (isRising == true) {
					logger.debug("AP {}: duty cycle event: value = " + cycle + "%, value is rising",
							commData.getAccessPointId());
				} else {
					logger.debug("AP {}: duty cycle event: value = " + cycle + "%, value is falling",
							commData.getAccessPointId());
				}
			}
			synchronized (dutyCycleListenerList) {
				for (IDutyCycleEventListener listener : dutyCycleListenerList) {
					listener.dutyCycleEvent(commData.getAccessPointId(), cycle, isRising);
				}
			}
			break;
		case TRXAdapterCommand.CARRIER_SENSE_EVENT:
			float carrierSense = new Float(message.get() & 0xff);
			carrierSense /= 2.0f;
			int carrierSenseDirection = message.get();
			boolean isRisingCarrierSense = true;
			if (carrierSenseDirection == DUTY_CYLE_FALLING) {
				isRisingCarrierSense = false;
			}
			if (logger.isDebugEnabled() == true) {
				if (isRisingCarrierSense == true) {
					logger.debug("AP {}: carrier sense event: value = " + carrierSense + "%, value is rising",
							commData.getAccessPointId());
				} else {
					logger.debug("AP {}: carrier sense event: value = " + carrierSense + "%, value is falling",
							commData.getAccessPointId());
				}
			}
			synchronized (carrierSenseListenerList) {
				for (ICarrierSenseEventListener listener : carrierSenseListenerList) {
					listener.carrierSenseEvent(commData.getAccessPointId(), carrierSense, isRisingCarrierSense);
				}
			}

			break;
		default:
			logger.warn("AP {}: Unknown trx adapter command", commData.getAccessPointId());
			break;
		}
	}

	/**
	 * Set the maximum duty cycle value accepted by the host
	 * 
	 * @param dutyCycleLimit
	 *            the maximum accepted values
	 * @param commData
	 *            data instance
	 * @throws Exception
	 *             Exception thron in case of an error
	 */
	public void setDutyCycleLimit(byte dutyCycleLimit, CommunicationData commData) throws Exception {
		prepareFrameBuffer(commData);
		Command command = commData.getCommand(this);

		command.getMessage().put(TRXAdapterCommand.SET_DUTY_CYCLE_LIMIT);
		command.getMessage().put(dutyCycleLimit);

		writeFrame(commData);
	}

	/**
	 * get HW and SW version information
	 * 
	 * @param commData
	 *            data instance
	 * @throws Exception
	 *             Exception thron in case of an error
	 */
	public void getVersion(CommunicationData commData) throws Exception {
		sendDatalessCommand(TRXAdapterCommand.GET_VERSION, commData);
	}

	/**
	 * get the currently connected MCU type
	 * 
	 * @param commData
	 *            data instance
	 * @throws Exception
	 *             Exception thown in case of an error
	 */
	public void getMCUType(CommunicationData commData) throws Exception {
		sendDatalessCommand(TRXAdapterCommand.GET_MCU_TYPE, commData);
	}

	/**
	 * Get the current duty cycle
	 * 
	 * @param commData
	 *            data instance
	 * @throws Exception
	 *             Exception thown in case of an error
	 */
	public void getDutyCycle(CommunicationData commData) throws Exception {
		sendDatalessCommand(TRXAdapterCommand.GET_DUTY_CYCLE, commData);
	}

	/**
	 * performs a factory reset
	 * 
	 * @param commData
	 *            data instance
	 * @throws Exception
	 *             Exception thron in case of an error
	 */
	public void factoryReset(CommunicationData commData) throws Exception {
		sendDatalessCommand(TRXAdapterCommand.FACTORY_RESET, commData);
	}

	/**
	 * get the percentage of carrier sens
	 * 
	 * @param commData
	 *            data instance
	 * @throws Exception
	 *             Exception thron in case of an error
	 */
	public void getCarrierSense(CommunicationData commData) throws Exception {
		sendDatalessCommand(TRXAdapterCommand.GET_CARRIER_SENSE, commData);
	}

	/**
	 * switch into the production mode
	 * 
	 * @throws Exception
	 *             Exception thron in case of an error
	 */
	public void enterProductionMode(CommunicationData commData) throws Exception {
		prepareFrameBuffer(commData);
		Command command = commData.getCommand(this);

		command.getMessage().put((byte) 0xD0);
		command.getMessage().put((byte) 0xBA);
		command.getMessage().put((byte) 0xAD);
		command.getMessage().put((byte) 0xF0);
		command.getMessage().put((byte) 0x0D);

		writeFrame(commData);
	}

	/**
	 * get's the currently active test mode.
	 * 
	 * @param commData
	 *            : the communication data instance of the host
	 * @throws Exception
	 *             thown in case of an error
	 */
	public void getTestStatus(CommunicationData commData) throws Exception {
		sendDatalessCommand(TRXAdapterCommand.GET_TEST_STATUS, commData);
	}

	/**
	 * Sets the test status.
	 * 
	 * @param commData
	 *            the communication data instance of the host
	 * @param newTestStatus
	 *            the new test status
	 * @throws Exception
	 *             thrown in case of an error
	 */
	public void setTestStatus(CommunicationData commData, byte newTestStatus) throws Exception {
		prepareFrameBuffer(commData);
		Command command = commData.getCommand(this);

		command.getMessage().put(TRXAdapterCommand.SET_TEST_STATUS);
		command.getMessage().put(newTestStatus);

		writeFrame(commData);
	}

	/**
	 * Executes an EMC test command (for example {@link TRXAdapterCommand#EMC_TOOL_SET_TX_POWER}) with its data.
	 * 
	 * @param commData
	 *            the communication data instance of the host
	 * @param emcCommand
	 *            the EMC command
	 * @param emcCommandData
	 *            the data of the EMC command
	 * @throws Exception
	 *             thrown in case of an error
	 */
	public void executeEmcCommand(CommunicationData commData, byte emcCommand, byte[] emcCommandData) throws Exception {
		prepareFrameBuffer(commData);
		Command command = commData.getCommand(this);

		command.getMessage().put(emcCommand);
		command.getMessage().put(emcCommandData);

		writeFrame(commData);
	}

	private boolean parsResponseData(ByteBuffer responseData, HMIPTRXCommAdapterResponse response,
			CommunicationData commData) {

		switch (commData.getCommand(this).getMessage().get(2)) {
		case TRXAdapterCommand.GET_TEST_STATUS:

			if (responseData.remaining() == 1) {
				int value = (responseData.get() & 0xFF);
				response.setResponsedata(value);
				return true;

			} else {
				return false;
			}

		case TRXAdapterCommand.GET_VERSION:
			String[] versions = null;
			if (responseData.remaining() == 3) {
				versions = new String[1];
				versions[0] = (responseData.get() & 0xFF) + "." + (responseData.get() & 0xFF) + "."
						+ (responseData.get() & 0xFF);
				response.setResponsedata(versions);
				return true;
			} else if (responseData.remaining() == 9) {
				versions = new String[3];
				versions[0] = (responseData.get() & 0xFF) + "." + (responseData.get() & 0xFF) + "."
						+ (responseData.get() & 0xFF);
				versions[1] = (responseData.get() & 0xFF) + "." + (responseData.get() & 0xFF) + "."
						+ (responseData.get() & 0xFF);
				versions[2] = (responseData.get() & 0xFF) + "." + (responseData.get() & 0xFF) + "."
						+ (responseData.get() & 0xFF);
				response.setResponsedata(versions);
				return true;
			} else {
				logger.warn("expected 3 or 9 bytes but was " + responseData.remaining() + "bytes");
				return false;
			}
		case TRXAdapterCommand.GET_DUTY_CYCLE:
			if (responseData.remaining() == 1) {
				response.setResponsedata((new Float(responseData.get() & 0xff) / 2.0f));
				return true;
			} else {
				logger.warn("expected 1 byte but was " + responseData.remaining() + "bytes");
				return false;
			}
		case TRXAdapterCommand.GET_MCU_TYPE:
			if (responseData.remaining() == 1) {
				String mcuType = "unknown";
				switch (responseData.get() & 0xFF) {
				case 0x00:
					mcuType = "ATmega644pa_AVR";
					break;
				case 0x01:
					mcuType = "EFM32G200F64_CM3";
					break;
				case 0x02:
					mcuType = "EFM32G890F128_CM3";
					break;
				case 0x03:
					mcuType = "Si1002_8051";
					break;
				case 0x04:
					mcuType = "CC1310";
					break;
				default:
					logger.warn("unsupported MCU type!");
					return false;
				}
				response.setResponsedata(mcuType);
				return true;
			} else {
				logger.warn("expected 1 byte but was " + responseData.remaining() + "bytes");
				return false;
			}
		case TRXAdapterCommand.GET_CARRIER_SENSE:
			if (responseData.remaining() == 1) {
				response.setResponsedata((new Float(responseData.get() & 0xff) / 2.0f));
				return true;
			} else {
				logger.warn("expected 1 byte but was " + responseData.remaining() + "bytes");
				return false;
			}
		}

		// response data ok
		return true;
	}

	public void addDutyCycleEventListener(IDutyCycleEventListener listener) {
		synchronized (dutyCycleListenerList) {
			dutyCycleListenerList.add(listener);
		}
	}

	public void removeDutyCycleEventListener(IDutyCycleEventListener listener) {
		synchronized (dutyCycleListenerList) {
			dutyCycleListenerList.remove(listener);
		}
	}

	public void removeDutyCycleEventListener() {
		synchronized (dutyCycleListenerList) {
			dutyCycleListenerList.clear();
		}
	}

	public void addCarrierSenseEventListener(ICarrierSenseEventListener listener) {
		synchronized (carrierSenseListenerList) {
			carrierSenseListenerList.add(listener);
		}
	}

	public void removeCarrierSenseEventListener(ICarrierSenseEventListener listener) {
		synchronized (carrierSenseListenerList) {
			carrierSenseListenerList.remove(listener);
		}
	}

	public void removeCarrierSenseEventListener() {
		synchronized (carrierSenseListenerList) {
			carrierSenseListenerList.clear();
		}
	}
}
