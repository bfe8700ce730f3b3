/*
 * Finds MainActivity's form by its layout, a ScrollView holding a LinearLayout, and fills and
 * submits it against a PanelStub. It then waits for the reply, creates and connects BotService by
 * hand, and posts one notification through it. The output goes to standard output rather than
 * assertions, so this class shows the flow and checks nothing.
 */
package pe.melvato.respondeya

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pe.melvato.respondeya.stubs.PanelStub

/**
 * Arranque de ejemplo (README): Robolectric hace de Android y el stand-in de stubs/ hace de panel.
 * Abre MainActivity, crea una cuenta con su formulario, conecta BotService como lo hace Android,
 * le llega un mensaje de WhatsApp e imprime el estado y el registro. La cuenta nueva no tiene plan
 * pagado, así que el bot queda apagado y no responde.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() = PanelStub().use { panel ->
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Views are taken by position. The status and message TextViews must stay the form's first
        // two children, or the casts at views[0] and views[1] fail.
        val form = (screen.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)
            .getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
        val views = (0 until form.childCount).map { form.getChildAt(it) }
        fun type(hint: String, text: String) = views.filterIsInstance<EditText>().first { it.hint.startsWith(hint) }.setText(text)
        type("Dirección", panel.url); type("Correo", "ana@bodega.pe"); type("Contraseña", "clave123")
        type("Nombre del negocio", "Bodega Ana"); type("WhatsApp", "51911222333")
        views.filterIsInstance<Button>().first { it.text == "Crear cuenta" }.performClick()
        // Waits until the panel call returns and the message text leaves "Conectando…".
        Harness.await { (views[1] as TextView).text != "Conectando…" }
        println("Pantalla:\n" + (views[0] as TextView).text + "\n" + (views[1] as TextView).text)

        val bot = Robolectric.buildService(BotService::class.java).create().get()
        // onListenerConnected is called by hand, as Android does when it binds the listener.
        bot.onListenerConnected()
        bot.onNotificationPosted(Harness.notification("Hola, ¿cuánto cuesta el menú?" to false))
        Harness.idle(10)
        println("Estado: " + SyncManager.status(screen).toString(2))
        println("Registro: " + BotEngine.getLog(screen))
    }
}
