/*
 * Drives MainActivity through its own views. It walks the view tree to find EditTexts by hint
 * prefix and Buttons by label, fills the form, taps a button, and reads the plain TextViews once
 * the "Conectando…" text is gone. Accounts are created on the PanelStub through its /api/register
 * endpoint, so the login tests have an account to sign in with.
 */
package pe.melvato.respondeya

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pe.melvato.respondeya.Harness.EMAIL
import pe.melvato.respondeya.Harness.app
import pe.melvato.respondeya.stubs.PanelStub

/** La pantalla de inicio contra el panel stand-in, por sus propias vistas. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val panel = PanelStub()
    /**
     * setup() takes the activity through create, start and resume, so its views exist as soon as
     * the field is set.
     */
    private val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After fun tearDown() = panel.close()

    /**
     * Returns v followed by all its descendants, depth first.
     */
    private fun views(v: View = screen.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Picks the first EditText whose hint starts with the prefix; throws NoSuchElementException if
     * none does.
     */
    private fun type(hint: String, text: String) = views().filterIsInstance<EditText>().first { it.hint.startsWith(hint) }.setText(text)

    private fun tap(label: String) { views().filterIsInstance<Button>().first { it.text == label }.performClick() }

    /** Lo que muestra la pantalla (estado y mensaje), cuando ya volvió la llamada al panel. */
    private fun shown(): String {
        // EditText and Button are TextView subclasses, so they are filtered out to keep only the
        // status and message texts.
        fun text() = views().filter { it is TextView && it !is EditText && it !is Button }.joinToString("\n") { (it as TextView).text }
        // The panel call returns on another thread. await stops after 10 s, so a stuck
        // "Conectando…" still returns text for the assertion message.
        Harness.await { "Conectando…" !in text() }
        return text()
    }

    private fun form(password: String = "clave123") {
        type("Dirección", panel.url); type("Correo", EMAIL); type("Contraseña", password)
    }

    private fun accountOnPanel() = Webhook.post(panel.url + "/api/register", JSONObject().put("business", "Bodega Ana")
        .put("email", EMAIL).put("whatsapp", "51911222333").put("password", "clave123"))

    @Test fun loginShowsTheLinkedStatus() {
        accountOnPanel()
        form(); tap("Entrar")
        assertTrue(shown(), shown().contains("Conectado como $EMAIL"))
    }

    @Test fun wrongPasswordShowsThePanelError() {
        accountOnPanel()
        form("otra"); tap("Entrar")
        assertTrue(shown().contains("Usuario o contraseña incorrectos"))
        assertFalse(SyncManager.linked(app))
    }

    @Test fun createAccountShowsThePanelMessage() {
        form(); type("Nombre del negocio", "Bodega Ana"); type("WhatsApp", "51911222333"); tap("Crear cuenta")
        assertTrue(shown(), shown().contains("Cuenta creada para Bodega Ana"))
        assertEquals("51911222333", panel.account(EMAIL).whatsapp)
    }

    @Test fun logoutClearsTheAccountData() {
        accountOnPanel()
        form(); tap("Entrar"); shown()
        BotEngine.log(app, "Ana Pérez", "hola", "", "sin respuesta")
        tap("Salir")
        assertTrue(shown().startsWith("Sin conectar al panel"))
        // Logging out removes the stored log and leaves the bot disabled.
        assertFalse(BotEngine.prefs(app).contains("log"))
        assertFalse(BotEngine.config(app).optBoolean("enabled"))
    }
}
