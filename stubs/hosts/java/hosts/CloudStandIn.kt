/*
 * Stands in for the cloud service: a plain HTTPS server on 127.0.0.1 (okhttp's MockWebServer) whose
 * dispatcher routes each request by method and path to the handlers that tests and later issues
 * register with on(). It holds what the handlers share: the user and token it accepts, the devices
 * it knows, and every request it received. Its certificate (CN and SANs localhost and 127.0.0.1)
 * is made once per JVM and written to a PKCS12 trust store that the javax.net.ssl.trustStore
 * properties name, so HTTPS clients built afterwards trust it. baseUrl is the host-only URL to point
 * the project at (the system property sidewalk.baseUrl). A handler that answers null leaves the
 * request to the next one for its path (stand-ins sharing a path each take their own requests); a
 * request no handler takes gets 404.
 * It answers the account's own endpoints itself, each only for its token (else 401): the
 * auth-materials sync (every device it knows, or those advertising the txIds asked for, each with
 * its txIds by seed), and the token info and user profile (its user id).
 */
package hosts

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class CloudStandIn : Dispatcher() {
    /**
     * A device the cloud knows, by SMSN and endpoint (Sidewalk) id, with its keys by name and the
     * txIds (hex) its beacon advertises, each under the seed it is valid from: Unix seconds when
     * seedType is a time, a count when it is "counter".
     */
    class Device(
        val smsn: String,
        val endpointId: String,
        val keys: MutableMap<String, ByteArray> = ConcurrentHashMap(),
        val txIds: MutableMap<Long, String> = ConcurrentHashMap(),
        var seedType: String = "time",
    )

    private class Route(val method: String, val path: Regex, val handler: (RecordedRequest) -> MockResponse?)

    var userId = "user-1"
    var token = "token-1"
    val devices = CopyOnWriteArrayList<Device>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val routes = CopyOnWriteArrayList<Route>()
    private val server = MockWebServer().also { it.dispatcher = this }

    init {
        on("POST", "/api/v1/halo/datapublish/mobile/sync") { req ->
            authorized(req, "x-amz-access-token", "x-rng-access-token") ?: run {
                val asked = gson.fromJson(req.body.readUtf8(), JsonObject::class.java)
                    .getAsJsonArray("authMaterial").map { it.asJsonObject["txId"].asString.lowercase() }
                val known = devices.filter { d -> asked.isEmpty() || d.txIds.values.any { it.lowercase() in asked } }
                json(mapOf("authMaterial" to known.map { d ->
                    val seeds = d.txIds.keys.sorted()
                    mapOf(
                        "smsn" to d.smsn, "category" to "pan", "deviceRef" to d.endpointId,
                        "calculationSeed" to mapOf("type" to d.seedType, "value" to seeds),
                        "value" to seeds.map { d.txIds[it] },
                    )
                }))
            }
        }
        for (path in listOf("/auth/o2/tokeninfo", "/user/profile")) {
            on("GET", path) { req -> authorized(req, "Authorization") ?: json(mapOf("user_id" to userId)) }
        }
    }

    /** Null when one of the headers carries "Bearer <token>", else the 401 to answer. */
    fun authorized(req: RecordedRequest, vararg headers: String): MockResponse? =
        if (headers.any { req.getHeader(it) == "Bearer $token" }) null else MockResponse().setResponseCode(401)

    val baseUrl: String get() = "https://127.0.0.1:${server.port}/"

    /** Routes method and path (a regex over the whole path, query left out) to handler. */
    fun on(method: String, path: String, handler: (RecordedRequest) -> MockResponse?) {
        routes += Route(method, Regex(path), handler)
    }

    fun start(): CloudStandIn {
        server.useHttps(certificates.sslSocketFactory(), false)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request
        val path = request.requestUrl?.encodedPath ?: ""
        return try {
            routes.filter { it.method == request.method && it.path.matches(path) }.firstNotNullOfOrNull { it.handler(request) }
                ?: MockResponse().setResponseCode(404)
        } catch (e: Exception) {
            MockResponse().setResponseCode(500).setBody(e.toString())
        }
    }

    companion object {
        private val gson = Gson()
        private const val CERTIFICATE = "hosts.cloud.certificate"

        /** A response with body written as JSON. */
        fun json(body: Any?, code: Int = 200): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

        private val certificates: HandshakeCertificates by lazy {
            // Robolectric loads this class once per sandbox; all of them share one certificate
            // through a system property, so a client in any sandbox trusts every server.
            val held = System.getProperty(CERTIFICATE)?.let(HeldCertificate::decode) ?: HeldCertificate.Builder()
                .commonName("localhost")
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .build()
                .also { System.setProperty(CERTIFICATE, it.certificatePem() + it.privateKeyPkcs8Pem()) }
            val password = "changeit"
            val store = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("cloud", held.certificate)
            }
            val file = File.createTempFile("cloud-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, password.toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", password)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            HandshakeCertificates.Builder().heldCertificate(held).build()
        }
    }
}
