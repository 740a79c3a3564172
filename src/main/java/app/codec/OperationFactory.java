/*
 * Maps an operation code to its shared singleton Operation.
 */
package app.codec;

public abstract class OperationFactory {
    public static Operation forOpCode(int opCode) {
        switch (opCode) {
            case 0: return OperationZero.INSTANCE;
            case 1: return OperationOne.INSTANCE;
            case 2: return OperationTwo.INSTANCE;
            case 3: return OperationThree.INSTANCE;
            default:
                // Any code outside 0 to 3, negatives included, throws a RuntimeException instead
                // of returning null.
                throw new RuntimeException("Invalid operation code: " + opCode);
        }
    }
}
