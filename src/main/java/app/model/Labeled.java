/*
 * Abstract base holding a name that is fixed at construction.
 */
package app.model;

public abstract class Labeled {
    public final String name;
    public Labeled(String name) {
        this.name = name;
    }
}
