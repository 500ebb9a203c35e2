package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.json.JsonObject;

import java.util.EnumSet;
import java.util.Set;

/**
 * Reads the backend's replies for the BidCos-RPC calls and turns failures into XML-RPC faults with the BidCos-RPC
 * fault codes (-1 general error, -2 unknown device or channel, -3 unknown paramset, -4 device address expected,
 * -5 unknown parameter or value, -8 duty cycle, -9 device unreachable, -10 transmission pending).
 */
public final class NotificationUtil {

    public static final int FAULT_GENERAL = -1;
    public static final int FAULT_UNKNOWN_DEVICE = -2;
    public static final int FAULT_UNKNOWN_PARAMSET = -3;
    public static final int FAULT_DEVICE_ADDRESS_EXPECTED = -4;
    public static final int FAULT_UNKNOWN_PARAMETER_OR_VALUE = -5;
    public static final int FAULT_DUTY_CYCLE = -8;
    public static final int FAULT_UNREACHABLE = -9;
    public static final int FAULT_TRANSMISSION_PENDING = -10;

    /** The replies that report a failure. */
    private static final Set<BackendNotificationType> FAILURES = EnumSet.of(BackendNotificationType.UNKNOWN, BackendNotificationType.RESPONSE_NAK,
            BackendNotificationType.TIMEOUT, BackendNotificationType.AP_BUSY, BackendNotificationType.UNKNOWN_ACCESS_POINT,
            BackendNotificationType.UNKNOWN_DEVICE, BackendNotificationType.WRONG_ACCESS_POINT, BackendNotificationType.UNKNOWN_PARAMETER,
            BackendNotificationType.INVALID_PARAMETER_VALUE, BackendNotificationType.INVALID_CHANNEL, BackendNotificationType.UNREACH,
            BackendNotificationType.STACK_BUSY, BackendNotificationType.DUTY_CYCLE, BackendNotificationType.SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED,
            BackendNotificationType.TRANSMISSION_PENDING, BackendNotificationType.INVALID_DEVICE_TYPE,
            BackendNotificationType.MISSING_NON_OPTIONAL_PARAMETER, BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED,
            BackendNotificationType.RESPONSE_ACCESSPOINT_ROUTER_KEY_EXCHANGE_REJECTED, BackendNotificationType.ROUTING_BUSY,
            BackendNotificationType.TRANSACTION_EXPIRED, BackendNotificationType.TRANSACTION_DISCARDED_FOR_UNREACHABLE_DEVICE,
            BackendNotificationType.TRANSACTION_DECLINED_DUE_TO_LIVE_UPDATE, BackendNotificationType.DEVICE_INCLUSION_REJECTED);

    private NotificationUtil() {
    }

    /**
     * @return the type of the reply; UNKNOWN for none
     */
    public static BackendNotificationType getNotificationType(JsonObject result) {
        if (result == null) {
            return BackendNotificationType.UNKNOWN;
        }
        return BackendNotificationType.getByValue(
                result.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_NOTIFICATION_TYPE, BackendNotificationType.UNKNOWN.getValue()));
    }

    /**
     * @return true if a reply arrived and it reports no failure
     */
    public static boolean isResponseSuccessful(JsonObject result) {
        return result != null && !FAILURES.contains(getNotificationType(result));
    }

    public static boolean isTransmissionPendingResult(JsonObject result) {
        return getNotificationType(result) == BackendNotificationType.TRANSMISSION_PENDING;
    }

    /**
     * @return the parameter values of the reply as a struct (empty if it holds none)
     */
    public static RpcStruct getParameterset(JsonObject result) {
        RpcStruct values = new RpcStruct();
        JsonObject parameters = result == null ? null : result.getJsonObject(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES);
        if (parameters != null) {
            values.putAll(parameters.getMap());
        }
        return values;
    }

    /**
     * @return the fault for a failed reply; a missing reply (null) is a timeout
     */
    public static RpcRemoteException getRpcRemoteException(JsonObject result) {
        if (result == null) {
            return fault("Timeout: no answer from the backend", FAULT_GENERAL);
        }
        BackendNotificationType type = getNotificationType(result);
        String message = result.getString("error.message", type.name());
        switch (type) {
        case UNKNOWN_DEVICE:
        case INVALID_CHANNEL:
            return fault("Unknown device or channel: " + message, FAULT_UNKNOWN_DEVICE);
        case UNKNOWN_PARAMETER:
        case INVALID_PARAMETER_VALUE:
        case MISSING_NON_OPTIONAL_PARAMETER:
            return fault("Unknown parameter or value: " + message, FAULT_UNKNOWN_PARAMETER_OR_VALUE);
        case DUTY_CYCLE:
            return fault("Duty cycle exceeded: " + message, FAULT_DUTY_CYCLE);
        case UNREACH:
        case TIMEOUT:
        case TRANSACTION_DISCARDED_FOR_UNREACHABLE_DEVICE:
            return fault("Device unreachable: " + message, FAULT_UNREACHABLE);
        case TRANSMISSION_PENDING:
            return createTransmissionPendingRpcRemoteException();
        default:
            return fault("General error: " + message, FAULT_GENERAL);
        }
    }

    /**
     * @return the fault for an exception; an unknown device gives the fault code -2
     */
    public static RpcRemoteException getRpcRemoteException(Exception e) {
        if (e instanceof DeviceNotFoundException) {
            return fault("Unknown device or channel", FAULT_UNKNOWN_DEVICE);
        }
        String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getClass().getSimpleName() + ": " + e.getMessage();
        return fault(message, FAULT_GENERAL);
    }

    public static RpcRemoteException createTransmissionPendingRpcRemoteException() {
        return fault("Transmission pending", FAULT_TRANSMISSION_PENDING);
    }

    /**
     * @return the fault of a deleteDevice that the backend refused
     */
    public static RpcRemoteException createDeleteDeviceRpcRemoteException(JsonObject result) {
        RpcRemoteException cause = getRpcRemoteException(result);
        return fault("Device could not be deleted: " + cause.getMessage(), (Integer) cause.getFailureDescription().get("faultCode"));
    }

    public static RpcRemoteException getUnknownParamsetRpcRemoteException(String paramset) {
        return fault("Unknown paramset " + paramset, FAULT_UNKNOWN_PARAMSET);
    }

    /**
     * @param unknownParameter true if the parameter is unknown, false if its value is invalid
     */
    public static RpcRemoteException getUnknownParameterValueRpcRemoteException(String valueKey, boolean unknownParameter) {
        return fault((unknownParameter ? "Unknown parameter " : "Invalid value for parameter ") + valueKey, FAULT_UNKNOWN_PARAMETER_OR_VALUE);
    }

    public static RpcRemoteException getDeviceExpectedException() {
        return fault("Device address expected", FAULT_DEVICE_ADDRESS_EXPECTED);
    }

    private static RpcRemoteException fault(String message, int faultCode) {
        return new RpcRemoteException(message, String.valueOf(faultCode), faultCode);
    }
}
