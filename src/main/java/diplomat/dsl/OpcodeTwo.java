/*
 * Singleton Opcode that carries the value 2, read through getOpcode.
 */
package diplomat.dsl;

public final class OpcodeTwo extends Opcode {
    public static final OpcodeTwo INSTANCE = new OpcodeTwo();

    public OpcodeTwo() {
        super(2);
    }
}
