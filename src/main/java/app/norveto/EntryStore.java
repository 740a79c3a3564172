/*
 * A contract for a store of auth material entries, keyed by transaction id string: addAll
 * replaces the contents, removeAll merges the given entries in, replacing those of the same
 * devices.
 */
package app.norveto;

import java.util.List;

public interface EntryStore {
    void addAll(List<AuthMaterial> authMaterials);

    void remove(String txId);

    void removeAll(List<AuthMaterial> txIds);

    boolean isEmpty();

    AuthMaterial get(String txId);

    AuthMaterial lookup(String txId);

    AuthMaterial create(String txId);

    void clear();

}
