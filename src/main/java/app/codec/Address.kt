/*
 * The address of an ASL packet: the 6-bit address mode, the command class (value) and the command
 * id (extra). Modes up to 59 hold both in the mode itself; 60 to 63 give each its own 4, 8, 12 or
 * 16 bits.
 */
package app.codec

class Address(val mode: Int, val value: Int, val extra: Int)
