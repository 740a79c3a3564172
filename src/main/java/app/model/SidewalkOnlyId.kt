/*
 * Carries only a Sidewalk id and hands it straight to the Labeled base constructor.
 */
package app.model

class SidewalkOnlyId(
    sidewalkId: String): Labeled(sidewalkId)
