/*
 * Test stand-in for the LOTR REST API server, which is not available on this machine. A small
 * working server on loopback (okhttp3 MockWebServer with a Dispatcher) that checks the
 * Authorization header, serves sdkInitData, status, bulk and file-upload endpoints under /v1/,
 * and keeps what it received so that tests can read it.
 */
package sh.locus.lotr.host

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream

class LotrApiServer : Closeable {

    /** What arrived with one request (any path, answered or not). */
    data class ReceivedRequest(
        val method: String,
        val path: String,
        val authorization: String?,
        val contentEncoding: String?,
        val contentType: String?,
    )

    data class StatusUpdate(val clientId: String, val userId: String, val status: String)

    /** One uploaded file; [kind] is "task" or "tour", [entityId] the task or tour id. */
    class FileUpload(
        val kind: String,
        val clientId: String,
        val entityId: String,
        val fileName: String,
        val partFileName: String?,
        val bytes: ByteArray,
    )

    private val mapper = ObjectMapper()
    private val mapType = object : TypeReference<Map<String, Any?>>() {}
    private var server: MockWebServer? = null

    private val users = ConcurrentHashMap<Pair<String, String>, String>()
    private val clients = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val expiredUsers = ConcurrentHashMap.newKeySet<Pair<String, String>>()
    private val expiredClients = ConcurrentHashMap.newKeySet<String>()
    private val currentStatus = ConcurrentHashMap<Pair<String, String>, String>()
    @Volatile private var locationSetting: Map<String, Any?> = emptyMap()

    private val bulkCount = AtomicInteger()
    private val failedBulkCount = AtomicInteger()
    private val failBulkLock = Any()

    // Copy-on-write lists: the test thread can read or iterate them while the server thread adds.
    private val receivedRequests = CopyOnWriteArrayList<ReceivedRequest>()
    private val receivedStatuses = CopyOnWriteArrayList<StatusUpdate>()
    private val receivedUpdates = CopyOnWriteArrayList<Map<String, Any?>>()
    private val receivedFiles = CopyOnWriteArrayList<FileUpload>()

    val requests: List<ReceivedRequest> get() = receivedRequests
    val statusUpdates: List<StatusUpdate> get() = receivedStatuses
    /** Every update of every accepted bulk post, as parsed maps, in the order received. */
    val bulkUpdates: List<Map<String, Any?>> get() = receivedUpdates
    val fileUploads: List<FileUpload> get() = receivedFiles

    /** Number of bulk posts answered 200. */
    val bulkRequests: Int get() = bulkCount.get()
    /** Number of bulk posts answered 500 because of [failNextBulk]. */
    val failedBulkRequests: Int get() = failedBulkCount.get()

    /** The next this-many bulk posts are answered with HTTP 500 (and their updates not kept). */
    @Volatile var failNextBulk: Int = 0

    fun addUser(clientId: String, userId: String, password: String) {
        users[clientId to userId] = password
    }

    fun addClient(clientId: String, password: String) {
        clients[clientId] = password
    }

    fun addToken(token: String) {
        tokens.add(token)
    }

    /** Marks the password of a user (or, with no userId, of the client) as expired: 401 with errorCode 1002. */
    @JvmOverloads
    fun expirePassword(clientId: String, userId: String? = null) {
        if (userId == null) expiredClients.add(clientId) else expiredUsers.add(clientId to userId)
    }

    fun setLocationSetting(setting: Map<String, Any?>) {
        locationSetting = LinkedHashMap(setting)
    }

