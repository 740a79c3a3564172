/*
 * Singleton Opcode that carries the value 0, read through getOpcode.
 */
package diplomat.dsl;

public final class OpcodeZero extends Opcode {
    public static final OpcodeZero INSTANCE = new OpcodeZero();

    public OpcodeZero() {
        super(0);
    }
}
