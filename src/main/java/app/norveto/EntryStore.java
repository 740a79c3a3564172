/*
 * A contract for a store of auth material entries, keyed by transaction id string, with bulk add
 * and bulk removal.
 */
package app.norveto;

import java.util.List;

public interface EntryStore {
    void addAll(List authMaterials);

    void remove(String txId);

    void removeAll(List txIds);

    boolean isEmpty();

    AuthMaterial get(String txId);

    AuthMaterial lookup(String txId);

    AuthMaterial create(String txId);

    void clear();

}
