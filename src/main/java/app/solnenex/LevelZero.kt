/*
 * Shared singleton Level fixed at level 0.
 */
package app.solnenex

object LevelZero : Level(0)
