package app.util;

/**
 * Subinterface of Operation that adds no members of its own.
 */
public interface Listener extends Operation {
}
