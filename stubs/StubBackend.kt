/*
 * Stand-in for the STB backend, which can't be had here: a small HTTP server on this machine at the
 * app's BASE_URL (src/main/assets/config.properties). It computes each answer from backend.json
 * beside it and the request: sign-in and token renewal (tokens it issued itself, no other sessions),
 * the channel list and categories, the live stream of a channel, guides, the adult password's SHA-1,
 * VOD splits, the DRM licence URL, HLS playlists with the clips beside it, and placeholder images.
 * Started in-process by the tests and by the start command.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.security.MessageDigest
import java.util.Collections
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object StubBackend {
    private val gson = Gson()
    private val folder = File("stubs")
    private val data = gson.fromJson(File(folder, "backend.json").readText(), JsonObject::class.java)
    private val user = data.getAsJsonObject("user")
    val baseUrl: String = Properties().apply {
        File("src/main/assets/config.properties").inputStream().use { load(it) }
    }.getProperty("BASE_URL")

    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    private val sessionTokens = ConcurrentHashMap.newKeySet<String>()
    private val streamTokens = ConcurrentHashMap.newKeySet<String>()

    /** Each request received: method, path with query, and User-Agent. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    // The second programme of each guide runs from half a programme before the server started to
    // half a programme after, the first before it (whole minutes)
    private val programmeSeconds = data.get("programmeMinutes").asLong * 60
    private val guideStart = System.currentTimeMillis() / 60000 * 60 - programmeSeconds * 3 / 2
    private const val SEGMENT_SECONDS = 2
    private var server: MockWebServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    try {
                        handle(request)
                    } catch (e: Exception) {
                        MockResponse().setResponseCode(500).setBody(e.toString())
                    }
            }
            start(InetAddress.getByName("127.0.0.1"), URI(baseUrl).port)
        }
    }

    private fun handle(request: RecordedRequest): MockResponse {
        // The app joins its base URL and paths with an extra slash at times ("//live/...")
        val url = ("http://host/" + request.path.orEmpty().trimStart('/')).toHttpUrl()
        val path = url.encodedPath.replace(Regex("/+"), "/").trimStart('/')
        requests.add("${request.method} /$path${url.encodedQuery?.let { "?$it" } ?: ""} UA=${request.headers.values("User-Agent")}")
        val body = request.body.readUtf8()
        val parts = path.split("/")
        return when {
            path == "auth/login" -> json(login(field(body, "user"), field(body, "password")))
            path == "auth/renew" -> renew(field(body, "rtoken"))?.let { json(it) } ?: denied()
            path == "channels" -> json(data.getAsJsonArray("channels"))
            path == "categories" -> json(data.getAsJsonArray("categories"))
            path == "live" -> json(live(field(body, "id").toIntOrNull()))
            parts[0] == "guide" && parts.size == 2 ->
                if (url.queryParameter("token") !in sessionTokens) denied()
                else json(guide(parts[1], url.queryParameter("start")?.toLongOrNull() ?: 0, url.queryParameter("end")?.toLongOrNull() ?: Long.MAX_VALUE))
            path == "parpass" ->
                if (url.queryParameter("rtoken") in refreshTokens) json(mapOf("password" to sha1(user.get("adultPassword").asString)))
                else denied()
            path == "vod" -> json(mapOf("success" to true, "child" to mapOf("splits" to data.getAsJsonArray("vodSplits"))))
            path == "drm/license" -> json(mapOf("license" to baseUrl + data.get("drmLicense").asString))
            (parts[0] == "live" || parts[0] == "radio") && parts.size == 3 -> stream(parts, url.queryParameter("t"))
            parts[0] == "img" -> reply("image/png", image(path))
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** Checks the user's password and issues a refresh token with the session's data. */
    fun login(name: String, password: String): Map<String, Any?> {
        if (name != user.get("name").asString || password != user.get("password").asString) {
            return mapOf("success" to false)
        }
        val rtoken = UUID.randomUUID().toString()
        refreshTokens.add(rtoken)
        return mapOf("success" to true, "rtoken" to rtoken, "data" to renew(rtoken))
    }

    // A new session token for a refresh token this server issued, with its lifetime and expiry
    private fun renew(rtoken: String): Map<String, Any?>? {
        if (rtoken !in refreshTokens) return null
        val token = UUID.randomUUID().toString()
        sessionTokens.add(token)
        val lifetime = user.get("lifetime").asLong
        return mapOf(
            "token" to token,
            "lifetime" to lifetime,
            "expire" to System.currentTimeMillis() + lifetime * 1000,
            "economic" to user.get("economic").asBoolean,
            "parental" to user.get("parental").asString,
            "rating" to user.get("rating").asInt,
        )
    }

    private fun channel(id: Int?): JsonObject? =
        data.getAsJsonArray("channels").map { it.asJsonObject }.firstOrNull { it.get("id").asInt == id }

    // A stream token for the channel and its HLS path; an unknown channel answers success = false
    private fun live(id: Int?): Map<String, Any?> {
        val channel = channel(id)
            ?: return mapOf("success" to false, "child" to mapOf("abr" to false))
        val token = UUID.randomUUID().toString()
        streamTokens.add(token)
        return mapOf(
            "success" to true,
            "child" to mapOf("abr" to false, "abrHls" to null, "hls" to channel.get("hls").asString, "token" to token),
        )
    }

    // The guide's programmes that overlap [start, end] (seconds since the epoch)
    private fun guide(id: String, start: Long, end: Long): List<Map<String, Any>> {
        val names = data.getAsJsonObject("guides").getAsJsonArray(id) ?: return emptyList()
        return names.mapIndexed { index, name ->
            val from = guideStart + index * programmeSeconds
            mapOf("start" to from, "end" to from + programmeSeconds, "name" to name.asString)
        }.filter { (it["end"] as Long) > start && (it["start"] as Long) < end }
    }

    // A live media playlist of the last three segments, or a segment; only with a stream token
    private fun stream(parts: List<String>, token: String?): MockResponse {
        if (token !in streamTokens) return denied()
        val clip = File(folder, if (parts[0] == "radio") "audio.ts" else "clip.ts")
        if (parts[2] != "index.m3u8") return reply("video/mp2t", clip.readBytes())
        val sequence = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS
        val playlist = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_SECONDS\n")
            .append("#EXT-X-MEDIA-SEQUENCE:${sequence - 2}\n")
        for (n in sequence - 2..sequence) playlist.append("#EXTINF:$SEGMENT_SECONDS.0,\n$n.ts?t=$token\n")
        return reply("application/vnd.apple.mpegurl", playlist.toString().toByteArray())
    }

    // A solid square whose colour follows the path, so that each logo and poster differs
    private fun image(path: String): ByteArray {
        val picture = BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply {
            color = Color(Color.HSBtoRGB((path.hashCode() and 0xff) / 255f, 0.6f, 0.8f))
            fillRect(0, 0, 200, 200)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
    }

    private fun sha1(text: String) =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun field(body: String, name: String): String =
        runCatching { gson.fromJson(body, JsonObject::class.java).get(name).asString }.getOrDefault("")

    private fun json(body: Any?) = reply("application/json", gson.toJson(body).toByteArray())

    private fun denied() = MockResponse().setResponseCode(401)

    private fun reply(type: String, bytes: ByteArray) =
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
}
