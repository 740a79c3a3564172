/*
 * Exposes SidewalkClient's static serviceName through a static getTag accessor.
 */
package app.bridge;

public abstract class TagProvider {
    public static String getTag() {
        return SidewalkClient.serviceName;
    }
}
