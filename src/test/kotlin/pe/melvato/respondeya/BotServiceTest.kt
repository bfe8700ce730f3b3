/*
 * Drives BotService.onNotificationPosted with notifications built by Harness and checks each reply
 * path by what the bot leaves behind. That means the texts sent through the "Responder" action,
 * the status column of BotEngine's log, posted system notices, and stored contacts and reminders.
 * Every test first calls Harness.paid, because sync turns the bot off without a paid plan. Replies
 * are scheduled on the main looper, so tests advance Robolectric's clock with idle, or poll with
 * Harness.await, before asserting.
 */
package pe.melvato.respondeya

import android.app.NotificationManager
import android.service.notification.NotificationListenerService
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pe.melvato.respondeya.Harness.app
import pe.melvato.respondeya.Harness.idle
import pe.melvato.respondeya.Harness.notification
import pe.melvato.respondeya.Harness.replies
import pe.melvato.respondeya.Harness.statuses
import pe.melvato.respondeya.stubs.PanelStub

/** Trabajos de respuesta de BotService: una prueba corta por trabajo. */
@RunWith(RobolectricTestRunner::class)
class BotServiceTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own PanelStub, which tearDown
     * closes.
     */
    private val panel = PanelStub()
    private lateinit var bot: BotService

    /**
     * Clearing the shared SenderService.instance keeps a sender connected by another test class
     * from taking part here.
     */
    @Before fun setUp() { SenderService.instance = null; bot = Harness.service() }
    @After fun tearDown() = panel.close()

    @Test fun ruleReplyGoesOutWithLogTagAndFollowUp() {
        // The reply's name placeholder becomes the first word of the chat title, the tag goes on
        // the contact, and the follow-up is stored as a reminder 60 minutes out.
        Harness.paid(panel, """{"enabled":true,"rules":[{"name":"precios","keywords":"precio",
            "reply":"Hola {nombre}, el menú cuesta S/ 15","addTag":"interesado",
            "followUp":{"minutes":60,"text":"¿Te animas, {nombre}?"}}]}""")
        bot.onNotificationPosted(notification("Hola, ¿qué precio tiene el menú?" to false))
        // idle moves Robolectric's main-looper clock, not real time, so ten seconds covers the
        // bot's reply delay at once.
        idle(10)
        assertEquals(listOf("Hola Ana, el menú cuesta S/ 15"), replies())
        assertTrue(statuses().toString(), statuses().contains("regla precios"))
        val contact = BotEngine.dirtyContacts(app).getJSONObject(0)
        assertEquals("interesado", contact.getJSONArray("tags").getString(0))
        val r = BotEngine.reminders(app).getJSONObject(0)
        assertEquals(Harness.JID, r.getString("contact"))
        assertTrue(statuses().any { it.startsWith("recordatorio programado") })
    }

    @Test fun merchantWebhookReplyGoesAfterTheRuleReply() {
        // Port 0 lets the OS choose a free port, which is read back from server.address below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var asked = ""
        var logged = JSONObject()
        // Records the body the log webhook receives and answers 200 with no body (length -1).
        server.createContext("/registro") { ex ->
            logged = JSONObject(String(ex.requestBody.readBytes())); ex.sendResponseHeaders(200, -1); ex.close()
        }
        // Records the customer message the rule forwards and answers with a JSON reply, which must
        // go out as a second message after the rule's own reply.
        server.createContext("/pedido") { ex ->
            asked = JSONObject(String(ex.requestBody.readBytes())).getString("message")
            val b = """{"reply":"Tu pedido #12 sale en 20 min"}""".toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            Harness.paid(panel, """{"enabled":true,"logWebhook":"$url/registro","rules":[{"name":"pedido","keywords":"pedido",
                "reply":"Reviso tu pedido","webhook":"$url/pedido","notify":true}]}""")
            bot.onNotificationPosted(notification("¿Y mi pedido?" to false))
            // The webhooks are called off the main thread, so await polls in real time until both
            // replies went out and the log webhook received its "estado" field.
            Harness.await { replies().size == 2 && logged.has("estado") }
            assertEquals("regla pedido", logged.getString("estado"))
            assertTrue(Harness.notices().contains("RespondeYa · pedido"))
            assertEquals("¿Y mi pedido?", asked)
            assertEquals(listOf("Reviso tu pedido", "Tu pedido #12 sale en 20 min"), replies())
        } finally { server.stop(0) }
    }

    @Test fun closedHoursReplyGoesOnceThenIsLogged() {
        // The opening days hold only tomorrow's weekday in that zone, so today is always closed;
        // DayOfWeek.plus wraps, so a Sunday gives Monday, value 1.
        val tomorrow = java.time.LocalDate.now(java.time.ZoneId.of("America/Lima")).dayOfWeek.plus(1).value
        Harness.paid(panel, """{"enabled":true,"schedule":{"days":[$tomorrow]},"closedEnabled":true,
            "closedReply":"Hola {nombre}, abrimos mañana a las 9"}""")
        bot.onNotificationPosted(notification("¿Atienden hoy?" to false))
        idle(10)
        // A second message in the same chat gets no second closed-hours reply and is only logged.
        bot.onNotificationPosted(notification("¿Hola?" to false))
        idle(10)
        assertEquals(listOf("Hola Ana, abrimos mañana a las 9"), replies())
        assertEquals("fuera de horario", statuses().last())
    }

    @Test fun generalReplyOnceThenUnansweredNotice() {
        Harness.paid(panel, """{"enabled":true,"defaultEnabled":true,"defaultReply":"Gracias {nombre}, ya te respondo"}""")
        bot.onNotificationPosted(notification("Quisiera hacer una consulta" to false))
        idle(10)
        // The general reply is not repeated for this chat; the message is logged as "sin
        // respuesta" and a notice with that title is posted.
        bot.onNotificationPosted(notification("¿Tienen delivery a Surco?" to false))
        idle(10)
        assertEquals(listOf("Gracias Ana, ya te respondo"), replies())
        assertEquals(listOf("respuesta general", "sin respuesta"), statuses())
        assertTrue(Harness.notices().contains("RespondeYa · sin respuesta"))
    }

    @Test fun ownerCommandsChangeAndSaveTheConfig() {
        Harness.paid(panel, """{"enabled":true}""")
        val t = System.currentTimeMillis()
        // Each notification ends with an owner message carrying a command. Commands take effect
        // without idling, and each notification's time is a second later than the previous one.
        bot.onNotificationPosted(notification("Hola" to false, "!off" to true, time = t))
        // !off puts the chat title into ignoreContacts and sets the dirty flag, so the change goes
        // up on the next sync; !on empties it again.
        assertEquals("Ana Pérez", BotEngine.config(app).getString("ignoreContacts"))
        assertTrue(BotEngine.prefs(app).getBoolean("dirty", false))
        bot.onNotificationPosted(notification("Hola" to false, "!on" to true, time = t + 1000))
        assertEquals("", BotEngine.config(app).getString("ignoreContacts"))
        // The command is matched ignoring case and extra spaces: "!Bot  OFF" is logged as "!bot
        // off" and turns the whole bot off.
        bot.onNotificationPosted(notification("Hola" to false, "!Bot  OFF" to true, time = t + 2000))
        assertFalse(BotEngine.config(app).getBoolean("enabled"))
        assertEquals(listOf("orden del dueño: !off", "orden del dueño: !on", "orden del dueño: !bot off"), statuses())
        // Every command also posts a notice titled just "RespondeYa", three in all.
        assertEquals(3, Harness.notices().count { it == "RespondeYa" })
    }

    @Test fun optOutClearsRemindersAndTellsThePanel() {
        Harness.paid(panel, """{"enabled":true}""")
        // A reminder is stored first so the test can see the opt-out message remove it.
        BotEngine.scheduleFollowUp(app, "com.whatsapp", Harness.JID, "Ana Pérez",
            JSONObject("""{"name":"promo","followUp":{"text":"¿Te animas?"}}"""), System.currentTimeMillis())
        bot.onNotificationPosted(notification("No me escribas" to false))
        // The opt-out reaches the panel off the main thread; the panel records the jid's number
        // part, without the "@" domain.
        Harness.await { panel.account(Harness.EMAIL).optouts.isNotEmpty() }
        assertEquals(listOf("51987654321"), panel.account(Harness.EMAIL).optouts)
        assertEquals(0, BotEngine.reminders(app).length())
        assertEquals("baja: no recibirá más recordatorios", statuses().first())
    }

    @Test fun ownerAnsweringByHandPausesTheChat() {
        Harness.paid(panel, """{"enabled":true,"defaultEnabled":true,"defaultReply":"Ya te respondo"}""")
        val t = System.currentTimeMillis()
        // In the first notification the owner answered by hand after the customer. In the second
        // the customer writes again after that answer, and the bot holds back its general reply
        // and keeps the chat paused.
        bot.onNotificationPosted(notification("Hola, ¿hay stock?" to false, "Sí, te separo uno" to true, time = t))
        bot.onNotificationPosted(notification("Sí, te separo uno" to true, "Gracias, paso en la tarde" to false, time = t + 1000))
        idle(10)
        assertEquals(emptyList<String>(), replies())
        assertEquals(listOf("respondiste tú", "lo atiendes tú (bot en pausa)"), statuses())
    }

    @Test fun openingTheChatOrTappingCancelStopsThePendingReply() {
        // Equal minDelay and maxDelay make the pending reply wait exactly 5 s, which shows in the
        // notice title; pauseMinutes sets how long an opened chat stays paused.
        Harness.paid(panel, """{"enabled":true,"cancelNotify":true,"minDelay":5,"maxDelay":5,"pauseMinutes":30,
            "rules":[{"name":"hola","keywords":"buenas tardes","reply":"¡Hola! ¿En qué te ayudo?"}]}""")
        val opened = notification("Buenas tardes" to false)
        bot.onNotificationPosted(opened)
        Thread.sleep(1_600) // abrir el chat cuenta solo si no llegó otro mensaje en 1,5 s (reloj real)
        // REASON_CLICK tells the listener the owner opened this chat from its notification, more
        // than 1.5 s after the message.
        bot.onNotificationRemoved(opened, null, NotificationListenerService.REASON_CLICK)
        // A different jid is a separate chat, so it gets its own pending reply and its own cancel
        // notice.
        bot.onNotificationPosted(notification("Buenas tardes" to false, title = "Luis", jid = "51900000001@s.whatsapp.net"))
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .first { it.extras.getCharSequence("android.title").toString() == "Respondiendo a Luis en 5 s" }
        // The first action of the "Respondiendo a" notice cancels that pending reply when its
        // PendingIntent is sent.
        notice.actions[0].actionIntent.send()
        idle(10)
        assertEquals(emptyList<String>(), replies())
        assertEquals(listOf("cancelado por ti desde la notificación",
            "no respondido: abriste el chat antes (bot pausado ahí 30 min)"), statuses())
    }
}
