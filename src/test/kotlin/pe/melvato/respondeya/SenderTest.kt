/*
 * Tests SenderService, the Accessibility service that sends photos and reminders through a share
 * screen, alongside BotService and WakeActivity. WhatsApp's window is simulated by a root node
 * whose content description is "Enviar". A send shows up as a started ACTION_SEND activity
 * carrying the jid, the text and a content Uri. Each job reports its result through onDone into
 * done. setUp connects the sender because enqueue returns false when SenderService.instance is
 * null.
 */
package pe.melvato.respondeya

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.view.accessibility.AccessibilityNodeInfo
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pe.melvato.respondeya.Harness.JID
import pe.melvato.respondeya.Harness.app
import pe.melvato.respondeya.Harness.idle
import pe.melvato.respondeya.Harness.notification
import pe.melvato.respondeya.Harness.replies
import pe.melvato.respondeya.Harness.statuses
import pe.melvato.respondeya.stubs.PanelStub

/** Envíos por el servicio de Accesibilidad: fotos de las reglas, recordatorios y el desbloqueo. */
@RunWith(RobolectricTestRunner::class)
class SenderTest {
    private val panel = PanelStub()
    private lateinit var sender: SenderService
    /**
     * The success flags passed to each job's onDone, in call order.
     */
    private val done = ArrayList<Boolean>()

    /** WhatsApp no se puede tener aquí: la prueba pone su ventana con el botón de enviar. */
    private fun whatsAppWindow(withSendButton: Boolean = true) {
        // The "Enviar" description is the send button the sender waits for; without it the job
        // times out.
        val root = AccessibilityNodeInfo.obtain()
        if (withSendButton) root.contentDescription = "Enviar"
        shadowOf(sender).setRootInActiveWindow(root)
    }

    private fun textJob(text: String) =
        SenderService.Job("com.whatsapp", JID, "", "Ana Pérez", "hola", text, mediaType = "mensaje", onDone = { done.add(it) })

    /**
     * Takes started activities one by one until a share intent turns up. The sequence ends at the
     * first null, so first throws if no ACTION_SEND was started.
     */
    private fun sharedIntent(): Intent = generateSequence { shadowOf(app).nextStartedActivity }
        .first { it.action == Intent.ACTION_SEND }

    @Before fun setUp() {
        sender = Robolectric.buildService(SenderService::class.java).create().get()
        // onServiceConnected is called by hand, as Android would after binding the Accessibility
        // service.
        sender.onServiceConnected()
    }

    @After fun tearDown() { SenderService.instance = null; panel.close() }

