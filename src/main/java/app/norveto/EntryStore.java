/*
 * A contract for a store of auth material entries, keyed by transaction id string: replaceAll
 * replaces the contents, mergeAll merges the given entries in, replacing those of the same
 * devices.
 */
package app.norveto;

import java.util.List;

public interface EntryStore {
    void replaceAll(List<AuthMaterial> authMaterials);

    void remove(String sidewalkId);

    void mergeAll(List<AuthMaterial> authMaterials);

    boolean isEmpty();

    AuthMaterial findByTxId(String txId);

    AuthMaterial findByEndpoint(String endpointId);

    AuthMaterial findBySmsn(String smsn);

    void clear();

}
