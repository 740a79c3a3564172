/*
 * Reads the device SDK level once, at class load, for later reads.
 */
package app.util;

import android.os.Build;

public abstract class AndroidVersion {
    public static final int sdkInt;

    static {
        sdkInt = Build.VERSION.SDK_INT;
    }

    public static int getSdkInt() {
        return sdkInt;
    }
}
