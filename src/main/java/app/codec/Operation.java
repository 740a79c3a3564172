/*
 * Base for operation singletons, each fixing one integer code when it is built.
 */
package app.codec;

public abstract class Operation {
    public final int code;

    public Operation(int i) {
        this.code = i;
    }

    public final int getCode() {
        return this.code;
    }
}
