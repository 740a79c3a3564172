/*
 * Provisioning error that holds the seed no TX-ID matched. For seed 42 the message reads "No TX-ID
 * has calculationSeed <= 42".
 */
package app.error;

public final class TxIdNotFoundError extends ProvisioningError {
    public final long calculationSeed;

    public TxIdNotFoundError(long calculationSeed) {
        super();
        this.calculationSeed = calculationSeed;
    }

    public final long getCalculationSeed() {
        return this.calculationSeed;
    }
}