    /** Starts on 127.0.0.1 at a free port; returns e.g. "http://127.0.0.1:41234" (no /v1, no trailing slash). */
    fun start(): String {
        check(server == null) { "already started" }
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                try {
                    handle(request)
                } catch (e: Exception) { // unreadable body: bad gzip, JSON or multipart
                    json(400, mapOf("error" to e.toString()))
                }
        }
        s.start(InetAddress.getByName("127.0.0.1"), 0)
        server = s
        return "http://127.0.0.1:${s.port}"
    }

    fun shutdown() {
        server?.shutdown()
        server = null
    }

    override fun close() = shutdown()

    private fun handle(request: RecordedRequest): MockResponse {
        val authorization = request.getHeader("Authorization")
        val contentEncoding = request.getHeader("Content-Encoding")
        val contentType = request.getHeader("Content-Type")
        val path = request.requestUrl?.encodedPath ?: request.path ?: ""
        receivedRequests.add(ReceivedRequest(request.method ?: "", path, authorization, contentEncoding, contentType))

        val authError = authErrorCode(authorization)
        if (authError != null) return json(401, mapOf("errorCode" to authError))

        val body = request.body.readByteArray().let {
            if (contentEncoding.equals("gzip", ignoreCase = true)) GZIPInputStream(ByteArrayInputStream(it)).readBytes() else it
        }
        val seg = request.requestUrl?.pathSegments ?: emptyList()
        if (request.method != "POST" || seg.size < 5 || seg[0] != "v1" || seg[1] != "client") return notFound()
        val clientId = seg[2]

        return when {
            seg.size == 6 && seg[3] == "user" && seg[5] == "sdkInitData" -> {
                val userId = seg[4]
                json(200, mapOf(
                    "config" to mapOf("locationSetting" to locationSetting),
                    "user" to userJson(clientId, userId, statusOf(clientId, userId)),
                ))
            }
            seg.size == 6 && seg[3] == "user" && seg[5] == "status" -> {
                val userId = seg[4]
                val status = mapper.readValue(body, mapType)["status"] as? String
                    ?: return json(400, mapOf("error" to "status missing"))
                currentStatus[clientId to userId] = status
                receivedStatuses.add(StatusUpdate(clientId, userId, status))
                json(200, userJson(clientId, userId, status))
            }
            seg.size == 6 && seg[3] == "user" && seg[5] == "bulk" -> handleBulk(body)
            seg.size == 7 && (seg[3] == "task" || seg[3] == "tour") && seg[5] == "file" ->
                handleFile(seg[3], clientId, seg[4], seg[6], contentType, body)
            else -> notFound()
        }
    }

    private fun handleBulk(body: ByteArray): MockResponse {
        val fail = synchronized(failBulkLock) {
            if (failNextBulk > 0) { failNextBulk--; true } else false
        }
        if (fail) {
            failedBulkCount.incrementAndGet()
            return MockResponse().setResponseCode(500)
        }
        @Suppress("UNCHECKED_CAST")
        val updates = mapper.readValue(body, mapType)["updates"] as? List<Map<String, Any?>>
            ?: return json(400, mapOf("error" to "updates missing"))
        receivedUpdates.addAll(updates)
        bulkCount.incrementAndGet()
        return MockResponse().setResponseCode(200)
    }

    private fun handleFile(
        kind: String, clientId: String, entityId: String, fileName: String,
        contentType: String?, body: ByteArray,
    ): MockResponse {
        val boundary = contentType?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return json(400, mapOf("error" to "not multipart"))
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: ""
                if (dispositionParam(disposition, "name") == "file") {
                    val bytes = part.body.readByteArray()
                    receivedFiles.add(
                        FileUpload(kind, clientId, entityId, fileName, dispositionParam(disposition, "filename"), bytes)
                    )
                    return json(200, mapOf("status" to "SUCCESS"))
                }
            }
        }
        return json(400, mapOf("error" to "no part named file"))
    }

    /** null when the header matches a known user, client or token; otherwise 1001, or 1002 for an expired password. */
    private fun authErrorCode(header: String?): Int? {
        if (header == null) return 1001
        if (header in tokens) return null
        for ((key, password) in users) {
            if (header == basic("${key.first}/${key.second}:$password")) {
                return if (key in expiredUsers) 1002 else null
            }
        }
        for ((clientId, password) in clients) {
            if (header == basic("$clientId:$password")) {
                return if (clientId in expiredClients) 1002 else null
            }
        }
        return 1001
    }

    private fun basic(credentials: String) =
        "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray(Charsets.UTF_8))

    private fun statusOf(clientId: String, userId: String) = currentStatus[clientId to userId] ?: "AVAILABLE"

    private fun userJson(clientId: String, userId: String, status: String) =
        mapOf("clientId" to clientId, "userId" to userId, "status" to mapOf("status" to status))

    private fun dispositionParam(disposition: String, name: String): String? =
        Regex("""(?:^|;)\s*$name="([^"]*)"""").find(disposition)?.groupValues?.get(1)

    private fun json(code: Int, value: Any): MockResponse = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(mapper.writeValueAsString(value))

    private fun notFound() = MockResponse().setResponseCode(404)
}
