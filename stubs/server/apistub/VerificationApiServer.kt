// STAND-IN: the verification API server, which can't be had here. OkHttp's MockWebServer with a
// Dispatcher, started in-process on localhost by the tests and the example; point
// DiSettings.DEFAULT.apiBaseUrl at start()'s address.
package apistub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

/**
 * Keeps a session per auth token from what the SDK sends (country, document type, uploaded photos,
 * recordings, liveness); the partner of each token is set by whoever starts the server (addToken).
 * Status and analysis are computed from the uploads.
 */
class VerificationApiServer {
    /** analysedType is the document type the analysis finds on the front photo. */
    class Partner(
        val documents: List<String> = listOf("PASSPORT", "ID_CARD"),
        val showDocumentSelection: Boolean = true,
        val liveness: Boolean = false,
        val country: String? = null,
        val countriesBlacklist: List<String> = emptyList(),
        val analysedType: String? = null,
        val recordIdentification: Boolean = false,
        val canUpload: Boolean = true
    )

    class Session(val partner: Partner) {
        @Volatile var country: String? = null
        @Volatile var documentType: String? = null
        @Volatile var deviceType: String? = null
        @Volatile var started = false
        @Volatile var frontUploads = 0
        @Volatile var livenessChecked = false
        val photos: MutableMap<String, ByteArray> = ConcurrentHashMap()
        val recordings: MutableMap<String, Int> = ConcurrentHashMap()
    }

