/*
 * Singleton Opcode that carries the value 11, read through getOpcode.
 */
package diplomat.dsl;

public final class OpcodeEleven extends Opcode {
    public static final OpcodeEleven INSTANCE = new OpcodeEleven();

    public OpcodeEleven() {
        super(11);
    }
}
