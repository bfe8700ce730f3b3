package pe.melvato.respondeya

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import org.json.JSONObject

/** Cliente HTTP POST JSON chiquito (HttpURLConnection, sin deps). Devuelve (código, cuerpo);
 *  lanza si falla la red. */
object Webhook {

    @Throws(IOException::class)
    fun post(url: String, body: JSONObject, timeoutMs: Int = 10000): Pair<Int, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            instanceFollowRedirects = true
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Codes from 200 to 399 are read from inputStream and all others from errorStream.
            // errorStream can be null, and then the body is an empty string.
            val stream = if (code in 200..399) conn.inputStream else conn.errorStream
            val resp = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return Pair(code, resp)
        } finally { conn.disconnect() }
    }

    /**
     * Webhook propio del comerciante: manda el cuerpo y espera su respuesta. Lanza excepción
     * si falla la red o el código no es 2xx. La respuesta puede ser JSON {"reply":...} o
     * {"respuesta":...}, o texto plano; se recorta a 4000 caracteres. Vacía devuelve null.
     */
    @Throws(IOException::class)
    fun ask(url: String, body: JSONObject): String? {
        val (code, resp) = post(url, body)
        // A non-2xx code throws IllegalStateException, not IOException, so handlers that catch
        // only IOException will not catch it.
        if (code !in 200..299) throw IllegalStateException("respondió $code")
        val t = resp.trim()
        if (t.isEmpty()) return null
        if (t.startsWith("{")) {
            // Text that starts with "{" but fails to parse is returned as plain text, cut to 4000
            // characters.
            val j = runCatching { JSONObject(t) }.getOrNull() ?: return t.take(4000)
            // "reply" takes priority over "respuesta". If both are missing or blank, the result is
            // null.
            return j.optString("reply", j.optString("respuesta", "")).ifBlank { null }?.take(4000)
        }
        return t.take(4000)
    }

}