    private val gson = Gson()
    private val server = MockWebServer()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val issuedKeys = ConcurrentHashMap<String, Pair<String, String>>()
    private val hits = ConcurrentHashMap<String, Int>()
    private val secret = SecretKeySpec(UUID.randomUUID().toString().toByteArray(), "HmacSHA256")

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start()
        return server.url("/").toString()
    }

    fun shutdown() = server.shutdown()

    fun addToken(token: String, partner: Partner = Partner()) {
        sessions[token] = Session(partner)
    }

    fun session(token: String): Session = sessions.getValue(token)

    fun hits(path: String) = hits[path] ?: 0

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        hits.merge(path, 1, Int::plus)
        return when {
            path == "/api/document-types" -> json(CATALOGUE)
            path == "/api/photo" -> uploadPhoto(multipart(request))
            path == "/api/recording" -> record(multipart(request))
            path.startsWith("/api/document-analysis/") -> sessions[path.substringAfterLast('/')]?.let(::analysis) ?: unknownToken()
            else -> {
                val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
                val session = sessions[(body["token"] ?: body["authToken"])?.asString] ?: return unknownToken()
                handle(path, body, session)
            }
        }
    }

    private fun handle(path: String, body: JsonObject, s: Session): MockResponse = when (path) {
        "/api/partner-info" -> json(mapOf(
            "smartEnginesMobile" to false, "countriesBlacklist" to s.partner.countriesBlacklist,
            "country" to s.partner.country, "recordIdentification" to s.partner.recordIdentification,
            "isShowDocumentSelection" to s.partner.showDocumentSelection, "zoomLiveliness" to s.partner.liveness,
            "canUpload" to s.partner.canUpload, "documents" to s.partner.documents
        ))
        "/api/countries" -> json(COUNTRIES)
        "/api/document-country" -> json(mapOf("country" to s.country))
        "/api/session/start" -> ok { s.started = true }
        "/api/device-type" -> ok { s.deviceType = body["deviceType"].asString }
        "/api/issuing-country" -> {
            val country = body["issuingCountry"].asString.uppercase()
            if (country !in COUNTRIES || country in s.partner.countriesBlacklist) error(400, "COUNTRY_NOT_SUPPORTED")
            else ok { s.country = country }
        }
        "/api/document-type" -> {
            val type = body["documentType"]?.asString
            if (type !in s.partner.documents) error(400, "DOCUMENT_TYPE_NOT_SUPPORTED") else ok { s.documentType = type }
        }
        "/api/status" -> json(status(s))
        "/api/photo-address" -> {
            val step = body["step"].asString
            val key = "${body["token"].asString}/$step/${UUID.randomUUID()}"
            val policy = Base64.getEncoder().encodeToString(key.toByteArray())
            issuedKeys[key] = body["token"].asString to step
            json(mapOf("fields" to mapOf("key" to key, "AWSAccessKeyId" to ACCESS_KEY_ID, "signature" to sign(policy), "policy" to policy)))
        }
        "/api/liveness" ->
            if (body["faceMap"]?.asString.isNullOrEmpty()) error(400, "FACE_LIVENESS_ERROR") else ok { s.livenessChecked = true }
        "/api/liveness-license" ->
            if (!s.partner.liveness) error(403, "LIVENESS_NOT_ENABLED") else json(mapOf("licenseKey" to sign("licence:" + body["token"].asString)))
        else -> error(404, "NOT_FOUND")
    }

    /** The chosen type, or in the analysis flow the analysed one once the front is uploaded. */
    private fun stepsOf(s: Session): List<String>? =
        CATALOGUE[s.documentType ?: s.partner.analysedType?.takeIf { "FRONT" in s.photos }]

    private fun status(s: Session): Map<String, Any?> {
        val steps = stepsOf(s).orEmpty()
        val finished = steps.isNotEmpty() && steps.all { it in s.photos }
        val retake = steps.filter { !usable(s.photos[it]) }
        fun retake(step: String) = if (step in steps) step !in retake else null
        return mapOf(
            "processingStatus" to if (finished) "FINISHED" else "PROCESSING",
            "identificationStatus" to if (!finished) null else if (retake.isEmpty()) "APPROVED" else "DENIED",
            "retakeSteps" to mapOf("front" to retake("FRONT"), "back" to retake("BACK"), "face" to retake("FACE"))
        )
    }

    private fun analysis(s: Session): MockResponse {
        val type = s.partner.analysedType
        if (type == null || !usable(s.photos["FRONT"])) return json(emptyMap<String, Any>())
        return json(mapOf("frontProcessingId" to "front-${s.frontUploads}", "documentType" to type, "identificationSteps" to CATALOGUE[type]))
    }

    private fun uploadPhoto(parts: Map<String, ByteArray>): MockResponse {
        val key = parts["key"]?.decodeToString()
        val policy = parts["policy"]?.decodeToString()
        val (token, step) = issuedKeys[key] ?: return error(403, "UPLOAD_NOT_AUTHORIZED")
        val signed = policy == Base64.getEncoder().encodeToString(key!!.toByteArray()) &&
            parts["signature"]?.decodeToString() == sign(policy) && parts["AWSAccessKeyId"]?.decodeToString() == ACCESS_KEY_ID
        val photo = parts["file"]
        if (!signed || photo == null) return error(403, "UPLOAD_NOT_AUTHORIZED")
        issuedKeys.remove(key)
        val s = session(token)
        s.photos[step] = photo
        if (step == "FRONT") s.frontUploads++
        return ok {}
    }

    private fun record(parts: Map<String, ByteArray>): MockResponse {
        val s = sessions[parts["token"]?.decodeToString()] ?: return unknownToken()
        val step = parts["step"]?.decodeToString()
        if (!s.partner.recordIdentification || step == null || parts["frame"] == null) return error(403, "RECORDING_NOT_ENABLED")
        s.recordings.merge(step, 1, Int::plus)
        return ok {}
    }

    private fun multipart(request: RecordedRequest): Map<String, ByteArray> {
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val reader = MultipartReader(request.body, boundary)
        val parts = mutableMapOf<String, ByteArray>()
        while (true) {
            val part = reader.nextPart() ?: break
            val name = part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"')
            parts[name] = part.body.readByteArray()
        }
        return parts
    }

    /** A photo is usable when it decodes and is not one flat colour. */
    private fun usable(photo: ByteArray?): Boolean {
        val image = photo?.let { ImageIO.read(ByteArrayInputStream(it)) } ?: return false
        val first = image.getRGB(0, 0)
        return (0 until image.width).any { x -> (0 until image.height).any { y -> image.getRGB(x, y) != first } }
    }

    private fun sign(text: String) =
        Mac.getInstance("HmacSHA256").apply { init(secret) }.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun ok(change: () -> Unit): MockResponse {
        change()
        return json(emptyMap<String, Any>())
    }

    private fun unknownToken() = error(401, "AUTH_TOKEN_NOT_VALID")

    private fun error(code: Int, identifier: String) =
        json(mapOf("identifier" to identifier, "message" to identifier.lowercase().replace('_', ' ')), code)

    private fun json(value: Any, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(value))

    companion object {
        private const val ACCESS_KEY_ID = "STAND-IN-UPLOADS"
        val COUNTRIES = listOf("LT", "LV", "EE", "PL", "DE", "GB")
        val CATALOGUE = mapOf(
            "PASSPORT" to listOf("FRONT", "FACE"),
            "ID_CARD" to listOf("FRONT", "BACK", "FACE"),
            "RESIDENCE_PERMIT" to listOf("FRONT", "BACK", "FACE"),
            "DRIVER_LICENSE" to listOf("FRONT", "BACK", "FACE"),
            "OTHER" to listOf("FRONT", "BACK", "FACE")
        )
    }
}
