package pe.melvato.respondeya

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.RemoteInput
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

/**
 * Servicio principal: escucha notificaciones de apps soportadas, aplica las reglas
 * y responde con "Responder" en la notificación.
 */
class BotService : NotificationListenerService() {

    // Marca de tiempo de nuestro último envío.
    @Volatile private var lastBotSendAt = 0L
    // Último envío de recordatorio (global, para espaciar los envíos).
    private var lastReminderAt = 0L

    private val uiHandler = Handler(Looper.getMainLooper())
    private val syncWorker = Executors.newSingleThreadExecutor()
    private val worker = Executors.newSingleThreadExecutor()
    private val syncBusy = AtomicBoolean(false)
    // Loop periódico (cada 30 s): sincroniza con el panel y procesa recordatorios.
    private val syncLoop = object : Runnable {
        override fun run() {
            // compareAndSet stops a new sync from starting while the last one still runs, even if
            // it takes longer than 30 s.
            if (SyncManager.linked(this@BotService) && syncBusy.compareAndSet(false, true)) {
                // Sync corre en background para no competir con el envío.
                syncWorker.execute {
                    try { SyncManager.sync(this@BotService) } finally { syncBusy.set(false) }
                }
            }
            try {
                processReminders()
            } catch (t: Throwable) { Log.e(TAG, "Error en recordatorios", t) }
            // Rescheduled even when reminders throw, since that error is caught above.
            uiHandler.postDelayed(this, 30_000)
        }
    }
    private val recent = LinkedHashMap<String, Long>() // dedupe de avisos
    private val sent = LinkedHashMap<String, Long>()   // últimos textos enviados por el bot
    private val seenMsgs = LinkedHashMap<String, Long>() // mensajes ya procesados (dedupe por contacto+hora)
    // Pausas por contacto: hasta cuándo el bot no responde.
    private val paused = HashMap<String, Long>()
    // Hora del último "!comando" del dueño ya ejecutado por contacto.
    private val ownerCmdDone = HashMap<String, Long>()
    // Respuestas agendadas por clave de notificación (se pueden cancelar antes de salir).
    private val pending = HashMap<String, Pending>()
    // Anti-repetido: contacto|respuesta -> cuándo se envió.
    private val repliedTo = HashMap<String, Long>()
    // Último movimiento de la conversación por contacto.
    private val lastPosted = HashMap<String, Long>()
    // Espaciado actual entre recordatorios.
    private var reminderGap = 90_000L
    // Anti auto-lazo: registro de las últimas respuestas enviadas por contacto,
    // para cortar si se responde demasiado seguido.
    private val replyTimes = HashMap<String, MutableList<Long>>()

    private class Pending(val o: Out, val runnables: MutableList<Runnable> = ArrayList())

    private class Out(
        val cfg: JSONObject,
        val action: Notification.Action,
        val chat: String,
        val text: String,
        val d: BotEngine.Decision,
        val key: String = "",
        val contact: String = "",
        val pkg: String = "",
        val isGroup: Boolean = false,
    ) {
        // Marcado al cancelar el aviso (antes de responder): aborta el envío pendiente.
        @Volatile var cancelled = false
        @Volatile var started = false
    }

    companion object {
        private const val TAG = "RespondeYa"
        private const val ACTION_CANCEL = "pe.melvato.respondeya.CANCELAR_RESPUESTA"

        // true SOLO cuando Android conectó el listener de verdad.
        @Volatile
        var connected = false

        val WHATSAPP = setOf("com.whatsapp", "com.whatsapp.w4b")

        val SUPPORTED = WHATSAPP + setOf(
            "org.telegram.messenger", "com.instagram.android",
            "com.facebook.orca", "org.thoughtcrime.securesms", "com.viber.voip"
        )

        // Mensajes triviales que no ameritan respuesta del bot.
        private val TRIVIAL = Regex(
            "^(ok|oka|okey|okis|listo|gracias|muchas gracias|ya|si|sí|no|vale|dale|" +
            "bueno|genial|perfecto|ya esta|ya está|ahi esta|ahí está|de nada|buenas|hola|jaja|jajaja|" +
            "sisi|claro|entendido|visto|ya vi|amigo|bro|" +
            "gracias amigo|ok gracias|vale gracias|ok amigo)$"
        )
        // Reacciones / avisos de WhatsApp que no son mensajes reales de la persona.
        // Se comparan contra el texto en minúsculas.
        private val REACTIONS = listOf(
            "reaccionó", "reacciono", "reacted", "reaccionaste", "has reaccionado"
        )
        // Mensajes de estado de WhatsApp (buscar mensajes pendientes, conteos,
        // avisos del sistema) que no son de la persona y no deben entrar al bot.
        private val IGNORE = listOf(
            "mensajes nuevos", "new messages", "buscando mensajes", "checking for new messages",
            "whatsapp web",
            "reaccionó", "reacciono con", "reacted",
            "eliminó este mensaje", "deleted this message",
            "esperando el mensaje", "waiting for this message"
        )

        // Textos de avisos de llamada de WhatsApp.
        private val CALLS = listOf("llamada", "calling", "videollamada", "missed")
        // Nombres con los que la app marca al propio usuario.
        private val SELF = setOf("tú", "tu", "you", "yo", "me")

        // Pedidos de dar de baja: se avisa al panel y se borran los recordatorios.
        private val OPTOUT = Regex(
            "^(no gracias|no quiero|no me interesa|baja|darme de baja|dar de baja|" +
            "basta|stop|no me escribas?|no me escriban|dejen? de escribir(me)?|" +
            "dejar de escribir|no m[aá]s mensajes|elim[ií]name|b[oó]rrame|qu[ií]tame|" +
            "no env[ií]en? m[aá]s|no me manden? m[aá]s|no me env[ií]es? m[aá]s)[.!\\s]*$"
        )
    }

    override fun onListenerConnected() {
        connected = true
        // Restaurar pausas y anti-repetición vigentes (sobreviven al reinicio del servicio)
        restoreState()
        // Arrancar el loop de sincronización (panel web).
        uiHandler.removeCallbacks(syncLoop)
        uiHandler.postDelayed(syncLoop, 5_000)
    }

    // Si Android desconecta el listener, se pide reconectar a los 3 s.
    override fun onListenerDisconnected() {
        connected = false
        uiHandler.removeCallbacks(syncLoop)
        uiHandler.postDelayed({
            // Rebinding is requested only if no reconnect happened during the 3 s wait.
            if (!connected) try {
                requestRebind(ComponentName(this, BotService::class.java))
            } catch (_: Throwable) {}
        }, 3_000)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        try { handle(sbn) } catch (e: Exception) { Log.e(TAG, "Error procesando notificacion", e) }
    }

    private fun handle(sbn: StatusBarNotification) {
        if (sbn.packageName !in SUPPORTED) return
        val c = BotEngine.config(this)
        // Respetar la lista de apps donde está activo el bot.
        if (sbn.packageName !in BotEngine.enabledApps(c)) return
        val n = sbn.notification ?: return
        // Group summaries are skipped, so only the individual conversation notification is
        // handled.
        if ((n.flags and Notification.FLAG_GROUP_SUMMARY) != 0) return

        // Los grupos se omiten si ignoreGroups está activo, salvo que haya
        // reglas de grupo configuradas.
        val extras0 = n.extras ?: return
        val convTitle = extras0.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString()?.trim()
        val isGroupMsg = extras0.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false)
                || convTitle != null
        // Groups are processed only when ignoreGroups is off or some group rule exists.
        if (isGroupMsg && c.optBoolean("ignoreGroups", true) && !BotEngine.anyGroupRule(c)) return

