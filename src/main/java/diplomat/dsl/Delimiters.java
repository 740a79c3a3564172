/*
 * Holds four one-byte arrays as shared constants, each named after a delimiter.
 */
package diplomat.dsl;

public abstract class Delimiters {
    public static final byte[] APOSTROPHE = {39};
    public static final byte[] HASH = {35};
    public static final byte[] DOUBLE_QUOTE = {34};
    public static final byte[] DOLLAR = {36};
}
