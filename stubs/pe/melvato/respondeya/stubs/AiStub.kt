/*
 * Answers POST /v1/messages on a free localhost port with the business-info line sharing most
 * words with the last user message, or a [HUMANO] handoff, and keeps the last request for tests.
 */
package pe.melvato.respondeya.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN de la API de mensajes del modelo de IA (no es un modelo): POST /v1/messages en un
 * puerto libre de localhost. Responde con la línea de la información del negocio (entre
 * <negocio> y </negocio> del prompt de sistema) que comparte más palabras con el último mensaje
 * del cliente; si ninguna comparte una palabra, deriva al encargado con "[HUMANO]". Guarda la
 * última petición para que las pruebas lean lo que envió AiClient.
 */
class AiStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Volatile var lastRequest: JSONObject? = null

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        // Any method is served and all headers are ignored, so unlike the real messages API a
        // missing API key never gives 401, and usage always reports zero tokens.
        server.createContext("/v1/messages") { ex ->
            val req = JSONObject(String(ex.requestBody.readBytes(), Charsets.UTF_8))
            lastRequest = req
            val body = JSONObject().put("id", "msg_stub").put("type", "message").put("role", "assistant")
                .put("model", req.optString("model"))
                .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", answer(req))))
                .put("stop_reason", "end_turn").put("stop_sequence", JSONObject.NULL)
                .put("usage", JSONObject().put("input_tokens", 0).put("output_tokens", 0))
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun words(text: String) = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "").split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 3 }.toSet()

    private fun text(content: Any?): String = when (content) {
        is JSONArray -> (0 until content.length()).joinToString(" ") { content.getJSONObject(it).optString("text") }
        else -> content?.toString() ?: ""
    }

    private fun answer(req: JSONObject): String {
        val system = text(req.opt("system"))
        val info = system.substringAfter("<negocio>", "").substringBefore("</negocio>")
        val messages = req.getJSONArray("messages")
        val last = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }
            .firstOrNull { it.optString("role") == "user" }?.let { text(it.opt("content")) } ?: ""
        val asked = words(last)
        val best = info.lines().map { it.trim() }.filter { it.isNotEmpty() }
            .map { it to words(it).count { w -> w in asked } }
            .filter { it.second > 0 }.maxByOrNull { it.second }
        return best?.first ?: "[HUMANO] Un momento, el encargado te responde en breve."
    }
}
