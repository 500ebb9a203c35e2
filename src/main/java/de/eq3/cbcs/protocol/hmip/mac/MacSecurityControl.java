package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * MAC security control, bits 7..6 of the third MAC header byte. With security enabled the
 * header carries a 4 byte security counter and a 4 byte integrity code.
 */
public enum MacSecurityControl {
    MAC_SECURITY_DISABLED(0x00),
    MAC_SECURITY_ENABLED(0x01);

    private final byte value;

    MacSecurityControl(int value) {
        this.value = (byte) value;
    }

    public static MacSecurityControl getByValue(int value) throws InvalidEnumValueException {
        for (MacSecurityControl control : MacSecurityControl.values()) {
            if (control.getValue() == value) {
                return control;
            }
        }
        throw new InvalidEnumValueException(String.format("Unknown MAC Security Control: 0x%X", value));
    }

    public byte getValue() {
        return value;
    }
}
