/*
 * Lazily builds the exception for a bad frame indicator from the advertisement's txId and frame
 * indicator.
 */
package beacon.scan;

import kotlin.jvm.functions.Function0;

public final class FrameIndicatorErrorFactory implements Function0<Throwable> {
    public final BeaconAdvertisement frame;

    public FrameIndicatorErrorFactory(BeaconAdvertisement beaconAdvertisement) {
        this.frame = beaconAdvertisement;
    }

    /**
     * Reads the frame only when called, so each call yields a new exception holding the values
     * current at that moment.
     */
    public final IllegalArgumentException create() {
        return new IllegalArgumentException("Invalid frame indicator, txId=" + this.frame.getTxId() + ", " +
                "frameIndicator=" + this.frame.getFrameIndicator());
    }

    @Override
    public final Throwable invoke() {
        return create();
    }
}