        // Nombre de la conversación: el título que muestra la notificación.
        val title = (extras0.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "").trim()
            .replace(Regex("""\s*\(\d+ (mensajes|messages)\)$""", RegexOption.IGNORE_CASE), "")
        if (title.isEmpty()) return
        val logChat = if (isGroupMsg) {
            // En grupos el chat es el nombre del grupo.
            (convTitle ?: title.substringBefore(":").trim())
        } else title
        // Si el "remitente" soy yo mismo, no es un mensaje del cliente.
        if (isSelfName(title)) return

        // ID del chat (shortcutId; en WhatsApp "número@s.whatsapp.net"). Si no
        // hay, se usa el tag o el nombre. En apps-clon el id se prefija con el usuario.
        val shortcutId = n.shortcutId
        // The id order is shortcutId first, then tag, then title.
        val convKey = shortcutId ?: sbn.tag ?: title
        val contact = contactKey(sbn, convKey)
        // Nombre propio del usuario según la notificación, para reconocer sus
        // mensajes en el historial.
        val selfName = extras0.getCharSequence(Notification.EXTRA_SELF_DISPLAY_NAME)?.toString()
            ?: personName(extras0.getParcelable("android.messagingUser"))

        // Historial de la conversación (android.messages): contexto para la IA y
        // "el último mensaje fue mío" para no responderme a mí mismo.
        val history = ArrayList<AiClient.Turn>()
        var text = extras0.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim() ?: ""
        val msgs = extras0.getParcelableArray(Notification.EXTRA_MESSAGES)
        // (texto, hora, es propio) de cada mensaje, para juntar ráfagas.
        val burst = ArrayList<Triple<String, Long, Boolean>>()
        // Un "!comando" del dueño en este mismo chat (con su marca de tiempo),
        // para ejecutarlo aparte una sola vez.
        var ownerCmd: Pair<String, Long>? = null
        var lastSender: String? = null
        var lastFromUser = false // candado contra auto-lazo
        var lastMsgTime = 0L
        var newestOwnTime = 0L // último mensaje del dueño (no-comando): pausa "lo atiendo yo"
        if (msgs != null && msgs.isNotEmpty()) {
            for (m in msgs) {
                val b = m as? Bundle ?: continue
                val t = b.getCharSequence("text")?.toString()?.trim().orEmpty()
                if (t.isEmpty()) continue
                lastSender = b.getCharSequence("sender")?.toString()
                    ?: personName(b.getParcelable("sender_person"))
                val s = lastSender
                // A message with no sender, a self-like name, or the notification's own display
                // name counts as the device owner's.
                val fromSelf = s.isNullOrBlank() || isSelfName(s) ||
                    (selfName != null && s == selfName)
                history.add(AiClient.Turn(!fromSelf, t))
                lastMsgTime = b.getLong("time", 0L)
                // Mensaje del dueño que parece comando: queda el último.
                if (fromSelf && t.startsWith("!")) ownerCmd = t to lastMsgTime
                // Owner messages that match nothing the bot sent in the last 3 h count as manual
                // replies and start the auto-pause.
                if (fromSelf && !t.startsWith("!") && !wasSentByBotLong(t)) {
                    newestOwnTime = maxOf(newestOwnTime, lastMsgTime)
                }
                burst.add(Triple(t, lastMsgTime, fromSelf))
            }
            // Auto-lazo: bloqueo por el remitente visible del último mensaje.
            val last = history.lastOrNull()
            lastFromUser = last != null && !last.fromClient
            // The text to answer becomes the last history message, replacing EXTRA_TEXT.
            text = last?.text ?: text
            // Ráfaga: juntar los mensajes nuevos del cliente tras el último propio.
            if (!lastFromUser && burst.size > 1) {
                val tail = burst.takeLastWhile { !it.third }
                val fresh = synchronized(seenMsgs) {
                    // Only client messages after the owner's last message are joined. Each must be
                    // within 20 s of the newest and not yet seen. Times 100 s, 110 s and 115 s are
                    // all joined. Times 100 s, 105 s and 130 s leave only the last one, so the
                    // text is not replaced.
                    tail.filter { lastMsgTime - it.second <= 20_000L && !seenMsgs.containsKey(contact + "|" + it.second) }
                }
                if (fresh.size > 1) text = fresh.joinToString(" ") { it.first }
            }
        } else {
            if (text.isNotEmpty()) history.add(AiClient.Turn(true, text))
        }
        if (text.isEmpty()) return

        // En grupos, el chat es el nombre del grupo y el remitente es el autor.
        // In groups the author is the last sender, or otherwise the part of the title after ":".
        val sender = if (isGroupMsg) (lastSender ?: title.substringAfter(":", title).trim()) else title

        // Comando del dueño: corre aparte y no se responde nada.
        if (ownerCmd != null && !isGroupMsg) {
            val (otext, otime) = ownerCmd
            // The command's timestamp is stored per contact, so a command repeated in later
            // notifications' history runs only once.
            if (ownerCmdDone[contact] != otime) {
                ownerCmdDone[contact] = otime
                // The message stops here only if it was a known command and is also the latest
                // text. Otherwise it goes on through the normal flow.
                if (ownerCommand(c, otext, contact, logChat) && text == otext) return
            }
        }

        // El bot debe estar encendido, con plan vigente y chat no ignorado.
        if (!c.optBoolean("enabled", false) || !SyncManager.planActive(this)) return
        if (BotEngine.isIgnoredContact(c, logChat) || BotEngine.isIgnoredContact(c, sender)) return

        // Último movimiento del chat (lo usa onNotificationRemoved para no
        // confundir un evento nuevo con abrir el chat).
        val now0 = System.currentTimeMillis()
        lastPosted[contact] = now0
        // Tope de memoria: se podan movimientos de +24h cuando pasa de 3000.
        if (lastPosted.size > 3000) lastPosted.entries.removeAll { now0 - it.value > 24 * 3600_000L }

        // El último mensaje es del dueño o de nuestro bot: no responder.
        if (lastFromUser || wasSentByBot(text)) {
            // Respuesta del dueño a mano: pausar el bot en este chat y anotarlo.
            val recentImage = now0 - SenderService.lastImageAt < 120_000L
            if (lastFromUser && !wasSentByBot(text) && !recentImage) {
                val pauseMin = c.optInt("pauseMinutes", 30)
                if (pauseMin > 0) pause(contact, pauseMin * 60_000L + now0)
                // The "tu|" prefix keeps owner-reply entries separate from inbound contact|time
                // keys. put returns non-null on a repeat, so the reply is logged once.
                val dup = if (lastMsgTime > 0) synchronized(seenMsgs) {
                    seenMsgs.put("tu|" + contact + "|" + lastMsgTime, now0) != null
                } else false
                // Owner replies in groups are not logged, and neither are repeats.
                if (!isGroupMsg && !dup) BotEngine.log(this, logChat, "", text, "respondiste tú")
            }
            return
        }

