/*
 * Keeps the bot's rules and all its persisted data in one private preferences file. The data is
 * stored as JSON text under the keys "config", "log", "contacts", "state" and "reminders". Every
 * read parses the stored string again and every write serializes the whole value back, so each
 * edit is a read–modify–write cycle guarded by the object's monitor through @Synchronized. decide
 * handles an incoming message: it loads the config, normalizes the text and picks the first
 * enabled rule that matches the Env; failing that, it falls back to AI or the once-a-day general
 * reply. Day-based counters and schedules use Lima time.
 */
package pe.melvato.respondeya

import android.content.Context
import android.content.SharedPreferences
import java.text.Normalizer
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Motor de reglas y almacenamiento del bot: configuración, registro de respuestas, contactos,
 * recordatorios y contadores diarios, todo en un solo archivo de preferencias.
 */
object BotEngine {
    /**
     * Fixed zone for the day boundary of the counters, for the schedule check and for limaHour,
     * whatever the device's own zone is.
     */
    private val LIMA = ZoneId.of("America/Lima")
    // Tope del registro y de contactos guardados.
    private const val MAX_LOG = 300
    /**
     * Once the contacts map grows past this, editContact drops the surplus in the same write.
     */
    private const val MAX_CONTACTS = 2000

    val MEDIA_MIME = mapOf(
        "imagen" to "image/jpeg", "audio" to "audio/mpeg",
        "video" to "video/mp4", "documento" to "application/pdf"
    )

    /** Estado del dispositivo y del chat con el que se evalúan las reglas. */
    data class Env(
        val isGroup: Boolean, val chat: String, val sender: String, val locked: Boolean,
        val charging: Boolean, val silent: Boolean, val dnd: Boolean, val carMode: Boolean,
    )

    /** Paso de una respuesta: texto o archivo (imagen, audio, video, documento); wait en segundos. */
    data class Step(
        val type: String, val text: String?, val path: String? = null, val mediaId: String? = null,
        val mime: String? = null, val name: String? = null, val wait: Int? = null,
    ) {
        val isMedia get() = type != "texto"
    }

    /**
     * Result of decide. Without a sequence, reply holds the whole text answer. With one, reply is
     * null, before carries the rule's reply text and steps holds the ordered items. A Decision
     * with only a reason means nothing is sent.
     */
    data class Decision(
        val reply: String? = null,
        val reason: String = "",
        val stop: Boolean = false,
        val notify: Boolean = false,
        val needsAi: Boolean = false,
        val aiInstruction: String? = null,
        val webhookUrl: String? = null,
        val ruleLabel: String? = null,
        val steps: List<Step>? = null,
        val before: String? = null,
        val delayMin: Int? = null,
        val delayMax: Int? = null,
        val rule: JSONObject? = null,
    )

    // ---------- Almacenamiento ----------

    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("respondeya", Context.MODE_PRIVATE)

    /**
     * A missing key reads as an empty object, and unparseable stored text also falls back to an
     * empty one, so corrupt data never throws here.
     */
    private fun obj(ctx: Context, key: String) =
        runCatching { JSONObject(prefs(ctx).getString(key, null) ?: "{}") }.getOrDefault(JSONObject())

    /**
     * Same as obj for arrays: missing or corrupt text gives an empty array.
     */
    private fun arr(ctx: Context, key: String) =
        runCatching { JSONArray(prefs(ctx).getString(key, null) ?: "[]") }.getOrDefault(JSONArray())

    /**
     * Stores the JSON text of value; apply() writes to disk later, but later reads through prefs
     * see it at once.
     */
    private fun put(ctx: Context, key: String, value: Any) = prefs(ctx).edit().putString(key, value.toString()).apply()

    fun config(ctx: Context): JSONObject = obj(ctx, "config")

    /**
     * Stored as given without parsing; malformed text later reads as an empty config through obj.
     */
    fun saveConfigRaw(ctx: Context, text: String) = prefs(ctx).edit().putString("config", text).apply()

