/*
 * Base for provisioning errors. getMessage builds the text from whichever of four known subclasses
 * this is and throws NoWhenBranchMatchedException for any other. Only AuthMaterialSyncError reads
 * the cause, and it prints null when the cause is absent.
 */
package app.error;

import kotlin.NoWhenBranchMatchedException;

public abstract class ProvisioningError extends Throwable {
    public ProvisioningError() {
        super((Throwable) null);
    }

    public ProvisioningError(Throwable cause) {
        super(cause);
    }

    @Override // java.lang.Throwable
    public final String getMessage() {
        String str;
        if (this instanceof SidewalkIdNotFoundError) {
            str = "No Sidewalk ID found for given deviceId=" + ((SidewalkIdNotFoundError) this).getTxId();
        } else if (this instanceof InvalidSmsnLengthError) {
            InvalidSmsnLengthError smsnError = (InvalidSmsnLengthError) this;
            // Example: serial number "ABC" gives "... provided: ABC, with length: 3 is invalid".
            str = "The Sidewalk Manufacture Serial Number provided: " + smsnError.getSmsn() + ", with length: " + smsnError.getSmsn().length() + " is invalid";
        } else if (this instanceof AuthMaterialSyncError) {
            Throwable cause = getCause();
            str = "Failed to sync Auth Materials: " + (cause != null ? cause.getMessage() : null);
        } else if (this instanceof TxIdNotFoundError) {
            str = "No TX-ID has calculationSeed <= " + ((TxIdNotFoundError) this).getCalculationSeed();
        } else {
            throw new NoWhenBranchMatchedException();
        }
        return str;
    }
}