        // Cada mensaje (contacto + hora) se procesa una sola vez; se ignoran
        // avisos de mensajes de hace más de 1 h.
        if (lastMsgTime > 0) {
            // Messages older than 1 h are dropped before they are recorded as seen.
            if (now0 - lastMsgTime > 60 * 60_000L) return // notificación rancia de un mensaje viejo
            synchronized(seenMsgs) {
                // Seen entries older than 6 h are pruned on each pass, so this map stays bounded.
                seenMsgs.entries.removeAll { now0 - it.value > 6 * 3600_000L }
                // put returns the earlier value when this contact|time was already handled, which
                // stops the message.
                if (seenMsgs.put(contact + "|" + lastMsgTime, now0) != null) return
            }
        }

        // Reacciones y avisos de sistema de WhatsApp: no son mensajes reales de
        // la persona ("X reaccionó ❤️ a tu mensaje").
        val normTxt = text.lowercase()
        if (REACTIONS.any { normTxt.startsWith(it) }) return
        // Mensajes de estado de WhatsApp y llamadas: no son de la persona.
        if (sbn.packageName in WHATSAPP && text.length < 60) {
            if (IGNORE.any { normTxt.contains(it) }) return
            if (CALLS.any { normTxt.contains(it) }) {
                // Sin historial, o si el texto empieza con la palabra de llamada, es aviso de llamada.
                if (msgs == null || msgs.isEmpty() || CALLS.any { normTxt.startsWith(it) }) return
            }
        }

        // Mensaje real: se anota como visto y se actualiza el contacto.
        if (!isGroupMsg) {
            BotEngine.noteSeen(this, contact, now0)
            BotEngine.touchContact(this, contact, logChat, now0)
        }
        // Baja voluntaria (solo 1:1): avisar al panel y borrar recordatorios.
        if (!isGroupMsg) {
            val optOut = text.trim().lowercase()
            if (OPTOUT.matches(optOut)) {
                // Only raw WhatsApp jids ending in "@s.whatsapp.net" yield a phone number. Keys
                // from other user profiles have "@" replaced by "_", so no opt-out is posted for
                // them.
                val number = if (contact.endsWith("@s.whatsapp.net")) contact.substringBefore("@") else null
                if (number != null) syncWorker.execute {
                    try {
                        SyncManager.apiPost(this, "/api/optout",
                            JSONObject().put("phone", number))
                    } catch (_: Throwable) {}
                }
                BotEngine.clearRemindersFor(this, contact)
                BotEngine.log(this, logChat, text, "", "baja: no recibirá más recordatorios")
                // Sin return: sigue el flujo normal.
            }
        }

        // Auto-pausa cuando el dueño contestó este chat por su cuenta: la pausa
        // se cuenta desde su mensaje.
        val pauseMs = c.optInt("pauseMinutes", 30) * 60_000L
        // The auto-pause is counted from the owner's own message. With pauseMinutes 30 and an
        // owner message 10 min ago, the bot stays paused 20 more min.
        if (!isGroupMsg && pauseMs > 0 && newestOwnTime > 0 &&
            now0 - newestOwnTime < pauseMs && !isPaused(contact, now0)) {
            pause(contact, newestOwnTime + pauseMs)
        }
        // Si ya está pausado para este chat, el humano lo atiende.
        val pausedNow = isPaused(contact, now0)
        if (pausedNow) {
            if (!isGroupMsg) BotEngine.log(this, logChat, text, "", "lo atiendes tú (bot en pausa)")
            return
        }

        // A notification with no action taking remote input cannot be answered, so nothing more is
        // done.
        val action = n.actions?.firstOrNull { it.remoteInputs?.isNotEmpty() == true } ?: return

        // Fuera de horario (si hay horario configurado).
        if (!BotEngine.inSchedule(c)) {
            // Respuesta de fuera de horario (si está activa): máx. una por chat cada 12 h.
            if (!isGroupMsg && c.optBoolean("closedEnabled", false)) {
                val cr = c.optString("closedReply")
                if (cr.isNotBlank()) {
                    val cs = BotEngine.loadMap(this, "closedSent")
                    // The closed-hours reply goes out at most once per contact every 12 h. The
                    // stored map keeps only entries from the last 24 h, plus this contact.
                    if (now0 - (cs[contact] ?: 0L) > 12 * 3600_000L) {
                        val kept = LinkedHashMap<String, Long>()
                        for ((k, v) in cs) if (now0 - v < 24 * 3600_000L) kept[k] = v
                        kept[contact] = now0
                        BotEngine.saveMap(this, "closedSent", kept)
                        val dClosed = BotEngine.Decision(reply = BotEngine.fill(c.optString("closedReply"), sender), reason = "fuera de horario")
                        val o = Out(c, action, logChat, text, dClosed, sbn.key, contact, sbn.packageName, isGroupMsg)
                        pending[sbn.key] = Pending(o)
                        scheduleSend(o, dClosed.reply!!, dClosed.reason)
                        return
                    }
                }
            }
            if (!isGroupMsg) BotEngine.log(this, logChat, text, "", "fuera de horario")
            return
        }
        // Dedupe: el mismo texto del mismo chat no se procesa dos veces en 2 min.
        val dupWindow = 120_000L
        val key = contact + "|" + text
        synchronized(recent) {
            // Keys older than 2 min are pruned first, so the same contact|text is answered again
            // after that window.
            recent.entries.removeAll { now0 - it.value > dupWindow }
            if (recent.containsKey(key)) return
            recent[key] = now0
        }

        // Decisión del motor de reglas.
        val env = BotEngine.Env(isGroupMsg, logChat, sender, !SenderService.isUnlocked(this),
            isCharging(), isSilent(), currentInterruptionFilter > INTERRUPTION_FILTER_ALL, isCarMode())
        val d = BotEngine.decide(this, contact, env, text, now0, true)
        if (d.stop) {
            BotEngine.log(this, logChat, text, "", d.reason)
            pending.remove(sbn.key)
            // Avisar al dueño del mensaje que queda para él.
            if (!isGroupMsg && d.notify && c.optBoolean("notifyUnanswered", true) && !TRIVIAL.matches(BotEngine.normalize(text)) && text.length >= 4 && !Regex("^(📷|🎥|🎤|📄|💟|🖼️)").containsMatchIn(text)) {
                postNotification("RespondeYa · $logChat", text.take(140))
            }
            return
        }
        // Anti auto-lazo por chat, más estricto si salió por IA.
        val maxPerChat = if (d.needsAi) 5 else 10
        if (!isGroupMsg && recentReplies(contact, now0) >= maxPerChat) {
            pause(contact, now0 + 30 * 60_000L)
            BotEngine.log(this, logChat, text, "", "pausado 30 min: demasiadas respuestas seguidas en este chat (¿el otro lado también responde solo?)")
            return
        }

        val o = Out(c, action, logChat, text, d, sbn.key, contact, sbn.packageName, isGroupMsg)
        // Registrar la respuesta pendiente antes de agendar el envío.
        pending[sbn.key] = Pending(o)

        // Webhook propio: corre en segundo plano; su respuesta se suma a la fija.
        val wh = d.webhookUrl
        if (wh != null) {
            worker.execute {
                val parts = ArrayList<String>()
                d.reply?.let { parts.add(it) }
                val body = JSONObject()
                    .put("app", sbn.packageName).put("chat", logChat)
                    .put("sender", sender).put("message", text).put("isGroup", isGroupMsg)
                    .put("rule", d.ruleLabel ?: "")
                try { Webhook.ask(wh, body)?.takeIf { it.isNotBlank() }?.let { parts.add(it) } }
                catch (e: Throwable) {
                    BotEngine.log(this, logChat, text, "", "error del servidor: ${e.message?.take(100)}")
                }
                uiHandler.post {
                    // With no reply text at all, the pending entry is dropped so it does not block
                    // later cancellation checks.
                    if (parts.isNotEmpty()) scheduleSend(o, parts.joinToString("\n---\n"), d.reason)
                    else pending.remove(o.key)
                }
            }
            return
        }