    fun loadMap(ctx: Context, name: String): Map<String, Long> {
        val o = obj(ctx, name)
        // Values that are not numbers come back as 0 through optLong.
        return o.keys().asSequence().associateWith { o.optLong(it) }
    }

    fun saveMap(ctx: Context, name: String, map: Map<String, Long>) = put(ctx, name, JSONObject(map))

    @Synchronized
    fun log(ctx: Context, chat: String, msg: String, reply: String, status: String) {
        // Appends one entry stamped with wall-clock time, then trims from the front so the oldest
        // go first: on the 301st entry, index 0 is removed and 300 remain.
        val a = arr(ctx, "log")
        a.put(JSONObject().put("t", System.currentTimeMillis()).put("chat", chat).put("msg", msg)
            .put("reply", reply).put("status", status))
        while (a.length() > MAX_LOG) a.remove(0)
        put(ctx, "log", a)
    }

    fun getLog(ctx: Context): String = arr(ctx, "log").toString()

    // ---------- Contactos ----------

    @Synchronized
    private fun editContact(ctx: Context, contact: String, change: (JSONObject) -> Unit) {
        val all = obj(ctx, "contacts")
        // The entry is created on first touch with its own key under "contact"; after the change
        // it is marked dirty so dirtyContacts reports it.
        val c = all.optJSONObject(contact) ?: JSONObject().put("contact", contact).also { all.put(contact, it) }
        change(c)
        c.put("dirty", true)
        // Pasado el tope se olvidan los contactos que hace más tiempo no escriben.
        if (all.length() > MAX_CONTACTS)
            // Keys are sorted with TouchContactComparator and as many as exceed the cap are
            // removed from the front: with 2003 contacts, the first 3 in that order go.
            all.keys().asSequence().toList().sortedWith(TouchContactComparator(all))
                .take(all.length() - MAX_CONTACTS).forEach { all.remove(it) }
        put(ctx, "contacts", all)
    }

    fun touchContact(ctx: Context, contact: String, name: String, now: Long) =
        editContact(ctx, contact) { it.put("name", name).put("last", now) }

    fun tagContact(ctx: Context, contact: String, tag: String) = editContact(ctx, contact) { c ->
        val tags = c.optJSONArray("tags") ?: JSONArray().also { c.put("tags", it) }
        // The exact tag string is added only once; repeated tagging leaves one copy.
        if ((0 until tags.length()).none { tags.optString(it) == tag }) tags.put(tag)
    }

    /** Contactos con cambios desde la última limpieza; clear = true los marca como subidos. */
    @Synchronized
    fun dirtyContacts(ctx: Context, clear: Boolean = false): JSONArray {
        val all = obj(ctx, "contacts")
        val out = JSONArray()
        for (k in all.keys()) {
            val c = all.getJSONObject(k)
            if (!c.optBoolean("dirty")) continue
            // Without clear, each dirty contact is deep-copied through its JSON text and the copy
            // loses the flag, so storage is untouched. With clear, the flags are removed in
            // storage and nothing is added to out.
            if (clear) c.remove("dirty") else out.put(JSONObject(c.toString()).apply { remove("dirty") })
        }
        // Only the clearing pass writes back.
        if (clear) put(ctx, "contacts", all)
        return out
    }

    // ---------- Estado: última vez visto, respuesta general y contadores del día ----------

    @Synchronized
    private fun state(ctx: Context, change: ((JSONObject) -> Unit)? = null): JSONObject {
        // Every access first rolls the day. When "day" differs from today's Lima date, the
        // reminders and ai counters go back to 0, while the "seen" and "defaultSent" maps are
        // kept. Without a change, the reset exists only in the returned object and is saved with
        // the next change.
        val s = obj(ctx, "state")
        val today = Instant.now().atZone(LIMA).toLocalDate().toString()
        if (s.optString("day") != today) s.put("day", today).put("reminders", 0).put("ai", 0)
        if (change != null) { change(s); put(ctx, "state", s) }
        return s
    }

