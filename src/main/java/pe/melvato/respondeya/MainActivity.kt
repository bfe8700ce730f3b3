/*
 * Builds the start screen in code: a scrolling column holding a status line, a message line, input
 * fields and buttons. Login and registration go through SyncManager on a worker thread via
 * background, and the returned text lands in the message line. show then redraws the status from
 * SyncManager.status. Logout and the two settings buttons act directly on the main thread.
 */
package pe.melvato.respondeya

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Pantalla de inicio: estado de la cuenta, entrar o crear la cuenta del panel, salir y los
 * permisos que el bot necesita (notificaciones y Accesibilidad).
 */
class MainActivity : Activity() {

    private lateinit var status: TextView
    private lateinit var message: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before any view is created so they all use it.
        setTheme(R.style.NormalTheme)
        super.onCreate(savedInstanceState)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        // Each helper adds its view to col as it creates it, so the on-screen order is the order
        // of these calls.
        fun field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) =
            EditText(this).apply { this.hint = hint; inputType = type }.also { col.addView(it) }
        fun button(text: String, onClick: () -> Unit) =
            Button(this).apply { this.text = text; setOnClickListener { onClick() } }.also { col.addView(it) }

        status = TextView(this).also { col.addView(it) }
        message = TextView(this).also { col.addView(it) }
        val url = field("Dirección del panel", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val user = field("Correo o usuario", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val pass = field("Contraseña", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val business = field("Nombre del negocio (cuenta nueva)")
        val whatsapp = field("WhatsApp del negocio (cuenta nueva)", InputType.TYPE_CLASS_PHONE)
        // Pre-filled from the saved syncUrl; empty when there is none.
        url.setText(BotEngine.prefs(this).getString("syncUrl", ""))
        button("Entrar") {
            // login's result is shown as is; null becomes empty text, clearing the message.
            background { SyncManager.login(this, url.text.toString(), user.text.toString(), pass.text.toString()) ?: "" }
        }
        button("Crear cuenta") {
            background {
                val (error, msg) = SyncManager.register(this, url.text.toString(), business.text.toString(),
                    user.text.toString(), whatsapp.text.toString(), pass.text.toString())
                // Whichever of error and message are non-null, one per line; both null gives an
                // empty message.
                listOfNotNull(error, msg).joinToString("\n")
            }
        }
        // Logout runs on the main thread; show("") then redraws the status.
        button("Salir") { SyncManager.logout(this); show("") }
        button("Permiso de notificaciones") { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
        button("Accesibilidad (envío de fotos)") { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
        setContentView(ScrollView(this).apply { addView(col) })
        // Los avisos al dueño necesitan este permiso desde Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        // Draws the status once at startup with no message.
        show("")
    }

    // Las llamadas al panel van fuera del hilo principal; su mensaje se muestra al volver.
    private fun background(call: () -> String) {
        // Shown at once and replaced by the call's text when the thread ends.
        message.text = "Conectando…"
        // The call runs off the main thread, and only the view update is posted back, since views
        // may only be touched on the UI thread.
        Thread { val text = call(); runOnUiThread { show(text) } }.start()
    }

    private fun show(text: String) {
        message.text = text
        val s = SyncManager.status(this)
        // 0 means never; other times print as day/month/year hour:minute in the device's time
        // zone.
        fun date(t: Long) = if (t == 0L) "nunca" else SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(Date(t))
        // Empty lines, such as a blank error, are filtered out. An admin plan takes precedence
        // over an active one; otherwise the plan shows as expired.
        status.text = if (!s.getBoolean("linked")) "Sin conectar al panel" else listOf(
            "Conectado como ${s.getString("user")} (${s.getString("url")})",
            "Última sincronización: ${date(s.getLong("lastSync"))}",
            s.getString("lastError").let { if (it.isEmpty()) "" else "Error: $it" },
            when {
                s.getBoolean("planAdmin") -> "Plan: administrador"
                s.getBoolean("planActive") -> "Plan activo hasta ${date(s.getLong("planUntil"))}"
                else -> "Plan vencido: el bot está apagado"
            },
        ).filter { it.isNotEmpty() }.joinToString("\n")
    }
}
