/*
 * A singleton provider whose invoke always returns the constant string "default".
 */
package ble.protocol;

public final class DefaultStringProvider implements StringProvider {
    public static final DefaultStringProvider INSTANCE = new DefaultStringProvider();

    @Override
    public final String invoke() {
        return "default";
    }
}
