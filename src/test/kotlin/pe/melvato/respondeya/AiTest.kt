/*
 * Robolectric tests for AI replies. The AI tests point AiClient at a local HTTP server through the
 * anthropic.baseUrl system property. The first three set up PanelStub with Harness.paid, feed
 * BotService notifications from Harness, and check the logged replies and statuses. The last four
 * call AiClient.reply directly and inspect the request captured by AiStub or the text returned.
 */
package pe.melvato.respondeya

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pe.melvato.respondeya.AiClient.Turn
import pe.melvato.respondeya.Harness.notification
import pe.melvato.respondeya.Harness.replies
import pe.melvato.respondeya.Harness.statuses
import pe.melvato.respondeya.stubs.AiStub
import pe.melvato.respondeya.stubs.PanelStub

/** Respuestas con IA (contra el stand-in del modelo) y las ramas de AiClient. */
@RunWith(RobolectricTestRunner::class)
class AiTest {
    /**
     * Both servers are created per test instance and closed in tearDown.
     */
    private val ai = AiStub()
    private val panel = PanelStub()
    private lateinit var bot: BotService

    // Cada prueba usa su propia clave: AiClient guarda un cliente por clave.
    private fun config(key: String) = """{"enabled":true,"aiEnabled":true,"aiKey":"$key",
        "businessInfo":"Horario de atención: lunes a sábado de 9 a 18\nDelivery gratis en Surco y Miraflores",
        "defaultEnabled":true,"defaultReply":"Gracias, ya te respondo"}"""

    /**
     * The property is set before the service is built, so the test's AI calls go to ai.url.
     */
    @Before fun setUp() { System.setProperty("anthropic.baseUrl", ai.url); bot = Harness.service() }
    /**
     * Clearing the property keeps the local URL from leaking into later tests.
     */
    @After fun tearDown() { System.clearProperty("anthropic.baseUrl"); ai.close(); panel.close() }

    @Test fun aiAnswersWithTheBusinessInfo() {
        Harness.paid(panel, config("clave-1"))
        bot.onNotificationPosted(notification("¿Cuál es su horario de atención?" to false))
        // Polls until a reply is logged before asserting.
        Harness.await { replies().isNotEmpty() }
        assertEquals(listOf("Horario de atención: lunes a sábado de 9 a 18"), replies())
        assertEquals(listOf("IA"), statuses())
        // The captured request's system prompt must carry the config's businessInfo.
        assertTrue(ai.lastRequest!!.getString("system").contains("Delivery gratis en Surco"))
    }

    @Test fun handoffPausesTheChat() {
        Harness.paid(panel, config("clave-2"))
        val t = System.currentTimeMillis()
        bot.onNotificationPosted(notification("Quiero hablar con una persona" to false, time = t))
        Harness.await { replies().isNotEmpty() }
        // The same first message comes back with a new line one second later; after the handoff,
        // only the first reply may exist and the second status says the chat is paused.
        bot.onNotificationPosted(notification("Quiero hablar con una persona" to false, "¿Hola?" to false, time = t + 1000))
        assertEquals(listOf("Un momento, el encargado te responde en breve."), replies())
        assertEquals(listOf("IA → pasa al encargado", "lo atiendes tú (bot en pausa)"), statuses())
    }

    @Test fun unreachableModelFallsBackToTheGeneralReply() {
        // Port 1 on loopback refuses connections, so the AI call fails; this overrides setUp's
        // value for this test only.
        System.setProperty("anthropic.baseUrl", "http://127.0.0.1:1")
        Harness.paid(panel, config("clave-3"))
        bot.onNotificationPosted(notification("¿Cuál es su horario?" to false))
        Harness.await { replies().isNotEmpty() }
        assertEquals(listOf("Gracias, ya te respondo"), replies())
        assertTrue(statuses().first().startsWith("error de IA"))
        // The enabled defaultReply is the fallback, logged after the AI error.
        assertEquals("respuesta general", statuses().last())
    }

    @Test fun clientRejectsMissingKeyAndMissingClientTurn() {
        // A missing aiKey is rejected, and so is a history with only owner turns.
        assertThrows(IllegalArgumentException::class.java) { AiClient.reply(JSONObject(), listOf(Turn(true, "hola"))) }
        assertThrows(IllegalArgumentException::class.java) {
            AiClient.reply(JSONObject().put("aiKey", "clave-4"), listOf(Turn(false, "Hola, soy el dueño")))
        }
    }

    @Test fun haikuGetsFewerTokensAndNoEffort() {
        // Without aiModel the request has max_tokens 400 and no output_config; with the model
        // named below it has 1024 tokens and effort "low".
        AiClient.reply(JSONObject().put("aiKey", "clave-5"), listOf(Turn(true, "hola")))
        assertEquals(400, ai.lastRequest!!.getInt("max_tokens"))
        assertFalse(ai.lastRequest!!.has("output_config"))
        AiClient.reply(JSONObject().put("aiKey", "clave-5").put("aiModel", "claude-sonnet-4-5"), listOf(Turn(true, "hola")))
        assertEquals(1024, ai.lastRequest!!.getInt("max_tokens"))
        assertEquals("low", ai.lastRequest!!.getJSONObject("output_config").getString("effort"))
    }

    @Test fun ownerTurnsBeforeTheFirstClientTurnAreDropped() {
        AiClient.reply(JSONObject().put("aiKey", "clave-6"),
            listOf(Turn(false, "Buenas, ¿en qué te ayudo?"), Turn(true, "¿Hacen delivery?"), Turn(false, "Sí"), Turn(true, "¿A Surco?")))
        // The leading owner turn is dropped, leaving user, assistant, user from the remaining
        // three turns.
        val roles = ai.lastRequest!!.getJSONArray("messages").let { m -> (0 until m.length()).map { m.getJSONObject(it).getString("role") } }
        assertEquals(listOf("user", "assistant", "user"), roles)
    }

    @Test fun refusalBecomesTheFixedHandoff() {
        // Port 0 binds any free port; the handler answers every request with empty content and
        // stop_reason "refusal".
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/messages") { ex ->
            val b = """{"id":"m","type":"message","role":"assistant","model":"claude-haiku-4-5","content":[],
                "stop_reason":"refusal","stop_sequence":null,"usage":{"input_tokens":1,"output_tokens":0}}""".toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        server.start()
        try {
            System.setProperty("anthropic.baseUrl", "http://127.0.0.1:${server.address.port}")
            val text = AiClient.reply(JSONObject().put("aiKey", "clave-7"), listOf(Turn(true, "hola")))
            // A refusal is turned into this fixed text, marked with the [HUMANO] prefix.
            assertEquals("[HUMANO] Un momento por favor, el encargado te responde en breve 🙏", text)
        } finally { server.stop(0) }
    }
}
