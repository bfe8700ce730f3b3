/*
 * Tests SyncManager against PanelStub, called the way BotService's loop and MainActivity call it.
 * sync returns null on success and an error text otherwise. It pulls the panel config and
 * downloads the files it refers to into local paths. When the local config is marked dirty, it
 * uploads local files and pushes the phone's changes merged field by field with the panel's. It
 * also pushes log entries and touched contacts, disables the bot without a paid plan, and logs out
 * on a 401.
 */
package pe.melvato.respondeya

import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pe.melvato.respondeya.Harness.EMAIL
import pe.melvato.respondeya.Harness.app
import pe.melvato.respondeya.stubs.PanelStub

/** Sincronización con el panel (stand-in), como la llaman el loop de BotService y MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val panel = PanelStub()

    @After fun tearDown() = panel.close()

    private fun register(email: String = EMAIL) =
        SyncManager.register(app, panel.url, "Bodega Ana", email, "51911222333", "clave123")

    /**
     * The config as BotEngine stores it on the phone.
     */
    private fun local() = BotEngine.config(app)

    // Cambio hecho en el celular: queda pendiente de subir.
    private fun edit(change: (JSONObject) -> Unit) {
        BotEngine.saveConfigRaw(app, local().also(change).toString())
        // The dirty flag marks the change for upload on the next sync.
        BotEngine.prefs(app).edit().putBoolean("dirty", true).apply()
    }

    @Test fun syncBringsPanelChangesAndPushesPhoneChangesMerged() {
        register()
        val photo = panel.addFile(byteArrayOf(7, 7, 7))
        val doc = panel.addFile(byteArrayOf(4, 2))
        // Panel rules point to files by imageId and mediaId; sync downloads them and writes local
        // file paths into image and path.
        panel.saveConfig(EMAIL, JSONObject("""{"rules":[{"name":"carta","imageId":"$photo",
            "steps":[{"type":"documento","mediaId":"$doc","name":"carta: diciembre.pdf"}]}]}"""))
        BotEngine.log(app, "Ana Pérez", "hola", "¡Hola!", "regla hola")
        BotEngine.touchContact(app, Harness.JID, "Ana Pérez", System.currentTimeMillis())
        assertNull(SyncManager.sync(app))
        val rule = local().getJSONArray("rules").getJSONObject(0)
        assertArrayEquals(byteArrayOf(7, 7, 7), File(rule.getString("image")).readBytes())
        val step = File(rule.getJSONArray("steps").getJSONObject(0).getString("path"))
        // The colon in the name becomes an underscore on disk: "carta: diciembre.pdf" is saved as
        // "carta_ diciembre.pdf".
        assertEquals("carta_ diciembre.pdf", step.name)
        assertArrayEquals(byteArrayOf(4, 2), step.readBytes())

        // Una regla nueva con foto y un archivo en sus pasos los sube al panel.
        val newPhoto = File(app.filesDir, "nueva.jpg").apply { writeBytes(byteArrayOf(9)) }
        val menu = File(app.filesDir, "menu.pdf").apply { writeBytes(byteArrayOf(5)) }
        // The new rule has only local paths; the next sync uploads both files and stores imageId
        // and mediaId in the panel's copy.
        edit { it.getJSONArray("rules").put(JSONObject().put("name", "promo").put("image", newPhoto.path)
            .put("steps", org.json.JSONArray().put(JSONObject().put("type", "documento").put("path", menu.path)))) }
        assertNull(SyncManager.sync(app))
        val promo = panel.account(EMAIL).config.getJSONArray("rules").getJSONObject(1)
        assertArrayEquals(byteArrayOf(9), panel.file(promo.getString("imageId")))
        assertArrayEquals(byteArrayOf(5), panel.file(promo.getJSONArray("steps").getJSONObject(0).getString("mediaId")))
        // Un cambio en el celular (con una foto nueva) se mezcla con otro del panel, a otro campo.
        val offer = File(app.filesDir, "oferta.jpg").apply { writeBytes(byteArrayOf(3)) }
        // Removing imageId while setting a new image path makes sync upload the new photo for this
        // rule.
        edit { it.put("defaultReply", "Ya te atiendo").getJSONArray("rules").getJSONObject(1).put("image", offer.path).remove("imageId") }
        // The panel changes a different field meanwhile; after the merge, both changes must
        // survive.
        panel.saveConfig(EMAIL, JSONObject(panel.account(EMAIL).config.toString()).put("closedReply", "Abrimos a las 9"))
        assertNull(SyncManager.sync(app))
        val remote = panel.account(EMAIL).config
        assertEquals("Ya te atiendo", remote.getString("defaultReply"))
        assertEquals("Abrimos a las 9", remote.getString("closedReply"))
        assertArrayEquals(byteArrayOf(3), panel.file(remote.getJSONArray("rules").getJSONObject(1).getString("imageId")))
        // The one log entry and one touched contact reach the panel once, even after three syncs.
        assertEquals(1, panel.account(EMAIL).logs.length())
        assertEquals(1, panel.account(EMAIL).contacts.length())
    }

    @Test fun expiredSessionLogsOutAndTurnsTheBotOff() {
        register()
        BotEngine.saveConfigRaw(app, """{"enabled":true}""")
        // The panel rejects this token, so sync returns a text with 401, unlinks the account and
        // switches the bot off.
        BotEngine.prefs(app).edit().putString("syncToken", "vencido").apply()
        assertTrue(SyncManager.sync(app)!!.contains("401"))
        assertFalse(SyncManager.linked(app))
        assertFalse(local().getBoolean("enabled"))
    }

    @Test fun botRunsOnlyWithAPaidPlan() {
        register()
        // Without a plan, sync sets enabled back to false. After markPaid for one hour, the same
        // config stays enabled and status reports planActive.
        BotEngine.saveConfigRaw(app, """{"enabled":true}""")
        SyncManager.sync(app)
        assertFalse(local().getBoolean("enabled"))
        panel.markPaid(EMAIL, System.currentTimeMillis() + 3600_000L)
        BotEngine.saveConfigRaw(app, """{"enabled":true}""")
        SyncManager.sync(app)
        assertTrue(local().getBoolean("enabled"))
        assertTrue(SyncManager.status(app).getBoolean("planActive"))
    }

    @Test fun adminGetsOneNoticePerNewSignup() {
        register()
        panel.markAdmin(EMAIL)
        SyncManager.sync(app)
        // The short pause puts the sign-ups below at a later millisecond than the admin's first
        // sync.
        Thread.sleep(5)
        for (who in listOf("luis", "rosa")) Webhook.post(panel.url + "/api/register", JSONObject().put("business", "Tienda $who")
            .put("email", "$who@tienda.pe").put("whatsapp", "5190000000").put("password", "x"))
        SyncManager.sync(app)
        // Two syncs in a row still give one notice per sign-up, with no repeats.
        SyncManager.sync(app)
        assertEquals(listOf("🆕 Nuevo cliente: Tienda luis", "🆕 Nuevo cliente: Tienda rosa"), Harness.notices().sorted())
    }

    @Test fun loginErrorsComeBackAsText() {
        register()
        SyncManager.logout(app)
        // login returns the panel's message for a wrong password, a "No se pudo conectar" text
        // when nothing listens at the address, and null on success; a trailing slash on the
        // address still works.
        assertEquals("Usuario o contraseña incorrectos", SyncManager.login(app, panel.url, EMAIL, "otra"))
        assertTrue(SyncManager.login(app, "http://127.0.0.1:1", EMAIL, "clave123")!!.startsWith("No se pudo conectar"))
        assertNull(SyncManager.login(app, panel.url + "/", EMAIL, "clave123"))
        assertTrue(SyncManager.linked(app))
    }
}
