// Stand-in for the replay ingestion and config servers, which can't be reached here. It takes
// uploads as the library sends them (POST, bearer key, per-batch values in the query, JSON body),
// keeps what it accepts per device and session and serves it back on a GET; it answers config
// requests with the content of a JSON file handed to it.
package stub.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Listens on loopback [port] (0 takes a free one; see [port] after [start]).
 *
 * - POST [UPLOAD_PATH]?device_id&session_id&seq_number&mobile_translation: 401 without
 *   `Authorization: Bearer <key>`, 400 without those values or unless the body is
 *   {"version":2,"events":[strings]}; else the batch is kept and the answer is 200.
 * - GET [UPLOAD_PATH]?device_id&session_id: the batches kept for them, in arrival order, as a JSON
 *   array of {"headers":{lower-case name: value},"values":{..},"events":[..]}.
 * - GET [CONFIG_PATH]: 401 without a bearer key; [configFile]'s content, read anew each time, or 404
 *   when there is none.
 */
class IngestionServer(
    port: Int,
    private val configFile: File?,
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val gson = Gson()
    private val batches = mutableMapOf<String, MutableList<JsonObject>>()

    val port: Int
        get() = server.address.port

    init {
        server.createContext(UPLOAD_PATH) { exchange -> answer(exchange) { upload(exchange) } }
        server.createContext(CONFIG_PATH) { exchange -> answer(exchange) { config(exchange) } }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun answer(
        exchange: HttpExchange,
        handle: () -> Pair<Int, String>,
    ) {
        val (code, body) = runCatching(handle).getOrElse { 500 to "" }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) {
            exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }

    private fun upload(exchange: HttpExchange): Pair<Int, String> {
        val values = query(exchange)
        val key = "${values["device_id"]}/${values["session_id"]}"
        if (exchange.requestMethod == "GET") {
            return 200 to gson.toJson(synchronized(batches) { batches[key].orEmpty().toList() })
        }
        if (exchange.requestMethod != "POST") {
            return 405 to ""
        }
        if (!hasBearerKey(exchange)) {
            return 401 to """{"error":"missing bearer key"}"""
        }
        if (UPLOAD_VALUES.any { values[it].isNullOrEmpty() }) {
            return 400 to """{"error":"missing per-batch values"}"""
        }
        val events = events(exchange.requestBody.bufferedReader().use { it.readText() })
            ?: return 400 to """{"error":"body must be {\"version\":2,\"events\":[strings]}"}"""
        val batch =
            JsonObject().apply {
                val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
                add("headers", gson.toJsonTree(headers))
                add("values", gson.toJsonTree(values))
                add("events", events)
            }
        synchronized(batches) { batches.getOrPut(key) { mutableListOf() }.add(batch) }
        return 200 to """{"accepted":${events.size()}}"""
    }

    /**
     * The body's events, or null unless it is {"version":2,"events":[strings]}.
     */
    private fun events(body: String): JsonArray? {
        val json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: return null
        val version = json.get("version")
        val events = json.get("events")
        if (version == null || !version.isJsonPrimitive || version.asJsonPrimitive.asString != "2") return null
        if (events == null || !events.isJsonArray) return null
        val array = events.asJsonArray
        return if (array.all { it.isJsonPrimitive && it.asJsonPrimitive.isString }) array else null
    }

    private fun config(exchange: HttpExchange): Pair<Int, String> {
        if (!hasBearerKey(exchange)) {
            return 401 to """{"error":"missing bearer key"}"""
        }
        val file = configFile?.takeIf { it.isFile } ?: return 404 to ""
        return 200 to file.readText()
    }

    private fun hasBearerKey(exchange: HttpExchange): Boolean {
        val authorization = exchange.requestHeaders.getFirst("Authorization") ?: return false
        return authorization.startsWith("Bearer ") && authorization.removePrefix("Bearer ").isNotBlank()
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty()
            .split('&')
            .filter { it.contains('=') }
            .associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }

    companion object {
        const val UPLOAD_PATH = "/sessions/v2/track"
        const val CONFIG_PATH = "/config"
        val UPLOAD_VALUES = listOf("device_id", "session_id", "seq_number", "mobile_translation")
    }
}

/**
 * `<port> [configFile]`: serves until the process is stopped.
 */
fun main(args: Array<String>) {
    val server = IngestionServer(args[0].toInt(), args.getOrNull(1)?.let { File(it) })
    server.start()
    println("Ingestion stand-in on http://127.0.0.1:${server.port}${IngestionServer.UPLOAD_PATH}, config on ${IngestionServer.CONFIG_PATH}")
}
