/*
 * A Refreshable whose resolveEndpointId resolves smsnFilter through the repository's
 * resolveBySmsn and returns its deviceRef.
 */
package beacon

import app.norveto.SidewalkAuthRepository

class AuthMaterialFetcher(
  val smsnFilter: String,
  val authMaterialsSyncer: SidewalkAuthRepository
) : Refreshable {
  override suspend fun resolveEndpointId() = authMaterialsSyncer.resolveBySmsn(smsnFilter).deviceRef
}
