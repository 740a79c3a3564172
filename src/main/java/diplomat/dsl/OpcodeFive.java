/*
 * Singleton Opcode that carries the value 5, read through getOpcode.
 */
package diplomat.dsl;

public final class OpcodeFive extends Opcode {
    public static final OpcodeFive INSTANCE = new OpcodeFive();

    public OpcodeFive() {
        super(5);
    }
}
