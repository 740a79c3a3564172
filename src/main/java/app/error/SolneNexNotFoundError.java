package app.error;

/**
 * A link-layer error carrying the missing SolneNex value, which LinkLayerError's message prints.
 */
public final class SolneNexNotFoundError extends LinkLayerError {
    public final int solneNex;

    public SolneNexNotFoundError(int solneNex) {
        this.solneNex = solneNex;
    }

    public final int getSolneNex() {
        return this.solneNex;
    }
}
