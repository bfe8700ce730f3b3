/*
 * Robolectric tests for BotEngine's rule choice, schedule check, once-a-day general reply, step
 * handling, follow-up scheduling and canon. The decide helper saves the config as raw JSON and
 * calls decide for contact "c1" at the current time. State recorded by earlier calls in the same
 * test, such as defaultSent, carries over to later ones.
 */
package pe.melvato.respondeya

import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pe.melvato.respondeya.Harness.app

/** Las reglas sobre las que decide el bot. */
@RunWith(RobolectricTestRunner::class)
class BotEngineTest {
    /**
     * Chat and sender are both "Ana Pérez", so {nombre} fills as "Ana"; charging, dnd and carMode
     * are always false.
     */
    private fun env(group: Boolean = false, locked: Boolean = false, silent: Boolean = false) =
        BotEngine.Env(group, "Ana Pérez", "Ana Pérez", locked, false, silent, false, false)

    private fun decide(config: String, text: String, env: BotEngine.Env = env(), record: Boolean = true): BotEngine.Decision {
        BotEngine.saveConfigRaw(app, config)
        return BotEngine.decide(app, "c1", env, text, System.currentTimeMillis(), record)
    }

    @Test fun keywordsMatchTheNormalizedText() {
        val cfg = """{"rules":[{"name":"precio","keywords":"precio, cuánto","reply":"S/ 15"}]}"""
        // "¿CUANTO cuesta?" normalizes to "cuanto cuesta", which contains the normalized keyword
        // "cuanto".
        assertEquals("S/ 15", decide(cfg, "¿CUANTO cuesta?").reply)
        assertNull(decide(cfg, "hola").rule)
        // A disabled rule is skipped even though its keyword matches.
        assertNull(decide("""{"rules":[{"keywords":"precio","reply":"x","enabled":false}]}""", "precio").rule)
    }

    @Test fun groupRulesAnswerOnlyInGroups() {
        val cfg = """{"rules":[{"name":"grupo","groups":true,"reply":"G"},{"name":"chat","reply":"C"}]}"""
        // The group rule is listed first but matches only group chats; the second rule has groups
        // false, so it matches only private chats.
        assertEquals("G", decide(cfg, "hola", env(group = true)).reply)
        assertEquals("C", decide(cfg, "hola").reply)
        assertTrue(BotEngine.anyGroupRule(JSONObject(cfg)))
    }

    @Test fun whenNeedsEveryDeviceStateItNames() {
        val cfg = """{"rules":[{"name":"ocupado","when":["locked","silent"],"reply":"Estoy ocupado"}]}"""
        assertEquals("Estoy ocupado", decide(cfg, "hola", env(locked = true, silent = true)).reply)
        // locked alone fails because "when" also names silent.
        assertNull(decide(cfg, "hola", env(locked = true)).rule)
    }

    @Test fun scheduleUsesLimaDaysAndHours() {
        val now = ZonedDateTime.now(ZoneId.of("America/Lima"))
        // Lima time shifted by h hours, cut to HH:mm and quoted for the JSON.
        fun at(h: Long) = "\"" + now.plusHours(h).toLocalTime().toString().take(5) + "\""
        fun open(s: String) = BotEngine.inSchedule(JSONObject("""{"schedule":$s}"""))
        assertTrue(BotEngine.inSchedule(JSONObject()))
        // A window from an hour ago to an hour ahead on today's weekday is open; near midnight it
        // wraps, and the wrap branch still holds.
        assertTrue(open("""{"days":[${now.dayOfWeek.value}],"from":${at(-1)},"to":${at(1)}}"""))
        assertFalse(open("""{"days":[${now.dayOfWeek.plus(1).value}]}"""))
        // A window starting an hour from now is closed, with or without a wrap.
        assertFalse(open("""{"from":${at(1)},"to":${at(2)}}"""))
    }

    @Test fun generalReplyReachesAContactOncePerDay() {
        val cfg = """{"defaultEnabled":true,"defaultReply":"Hola {nombre}"}"""
        // record = false returns the reply without noting it, so the next call still gets it. That
        // call records it, so the third gets none.
        assertEquals("Hola Ana", decide(cfg, "x", record = false).reply)
        assertEquals("Hola Ana", decide(cfg, "x").reply)
        assertNull(decide(cfg, "x").reply)
        // With AI on and a key, decide asks for AI instead.
        assertTrue(decide("""{"aiEnabled":true,"aiKey":"k"}""", "x").needsAi)
    }

    @Test fun textStepsJoinTheReplyAndMediaStepsFollowIt() {
        val text = decide("""{"rules":[{"reply":"A","steps":[{"type":"texto","text":"B"}]}]}""", "x")
        // Text steps without a wait join the rule reply into one text.
        assertEquals("A\n---\nB", text.reply)
        // The image and the wait make a sequence: the reply moves to before, and the image step
        // comes first.
        val media = decide("""{"rules":[{"reply":"A","image":"/f.jpg","steps":[{"type":"texto","text":"B","wait":3}]}]}""", "x")
        assertEquals("A", media.before)
        assertEquals(listOf("imagen", "texto"), media.steps!!.map { it.type })
    }

    @Test fun followUpIsScheduledOncePerRuleAndContact() {
        val rule = JSONObject("""{"name":"promo","followUp":{"minutes":30,"text":"¿Y?"}}""")
        // With now = 0, dueAt is exactly 30 minutes, 1,800,000 ms. The second call is refused
        // because a reminder for promo and c1 already exists.
        assertTrue(BotEngine.scheduleFollowUp(app, "com.whatsapp", "c1", "Ana", rule, 0L))
        assertFalse(BotEngine.scheduleFollowUp(app, "com.whatsapp", "c1", "Ana", rule, 0L))
        assertEquals(30 * 60_000L, BotEngine.reminders(app).getJSONObject(0).getLong("dueAt"))
    }

    @Test fun canonIgnoresKeyOrder() {
        assertEquals(BotEngine.canon(JSONObject("""{"a":1,"b":[{"x":1,"y":"z"}]}""")),
            BotEngine.canon(JSONObject("""{"b":[{"y":"z","x":1}],"a":1}""")))
        // A number and a string with the same digits produce different canon text.
        assertFalse(BotEngine.canon(JSONObject("""{"a":1}""")) == BotEngine.canon(JSONObject("""{"a":"1"}""")))
    }
}
