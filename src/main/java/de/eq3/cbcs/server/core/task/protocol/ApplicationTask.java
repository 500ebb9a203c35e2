/*
 * Decides what a task that sent an HmIP application frame does with each response it receives:
 * ignore it, finish successfully, abort the transaction, or hand it to the superclass.
 * evaluateTaskResponse parses the raw response and accepts it only if it comes from the device the
 * sent frame was addressed to, carries the same application sequence number, and the sent frame
 * asked for an application response. It then dispatches by frame type to helpers for
 * configuration, OTAU status and service frames. Those helpers also send messages over the Vert.x
 * event bus to the transaction, notification, firmware-update and persistence addresses. Responses
 * of other types, frames that fail to parse and responses that are not ApplicationTaskResponse
 * instances are passed to the superclass evaluation.
 */
package de.eq3.cbcs.server.core.task.protocol;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidApplicationFramePayloadException;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.AnswerFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameType;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.framehandling.HMIPApplicationHandler;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionResponseMessageDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicResponseCommandDTO;
import de.eq3.cbcs.transaction.task.ITaskResponse;
import de.eq3.cbcs.transaction.task.TaskAction;
import de.eq3.cbcs.transaction.task.TaskResult;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceRawApplicationFrameNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUCommandType;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUGenericDeviceCommandDTO;

import io.vertx.core.Vertx;

import java.util.HashMap;

/**
 * The {@link ApplicationTask} sends an application frame and evaluates the received application
 * responses (answer, configuration, status, OTAU and service frames).
 *
 */
public class ApplicationTask extends SendFrameTask {

