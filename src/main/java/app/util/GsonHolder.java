/*
 * Holds one shared Gson instance created at class load.
 */
package app.util;

import com.google.gson.Gson;

public abstract class GsonHolder {
    public static final Gson gson = new Gson();
}
