/*
 * A single-method supplier of a string, which DefaultStringProvider implements with a constant.
 */
package ble.protocol;

public interface StringProvider {
    String invoke();
}
