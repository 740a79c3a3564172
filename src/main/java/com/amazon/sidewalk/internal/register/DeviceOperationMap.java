/*
 * Static table filled once at class load, so code that switches on DeviceOperation can look up its
 * case label by ordinal.
 */
package com.amazon.sidewalk.internal.register;

import com.amazon.sidewalk.internal.api.register.DeviceOperation;

public abstract class DeviceOperationMap {
    // Switch case index for each DeviceOperation ordinal
    public static final int[] $SwitchMap$com$amazon$sidewalk$internal$api$register$DeviceOperation;

    static {
        // One slot for each enum constant; any slot left at 0 matches no case.
        int[] map = new int[DeviceOperation.values().length];
        try {
            // Only RegisterUnifiedBLE gets case 1, and if that constant is missing at runtime the
            // NoSuchFieldError is ignored so loading still succeeds.
            map[DeviceOperation.RegisterUnifiedBLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$amazon$sidewalk$internal$api$register$DeviceOperation = map;
    }
}
