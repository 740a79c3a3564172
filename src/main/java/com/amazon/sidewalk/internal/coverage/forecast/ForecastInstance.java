/*
 * Holds one eagerly created instance in the package-visible static field $$INSTANCE.
 */
package com.amazon.sidewalk.internal.coverage.forecast;

public final class ForecastInstance {
    static final ForecastInstance $$INSTANCE = new ForecastInstance();
}
