package pe.melvato.respondeya

import com.anthropic.client.AnthropicClient
import com.anthropic.client.okhttp.AnthropicOkHttpClient
import com.anthropic.core.JsonValue
import com.anthropic.models.messages.MessageCreateParams
import com.anthropic.models.messages.OutputConfig
import java.time.Duration
import org.json.JSONObject

/**
 * Responde un chat de WhatsApp usando la info del negocio como ÚNICA fuente de verdad.
 * Usa Haiku por defecto. Si hay que derivar al encargado la respuesta empieza con
 * "[HUMANO]". La clave de IA sale de la configuración.
 */
object AiClient {

    /**
     * fromClient true is sent as a user message and false as an assistant message, so the turn
     * order sets the roles the model sees.
     */
    data class Turn(val fromClient: Boolean, val text: String)

    const val HUMAN_TAG = "[HUMANO]"

    // El cliente del SDK se reutiliza; se reconstruye solo si cambia la clave.
    private var cached: Pair<String, AnthropicClient>? = null

    /**
     * Synchronized so that concurrent calls with the same key share one client. A different key
     * replaces the cached client.
     */
    @Synchronized
    private fun client(key: String): AnthropicClient {
        cached?.let { if (it.first == key) return it.second }
        return AnthropicOkHttpClient.builder()
            .fromEnv()
            .apiKey(key)
            .timeout(Duration.ofSeconds(60))
            .maxRetries(1)
            .build()
            .also { cached = key to it }
    }

    private fun systemPrompt(info: String): String = """
Eres el asistente de WhatsApp de un negocio y respondes a sus clientes en nombre del dueño.

Esta es la información del negocio. Es tu única fuente de verdad:
<negocio>
$info
</negocio>

Cómo responder:
- En español, con tono peruano cercano y amable, como lo haría el dueño.
- Corto: 1 a 4 líneas. Es WhatsApp. Usa *negrita* solo para precios o datos clave. Sin títulos ni tablas.
- Usa solo datos de la información del negocio. Nunca inventes precios, productos, stock, horarios, promociones ni datos de pago.
- Si el cliente pide algo que no está en la información, quiere hablar con una persona, hace un reclamo, dice que ya pagó o envía un comprobante: responde con una frase breve indicando que el encargado le responderá en breve, y empieza tu respuesta exactamente con $HUMAN_TAG
- Si no queda claro qué quiere el cliente, hazle una sola pregunta corta.
- Si te preguntan directamente si eres un bot o una IA, di con honestidad que eres el asistente automático del negocio.
""".trim()

    /**
     * Genera la respuesta. Lanza excepción si no hay clave, no hay mensaje del cliente
     * o falla la red/API.
     * [instruction] es una indicación adicional del dueño para esta consulta.
     */
    fun reply(cfg: JSONObject, history: List<Turn>, instruction: String? = null): String {
        // optString gives an empty string for a missing field, so a missing key fails the check
        // below just like a blank one.
        val key = cfg.optString("aiKey").trim()
        require(key.isNotEmpty()) { "Falta la clave de IA" }
        // A missing or blank aiModel falls back to the default model name.
        val model = cfg.optString("aiModel").ifBlank { "claude-haiku-4-5" }

        // Arma un mensaje por turno conservando roles. Solo últimas 6, cada una
        // recortada a 600 caracteres.
        val recent = history.filter { it.text.isNotBlank() }.takeLast(6)
            .map { it.copy(text = it.text.take(600)) }
        // La conversación debe arrancar por un turno del cliente: se descartan los turnos
        // previos al primer mensaje del cliente.
        val trimmed = recent.dropWhile { !it.fromClient }
        // Blank turns are removed before takeLast, so they never use up one of the six slots.
        // Example: if six turns remain and the first two are owner turns, only four are sent. If
        // there is no client turn at all, this throws.
        require(trimmed.isNotEmpty()) { "Sin mensaje del cliente" }

        // The "haiku" substring test sets both the output cap (400 versus 1024 tokens) and whether
        // the effort setting is sent.
        val params = MessageCreateParams.builder()
            .model(model)
            // Tope de salida más bajo para Haiku.
            .maxTokens(if (model.contains("haiku")) 400L else 1024L)
            .system(
                systemPrompt(cfg.optString("businessInfo")) +
                    if (!instruction.isNullOrBlank())
                        "\n\nPara esta consulta en particular, sigue esta indicaci\u00f3n del due\u00f1o:\n<indicacion>\n$instruction\n</indicacion>"
                    else ""
            )
            .apply { trimmed.forEach { t -> if (t.fromClient) addUserMessage(t.text) else addAssistantMessage(t.text) } }
            .apply {
                // Esfuerzo bajo en los modelos que no son Haiku; en Haiku no se envía.
                if (!model.contains("haiku")) outputConfig(OutputConfig.builder().effort(OutputConfig.Effort.LOW).build())
                // Fallback del lado del servidor (beta) para estos modelos.
                if (model.startsWith("claude-opus-5") || model.startsWith("claude-fable")) {
                    putAdditionalHeader("anthropic-beta", "server-side-fallback-2026-07-01")
                    putAdditionalBodyProperty("fallbacks", JsonValue.from("default"))
                }
            }
            .build()

        // Network and API errors are not caught here and reach the caller.
        val msg = client(key).messages().create(params)
        // Una respuesta negada se deriva al humano con un mensaje fijo.
        if (msg.stopReason().map { it.toString() }.orElse("") == "refusal")
            // The refusal reply starts with HUMAN_TAG, so callers treat it like any other handoff.
            return "$HUMAN_TAG Un momento por favor, el encargado te responde en breve 🙏"
        // Only text blocks are kept, joined by newlines. If there are none, the result is an empty
        // string.
        return msg.content().mapNotNull { it.text().map { t -> t.text() }.orElse(null) }
            .joinToString("\n").trim()
    }
}
