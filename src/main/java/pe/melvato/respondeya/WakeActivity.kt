package pe.melvato.respondeya

import android.app.Activity
import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * Activity invisible para DESPERTAR el teléfono antes de enviar. Enciende la pantalla
 * sobre el bloqueo y descarta el keyguard si no tiene seguridad. Avisa al servicio si la
 * pantalla quedó libre para que continúe el envío.
 */
class WakeActivity : Activity() {

    /**
     * This flag makes the service hear exactly once, even if the callback and the timer both fire.
     */
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        val km = getSystemService(KeyguardManager::class.java)
        // If the phone is not locked, the screen is already usable, so this reports success right
        // away.
        if (!km.isKeyguardLocked) { finishWith(true); return }
        if (km.isKeyguardSecure) {
            // Con PIN/contraseña/patrón no se puede saltar el bloqueo.
            finishWith(false); return
        }
        // This point is only reached when a lock is showing but has no PIN, password or pattern.
        km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() = finishWith(true)
            override fun onDismissCancelled() = finishWith(false)
            override fun onDismissError() = finishWith(false)
        })
        // Respaldo: si el callback no llega, a los 4 s decide según el estado del bloqueo.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!done) finishWith(!km.isKeyguardLocked)
        }, 4000)
    }

    /**
     * Every exit path goes through here, so the activity always closes after reporting.
     */
    private fun finishWith(ok: Boolean) {
        if (done) return
        done = true
        SenderService.instance?.onWoke(ok)
        finish()
    }
}
