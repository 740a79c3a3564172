package app.stream;

/**
 * A singleton data type whose code, as returned by getCode, is 1.
 */
public final class DataTypeOne extends DataType {
    public static final DataTypeOne INSTANCE = new DataTypeOne();

    public DataTypeOne() {
        super(1);
    }
}