    /**
     * Creates and attaches an empty section when it is absent, so puts into it are saved along
     * with the state.
     */
    private fun section(s: JSONObject, name: String) = s.optJSONObject(name) ?: JSONObject().also { s.put(name, it) }

    fun noteSeen(ctx: Context, contact: String, now: Long) { state(ctx) { section(it, "seen").put(contact, now) } }

    /**
     * 0 when the contact has never been seen.
     */
    fun lastSeen(ctx: Context, contact: String): Long = state(ctx).optJSONObject("seen")?.optLong(contact) ?: 0L

    fun countReminder(ctx: Context) { state(ctx) { it.put("reminders", it.optInt("reminders") + 1) } }

    fun remindersToday(ctx: Context): Int = state(ctx).optInt("reminders")

    fun countAiUse(ctx: Context) { state(ctx) { it.put("ai", it.optInt("ai") + 1) } }

    fun limaHour(now: Long): Int = Instant.ofEpochMilli(now).atZone(LIMA).hour

    /** La respuesta general llega a cada contacto como máximo una vez al día; true la anota. */
    fun defaultDue(ctx: Context, contact: String, now: Long, record: Boolean = true): Boolean {
        // Check and record run under one lock so they happen together; state() takes the same
        // monitor again, which JVM monitors allow.
        synchronized(this) {
            val last = state(ctx).optJSONObject("defaultSent")?.optLong(contact) ?: 0L
            // A new contact has last = 0, so with real epoch times the first message is due. A
            // reply sent at 10:00 blocks until 10:00 the next day, 86,400,000 ms later.
            if (now - last < 24 * 3600_000L) return false
            // With record false the reply is reported as due but not noted, so a later call still
            // finds it due.
            if (record) state(ctx) { section(it, "defaultSent").put(contact, now) }
            return true
        }
    }

    // ---------- Recordatorios ----------

    fun reminders(ctx: Context): JSONArray = arr(ctx, "reminders")

    /**
     * change may edit the array in place and return it, or return a new one; the result replaces
     * the stored list.
     */
    @Synchronized
    private fun editReminders(ctx: Context, change: (JSONArray) -> JSONArray) = put(ctx, "reminders", change(reminders(ctx)))

    /**
     * Each element must be an object; getJSONObject throws otherwise.
     */
    private fun JSONArray.items() = (0 until length()).map { getJSONObject(it) }

    fun updateReminder(ctx: Context, id: String, change: (JSONObject) -> Unit) =
        editReminders(ctx) { a -> a.items().filter { it.optString("id") == id }.forEach(change); a }

    fun removeReminder(ctx: Context, id: String) =
        editReminders(ctx) { a -> JSONArray(a.items().filter { it.optString("id") != id }) }

    fun clearRemindersFor(ctx: Context, contact: String) =
        editReminders(ctx) { a -> JSONArray(a.items().filter { it.optString("contact") != contact }) }

    /** Agenda el seguimiento (followUp) de la regla; false si no hay o ya hay uno pendiente de esa regla. */
    @Synchronized
    fun scheduleFollowUp(ctx: Context, pkg: String, contact: String, chat: String, rule: JSONObject, now: Long): Boolean {
        val fu = rule.optJSONObject("followUp") ?: return false
        val text = fu.optString("text")
        val path = fu.optString("path")
        // A followUp needs a text or a path; if both are blank, nothing is scheduled.
        if (text.isBlank() && path.isBlank()) return false
        // The rule's name is the ruleId, so rules sharing a name, or unnamed ones, share one slot
        // per contact.
        val ruleId = rule.optString("name")
        val all = reminders(ctx)
        // One pending reminder per contact and ruleId; further calls return false until
        // removeReminder or clearRemindersFor drops it.
        if (all.items().any { it.optString("contact") == contact && it.optString("ruleId") == ruleId }) return false
        // minutes defaults to 24 × 60: with now = 0 and no minutes, dueAt is 86,400,000.
        // onlyIfSilent defaults to true and tries starts at 0.
        all.put(JSONObject().put("id", UUID.randomUUID().toString()).put("ruleId", ruleId)
            .put("pkg", pkg).put("contact", contact).put("chat", chat).put("text", text).put("path", path)
            .put("dueAt", now + fu.optInt("minutes", 24 * 60) * 60_000L).put("createdAt", now)
            .put("onlyIfSilent", fu.optBoolean("onlyIfSilent", true)).put("tries", 0))
        put(ctx, "reminders", all)
        return true
    }

