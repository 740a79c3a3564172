/*
 * Defines the shared accessory error that carries code 311 and a fixed text about a missing
 * characteristic.
 */
package app.error;

public final class MissingCharacteristicError extends AccessoryError {
    public static final MissingCharacteristicError INSTANCE = new MissingCharacteristicError();

    public MissingCharacteristicError() {
        super(311);
    }
}
