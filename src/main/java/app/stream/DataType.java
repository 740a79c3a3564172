/*
 * The base for data types: each subclass passes a fixed integer code, which getCode returns.
 */
package app.stream;

public abstract class DataType {

    public static final DefaultDataType defaultType = new DefaultDataType();
    public final int value;

    public DataType(int value) {
        this.value = value;
    }

    public final int getCode() {
        return this.value;
    }
}
