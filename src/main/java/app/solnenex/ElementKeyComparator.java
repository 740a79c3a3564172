/*
 * Orders SolneNexElement objects by their key field using compareValues; objects of any other type
 * fail the cast.
 */
package app.solnenex;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ElementKeyComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        return ComparisonsKt.compareValues(((SolneNexElement) o1).getKey(), ((SolneNexElement) o2).getKey());
    }
}
