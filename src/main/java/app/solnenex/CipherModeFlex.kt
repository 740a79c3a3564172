/*
 * Singleton Level fixed at level 1.
 */
package app.solnenex

object CipherModeFlex : Level(1)
