/*
 * Empty final class with no fields or methods; it declares only the type.
 */
package com.amazon.sidewalk.internal.coverage.forecast;

public final class ForecastDefaults {}
