/*
 * Base class holding an integer opcode that each subclass constructor sets once.
 */
package diplomat.dsl;

public abstract class Opcode {
    public final int opcode;

    public Opcode(int opcode) {
        this.opcode = opcode;
    }

    public final int getOpcode() {
        return this.opcode;
    }
}