        // Anti-repetido (solo 1:1, reglas fijas): si ya le mandamos esa misma
        // respuesta a este contacto en la última hora, no se manda otra vez.
        if (!isGroupMsg && !d.needsAi) {
            // Repeats are judged on the first text step, or otherwise on the rule reply.
            val sample = d.steps?.firstOrNull { it.text != null }?.text ?: d.reply
            if (sample != null && repeatedReply(contact, sample, now0)) {
                pending.remove(sbn.key)
                BotEngine.log(this, logChat, text, "", "no repetido: ya le envió esa respuesta (te aviso a ti)")
                if (!TRIVIAL.matches(BotEngine.normalize(text)) && text.length >= 4 && !Regex("^(📷|🎥|🎤|📄|💟|🖼️)").containsMatchIn(text)) {
                    postNotification("RespondeYa · $logChat", text.take(140))
                }
                return
            }
        }

        if (!d.needsAi) {
            // Secuencia multimedia o con esperas.
            val steps = d.steps
            if (steps != null && steps.any { it.isMedia || it.wait != null }) {
                // A jid is passed only when the shortcut id has "@" and comes from this user
                // profile, so media can be addressed directly.
                val jidRef = shortcutId?.takeIf { it.contains("@") && !isClone(sbn) }
                runSteps(o, sbn.packageName, jidRef, text, d)
                return
            }
            // Respuesta fija (regla) o genérica.
            val reply = d.reply
            if (reply != null) {
                scheduleSend(o, reply, d.reason); return
            }
            // Sin regla ni genérica: quedó sin contestar.
            pending.remove(o.key)
            if (!isGroupMsg) {
                BotEngine.log(this, logChat, text, "", "sin respuesta")
                if (c.optBoolean("notifyUnanswered", true) && !TRIVIAL.matches(BotEngine.normalize(text)) && text.length >= 4 && !Regex("^(📷|🎥|🎤|📄|💟|🖼️)").containsMatchIn(text)) {
                    postNotification("RespondeYa · sin respuesta", "$logChat: ${text.take(120)}")
                }
            }
            return
        }

