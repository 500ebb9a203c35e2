/*
 * Turns a backend notification DTO into one human-readable log line, or into several lines when
 * the writer is built with line feeds enabled. getText starts with a fixed prefix and the current
 * thread id, then adds the fields common to every notification. It then runs a series of
 * independent instanceof checks, each of which adds a labelled section when the notification is of
 * that type. The checks are plain ifs rather than else-ifs, so a DTO that matches several types
 * gets every matching section, in the order the checks appear. The writer holds no state besides
 * the line-feed flag, so getText builds a fresh StringBuilder on each call.
 */
package de.eq3.cbcs.vertx.eventbus.dto;

import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointCarrierSenseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDutyCycleNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointExchangeNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointListNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelLinksNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelParameterNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceInclusionRequestedNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceRawApplicationFrameNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.AccessPointDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

/**
 * Helper class to generate log output of a backend notification. LogInfo can be created and appended to log.
 */
public class BackendNotificationLogWriter {

	/**
	 * Chosen at construction; when true, a newline is appended after each section and after each
	 * list entry, and when false, sections are separated only by their leading-space labels.
	 */
	private boolean withLineFeed = false;

	/**
	 * Log info in single line;
	 */
	public BackendNotificationLogWriter() {
		withLineFeed = false;
	}

	/**
	 * Log info can be set to be created in multiline format
	 * 
	 * @param withLineFeed
	 *            whether the single parts are separated by line feeds
	 */
	public BackendNotificationLogWriter(final boolean withLineFeed) {
		this.withLineFeed = withLineFeed;
	}

	/**
	 * A literal line feed, so multiline output uses "\n" whatever the platform's line separator
	 * is.
	 */
	private static final String NEWLINE = "\n";

