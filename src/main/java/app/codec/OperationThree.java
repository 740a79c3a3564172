/*
 * Singleton Operation with code 3, which OperationFactory returns for that code.
 */
package app.codec;

public final class OperationThree extends Operation {
    public static final OperationThree INSTANCE = new OperationThree();

    public OperationThree() {
        super(3);
    }
}
