package pe.melvato.respondeya

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pe.melvato.respondeya.Harness.app
import pe.melvato.respondeya.Harness.idle
import pe.melvato.respondeya.Harness.notification
import pe.melvato.respondeya.Harness.replies
import pe.melvato.respondeya.Harness.statuses
import pe.melvato.respondeya.stubs.PanelStub

/** Trabajos de respuesta de BotService: una prueba corta por trabajo. */
@RunWith(RobolectricTestRunner::class)
class BotServiceTest {
    private val panel = PanelStub()
    private lateinit var bot: BotService

    @Before fun setUp() { bot = Harness.service() }
    @After fun tearDown() = panel.close()

    @Test fun ruleReplyGoesOutWithLogTagAndFollowUp() {
        Harness.paid(panel, """{"enabled":true,"rules":[{"name":"precios","keywords":"precio",
            "reply":"Hola {nombre}, el menú cuesta S/ 15","addTag":"interesado",
            "followUp":{"minutes":60,"text":"¿Te animas, {nombre}?"}}]}""")
        bot.onNotificationPosted(notification("Hola, ¿qué precio tiene el menú?" to false))
        idle(10)
        assertEquals(listOf("Hola Ana, el menú cuesta S/ 15"), replies())
        assertTrue(statuses().toString(), statuses().contains("regla precios"))
        val contact = BotEngine.dirtyContacts(app).getJSONObject(0)
        assertEquals("interesado", contact.getJSONArray("tags").getString(0))
        val r = BotEngine.reminders(app).getJSONObject(0)
        assertEquals(Harness.JID, r.getString("contact"))
        assertTrue(statuses().any { it.startsWith("recordatorio programado") })
    }
}