	/**
	 * Returns the log info of the given notification.
	 * 
	 * @return log text
	 */
	public String getText(final INotificationDTO notificationDTO) {

		// Sections are appended in a fixed order (access point ids, type, caller, request, then
		// type-specific details), and every reader of the log sees the fields in this order.
		final StringBuilder logInfo = new StringBuilder("Backend Notification: ");
		// The thread id is written right after the prefix so that log lines from concurrent
		// handlers can be told apart; for example, "Backend Notification: 42 ap: ...".
		logInfo.append(Thread.currentThread().getId());
		if (notificationDTO instanceof AccessPointNotificationDTO) {
			logInfo.append(" ap: ");
			logInfo.append(((AccessPointNotificationDTO) notificationDTO).getAccessPointId());
			if (withLineFeed) {
				logInfo.append(NEWLINE);
			}
		}
		// The exchange id follows the access point id block, so for an exchange notification both
		// " ap: " and " ap2: " appear when its type also passes the AccessPointNotificationDTO
		// check.
		if (notificationDTO instanceof AccessPointExchangeNotificationDTO) {
			logInfo.append(" ap2: ");
			logInfo.append(((AccessPointExchangeNotificationDTO) notificationDTO).getNewAccessPointId());
			if (withLineFeed) {
				logInfo.append(NEWLINE);
			}
		}
		logInfo.append(" n-type: ");
		logInfo.append(notificationDTO.getNotificationType());
		if (withLineFeed) {
			logInfo.append(NEWLINE);
		}
		logInfo.append(" caller ID: ");
		logInfo.append(notificationDTO.getCallerId());
		if (withLineFeed) {
			logInfo.append(NEWLINE);
		}
		// A request id of -1 is treated as absent, and the whole " req. ID: " section, including
		// its line feed, is skipped.
		if (notificationDTO.getRequestId() != -1) {
			logInfo.append(" req. ID: ");
			logInfo.append(notificationDTO.getRequestId());
			if (withLineFeed) {
				logInfo.append(NEWLINE);
			}
		}

		// Each access point is numbered from 0 in iteration order and wrapped in braces; an empty
		// list adds nothing, not even a line feed.
		if (notificationDTO instanceof AccessPointListNotificationDTO) {
			int i = 0;
			for (final AccessPointDTO accessPointDTO : ((AccessPointListNotificationDTO) notificationDTO)
					.getAccessPointDTOs()) {
				logInfo.append(" accesspoint ");
				logInfo.append(i);
				logInfo.append(":{");
				logInfo.append(" id:");
				logInfo.append(accessPointDTO.getAccessPointId());
				logInfo.append(" ");
				logInfo.append(accessPointDTO.getInclusionMode());
				logInfo.append(" ");
				logInfo.append(accessPointDTO.getLanRouterState());
				logInfo.append("}");
				i++;
				if (withLineFeed) {
					logInfo.append(NEWLINE);
				}
			}
		}
		// Devices are numbered from 0 like access points, and each entry lists the id, type,
		// description, both firmware versions, the inclusion state and the three update states.
		if (notificationDTO instanceof AccessPointDevicesNotificationDTO) {
			int i = 0;
			for (final DeviceDTO deviceDTO : ((AccessPointDevicesNotificationDTO) notificationDTO).getDeviceDTOs()) {
				logInfo.append(" device ");
				logInfo.append(i);
				logInfo.append(":{");
				logInfo.append(" id:");
				logInfo.append(deviceDTO.getDeviceId());
				logInfo.append(" type:");
				logInfo.append(deviceDTO.getTypeDTO().toString());
				logInfo.append(" description:");
				logInfo.append(deviceDTO.getDescDTO().toString());
				logInfo.append(" version:");
				int firmwareVersion = deviceDTO.getFirmwareVersion();
				// The int packs the version into its low three bytes (bits 16-23, 8-15 and 0-7);
				// for example, 0x010203 gives "1.2.3". Bits above 23 are masked off and do not
				// appear.
				logInfo.append(String.format("%d.%d.%d", (firmwareVersion >> 16) & 0xFF, (firmwareVersion >> 8) & 0xFF, firmwareVersion & 0xFF));
				logInfo.append(" availableversion:");
				firmwareVersion = deviceDTO.getAvailableFirmwareVersion();
				logInfo.append(String.format("%d.%d.%d", (firmwareVersion >> 16) & 0xFF, (firmwareVersion >> 8) & 0xFF, firmwareVersion & 0xFF));
				logInfo.append(" ");
				logInfo.append(deviceDTO.getInclusionState());
				logInfo.append(" BG: ");
				logInfo.append(deviceDTO.getUpdateState());
				logInfo.append(" L: ");
				logInfo.append(deviceDTO.getLiveUpdateState());
				logInfo.append(" LS: ");
				logInfo.append(deviceDTO.getLiveServerUpdateState());
				logInfo.append("}");
				i++;
				if (withLineFeed) {
					logInfo.append(NEWLINE);
				}
			}
		}
		// This covers every notification that is a DeviceNotificationDTO, so the device-specific
		// sections below follow the device id when their types also pass this check.
		if (notificationDTO instanceof DeviceNotificationDTO) {
			logInfo.append(" device: ");
			logInfo.append(((DeviceNotificationDTO) notificationDTO).getDeviceId());
			if (withLineFeed) {
				logInfo.append(NEWLINE);
			}
		}
		// The pending flag is appended as returned, with no label for the true or false case.
		if (notificationDTO instanceof DeviceConfigurationPendingNotificationDTO) {
			logInfo.append(" configuration pending: ");
			logInfo.append(((DeviceConfigurationPendingNotificationDTO) notificationDTO).getConfigurationPending());
			if (withLineFeed) {
				logInfo.append(NEWLINE);
			}
		}
		if (notificationDTO instanceof DeviceInclusionRequestedNotificationDTO) {
			logInfo.append(" type:");
			logInfo.append(((DeviceInclusionRequestedNotificationDTO) notificationDTO).getTypeDTO().toString());
			if (withLineFeed) {
				logInfo.append(NEWLINE);
			}
			logInfo.append(" description:");
			logInfo.append(((DeviceInclusionRequestedNotificationDTO) notificationDTO).getDescDTO().toString());
			if (withLineFeed) {
				logInfo.append(NEWLINE);
			}
		}
		if (notificationDTO instanceof DeviceChannelNotificationDTO) {
			logInfo.append(" channel: ");
			logInfo.append(((DeviceChannelNotificationDTO) notificationDTO).getChannelIndex());
			if (withLineFeed) {
				logInfo.append(NEWLINE);
			}
		}
		// The three update states use the same short labels (BG, L, LS) as the per-device entries
		// above, so both forms read alike in the log.
		if (notificationDTO instanceof DeviceUpdateStateNotificationDTO) {
			logInfo.append(" BG: ");
			logInfo.append(((DeviceUpdateStateNotificationDTO) notificationDTO).getUpdateState());
			logInfo.append(" L: ");
			logInfo.append(((DeviceUpdateStateNotificationDTO) notificationDTO).getLiveUpdateState());
			logInfo.append(" LS: ");
			logInfo.append(((DeviceUpdateStateNotificationDTO) notificationDTO).getLiveServerUpdateState());
			if (withLineFeed) {
				logInfo.append(NEWLINE);
			}
		}
		// Every key is followed by ", ", including the last one; for example, keys a=1 and b=2
		// give " values:  a : 1,  b : 2, ".
		if (notificationDTO instanceof DeviceValuesNotificationDTO) {
			final DeviceValuesNotificationDTO deviceValuesDTO = (DeviceValuesNotificationDTO) notificationDTO;
			logInfo.append(" values: ");
			for (final String key : deviceValuesDTO.getDeviceParameterKeys()) {
				logInfo.append(" ");
				logInfo.append(key);
				logInfo.append(" : ");
				logInfo.append(deviceValuesDTO.getDeviceParameter(key));
				logInfo.append(", ");
			}
			if (withLineFeed) {
				logInfo.append(NEWLINE);
			}
		}
		// This uses the same key/value layout as the device values section, but for a single
		// channel's parameters.
		if (notificationDTO instanceof DeviceChannelValuesNotificationDTO) {
			final DeviceChannelValuesNotificationDTO deviceValuesDTO = (DeviceChannelValuesNotificationDTO) notificationDTO;
			logInfo.append(" values: ");
			for (final String key : deviceValuesDTO.getDeviceParameterKeys()) {
				logInfo.append(" ");
				logInfo.append(key);
				logInfo.append(" : ");
				logInfo.append(deviceValuesDTO.getDeviceParameter(key));
				logInfo.append(", ");
			}
			if (withLineFeed) {
				logInfo.append(NEWLINE);
			}
		}
		// A separate " channel: " / " values: " pair is written for each channel, and in multiline
		// mode each pair takes two lines.
		if (notificationDTO instanceof DeviceChannelsValuesNotificationDTO) {
			final DeviceChannelsValuesNotificationDTO channelsValuesNotificationDTO = (DeviceChannelsValuesNotificationDTO) notificationDTO;
			for (final Integer channelIndex : channelsValuesNotificationDTO.getChannels()) {
				logInfo.append(" channel: ");
				logInfo.append(channelIndex);
				if (withLineFeed) {
					logInfo.append(NEWLINE);
				}
				logInfo.append(" values: ");
				// The parameter keys are fetched per channel, so channels can list different keys;
				// each value is looked up by both channel index and key.
				for (final String key : channelsValuesNotificationDTO.getDeviceChannelParameterKeys(channelIndex)) {
					logInfo.append(" ");
					logInfo.append(key);
					logInfo.append(" : ");
					logInfo.append(channelsValuesNotificationDTO.getDeviceParameter(channelIndex, key));
					logInfo.append(", ");
				}
				if (withLineFeed) {
					logInfo.append(NEWLINE);
				}
			}
		}
		// Only the parameter name is written here, under the label " value: "; no parameter value
		// is appended.
		if (notificationDTO instanceof DeviceChannelParameterNotificationDTO) {
			logInfo.append(" value: ");
			logInfo.append(((DeviceChannelParameterNotificationDTO) notificationDTO).getParameterName());
			if (withLineFeed) {
				logInfo.append(NEWLINE);
			}
		}
		if (notificationDTO instanceof AccessPointDutyCycleNotificationDTO) {
			logInfo.append("duty cycle value: ");
			logInfo.append(((AccessPointDutyCycleNotificationDTO) notificationDTO).getDutyCycleValue());
			if (withLineFeed) {
				logInfo.append(NEWLINE);
			}
		}
		if (notificationDTO instanceof AccessPointCarrierSenseNotificationDTO) {
			logInfo.append("carrier sense value: ");
			logInfo.append(((AccessPointCarrierSenseNotificationDTO) notificationDTO).getCarrierSenseValue());
			if (withLineFeed) {
				logInfo.append(NEWLINE);
			}
		}
		// Link partners are numbered from 0, and each entry gives the partner id and its channel
		// index inside braces.
		if (notificationDTO instanceof DeviceChannelLinksNotificationDTO) {
			int i = 0;
			for (final LinkPartnerDTO linkPartnerDTO : ((DeviceChannelLinksNotificationDTO) notificationDTO)
					.getLinkPartnerDTOs()) {
				logInfo.append(" link ");
				logInfo.append(i);
				logInfo.append(":{");
				logInfo.append(" id:");
				logInfo.append(linkPartnerDTO.getLinkPartnerId());
				logInfo.append(" channel: ");
				logInfo.append(linkPartnerDTO.getChannelIndex());
				logInfo.append("}");
				i++;
				if (withLineFeed) {
					logInfo.append(NEWLINE);
				}
			}
		}
		if (notificationDTO instanceof DeviceRawApplicationFrameNotificationDTO) {
			logInfo.append(" Frame data (raw): ");
			for (final byte b : ((DeviceRawApplicationFrameNotificationDTO) notificationDTO)
					.getApplicationFramePayloadRaw()) {
				// Each byte becomes exactly two uppercase hex digits with no separator; Formatter
				// treats a negative byte as unsigned, so -1 prints as "FF". An empty payload
				// leaves just the label.
				logInfo.append(String.format("%02X", b));
			}
			if (withLineFeed) {
				logInfo.append(NEWLINE);
			}
		}

		// Nothing is logged here; the caller decides where the returned text goes, and the text
		// has a trailing newline only in multiline mode.
		return logInfo.toString();
	}

}
