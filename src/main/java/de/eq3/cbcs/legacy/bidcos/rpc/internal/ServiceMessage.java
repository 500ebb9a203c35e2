package de.eq3.cbcs.legacy.bidcos.rpc.internal;

/**
 * The state parameters that the logic layer shows as service messages (flag SERVICE in their parameter
 * description): the named ones and every ERROR_ parameter but ERROR_CODE.
 */
public enum ServiceMessage {
    CONFIG_PENDING, UPDATE_PENDING, LOW_BAT, SABOTAGE, DUTY_CYCLE, DEVICE_IN_BOOTLOADER;

    private static final String ERROR_PREFIX = "ERROR_";

    public static boolean isServiceMessageParameter(String parameterName) {
        if (parameterName == null) {
            return false;
        }
        if (parameterName.startsWith(ERROR_PREFIX)) {
            return !"ERROR_CODE".equals(parameterName);
        }
        for (ServiceMessage message : values()) {
            if (message.name().equals(parameterName)) {
                return true;
            }
        }
        return false;
    }
}
