package app.stream;

/**
 * A singleton data type whose code, as returned by getCode, is 0.
 */
public final class DataTypeZero extends DataType {
    public static final DataTypeZero INSTANCE = new DataTypeZero();

    public DataTypeZero() {
        super(0);
    }
}
