/*
 * Singleton Operation with code 1, which OperationFactory returns for that code.
 */
package app.codec;

public final class OperationOne extends Operation {
    public static final OperationOne INSTANCE = new OperationOne();

    public OperationOne() {
        super(1);
    }
}