  /** The logger. */
  private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ApplicationTask.class);

  /**
   * The Constructor.
   *
   * @param sendFrameCommand
   *          the send frame command
   */
  public ApplicationTask(final SendFrameCommand sendFrameCommand) {
    // The send command holds the frame that later responses are matched against, by destination,
    // sequence number, frame type and service type.
    super(sendFrameCommand);
  }

  /**
   * Ignore results returned inside this method skip the superclass. Only unhandled cases reach the
   * final super call, including null frames, parse errors and a status frame without a piggyback
   * ACK.
   */
  @Override
  public TaskResult evaluateTaskResponse(final ITaskResponse receivedResponse) {
    // Any other response type is never parsed here and goes straight to the superclass.
    if (receivedResponse instanceof ApplicationTaskResponse) {
      final ApplicationTaskResponse response = (ApplicationTaskResponse) receivedResponse;

      try {
        // Parsing can throw the exceptions caught below. In that case the error is logged and
        // evaluation falls through to the superclass instead of failing the task.
        final IHomeMaticIPFrame receivedFrame =
            HomeMaticIPFrameFactory.parseFrameData(response.getRawFrameData());
        final IHomeMaticIPFrame sentFrame = this.getSendFrameCommand().getFrame();

        // If either frame is null, none of the checks below run and the superclass decides.
        if ((receivedFrame != null) && (sentFrame != null)) {
          final ShareableHMIPAccessPoint accessPoint = this.getAccessPoint();
          // The responding device is resolved from the received source address and the task's
          // device from the sent destination address. Both must resolve to the same device ID,
          // otherwise the frame is ignored.
          final IDevice targetDevice = DeviceAddressingUtil.getDeviceForAddress(accessPoint,
              receivedFrame.getHeader().getIpSource());
          final IDevice taskDevice = DeviceAddressingUtil.getDeviceForAddress(accessPoint,
              sentFrame.getHeader().getIpDestination());

          if ((targetDevice != null) && (taskDevice != null)
              && targetDevice.getID().equals(taskDevice.getID())) {
            final ApplicationHeader requestHeader = (ApplicationHeader) sentFrame.getHeader();
            final ApplicationHeader responseHeader =
                (ApplicationHeader) receivedFrame.getHeader();

            // A differing sequence number means the frame answers some other request. For example,
            // sent sequence 5 and received sequence 7 gives Ignore.
            if (requestHeader.getApplicationSequencenumber() != responseHeader
                .getApplicationSequencenumber()) {
              return new TaskResult(TaskAction.Ignore);
            }

            // If the sent frame did not request an application response, the received frame is
            // ignored
            if (!requestHeader.isApplicationResponseRequested()) {
              return new TaskResult(TaskAction.Ignore);
            }

            final IDevice device = targetDevice;

            // Each case that returns a result ends the evaluation here. The cases that break fall
            // through to the superclass at the end.
            switch (receivedFrame.getFrameType()) {
              case HMIP_APP_ANSWER:
                final AnswerFrame answerFrame = (AnswerFrame) receivedFrame;

                // Both ACK variants complete the task with an ACK notification.
                switch (answerFrame.getAnswerType()) {
                  case ACK:
                  case ACK_DEPRECATED_WITH_STATUS_INFO:
                    return this.createSuccessResult("Answer",
                        this.createNotification(BackendNotificationType.RESPONSE_ACK));

                  // Any of these NAK answers aborts the whole transaction, not just this task, and
                  // reports a NAK notification.
                  case NAK:
                  case NAK_BUSY:
                  case NAK_INVALID_CHANNEL:
                  case NAK_OUT_OF_MEMORY:
                  case NAK_PEER_UNKNOWN:
                  case NAK_OPERATION_NOT_ALLOWED:
                    logger.trace("AP {}: Task {}: AnswerType {}. Abort transaction ...",
                        this.getAccessPointId(), this.getId(), answerFrame.getAnswerType());
                    return new TaskResult(TaskAction.AbortTransaction,
                        this.createNotification(BackendNotificationType.RESPONSE_NAK));

                  // Any remaining answer type goes through the configuration path. It yields a
                  // result only if the sent frame was a configuration data request and is ignored
                  // otherwise.
                  default:
                    return this.handleConfigurationReponse(receivedFrame,
                        response.getRawFrameData(), device.getID(),
                        HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_CONFIGURATION_DATA_REQUEST);
                }

              // Each configuration response is paired with the request type that must have
              // produced it. A configuration data response pairs with a data request, and a link
              // partner list response pairs with a link partner list request.
              case HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA:
                return this.handleConfigurationReponse(receivedFrame, response.getRawFrameData(),
                    device.getID(),
                    HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_CONFIGURATION_DATA_REQUEST);

              case HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST:
                return this.handleConfigurationReponse(receivedFrame, response.getRawFrameData(),
                    device.getID(),
                    HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REQUEST_LINK_PARTNER_LIST);

              // The raw bytes are passed along because some OTAU statuses are forwarded unparsed
              // to the firmware update side.
              case HMIP_APP_OTAU_UPDATE_STATUS:
                return this.handleOtauStatus(receivedFrame, response.getRawFrameData(), device);

              case HMIP_APP_SERVICE:
                return this.handleServiceFrame(receivedFrame, device);

              case HMIP_APP_STATUS:
                final StatusFrame statusFrame = (StatusFrame) receivedFrame;
                // A status frame counts as success only when it carries a piggybacked application
                // ACK. Otherwise it falls to the superclass.
                if (statusFrame.isPiggybackAppACK()) {
                  return this.createSuccessResult("Status with piggyback ACK",
                      this.createNotification(BackendNotificationType.RESPONSE_ACK));
                }
                break;

              default:
                break;
            }
          } else {
            return new TaskResult(TaskAction.Ignore);
          }
        }
      } catch (InvalidEnumValueException | InvalidParameterLengthException
          | InvalidApplicationFramePayloadException e) {
        // After logging, control leaves the try block and reaches the superclass evaluation below.
        logger.error("AP " + this.getAccessPointId() + ": Task" + this.getId()
            + ": Error while parsing HmIP frame:", e);
      }
    }

    // Fallback for every case above that did not return its own result.
    return super.evaluateTaskResponse(receivedResponse);
  }

  /**
   * Handle configuration reponse.
   *
   * @param parsedFrame
   *          the parsed frame
   * @param rawFrameData
   *          the raw frame data
   * @param deviceId
   *          the ID of the device that sent the response
   * @param expectedRequestFrameType
   *          the expected request frame type
   * @return the task result
   */
  private TaskResult handleConfigurationReponse(final IHomeMaticIPFrame parsedFrame,
      final byte[] rawFrameData, final String deviceId,
      final HomeMaticIPFrameType expectedRequestFrameType) {

    // The received frame is cast on the assumption that callers route only configuration-type
    // frames here.
    final ConfigurationFrame configFrame = (ConfigurationFrame) parsedFrame;

    final IHomeMaticIPFrame sentFrame = this.getSendFrameCommand().getFrame();

    // A response whose type does not match the sent request is ignored. For example, a link
    // partner list response to a configuration data request gives Ignore.
    if (sentFrame.getFrameType() == expectedRequestFrameType) {
      // Forward the configuration response to the transaction subsystem
      final TransactionSubsystemDynamicResponseCommandDTO commandDTO =
          new TransactionSubsystemDynamicResponseCommandDTO(this.getAccessPointId(), deviceId,
              TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_RESPONSE,
              this.getTransaction().getCallerId(), this.getTransaction().getRequestId(),
              configFrame.getChannelNumber(), rawFrameData);

      // No reply handler is attached, so the task result below does not wait for or depend on the
      // transaction subsystem's reply.
      this.getVertx().eventBus().request("transaction.subsystem", commandDTO.toJson());

      // No notification is attached because the configuration data itself travels through the
      // transaction subsystem message above.
      return this.createSuccessResult("Config response", null);
    } else {
      return new TaskResult(TaskAction.Ignore);
    }
  }

  /**
   * Separates an OTAU status that answers UPDATE_DO, which changes and persists the device's
   * update state, from any other OTAU status, which is only forwarded raw to firmware update
   * listeners. Both branches finish the task successfully.
   */
  private TaskResult handleOtauStatus(final IHomeMaticIPFrame parsedFrame, final byte[] rawFrameData,
      final IDevice device) {

    final OTAUFrame otauFrame = (OTAUFrame) parsedFrame;

    // Only a status answering UPDATE_DO touches device state. Every other answer type takes the
    // forwarding branch.
    if (otauFrame.getAnswer().getAnswerToFrameType() == OTAUFrameType.UPDATE_DO) {

      BackendNotificationType notificationType;
      switch (otauFrame.getAnswer().getStatusType()) {
        // The state is set before the notification is built, so the notification reports
        // PERFORMING_UPDATE as the update state name.
        case ACK:
          // Set the device into PERFORMING_UPDATE state
          ((HMIPDevice) device).setUpdateState(HMIPDeviceFirmwareUpdateState.PERFORMING_UPDATE);

          // Send device update state notification
          DeviceUpdateStateNotificationDTO notification =
              new DeviceUpdateStateNotificationDTO(this.getAccessPointId(), device.getID(),
                  "event", -1, BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED,
                  device.getUpdateState().name(), device.getLiveUpdateState().name(),
                  device.getLiveServerUpdateState().name());

          // The notification is sent before the device is persisted. Neither request waits for its
          // reply.
          this.getVertx().eventBus().request("backend.notification.hmip", notification.toJson());

          // Persist updated device
          persistDevice(device, this.getVertx());

          notificationType = BackendNotificationType.RESPONSE_ACK;
          break;

        // A rejected UPDATE_DO resets the device to UP_TO_DATE. It then notifies, persists, and
        // asks the firmware update subsystem to check this single device again.
        case NAK:
        case NAK_BAD_SIGNATURE:
          // Reset device update state
          logger.debug(
              "AP {}: Task {}: Device {} does not accept UPDATE DO, reset firmwareupdate state",
              this.getAccessPointId(), this.getId(), device.getID());

          ((HMIPDevice) device).setUpdateState(HMIPDeviceFirmwareUpdateState.UP_TO_DATE);

          // Rebuilt after the state reset so the notification carries UP_TO_DATE.
          notification =
              new DeviceUpdateStateNotificationDTO(this.getAccessPointId(), device.getID(),
                  "event", -1, BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED,
                  device.getUpdateState().name(), device.getLiveUpdateState().name(),
                  device.getLiveServerUpdateState().name());

          this.getVertx().eventBus().request("backend.notification.hmip", notification.toJson());

          // Persist updated device
          persistDevice(device, this.getVertx());

          notificationType = BackendNotificationType.RESPONSE_NAK;

          // Check for device updates again
          final OTAUGenericDeviceCommandDTO command =
              new OTAUGenericDeviceCommandDTO(this.getTransaction().getCallerId(),
                  this.getTransaction().getRequestId(),
                  OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_SINGLE_DEVICE,
                  this.getAccessPointId(), device.getID());
          // The recheck is requested with the same caller and request IDs as the current
          // transaction.
          this.getVertx().eventBus().request("firmware.update.subsystem.command",
              command.toJson());

          break;

        // Other status types change no device state and send no messages. They only produce a NAK
        // notification on the task result.
        default:
          notificationType = BackendNotificationType.RESPONSE_NAK;
          break;
      }

      // Even a NAK status yields a success result. The transaction continues and only the attached
      // notification type tells ACK and NAK apart.
      return this.createSuccessResult("OTAU status as answer to UpdateDo",
          this.createNotification(notificationType));
    } else {
      // Send OTAU transaction response DTO
      final OTAUTransactionResponseMessageDTO response =
          new OTAUTransactionResponseMessageDTO(this.getAccessPointId(), device.getID(),
              this.getTransaction().getCallerId(), this.getTransaction().getRequestId(),
              rawFrameData);

      // publish delivers to every subscriber of the address, unlike the point-to-point request
      // calls used elsewhere in this class.
      this.getVertx().eventBus().publish("firmware.update.notification", response.toJson());
      return this.createSuccessResult("OTAU status", null);
    }
  }

  /**
   * Handle service frame.
   *
   * @param parsedFrame
   *          the parsed frame
   * @param device
   *          the device
   * @return the task result
   */
  private TaskResult handleServiceFrame(final IHomeMaticIPFrame parsedFrame, final IDevice device) {
    // The received frame is cast directly. A result is produced only if the sent frame was also a
    // service frame.
    final ServiceFrame receivedServiceFrame = (ServiceFrame) parsedFrame;
    // Check if service frame was acknowledged
    if (this.getSendFrameCommand().getFrame() instanceof ServiceFrame) {
      final ServiceFrame sentServiceFrame =
          (ServiceFrame) this.getSendFrameCommand().getFrame();
      final String callerId = this.getTransaction().getCallerId();

      // The sent service type decides whether the received type counts as its acknowledgment. A
      // service frame that does not acknowledge it ends in Ignore.
      if (sentServiceFrame.getServiceType().isAcknowledgment(
          receivedServiceFrame.getServiceType())) {
        switch (receivedServiceFrame.getServiceType()) {
          // Device reports status
          case REPORT_DEVICE_INFO:
          // Device info and statistics reports are decoded into a name-to-value map, which is
          // returned as the notification marking the service data as finished.
          case REPORT_STATISTICS:
            // Parse service frame payload and send device status values
            final HashMap<String, Object> reportValues =
                HMIPApplicationHandler.extractServiceFrameData(receivedServiceFrame, device,
                    this.getAccessPointId());

            final DeviceValuesNotificationDTO notification =
                new DeviceValuesNotificationDTO(this.getAccessPointId(), device.getID(), callerId,
                    this.getTransaction().getRequestId(),
                    BackendNotificationType.RESPONSE_SERVICE_DATA_FINISHED, reportValues);

            return this.createSuccessResult("Service response", notification);

          // Response with new device test state
          case REPORT_TESTSTATUS:
            // Test state and test result reports are not decoded here. The raw service data is
            // attached unchanged to the notification.
            final DeviceRawApplicationFrameNotificationDTO testStateNotificationDTO =
                new DeviceRawApplicationFrameNotificationDTO(this.getAccessPointId(),
                    device.getID(), callerId, this.getTransaction().getRequestId(),
                    BackendNotificationType.REPORT_DEVICE_TEST_STATE);
            testStateNotificationDTO.setApplicationFramePayloadRaw(receivedServiceFrame
                .getServiceData());

            return this.createSuccessResult("Service response", testStateNotificationDTO);

          // Response with new device test result
          case REPORT_TEST_RESULT:
            final DeviceRawApplicationFrameNotificationDTO testResultNotificationDTO =
                new DeviceRawApplicationFrameNotificationDTO(this.getAccessPointId(),
                    device.getID(), callerId, this.getTransaction().getRequestId(),
                    BackendNotificationType.REPORT_DEVICE_TEST_RESULT);
            testResultNotificationDTO.setApplicationFramePayloadRaw(receivedServiceFrame
                .getServiceData());

            return this.createSuccessResult("Service response", testResultNotificationDTO);

          // Send default response, e.g. for RESPONSE ACK
          default:
            // Any other acknowledging service type is treated as a plain ACK.
            return this.createSuccessResult("Service response",
                this.createNotification(BackendNotificationType.RESPONSE_ACK));
        }
      }
    }

    // Reached when the sent frame was not a service frame or the response does not acknowledge it.
    return new TaskResult(TaskAction.Ignore);
  }

  /**
   * Persist a device.
   *
   * @param device
   *          the device
   * @param vertx
   *          the vertx
   */
  private static void persistDevice(final IDevice device, final Vertx vertx) {
    // Only the device ID is sent, so the persistence side saves the device by ID without receiving
    // a copy of its state.
    final PersistenceDeviceCommandDTO commandDTO =
        new PersistenceDeviceCommandDTO(
            PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID());

    // A request without a reply handler, so failures on the persistence side are not seen by the
    // task.
    vertx.eventBus().request("persistence.hmip", commandDTO.toJson());
  }
}
