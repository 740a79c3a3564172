package app.stream;

/**
 * A singleton data type whose code, as returned by getCode, is 2.
 */
public final class DataTypeTwo extends DataType {
    public static final DataTypeTwo INSTANCE = new DataTypeTwo();

    public DataTypeTwo() {
        super(2);
    }
}
