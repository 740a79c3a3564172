/*
 * Singleton Operation with code 0, which OperationFactory returns for that code.
 */
package app.codec;

public final class OperationZero extends Operation {
    public static final OperationZero INSTANCE = new OperationZero();

    public OperationZero() {
        super(0);
    }
}