        // IA en segundo plano. Puede devolver "[HUMANO]" para pausar el bot 1 h
        // y pasar la conversación al encargado.
        worker.execute {
            val parts = ArrayList<String>()
            d.reply?.let { parts.add(it) } // partes previas, si las hubo
            var reason2 = d.reason
            try {
                var ai = AiClient.reply(c, history, d.aiInstruction)
                BotEngine.countAiUse(this)
                // "[HUMANO]" pauses the chat for 1 h, which isPaused then limits to pauseMinutes.
                // The rest of the AI text is still sent if it is not empty.
                if (ai.startsWith(AiClient.HUMAN_TAG)) {
                    ai = ai.removePrefix(AiClient.HUMAN_TAG).trim()
                    pause(contact, System.currentTimeMillis() + 60 * 60_000L)
                    reason2 = listOf(reason2, "IA → pasa al encargado").filter { it.isNotEmpty() }.joinToString(" + ")
                } else {
                    reason2 = listOf(reason2, "IA").filter { it.isNotEmpty() }.joinToString(" + ")
                }
                if (ai.isNotEmpty()) parts.add(ai)
            } catch (e: Exception) {
                Log.e(TAG, "Error IA", e)
                BotEngine.log(this, logChat, text, "", "error de IA: ${e.message?.take(120)}")
                // Red de seguridad: respuesta general si está activa y toca.
                if (parts.isEmpty() && c.optBoolean("defaultEnabled", false) && BotEngine.defaultDue(this, contact, System.currentTimeMillis())) {
                    parts.add(BotEngine.fill(c.optString("defaultReply"), sender))
                    reason2 = listOf(reason2, "respuesta general").filter { it.isNotEmpty() }.joinToString(" + ")
                }
            }
            val text2 = parts.joinToString("\n---\n")
            uiHandler.post { if (parts.isNotEmpty()) scheduleSend(o, text2, reason2) else pending.remove(o.key) }
        }
    }

    // Misma respuesta al mismo contacto dentro de la última hora = repetida.
    private fun repeatedReply(contact: String, reply: String, now: Long): Boolean {
        synchronized(repliedTo) {
            // Primera consulta tras arrancar el servicio: recuperar lo persistido.
            if (repliedTo.isEmpty()) {
                // Whenever the in-memory map is empty, entries saved within the last hour are
                // loaded.
                val map = BotEngine.loadMap(this, "repliedTo").filterValues { now - it < 60 * 60_000L }
                repliedTo.putAll(map)
            }
            repliedTo.entries.removeAll { now - it.value > 60 * 60_000L }
            // Only the last "---" part is compared, normalized and cut to 120 chars.
            val norm = BotEngine.normalize(reply.split(Regex("\n-{3,}\n")).last()).take(120)
            val k = "$contact|$norm"
            // Normalized replies shorter than 8 chars are never treated as repeats, but they are
            // still recorded.
            if (norm.length < 8 || !repliedTo.containsKey(k)) {
                repliedTo[k] = now
                BotEngine.saveMap(this, "repliedTo", repliedTo)
                return false
            }
            return true
        }
    }

    // Anclar el runnable al pending (para poder cancelarlo) mientras no arrancó el envío.
    private fun track(o: Out, r: Runnable) {
        // Once the first part has started, later runnables are no longer tracked, so cancelling
        // only stops a reply that has not begun.
        if (!o.started) pending[o.key]?.runnables?.add(r)
    }

    private fun markStarted(o: Out) {
        o.started = true
        // Removing the pending entry here means the cancel receiver and onNotificationRemoved can
        // no longer abort this reply.
        pending.remove(o.key)
        // Retirar el aviso cancelable: el envío ya empezó.
        try {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(cancelNoticeId(o))
        } catch (_: Throwable) {}
        if (o.contact.isNotEmpty()) {
            synchronized(replyTimes) {
                val l = replyTimes.getOrPut(o.contact) { ArrayList() }
                l.add(System.currentTimeMillis())
                // Only the last 20 send times are kept, which is more than the highest per-chat
                // limit of 10 checked in recentReplies.
                while (l.size > 20) l.removeAt(0)
            }
        }
    }

    private val cancelReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent?) {
            val key = i?.getStringExtra("key") ?: return
            val p = pending.remove(key) ?: return
            p.o.cancelled = true
            p.runnables.forEach { uiHandler.removeCallbacks(it) }
            BotEngine.log(this@BotService, p.o.chat, p.o.text, "", "cancelado por ti desde la notificación")
        }
    }

    // Anti auto-lazo: contar respuestas del bot al mismo contacto en ventana de 10 min.
    private fun recentReplies(contact: String, now: Long): Int = synchronized(replyTimes) {
        replyTimes[contact]?.count { now - it < 10 * 60_000L } ?: 0
    }

    // Pausa por vigencia: el bot no responde este contacto hasta ese instante.
    // isPaused la recorta a pauseMinutes desde ahora, para que una pausa
    // olvidada se acabe.
    private fun pause(contact: String, until: Long) {
        synchronized(paused) {
            paused[contact] = until
            BotEngine.saveMap(this, "paused", paused)
        }
    }
    /**
     * Reads and may shorten the stored pause while holding the paused lock.
     */
    private fun isPaused(contact: String, now: Long): Boolean = synchronized(paused) {
        val until = paused[contact] ?: 0L
        // A pause ending at or before now is inactive, so pause(contact, 0L) from "!on" lifts it.
        if (until <= now) return@synchronized false
        // A pause longer than pauseMinutes from now is cut down to that limit and saved. For
        // example, a 60 min "[HUMANO]" pause with pauseMinutes 30 ends 30 min after this check.
        // With pauseMinutes 0 the limit equals now, so any pause reads as not paused.
        val tope = now + BotEngine.config(this).optInt("pauseMinutes", 30).coerceAtLeast(0) * 60_000L
        if (until > tope) {
            paused[contact] = tope; BotEngine.saveMap(this, "paused", paused)
            return@synchronized tope > now
        }
        true
    }

    // Pausas y anti-repetición sobreviven al reinicio del servicio.
    private fun restoreState() {
        val now2 = System.currentTimeMillis()
        synchronized(paused) { paused.clear()
            // Only pauses still running and recent sent texts survive a restart: 10 min for sent
            // and 3 h for sentLong.
            paused.putAll(BotEngine.loadMap(this, "paused").filterValues { it > now2 }) }
        synchronized(sent) { sent.clear()
            sent.putAll(BotEngine.loadMap(this, "sentTexts").filterValues { now2 - it < 10 * 60_000L }) }
        synchronized(sentLong) { sentLong.clear()
            sentLong.putAll(BotEngine.loadMap(this, "sentLong").filterValues { now2 - it < 3 * 60 * 60_000L }) }
    }

    // Aviso quitado (abierto o descartado): si había una respuesta esperando, se
    // cancela y el bot se pausa en ese chat. Sin respuesta esperando, abrir el
    // chat a mano pausa el bot un rato (máx. 10 min).
    override fun onNotificationRemoved(sbn: StatusBarNotification, rankingMap: RankingMap?, reason: Int) {
        if (sbn.packageName !in SUPPORTED) return
        if (!BotEngine.config(this).optBoolean("cancelIfOpened", true)) return
        // Only clicks and user or app cancels are handled. Other removal reasons never pause or
        // cancel anything.
        if (reason != REASON_CLICK && reason != REASON_CANCEL &&
            reason != REASON_CANCEL_ALL && reason != REASON_APP_CANCEL &&
            reason != REASON_APP_CANCEL_ALL) return
        val key = sbn.key
        val pkPend = pending[key]
        if (pkPend != null) {
            // Si la regla pide responder aunque se abra el chat, la respuesta sale igual.
            val rule = pkPend.o.d.rule
            // Rules with answerIfOpened keep the pending reply when the notification is removed.
            if (rule != null && rule.optBoolean("answerIfOpened", false)) return
            // Margen de 1.5 s: si en ese rato llegó otro evento del chat, no se cancela.
            uiHandler.postDelayed({
                val still = pending[key] ?: return@postDelayed
                // A reply that has already started cannot be cancelled, so no pause is applied
                // either.
                if (still.o.started) return@postDelayed
                val now3 = System.currentTimeMillis()
                if (now3 - (lastPosted[still.o.contact] ?: 0L) < 1_500L) return@postDelayed
                pending.remove(key)
                still.o.cancelled = true
                still.runnables.forEach { uiHandler.removeCallbacks(it) }
                val pauseMin = still.o.cfg.optInt("pauseMinutes", 30)
                if (pauseMin > 0) pause(still.o.contact, now3 + pauseMin * 60_000L)
                BotEngine.log(this, still.o.chat, still.o.text, "", "no respondido: abriste el chat antes (bot pausado ahí $pauseMin min)")
            }, 1_500)
            return
        }
        // Sin respuesta pendiente: solo cuenta la apertura del chat.
        if (reason != REASON_CLICK) return
        val now = System.currentTimeMillis()
        // Removals within 15 s of a bot send are not taken as the owner opening the chat.
        if (now - lastBotSendAt < 15_000) return
        if (now - SenderService.lastImageAt < 120_000) return // su propio envío de foto
        val notif = sbn.notification ?: return
        if ((notif.flags and Notification.FLAG_GROUP_SUMMARY) != 0) return
        val ex = notif.extras ?: return
        if (ex.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false)) return
        val title = (ex.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "").trim()
            .replace(Regex("""\s*\(\d+ (mensajes|messages)\)$""", RegexOption.IGNORE_CASE), "")
        val dueKey = notif.shortcutId ?: sbn.tag ?: title
        val dueContact = contactKey(sbn, dueKey)
        if (dueContact.isEmpty()) return
        if (title.isEmpty()) return
        // Titles that are only the app name are skipped, since they name no contact.
        if (isSelfName(title) || title.equals("WhatsApp", true) || title.equals("WhatsApp Business", true)) return
        uiHandler.postDelayed({
            val now2 = System.currentTimeMillis()
            if (now2 - (lastPosted[dueContact] ?: 0L) < 1_500L) return@postDelayed // hubo evento de la conversación en la ventana
            if (isPaused(dueContact, now2)) return@postDelayed
            val pauseMin = BotEngine.config(this).optInt("pauseMinutes", 30)
            // Opening a chat pauses for at most 10 min: pauseMinutes 30 gives 10, 5 gives 5, and 0
            // gives none.
            val mins = minOf(pauseMin, 10) // pausa breve
            if (mins > 0) { pause(dueContact, now2 + mins * 60_000L)
            BotEngine.log(this, title, "", "", "lo atiendes tú: abriste el chat (bot en pausa $mins min)") }
        }, 1_500)
    }

    // Tras enviar: etiqueta y seguimiento programado de la regla.
    private fun afterSent(o: Out) {
        val rule = o.d.rule ?: return
        // En grupo no hay contacto real que etiquetar.
        if (!o.isGroup) {
            val tag = rule.optString("addTag")
            if (tag.isNotBlank()) BotEngine.tagContact(this, o.contact, tag)
        }
        // Recordatorio programado (followUp de la regla): solo 1:1 de WhatsApp con jid.
        if (!o.isGroup && o.pkg in WHATSAPP && o.contact.contains("@")) {
            val nowF = System.currentTimeMillis()
            if (BotEngine.scheduleFollowUp(this, o.pkg, o.contact, o.chat, rule, nowF)) {
                val fu = rule.optJSONObject("followUp")
                // The follow-up time shown in the log defaults to 24 h when the rule gives no
                // minutes.
                val mins = fu?.optInt("minutes", 24 * 60) ?: 24 * 60
                val fecha = SimpleDateFormat("dd/MM HH:mm", Locale.US)
                    .format(Date(nowF + mins * 60_000L))
                BotEngine.log(this, o.chat, o.text, "🔔 (seguimiento)", "recordatorio programado para el $fecha")
            }
        }
    }

    // Procesa un recordatorio por pasada (tick de 30 s).
    // Espaciado global y salida limpia si WhatsApp no abre el chat.
    private fun processReminders() {
        val items = BotEngine.reminders(this)
        if (items.length() == 0) return
        val c = BotEngine.config(this)
        // Todo lo autónomo exige bot encendido y plan vigente.
        if (!c.optBoolean("enabled", false) || !SyncManager.planActive(this)) return
        val now = System.currentTimeMillis()
        if (!BotEngine.inSchedule(c)) return
        val limaHour = BotEngine.limaHour(now)
        // Solo dentro de la franja horaria configurada (hora Lima).
        if (limaHour < c.optInt("reminderFromHour", 9) ||
            limaHour >= c.optInt("reminderToHour", 21)) return
        // Espaciado global entre recordatorios.
        if (now - lastReminderAt < reminderGap) return
        // Tope diario.
        val dailyCap = c.optInt("reminderDailyLimit", 30)
        // A dailyCap of 0 or less turns off the daily limit.
        if (dailyCap > 0 && BotEngine.remindersToday(this) >= dailyCap) return
        // Primer recordatorio vencido.
        var idx = -1
        for (i in 0 until items.length())
            // The first due item in list order is taken, not necessarily the earliest dueAt.
            if (items.getJSONObject(i).optLong("dueAt") <= now) { idx = i; break }
        if (idx < 0) return
        val reminder = items.getJSONObject(idx)
        val recId = reminder.optString("id"); val contact = reminder.optString("contact")
        val rchat = reminder.optString("chat"); val rtext = reminder.optString("text")

        // Vigencia: más de 3 días vencido = contexto muerto.
        if (now - reminder.optLong("dueAt") > 3L * 24 * 60 * 60_000L) {
            BotEngine.removeReminder(this, recId)
            BotEngine.log(this, rchat, "🔔 (seguimiento)", rtext, "recordatorio descartado: pasaron más de 3 días")
            return
        }
        // El cliente volvió a escribir: el seguimiento ya no aplica.
        if (reminder.optBoolean("onlyIfSilent", true) &&
            BotEngine.lastSeen(this, contact) > reminder.optLong("createdAt")) {
            BotEngine.removeReminder(this, recId)
            BotEngine.log(this, rchat, "🔔 (seguimiento)", rtext, "recordatorio cancelado: el cliente volvió a escribir")
            return
        }
        // Chat en pausa: se posterga 30 min.
        if (isPaused(contact, now)) {
            BotEngine.updateReminder(this, recId) { o -> o.put("dueAt", now + 30 * 60_000L) }
            return
        }
        // Without SenderService no reminder can go out, so it is postponed 1 h and logged.
        if (SenderService.instance == null) {
            BotEngine.updateReminder(this, recId) { o -> o.put("dueAt", now + 60 * 60_000L) }
            BotEngine.log(this, rchat, "🔔 (seguimiento)", rtext, "recordatorio pendiente: activa el envío de fotos en Accesibilidad")
            return
        }
        // While locked, the reminder is left unchanged and tried again on a later tick without
        // using up an attempt.
        if (!SenderService.isUnlocked(this)) return // con el celu bloqueado no se puede
        // Tope de intentos fallidos.
        val tries = reminder.optInt("tries", 0) + 1
        if (tries > 2) {
            BotEngine.removeReminder(this, recId)
            BotEngine.log(this, rchat, "🔔 (seguimiento)", rtext, "recordatorio no enviado: WhatsApp no abrió el chat")
            return
        }
        BotEngine.updateReminder(this, recId) { o -> o.put("tries", tries).put("dueAt", now + 20 * 60_000L) }
        // Anti-patrón: el siguiente no antes de 90..180 s.
        lastReminderAt = now
        // The next reminder waits 90..180 s after this one.
        reminderGap = Random.nextLong(0L, 90_000L) + 90_000L

        val part = BotEngine.fill(rtext, rchat)
        rememberSent(part) // anti-eco / anti-lazo
        val photoPath = reminder.optString("path").takeIf { p -> p.isNotBlank() && File(p).exists() }
        val onSend = { ok: Boolean ->
            if (ok) {
                BotEngine.countReminder(this)
                BotEngine.removeReminder(this, recId)
                // Empujar los demás pasos de la misma regla para este contacto,
                // para que no salgan todos juntos.
                val base = reminder.optString("ruleId").substringBefore("#")
                val gap = reminder.optInt("gapMin", 120) * 60_000L
                val nowSib = System.currentTimeMillis()
                val all = BotEngine.reminders(this)
                for (j in 0 until all.length()) {
                    val sib = all.getJSONObject(j)
                    if (sib.optString("contact") == contact &&
                        sib.optString("ruleId").substringBefore("#") == base &&
                        sib.optLong("dueAt") < nowSib + gap)
                        BotEngine.updateReminder(this, sib.optString("id")) { o -> o.put("dueAt", nowSib + gap) }
                }
            }
        }
        // Texto + imagen, si la hay.
        val queued = if (photoPath != null) SenderService.enqueue(
            SenderService.Job(reminder.optString("pkg"), contact, photoPath, reminder.optString("chat"),
                "🔔 (seguimiento)", part, mediaType = "imagen", onDone = onSend, tag = "🔔 seguimiento"))
        else SenderService.enqueue(
            SenderService.Job(reminder.optString("pkg"), contact, "", reminder.optString("chat"),
                "🔔 (seguimiento)", part, mediaType = "mensaje", onDone = onSend))
        if (!queued) {
            // A refused enqueue does not count as an attempt, so tries is restored and the retry
            // is moved 1 h ahead.
            BotEngine.updateReminder(this, recId) { o -> o.put("tries", tries - 1).put("dueAt", now + 60 * 60_000L) }
            BotEngine.log(this, rchat, "🔔 (seguimiento)", part, "recordatorio pendiente: el envío no está disponible ahora")
        }
    }

    private fun scheduleSend(o: Out, reply: String, reason: String) {
        val minDelay = (o.d.delayMin ?: o.cfg.optInt("minDelay", 2)).coerceIn(0, 120)
        // coerceIn(minDelay, 300) keeps max at or above min, so the nextLong range below is never
        // empty.
        val maxDelay = (o.d.delayMax ?: o.cfg.optInt("maxDelay", 6)).coerceIn(minDelay, 300)
        // The upper bound is exclusive, so +1 makes maxDelay reachable. With minDelay 2 and
        // maxDelay 6 the first part waits 2000..6000 ms.
        var delay = Random.nextLong(minDelay * 1000L, maxDelay * 1000L + 1)
        // Parts are split on lines made only of three or more dashes. Blank parts are dropped and
        // at most 6 are kept.
        val parts = reply.split(Regex("(?m)^\\s*-{3,}\\s*$")).map { it.trim() }.filter { it.isNotEmpty() }.take(6)
        if (parts.isEmpty()) return
        if (o.cancelled) return
        // Registrar ANTES de agendar, para que el anti-eco vea los textos
        // aunque el retraso sea 0.
        parts.forEach { rememberSent(it) }
        // Aviso (opcional): notificación cancelable durante el retraso.
        cancelNotice(o, delay)
        parts.forEachIndexed { i, part ->
            val r = Runnable {
                if (i == 0) {
                    markStarted(o)
                }
                val ok = send(o.action, part)
                if (i == parts.lastIndex || !ok) {
                    val st = if (ok) reason else "error al enviar"
                    BotEngine.log(this, o.chat, o.text, parts.joinToString("\n---\n"), st)
                    if (ok) {
                        notifyOwner(o)
                        logWebhook(o, parts.joinToString("\n"), st)
                        afterSent(o)
                    }
                }
            }
            track(o, r)
            uiHandler.postDelayed(r, delay)
            // Siguiente parte: espera proporcional al largo del anterior, para simular tipeo.
            delay += 1500 + Random.nextLong(2000) + minOf(part.length * 10L, 3000L)
        }
    }

    private fun isCharging(): Boolean = try {
        (getSystemService(Context.BATTERY_SERVICE) as BatteryManager).isCharging
    } catch (_: Throwable) { false }

    private fun isCarMode(): Boolean = try {
        (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_CAR
    } catch (_: Throwable) { false }

    // true si el timbre no está en modo normal (vibración o silencio).
    private fun isSilent(): Boolean = try {
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode != AudioManager.RINGER_MODE_NORMAL
    } catch (_: Throwable) { false }

    override fun onCreate() {
        super.onCreate()
        val f = IntentFilter(ACTION_CANCEL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(cancelReceiver, f, Context.RECEIVER_NOT_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(cancelReceiver, f)
    }

    override fun onDestroy() {
        try { unregisterReceiver(cancelReceiver) } catch (_: Throwable) {}
        // El loop de sincronización y su hilo no sobreviven al servicio; `worker` sigue: las
        // respuestas ya agendadas aún le pasan su webhook de registro.
        uiHandler.removeCallbacks(syncLoop)
        syncWorker.shutdown()
        super.onDestroy()
    }

    // Aviso cancelable mientras corre el retraso de la respuesta.
    private fun cancelNoticeId(o: Out) = 20000 + (o.key.hashCode() and 0xFFFF)

    private fun cancelNotice(o: Out, delay: Long) {
        // The cancel notice is shown only when enabled and the delay is at least 3 s.
        if (!o.cfg.optBoolean("cancelNotify", false) || delay < 3000) return
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel("alertas", "Alertas del bot", NotificationManager.IMPORTANCE_HIGH))
            val ci = Intent(ACTION_CANCEL).setPackage(packageName).putExtra("key", o.key)
            // The request code equals the notice id, and FLAG_UPDATE_CURRENT refreshes the "key"
            // extra if that code is reused.
            val pi = PendingIntent.getBroadcast(this, cancelNoticeId(o), ci, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n = Notification.Builder(this, "alertas")
                .setSmallIcon(applicationInfo.icon)
                .setContentTitle("Respondiendo a ${o.chat} en ${delay / 1000} s")
                .setContentText(o.text.take(80))
                .addAction(Notification.Action.Builder(null, "Cancelar", pi).build())
                .setTimeoutAfter(delay)
                .setAutoCancel(true)
                .build()
            nm.notify(cancelNoticeId(o), n)
        } catch (_: Throwable) {}
    }

    // Órdenes del dueño escritas en el propio chat (!on, !off, !silencio,
    // !bot on, !bot off). cfg es la configuración viva: se modifica y se guarda.
    // Devuelve true si el texto era una orden.
    private fun ownerCommand(cfg: JSONObject, text: String, contact: String, chatName: String): Boolean {
        // Case and spacing are normalized, so "!Bot   OFF" matches "!bot off".
        val cmd = text.trim().lowercase().replace(Regex("\\s+"), " ")
        val ignored = cfg.optString("ignoreContacts").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val msg = when (cmd) {
            "!on" -> {
                // The chat name is removed from ignoreContacts without regard to case, and any
                // pause is lifted.
                cfg.put("ignoreContacts", ignored.filter { !it.equals(chatName, true) }.joinToString(", "))
                pause(contact, 0L)
                "Bot reactivado en el chat de $chatName."
            }
            "!off", "!silencio" -> {
                if (ignored.none { it.equals(chatName, true) }) {
                    cfg.put("ignoreContacts", (ignored + chatName).joinToString(", "))
                }
                "Bot silenciado en el chat de $chatName. Escribe !on ahí para reactivarlo."
            }
            "!bot off" -> {
                cfg.put("enabled", false)
                "Bot apagado para todos los chats. Escribe !bot on para encenderlo."
            }
            "!bot on" -> {
                cfg.put("enabled", true)
                "Bot encendido para todos los chats."
            }
            else -> return false
        }
        BotEngine.saveConfigRaw(this, cfg.toString())
        BotEngine.prefs(this).edit().putBoolean("dirty", true).apply()
        BotEngine.log(this, chatName, text, "", "orden del dueño: $cmd")
        postNotification("RespondeYa", msg)
        return true
    }

    private fun postNotification(title: String, body: String) {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel("alertas", "Alertas del bot", NotificationManager.IMPORTANCE_HIGH))
            val pi = PendingIntent.getActivity(this, 0, packageManager.getLaunchIntentForPackage(packageName)!!,
                PendingIntent.FLAG_IMMUTABLE)
            val notif = Notification.Builder(this, "alertas")
                .setSmallIcon(applicationInfo.icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            // Ids repeat every 100000 ms, so a new alert can replace an older one with the same
            // remainder.
            nm.notify((System.currentTimeMillis() % 100000).toInt(), notif)
        } catch (_: Throwable) {}
    }

    private fun notifyOwner(o: Out) { if (!o.d.notify) return; postNotification("RespondeYa · ${o.d.ruleLabel ?: "respuesta"}", "${o.chat}: ${o.text.take(80)}") }
    private fun logWebhook(o: Out, reply: String, status: String) {
        val wh = o.cfg.optString("logWebhook").trim()
        // A logWebhook that does not start with "http" turns webhook logging off.
        if (!wh.startsWith("http")) return
        worker.execute {
            try {
                val body = JSONObject().put("fecha", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
                    .put("chat", o.chat).put("mensaje", o.text).put("respuesta", reply).put("estado", status)
                Webhook.post(wh, body)
            } catch (_: Throwable) {}
        }
    }

    // Anti auto-lazo: recordar los textos que el bot acaba de enviar
    // (10 min en sent, 3 h en sentLong).
    private fun rememberSent(reply: String) {
        synchronized(sent) {
            val now = System.currentTimeMillis()
            sent.entries.removeAll { now - it.value > 10 * 60_000L }
            sent[BotEngine.normalize(reply)] = now
            // Each paragraph of 8 or more normalized chars is also stored, so an echo of one
            // paragraph is recognized.
            reply.split("\n\n").map { BotEngine.normalize(it) }
                .filter { it.length >= 8 }.forEach { sent[it] = now }
            BotEngine.saveMap(this, "sentTexts", sent)
            synchronized(sentLong) {
                sentLong.entries.removeAll { now - it.value > 3 * 60 * 60_000L }
                sentLong[BotEngine.normalize(reply)] = now
                reply.split("\n\n").map { BotEngine.normalize(it) }
                    .filter { it.length >= 8 }.forEach { sentLong[it] = now }
                BotEngine.saveMap(this, "sentLong", sentLong)
            }
        }
    }
    private val sentLong = LinkedHashMap<String, Long>()
    private fun wasSentByBotLong(text: String): Boolean = synchronized(sentLong) { matchesSent(sentLong.keys, text) }

    private fun wasSentByBot(text: String): Boolean = synchronized(sent) { matchesSent(sent.keys, text) }

    private fun matchesSent(keys: Set<String>, text: String): Boolean {
        val t = BotEngine.normalize(text)
        if (t.isEmpty()) return false

        // Coincidencia exacta, o contención entre textos largos (respuestas
        // partidas o recortadas).
        return keys.any { k ->
            k == t || (k.length >= 20 && t.length >= 12 && (k.contains(t) || t.contains(k)))
        }
    }

    private fun personName(p: Parcelable?): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) (p as? Person)?.name?.toString() else null

    private fun isSelfName(name: String): Boolean {
        val n = name.trim().lowercase().removeSuffix(":")
        return n in SELF
    }

    private fun send(action: Notification.Action, reply: String): Boolean {
        return try {
            val inputs = action.remoteInputs
            val intent = Intent()
            val bundle = Bundle()
            // Every remote input receives the same reply text.
            for (ri in inputs) bundle.putCharSequence(ri.resultKey, reply)
            RemoteInput.addResultsToIntent(inputs, intent, bundle)
            // Set before sending so that a notification removal caused by this send is not taken
            // as the owner opening the chat.
            lastBotSendAt = System.currentTimeMillis()
            action.actionIntent.send(this, 0, intent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo enviar", e); false
        }
    }

    /** Ejecuta los pasos (texto + multimedia) en cadena, en orden, con pausas. */
    private fun runSteps(o: Out, pkg: String, jid: String?, msg: String, d: BotEngine.Decision) {
        // pasos = partes de "before" separadas por "---" (como texto) + pasos de la regla.
        val steps = ArrayList<BotEngine.Step>()
        // "before" parts are sent first as plain text steps, split on lines made only of dashes.
        d.before?.split(Regex("(?m)^\\s*-{3,}\\s*$"))?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?.forEach { steps.add(BotEngine.Step("texto", it)) }
        steps.addAll(d.steps ?: emptyList())
        if (steps.isEmpty() || o.cancelled) return
        // Anti-eco de todos los textos.
        steps.mapNotNull { it.text }.forEach { rememberSent(it) }
        // Media goes through SenderService only for WhatsApp, with a jid and a running service.
        // Otherwise only the step text is sent.
        val viaService = jid != null && pkg in WHATSAPP && SenderService.instance != null
        val minDelay = (d.delayMin ?: o.cfg.optInt("minDelay", 2)).coerceIn(0, 120)
        val maxDelay = (d.delayMax ?: o.cfg.optInt("maxDelay", 6)).coerceIn(minDelay, 300)
        // Medios no enviados por falta de Accesibilidad.
        val skipped = ArrayList<String>()
        // Medios enviados como enlace (celular bloqueado con PIN).
        val asLink = ArrayList<String>()

        fun stepLabel(s: BotEngine.Step) =
            if (s.isMedia) "[${s.type}${s.name?.let { ": $it" } ?: ""}]${s.text?.let { " $it" } ?: ""}" else (s.text ?: "")

        // Al terminar todos los pasos: registrar y avisar.
        fun finishAll(failed: Boolean) {
            val logMsg = steps.joinToString("\n---\n") { stepLabel(it) }
            val status = when {
                failed -> "error al enviar"
                skipped.isNotEmpty() -> "${d.reason} (${skipped.joinToString()} no enviado: activa Accesibilidad)"
                asLink.isNotEmpty() -> "${d.reason} (${asLink.joinToString()} enviado como enlace: celular con PIN)"
                else -> d.reason
            }
            BotEngine.log(this, o.chat, o.text, logMsg, status)
            if (!failed) {
                notifyOwner(o)
                logWebhook(o, steps.mapNotNull { it.text }.joinToString("\n"), status)
                afterSent(o)
            }
        }

        // Estado mutable compartido entre los pasos.
        class St { var i = 0; var failed = false }
        val st = St()
        fun next(first: Boolean) {
            // Each pass posts one step and returns. The next step is started from inside that
            // runnable, so steps run one after another.
            while (st.i < steps.size && !st.failed && !o.cancelled) {
                val idx = st.i++
                val s = steps[idx]
                val delay = when {
                    // wait is in seconds. A wait of 0 counts as an explicit wait.
                    s.wait != null -> s.wait * 1000L // espera explícita del paso
                    first -> Random.nextLong(minDelay * 1000L, maxDelay * 1000L + 1)
                    else -> 1500 + Random.nextLong(2000) + minOf((s.text?.length ?: 0) * 10L, 3000L)
                }
                // Only the first step offers the cancel notice.
                if (first) cancelNotice(o, delay) // ofrecer cancelación durante el primer retraso
                val r = Runnable {
                    if (first) {
                        // El primer paso arrancó: ya no se puede cancelar.
                        markStarted(o)
                    }
                    if (!s.isMedia) {
                        if (!send(o.action, s.text ?: "")) st.failed = true
                        next(false)
                        return@Runnable
                    }
                    // Sin el servicio de envío: solo sale el texto y el medio queda anotado como omitido.
                    if (!viaService) {
                        skipped.add(s.type)
                        s.text?.let { if (!send(o.action, it)) st.failed = true }
                        next(false); return@Runnable
                    }
                    if (SenderService.isUnlocked(this)) {
                        // Seguir al terminar el envío, o a los 45 s como máximo.
                        var done = false
                        // Whichever comes first, the job's onDone or the 45 s timeout, moves on.
                        // The flag stops a second continuation.
                        val afterSend = Runnable { if (done) return@Runnable; done = true; next(false) }
                        SenderService.enqueue(SenderService.Job(pkg, jid!!, s.path!!, o.chat, msg, s.text,
                            mime = s.mime ?: "image/jpeg", mediaType = s.type, onDone = { _ -> uiHandler.post(afterSend) }))
                        uiHandler.postDelayed(afterSend, 45_000)
                    } else {
                        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
                        // Locked with a PIN, pattern or password, as opposed to a lock that needs
                        // no credential.
                        val lockedSecure = km.isKeyguardLocked && km.isKeyguardSecure
                        // Celular bloqueado con PIN: si está activado, el medio sale como enlace al panel.
                        val goLink = lockedSecure && o.cfg.optBoolean("mediaLinkWhenLocked", false) && !s.mediaId.isNullOrBlank()
                        if (goLink) {
                            val ico = when (s.type) { "imagen" -> "📷 Imagen"; "audio" -> "🎤 Audio"; "video" -> "🎬 Video"; else -> "📄 " + (s.name ?: "Documento") }
                            val txt = listOfNotNull(s.text, "$ico: ${SyncManager.panelUrl(this)}/i/${s.mediaId}").joinToString("\n")
                            if (!send(o.action, txt)) st.failed = true
                            asLink.add(s.type)
                        } else {
                            // El texto sale por "Responder" y el medio se encola sin él.
                            s.text?.let { if (!send(o.action, it)) st.failed = true }
                            // Here the text has already gone out through "Responder", so the media
                            // job carries no text and has no callback.
                            SenderService.enqueue(SenderService.Job(pkg, jid!!, s.path!!, o.chat, msg, null,
                                mime = s.mime ?: "image/jpeg", mediaType = s.type))
                        }
                        next(false)
                    }
                }
                track(o, r)
                uiHandler.postDelayed(r, delay)
                return
            }
            // A cancelled chain neither logs nor notifies, because the cancel path has already
            // logged it.
            if (!o.cancelled) finishAll(st.failed)
        }
        next(true)
    }

    // Notificación de otro perfil de usuario (app clonada, perfil de trabajo):
    // el contacto se prefija con el usuario para no mezclar conversaciones.
    private fun isClone(sbn: StatusBarNotification): Boolean =
        sbn.user != android.os.Process.myUserHandle()

    private fun contactKey(sbn: StatusBarNotification, base: String): String =
        if (isClone(sbn)) "u${sbn.user.hashCode()}:${base.replace("@", "_")}" else base

}
