/*
 * Singleton Operation with code 2, which OperationFactory returns for that code.
 */
package app.codec;

public final class OperationTwo extends Operation {
    public static final OperationTwo INSTANCE = new OperationTwo();

    public OperationTwo() {
        super(2);
    }
}
