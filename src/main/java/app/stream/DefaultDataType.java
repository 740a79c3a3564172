/*
 * The companion object of DataType, held in DataType.defaultType.
 */
package app.stream;

public final class DefaultDataType {
}
