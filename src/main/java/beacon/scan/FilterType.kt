/*
 * How a scan's filters combine: MATCH_ALL keeps a device that every given filter matches,
 * MATCH_ONE one that any given filter matches.
 */
package beacon.scan

enum class FilterType {
    MATCH_ALL,
    MATCH_ONE,
}
