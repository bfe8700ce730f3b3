/*
 * Helpers shared by the Robolectric tests. paid() links an account on a PanelStub, gives it a paid
 * plan, syncs, and then writes the test's config. notification() builds a StatusBarNotification
 * shaped like a WhatsApp chat, with MessagingStyle messages and a "Responder" action carrying a
 * RemoteInput. Replies sent through that action come back as broadcasts with the REPLY action,
 * which replies() reads; statuses() and notices() read BotEngine's log and the posted system
 * notifications. idle and await advance the main looper so work the service posts there gets run.
 */
package pe.melvato.respondeya

import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.app.RemoteInput
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pe.melvato.respondeya.stubs.PanelStub

/** Ayudas de las pruebas: notificaciones como las de WhatsApp, respuestas enviadas, plan pagado. */
object Harness {
    /**
     * Default chat id; notification() sets it as both the notification tag and the shortcut id.
     */
    const val JID = "51987654321@s.whatsapp.net"
    const val EMAIL = "ana@bodega.pe"
    /**
     * Custom action for the reply PendingIntent, so replies() can pick the sent replies out of all
     * broadcasts.
     */
    const val REPLY = "test.RESPONDER"

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun service(): BotService = Robolectric.buildService(BotService::class.java).create().get()

    /** Cuenta enlazada al panel stand-in, con plan pagado por la prueba, y la config dada. */
    fun paid(panel: PanelStub, config: String) {
        // Registration links the app to the panel at panel.url before the plan is granted and
        // synced.
        SyncManager.register(app, panel.url, "Bodega Ana", EMAIL, "51911222333", "clave123")
        // The plan lasts 30 days: 30 × 24 × 3,600,000 ms = 2,592,000,000 ms from now.
        panel.markPaid(EMAIL, System.currentTimeMillis() + 30L * 24 * 3600_000L)
        SyncManager.sync(app)
        // The config is written after the sync, so it is the one the test runs with.
        BotEngine.saveConfigRaw(app, config)
    }

    /** Notificación de un chat de WhatsApp: mensajes (texto, ¿es del dueño?) con su acción "Responder". */
    fun notification(vararg msgs: Pair<String, Boolean>, title: String = "Ana Pérez", jid: String = JID,
                     group: Boolean = false, time: Long = System.currentTimeMillis()): StatusBarNotification {
        val me = Person.Builder().setName("Tú").build()
        val style = Notification.MessagingStyle(me)
        if (group) style.setConversationTitle(title).setGroupConversation(true)
        // Timestamps are one second apart and end at time: with three messages they are time−2000,
        // time−1000 and time. Owner messages have a null sender, which MessagingStyle treats as
        // its own user.
        msgs.forEachIndexed { i, (text, own) ->
            style.addMessage(text, time - (msgs.size - 1 - i) * 1000L,
                if (own) null else Person.Builder().setName(if (group) "Luis" else title).build())
        }
        // FLAG_MUTABLE lets RemoteInput add the typed reply to the intent when the action is sent.
        val pi = PendingIntent.getBroadcast(app, 0, Intent(REPLY).setPackage(app.packageName), PendingIntent.FLAG_MUTABLE)
        val action = Notification.Action.Builder(null, "Responder", pi)
            .addRemoteInput(RemoteInput.Builder("reply").build()).build()
        val n = Notification.Builder(app, "chats").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(title).setContentText(msgs.last().first).setShortcutId(jid)
            .setStyle(style).addAction(action).build()
        // Posted as package "com.whatsapp", with the jid as tag and time as post time.
        return StatusBarNotification("com.whatsapp", "com.whatsapp", 1, jid, 10001, 0, n,
            Process.myUserHandle(), null, time)
    }

    fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Espera (hasta 10 s) a los hilos del servicio; cada vuelta adelanta 1 s el reloj del hilo principal. */
    fun await(done: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        // Each round sleeps 20 ms of real time and then advances the looper by a second, so the 10
        // s real deadline can run the looper far past 10 s; about 500 rounds at most.
        while (!done() && System.nanoTime() < end) { Thread.sleep(20); idle(1) }
    }

    /** Textos enviados por la acción "Responder" de las notificaciones. */
    fun replies(): List<String> = shadowOf(app).broadcastIntents.filter { it.action == REPLY }
        .mapNotNull { RemoteInput.getResultsFromIntent(it)?.getCharSequence("reply")?.toString() }

    /**
     * Parses the JSON array that BotEngine.getLog returns into a list of entry objects.
     */
    fun log(): List<JSONObject> = JSONArray(BotEngine.getLog(app)).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    fun statuses() = log().map { it.getString("status") }

    fun notices(): List<String> = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        .allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
}