    // ---------- Texto ----------

    /** Minúsculas, sin tildes ni signos, espacios simples. */
    fun normalize(text: String): String =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .replace(Regex("[^\\p{L}\\p{N}\\s]+"), " ")
            .replace(Regex("\\s+"), " ").trim()

    /** Texto canónico de un valor JSON: igual para valores iguales, sin importar el orden de las claves. */
    fun canon(value: Any?): String = when (value) {
        // Keys are sorted and recursed into, strings quoted, numbers and booleans printed with
        // toString. {"a":1} gives {"a":1} but {"a":"1"} gives {"a":"1"}; JSON null and Kotlin null
        // both give null.
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sorted()
            .joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canon(value.opt(it)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canon(value.opt(it)) }
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

    /** Pone el primer nombre de la persona donde la plantilla dice {nombre}. */
    fun fill(template: String, name: String): String =
        template.replace("{nombre}", name.trim().split(Regex("\\s+")).first())

    // ---------- Reglas ----------

    private fun rules(c: JSONObject) = (c.optJSONArray("rules") ?: JSONArray()).items()
        .filter { it.optBoolean("enabled", true) }

    /**
     * Without an "apps" array, falls back to BotService.WHATSAPP.
     */
    fun enabledApps(c: JSONObject): Set<String> =
        c.optJSONArray("apps")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() } ?: BotService.WHATSAPP

    fun anyGroupRule(c: JSONObject) = rules(c).any { it.optBoolean("groups") }

    /**
     * Comma-separated names compared trimmed and case-insensitively: "Ana, Luis" ignores " ana ".
     * Empty entries never match.
     */
    fun isIgnoredContact(c: JSONObject, name: String) =
        c.optString("ignoreContacts").split(",").any { it.trim().isNotEmpty() && it.trim().equals(name.trim(), true) }

    /** ¿Ahora (hora Lima) está dentro del horario? Sin horario, siempre. */
    fun inSchedule(c: JSONObject): Boolean {
        val s = c.optJSONObject("schedule") ?: return true
        val now = Instant.now().atZone(LIMA)
        val days = s.optJSONArray("days")
        // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday); a present but empty days array
        // blocks every day.
        if (days != null && (0 until days.length()).none { days.optInt(it) == now.dayOfWeek.value }) return false
        // Missing from/to default to 00:00 and 23:59, with the end exclusive. When from equals to,
        // the wrap branch is true at every time.
        val from = LocalTime.parse(s.optString("from", "00:00"))
        val to = LocalTime.parse(s.optString("to", "23:59"))
        val t = now.toLocalTime()
        // Un horario que pasa la medianoche (p. ej. 20:00 a 02:00) se lee al revés.
        return if (from < to) t >= from && t < to else t >= from || t < to
    }

    private fun matches(rule: JSONObject, env: Env, norm: String): Boolean {
        // groups false matches only private chats and true only groups.
        if (rule.optBoolean("groups") != env.isGroup) return false
        // Keywords are normalized like the message and matched as substrings: "cuánto" matches
        // "¿CUANTO cuesta?" (normalized "cuanto cuesta"), and "precio" also matches "precios".
        // With no keywords, any text passes.
        val keys = rule.optString("keywords").split(",").map { normalize(it) }.filter { it.isNotEmpty() }
        if (keys.isNotEmpty() && keys.none { norm.contains(it) }) return false
        // A missing or empty "when" matches, since all() over nothing is true.
        val whenArr = rule.optJSONArray("when") ?: return true
        val states = mapOf("locked" to env.locked, "charging" to env.charging, "silent" to env.silent,
            "dnd" to env.dnd, "carMode" to env.carMode)
        // Every named state must be true; an unknown name maps to null and fails the rule.
        return (0 until whenArr.length()).all { states[whenArr.optString(it)] == true }
    }

