/*
 * Defines the shared accessory error that carries code 311 and a fixed text about a missing
 * characteristic.
 */
package app.error

object MissingCharacteristicError : AccessoryError(311)