    @Test fun ruleStepSendsTextByReplyAndPhotoBySenderService() {
        // The photo lives under filesDir so it can be shared through a content Uri; its three
        // bytes are read back through the ContentResolver below.
        val photo = File(app.filesDir, "images/catalogo.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        Harness.paid(panel, """{"enabled":true,"rules":[{"name":"catalogo","keywords":"catalogo",
            "reply":"Te envío el catálogo","steps":[{"type":"imagen","path":"${photo.path}","text":"Precios de diciembre"}]}]}""")
        whatsAppWindow()
        Harness.service().onNotificationPosted(notification("¿Me pasas el catálogo?" to false))
        // Twenty seconds of looper time lets both the text reply and the image share finish.
        idle(20)
        assertEquals(listOf("Te envío el catálogo"), replies())
        val share = sharedIntent()
        assertEquals(JID, share.getStringExtra("jid"))
        assertEquals("Precios de diciembre", share.getStringExtra(Intent.EXTRA_TEXT))
        @Suppress("DEPRECATION") val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf<Byte>(1, 2, 3), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.toList())
        // The image step's "enviado" entry is logged before the rule's own entry.
        assertEquals(listOf("enviado", "regla catalogo"), statuses())
        assertEquals("[imagen] Precios de diciembre", Harness.log().first().getString("reply"))
        assertTrue(SenderService.lastImageAt > 0)
    }

    @Test fun lockedWithPinSendsTheMediaAsAPanelLink() {
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        // With a locked keyguard and a PIN, mediaLinkWhenLocked sends the step as a reply instead:
        // its text plus a link built from panel.url, "/i/" and the mediaId, here abc123.
        keyguard.setKeyguardLocked(true); keyguard.setIsKeyguardSecure(true)
        Harness.paid(panel, """{"enabled":true,"mediaLinkWhenLocked":true,"rules":[{"name":"catalogo","keywords":"catalogo",
            "steps":[{"type":"imagen","path":"/f.jpg","mediaId":"abc123","text":"Precios de diciembre"}]}]}""")
        Harness.service().onNotificationPosted(notification("¿Me pasas el catálogo?" to false))
        idle(20)
        assertEquals(listOf("Precios de diciembre\n📷 Imagen: ${panel.url}/i/abc123"), replies())
        assertEquals(listOf("regla catalogo (imagen enviado como enlace: celular con PIN)"), statuses())
    }

    @Test fun dueReminderGoesOutAndIsRemoved() {
        // Reminder hours 0 to 24 cover the whole day, so the reminder is due whatever the clock's
        // hour.
        Harness.paid(panel, """{"enabled":true,"reminderFromHour":0,"reminderToHour":24}""")
        // A follow-up of 0 minutes is due at once.
        BotEngine.scheduleFollowUp(app, "com.whatsapp", JID, "Ana Pérez",
            JSONObject("""{"name":"promo","followUp":{"minutes":0,"text":"¿Te animas, {nombre}?"}}"""), System.currentTimeMillis())
        whatsAppWindow()
        // Connecting the listener lets the bot's loop pick up the due reminder within the 8 s of
        // looper time below.
        Harness.service().onListenerConnected()
        idle(8)
        assertEquals("¿Te animas, Ana?", sharedIntent().getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(0, BotEngine.reminders(app).length())
        // A sent reminder is removed from the list and counted in remindersToday.
        assertEquals(1, BotEngine.remindersToday(app))
    }

    @Test fun lockedPhoneWakesThroughWakeActivityAndFailsWithPin() {
        // A non-interactive screen makes the sender start WakeActivity first; creating that
        // activity lets the job go on.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        whatsAppWindow()
        SenderService.enqueue(textJob("Hola"))
        idle(1)
        assertEquals(WakeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        Robolectric.buildActivity(WakeActivity::class.java).create()
        idle(2)
        assertEquals(listOf(true), done)
        assertEquals("Hola", sharedIntent().getStringExtra(Intent.EXTRA_TEXT))

        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        // Second round: with a secure lock, waking cannot get past the PIN, so the job ends with
        // false.
        keyguard.setKeyguardLocked(true); keyguard.setIsKeyguardSecure(true)
        SenderService.enqueue(textJob("Hola otra vez"))
        idle(2)
        Robolectric.buildActivity(WakeActivity::class.java).create()
        idle(2)
        assertEquals(listOf(true, false), done)
    }

    @Test fun noSendButtonInTimeFailsAndBacksOut() {
        // With no send button, the job times out within 20 s, reports false and presses
        // GLOBAL_ACTION_BACK.
        whatsAppWindow(withSendButton = false)
        SenderService.enqueue(textJob("Hola"))
        idle(20)
        assertEquals(listOf(false), done)
        assertTrue(shadowOf(sender).globalActionsPerformed.contains(AccessibilityService.GLOBAL_ACTION_BACK))
    }

    @Test fun withoutTheServiceTheReminderWaitsAnHour() {
        SenderService.instance = null
        // With no connected service, enqueue refuses the job.
        assertFalse(SenderService.enqueue(textJob("Hola")))
        Harness.paid(panel, """{"enabled":true,"reminderFromHour":0,"reminderToHour":24}""")
        val now = System.currentTimeMillis()
        BotEngine.scheduleFollowUp(app, "com.whatsapp", JID, "Ana Pérez",
            JSONObject("""{"name":"promo","followUp":{"minutes":0,"text":"¿Te animas?"}}"""), now)
        Harness.service().onListenerConnected()
        idle(8)
        // The reminder is kept, not dropped: its dueAt moves at least an hour (3,600,000 ms) past
        // now, and a status asks to turn on Accessibility.
        assertTrue(BotEngine.reminders(app).getJSONObject(0).getLong("dueAt") >= now + 60 * 60_000L)
        assertEquals(listOf("recordatorio pendiente: activa el envío de fotos en Accesibilidad"), statuses())
    }
}