    /**
     * Blank strings become null so that null means absent later; wait is set only when the key
     * exists.
     */
    private fun stepOf(s: JSONObject) = Step(
        s.optString("type", "texto"), s.optString("text").ifBlank { null },
        s.optString("path").ifBlank { null }, s.optString("mediaId").ifBlank { null },
        s.optString("mime").ifBlank { null }, s.optString("name").ifBlank { null },
        if (s.has("wait")) s.optInt("wait") else null,
    )

    /** Decide qué responder: la primera regla activa que encaja; si no, IA, respuesta general o nada. */
    fun decide(ctx: Context, contact: String, env: Env, text: String, now: Long, record: Boolean): Decision {
        // Config is read again on each call, so a saved change applies to the next message.
        val c = config(ctx)
        val norm = normalize(text)
        // Rules are tried in stored order and the first match wins.
        val rule = rules(c).firstOrNull { matches(it, env, norm) }
        if (rule == null) {
            // With no rule, AI takes precedence over the general reply whenever it is on and has a
            // key.
            if (c.optBoolean("aiEnabled") && c.optString("aiKey").isNotBlank()) return Decision(needsAi = true)
            // defaultDue runs last, so it only records when the general reply is enabled and
            // non-blank.
            if (c.optBoolean("defaultEnabled") && c.optString("defaultReply").isNotBlank() &&
                defaultDue(ctx, contact, now, record))
                return Decision(reply = fill(c.optString("defaultReply"), env.sender), reason = "respuesta general")
            return Decision(reason = "sin respuesta")
        }
        val name = rule.optString("name").ifBlank { null }
        val reply = rule.optString("reply").ifBlank { null }?.let { fill(it, env.sender) }
        val steps = ArrayList<Step>()
        // A rule-level image becomes the first step, typed "imagen" with image/jpeg.
        rule.optString("image").takeIf { it.isNotBlank() }
            ?.let { steps.add(Step("imagen", null, it, rule.optString("imageId").ifBlank { null }, "image/jpeg")) }
        // File steps without a path are dropped; text steps get {nombre} filled with the sender's
        // first name.
        rule.optJSONArray("steps")?.items()?.map { stepOf(it) }
            ?.filter { !it.isMedia || it.path != null }
            ?.forEach { steps.add(it.copy(text = it.text?.let { t -> fill(t, env.sender) })) }
        // Any file step or any wait makes a sequence. Reply "A" plus a text step "B" gives reply
        // "A\n---\nB"; adding an image gives reply null, before "A" and steps [imagen, texto].
        val sequence = steps.any { it.isMedia || it.wait != null }
        val texts = listOfNotNull(reply) + steps.mapNotNull { it.text }
        return Decision(
            reply = if (sequence) null else texts.joinToString("\n---\n").ifEmpty { null },
            reason = listOfNotNull("no responder:".takeIf { rule.optBoolean("stop") }, "regla", name).joinToString(" "),
            stop = rule.optBoolean("stop"),
            notify = rule.optBoolean("notify"),
            needsAi = rule.optBoolean("ai"),
            aiInstruction = rule.optString("aiInstruction").ifBlank { null },
            webhookUrl = rule.optString("webhook").ifBlank { null },
            ruleLabel = name,
            steps = if (sequence) steps else null,
            before = if (sequence) reply else null,
            delayMin = if (rule.has("minDelay")) rule.optInt("minDelay") else null,
            delayMax = if (rule.has("maxDelay")) rule.optInt("maxDelay") else null,
            rule = rule,
        )
    }
}
