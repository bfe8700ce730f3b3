package pe.melvato.respondeya

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sincronización de la configuración del bot con el panel web.
 *
 * El celular y la web comparten la misma cuenta. Si el celular tiene cambios pendientes se suben
 * (mezclando lo que haya cambiado en el panel); si no, se bajan los cambios del panel.
 * Las fotos se suben/bajan en un paso aparte y la config guarda un "imageId"; cada celular
 * guarda la ruta local en el campo "image".
 */
object SyncManager {
    private const val TAG = "RespondeYa"
    private fun p(ctx: Context) = BotEngine.prefs(ctx)

    fun linked(ctx: Context) = !p(ctx).getString("syncToken", null).isNullOrEmpty()

    fun panelUrl(ctx: Context): String {
        val base = p(ctx).getString("syncUrl", "")!!.trimEnd('/')
        return (if (base.isEmpty()) "https://panel.example/panel" else base)
    }

    fun status(ctx: Context) = JSONObject()
        .put("linked", linked(ctx))
        .put("url", p(ctx).getString("syncUrl", ""))
        .put("user", p(ctx).getString("syncUser", ""))
        .put("lastSync", p(ctx).getLong("lastSync", 0))
        .put("lastError", p(ctx).getString("syncError", ""))
        .put("lastPull", p(ctx).getLong("lastPull", 0))
        .put("planAdmin", p(ctx).getBoolean("planAdmin", false))
        .put("planUntil", p(ctx).getLong("planUntil", 0))
        .put("planActive", planActive(ctx))

    /** ¿Tu plan está vigente? El admin siempre lo tiene. false = el bot debe apagarse. */
    fun planActive(ctx: Context): Boolean {
        if (!linked(ctx)) return false
        if (p(ctx).getBoolean("planAdmin", false)) return true
        return p(ctx).getLong("planUntil", 0) > System.currentTimeMillis()
    }

    private fun savePlan(ctx: Context, plan: JSONObject?) {
        if (plan == null) return
        p(ctx).edit()
            .putBoolean("planAdmin", plan.optBoolean("admin", false))
            .putLong("planUntil", if (plan.isNull("until")) 0 else plan.optLong("until", 0))
            .apply()
    }

    // ---------- Conexión ----------

    private fun http(ctx: Context, method: String, path: String, body: JSONObject? = null,
                     token: String? = tokenOf(ctx), base: String? = null): Pair<Int, String> {
        val url = (base ?: p(ctx).getString("syncUrl", "")!!).trimEnd('/') + path
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 15000
        c.readTimeout = 30000
        c.setRequestProperty("Accept", "application/json")
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        try {
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return code to text
        } finally { c.disconnect() }
    }

    private fun tokenOf(ctx: Context) = p(ctx).getString("syncToken", null)

    /** Llamada autenticada al panel. */
    fun apiGet(ctx: Context, path: String) = http(ctx, "GET", path)
    fun apiPost(ctx: Context, path: String, body: JSONObject) = http(ctx, "POST", path, body)

    private fun errorOf(text: String) = runCatching { JSONObject(text).optString("error") }.getOrDefault("")

    /** Entra con los datos de la cuenta del panel. Devuelve null si entró, o el mensaje de error. */
    fun login(ctx: Context, rawUrl: String, user: String, pass: String): String? {
        val url = rawUrl.trim().trimEnd('/').let { if (it.startsWith("http")) it else "https://$it" }
        return try {
            val (code, text) = http(ctx, "POST", "/api/login",
                JSONObject().put("username", user).put("password", pass), token = null, base = url)
            if (code != 200) return errorOf(text).ifEmpty { "No se pudo entrar (error $code)" }
            val token = JSONObject(text).getString("token")
            savePlan(ctx, JSONObject(text).optJSONObject("plan"))
            p(ctx).edit()
                .putString("syncUrl", url).putString("syncToken", token)
                .putString("syncUser", user)
                .putLong("remoteUpdatedAt", 0).putLong("logPushedT", 0)
                .apply()
            // La web manda si ahí hay una configuración real (evita machacarla con una vacía).
            val (c2, t2) = http(ctx, "GET", "/api/config")
            if (c2 != 200) return "No se pudo leer tu configuración (error $c2)"
            val empty = JSONObject(t2).optLong("updatedAt", 0) == 0L
            p(ctx).edit().putBoolean("dirty", empty).apply()
            sync(ctx)
        } catch (e: Exception) {
            "No se pudo conectar: ${e.message}"
        }
    }

    /**
     * Crea la cuenta de la empresa en el panel. Devuelve (error, mensajeParaEmpresa).
     */
    fun register(ctx: Context, rawUrl: String, business: String, email: String,
                 whatsapp: String, pass: String): Pair<String?, String?> {
        val url = rawUrl.trim().trimEnd('/').let { if (it.startsWith("http")) it else "https://$it" }
        return try {
            val device = android.provider.Settings.Secure.getString(
                ctx.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
            val (code, text) = http(ctx, "POST", "/api/register",
                JSONObject().put("business", business).put("email", email)
                    .put("whatsapp", whatsapp).put("password", pass).put("device", device),
                token = null, base = url)
            if (code != 200) return (errorOf(text).ifEmpty { "No se pudo crear la cuenta (error $code)" }) to null
            val json = JSONObject(text)
            p(ctx).edit()
                .putString("syncUrl", url).putString("syncToken", json.getString("token"))
                .putString("syncUser", email)
                .putLong("remoteUpdatedAt", 0).putLong("logPushedT", 0)
                // Cuenta nueva: se sube la config del celular en vez de bajar la del panel.
                .putBoolean("dirty", true)
                .apply()
            savePlan(ctx, json.optJSONObject("plan"))
            val warn = sync(ctx)                      // sube la config inicial del celular al panel
            warn to json.optString("message")
        } catch (e: Exception) {
            "No se pudo conectar: ${e.message}" to null
        }
    }

    /**
     * Solo en el celular del admin: consulta al panel si hay cuentas nuevas y avisa de cada una
     * con una notificación que abre el chat de WhatsApp con esa empresa.
     */
    private fun notifySignups(ctx: Context) {
        if (!p(ctx).getBoolean("planAdmin", false)) return
        var since = p(ctx).getLong("lastSignupSeen", 0).let { if (it == 0L) System.currentTimeMillis() else it }
        // Primera vez que se revisa: se marca ahora para no avisar de golpe por toda la historia.
        if (p(ctx).getLong("lastSignupSeen", 0) == 0L) {
            p(ctx).edit().putLong("lastSignupSeen", since).apply(); return
        }
        val (code, text) = http(ctx, "GET", "/api/admin/signups?since=$since")
        if (code != 200) return
        val arr = JSONObject(text).optJSONArray("signups") ?: return
        val nm = ctx.getSystemService(android.app.NotificationManager::class.java)
        nm.createNotificationChannel(android.app.NotificationChannel("clientes", "Clientes nuevos",
            android.app.NotificationManager.IMPORTANCE_HIGH))
        for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i)
            since = maxOf(since, s.optLong("created_at"))
            val wa = s.optString("whatsapp")
            val chat = android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("https://wa.me/$wa"))
            val pi = android.app.PendingIntent.getActivity(ctx, s.optInt("id"), chat,
                android.app.PendingIntent.FLAG_IMMUTABLE)
            // paid_until en el futuro = prueba gratis activa.
            val trial = s.optLong("paid_until") > System.currentTimeMillis()
            val n = android.app.Notification.Builder(ctx, "clientes")
                .setSmallIcon(ctx.applicationInfo.icon)
                .setContentTitle("\ud83c\udd95 Nuevo cliente: ${s.optString("business")}")
                .setContentText((if (trial) "Prueba gratis activa" else "Sin prueba (ya la us\u00f3)") + "" + wa + " \u00b7 toca para escribirle")
                .setContentIntent(pi).setAutoCancel(true).build()
            runCatching { nm.notify(s.optInt("id") + 10000, n) }
        }
        p(ctx).edit().putLong("lastSignupSeen", since).apply()
    }

    fun logout(ctx: Context) {
        disconnect(ctx)
        // La cuenta anterior no puede asomarse en el celular de la siguiente.
        p(ctx).edit().remove("config").remove("baseConfig").remove("dirty")
            .remove("state").remove("log").remove("reminders").remove("contacts")
            .remove("paused").remove("sentTexts").remove("logPushedT").remove("lastPull")
            .remove("lastSignupSeen").apply()
        runCatching { imagesDir(ctx).deleteRecursively() }
    }

    private fun disconnect(ctx: Context) {
        p(ctx).edit()
            .remove("syncToken").remove("remoteUpdatedAt").remove("lastSync").remove("syncError")
            .remove("planAdmin").remove("planUntil")
            .apply()
        val cfg = BotEngine.config(ctx); cfg.put("enabled", false)
        BotEngine.saveConfigRaw(ctx, cfg.toString())
    }

    // ---------- Sincronización ----------

    /** Sincroniza la config + fotos con el panel. Devuelve null si hubo éxito o el mensaje de error. */
    @Synchronized
    fun sync(ctx: Context): String? {
        if (!linked(ctx)) return "No conectado"
        return try {
            if (p(ctx).getBoolean("dirty", false)) push(ctx) else pull(ctx)
            pushLogs(ctx)
            // Avisos y contactos no deben tumbar la sincronización si fallan.
            runCatching { notifySignups(ctx) }
            runCatching { pushContacts(ctx) }
            p(ctx).edit().putLong("lastSync", System.currentTimeMillis()).putString("syncError", "").apply()
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error de sincronizacion", e)
            val msg = e.message ?: e.toString()
            p(ctx).edit().putString("syncError", msg).apply()
            // Sesión vencida: se desconecta y se apaga el bot.
            if (msg.contains("401")) disconnect(ctx)
            msg
        }
    }

    private fun imagesDir(ctx: Context) = File(ctx.filesDir, "images").apply { mkdirs() }

    private fun canon(v: Any?) = BotEngine.canon(v)

    /** Estado del celular para el panel: versión de la app, permisos, conexión y WhatsApp instalados. */
    private fun deviceState(ctx: Context): String = runCatching {
        val version = ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode
        val enabled = android.provider.Settings.Secure.getString(
            ctx.contentResolver, "enabled_notification_listeners") ?: ""
        val canRead = enabled.contains("${ctx.packageName}/")
        val canSend = SenderService.instance != null
        val fullBg = (ctx.getSystemService(android.os.PowerManager::class.java))
            .isIgnoringBatteryOptimizations(ctx.packageName)
        val wa = listOf("com.whatsapp" to "", "com.whatsapp.w4b" to "")
            .filter { runCatching { ctx.packageManager.getPackageInfo(it.first, 0); true }.getOrDefault(false) }
            .joinToString("+") { it.second }.ifEmpty { "ninguno" }
        "" + version +
            " perm:" + (if (canRead) 1 else 0) +
            " conn:" + (if (BotService.connected) 1 else 0) +
            " fotos:" + (if (canSend) 1 else 0) +
            "" + (if (fullBg) 1 else 0) +
            "" + wa
    }.getOrDefault("")

    // Guarda la última configuración acordada con el panel (base para mezclar).
    private fun saveBase(ctx: Context, cfg: JSONObject) =
        p(ctx).edit().putString("baseConfig", cfg.toString()).apply()

    // Si el panel tuvo cambios que este celular no ha bajado, mezcla: parte de lo de la web y pone
    // encima cada campo que el celular cambió respecto a la última base. Cada campo (p. ej. las
    // reglas) se toma completo de un lado o del otro.
    private fun mergeRemote(ctx: Context, mine: JSONObject): JSONObject {
        val baseStr = p(ctx).getString("baseConfig", null) ?: return mine
        val (code, text) = http(ctx, "GET", "/api/config")
        if (code != 200) return mine
        val r = JSONObject(text)
        if (r.optLong("updatedAt", 0) <= p(ctx).getLong("remoteUpdatedAt", 0)) return mine  // el panel no cambió
        val base = JSONObject(baseStr)
        val remote = r.getJSONObject("config")
        // Solo las reglas de la web se bajan: las del celular conservan sus fotos aún sin subir.
        localizeMedia(ctx, remote.optJSONArray("rules") ?: JSONArray())
        val merged = JSONObject(remote.toString())
        for (k in mine.keys()) if (canon(mine.opt(k)) != canon(base.opt(k))) merged.put(k, mine.get(k))
        if (merged.optString("aiKey").isBlank() && mine.optString("aiKey").isNotBlank())
            merged.put("aiKey", mine.optString("aiKey"))
        Log.i(TAG, "Configuraci\u00f3n combinada con cambios de la web")
        return merged
    }

    private fun push(ctx: Context) {
        val cfg = mergeRemote(ctx, BotEngine.config(ctx))
        val rules = cfg.optJSONArray("rules") ?: JSONArray()
        // 1) Sube las fotos locales que aún no están en el panel.
        for (i in 0 until rules.length()) {
            val rule = rules.getJSONObject(i)
            val path = rule.optString("image")
            val imgRef = rule.optString("imageId")
            if (path.isNotBlank() && imgRef.isBlank() && File(path).exists()) {
                val b64 = Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP)
                val (code, text) = http(ctx, "POST", "/api/images",
                    JSONObject().put("data", "data:image/jpeg;base64,$b64"))
                if (code != 200) throw IllegalStateException(
                    "No se pudo subir una foto: ${errorOf(text).ifEmpty { code.toString() }}")
                rule.put("imageId", JSONObject(text).getString("id"))
            } else if (path.isBlank()) rule.remove("imageId")   // imagen quitada
        }
        // 1 bis) Sube los archivos de los pasos.
        for (i in 0 until rules.length()) uploadStepMedia(ctx, rules.getJSONObject(i))
        // 2) Guarda en el celular y en el panel, y conserva el sello nuevo.
        cfg.toString().let { BotEngine.saveConfigRaw(ctx, it) }
        val (code, text) = http(ctx, "PUT", "/api/config", JSONObject().put("config", cfg))
        if (code != 200) throw IllegalStateException("No se pudo guardar en el panel (error $code) ${errorOf(text)}")
        p(ctx).edit().putBoolean("dirty", false).putLong("remoteUpdatedAt", JSONObject(text).getLong("updatedAt")).apply()
        saveBase(ctx, cfg)        // la base es lo que el panel acaba de aceptar
        savePlan(ctx, JSONObject(text).optJSONObject("plan"))
        // Sin plan vigente, el bot se apaga también en el celular.
        if (!planActive(ctx)) BotEngine.saveConfigRaw(ctx, cfg.apply { put("enabled", false) }.toString())
    }

    private fun pull(ctx: Context) {
        val device = Build.MANUFACTURER + " " + Build.MODEL + "" + deviceState(ctx)
        val (code, text) = http(ctx, "GET", "/api/config?device=" + java.net.URLEncoder.encode(device, "UTF-8"))
        if (code == 401) throw IllegalStateException("401 sesi\u00f3n vencida")
        if (code != 200) throw IllegalStateException("El panel respondi\u00f3 error $code")
        val r = JSONObject(text)
        // Aunque no haya cambios en la config, se refresca el estado del plan.
        savePlan(ctx, r.optJSONObject("plan"))
        if (!planActive(ctx)) {
            val current = BotEngine.config(ctx)
            if (current.optBoolean("enabled", false))
                BotEngine.saveConfigRaw(ctx, current.apply { put("enabled", false) }.toString())
        }
        val updatedAt = r.optLong("updatedAt", 0)
        if (updatedAt <= p(ctx).getLong("remoteUpdatedAt", 0)) return  // sin cambios en la web
        val cfg = r.getJSONObject("config")
        val open = cfg.optString("aiKey").isBlank()
        val local = BotEngine.config(ctx)
        if (open) local.optString("aiKey")
            .takeIf { it.isNotBlank() }
            ?.let { cfg.put("aiKey", it) }
        localizeMedia(ctx, cfg.optJSONArray("rules") ?: JSONArray())      // archivos -> local
        BotEngine.saveConfigRaw(ctx, cfg.toString())
        p(ctx).edit().putLong("remoteUpdatedAt", updatedAt)
            .putLong("lastPull", System.currentTimeMillis()).apply()
        saveBase(ctx, BotEngine.config(ctx))
    }

    /** Baja las fotos del panel al celular y pone la ruta local en cada regla. */
    private fun localizeMedia(ctx: Context, rules: JSONArray) {
        for (i in 0 until rules.length()) {
            val rule = rules.getJSONObject(i)
            val imgRef = rule.optString("imageId")
            if (imgRef.isBlank() || !SAFE_ID.matches(imgRef)) { rule.remove("image"); continue }
            val local = File(imagesDir(ctx), "$imgRef.jpg")
            if (!local.exists()) {
                val url = p(ctx).getString("syncUrl", "")!!.trimEnd('/') + "/api/images/$imgRef"
                val c = URL(url).openConnection() as HttpURLConnection
                c.setRequestProperty("Authorization", "Bearer ${tokenOf(ctx)}")
                c.connectTimeout = 15000; c.readTimeout = 60000
                try {
                    if (c.responseCode == 200) {
                        // Guarda a una temporal y renombra: nunca deja un JPEG a medio descargar.
                        val tmp = File(local.parentFile, "${local.name}.part")
                        c.inputStream.use { ins -> tmp.outputStream().use { outs -> ins.copyTo(outs) } }
                        tmp.renameTo(local)
                    }
                } finally { c.disconnect() }
            }
            if (local.exists()) rule.put("image", local.absolutePath) else rule.remove("image")
        }
        for (i in 0 until rules.length()) downloadStepMedia(ctx, rules.getJSONObject(i))
    }

    fun mediaFile(ctx: Context, id: String, type: String, name: String?): File {
        if (!SAFE_ID.matches(id)) throw IllegalArgumentException("Identificador de archivo inválido")
        if (type == "imagen") return File(imagesDir(ctx), "$id.jpg")
        val safe = (name ?: "archivo").replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_").take(120).ifBlank { "archivo" }
        val dir = File(imagesDir(ctx), id)
        dir.mkdirs()
        return File(dir, safe)
    }

    /** Sube cada archivo de los pasos que todavía no tiene un id en el panel. */
    private fun uploadStepMedia(ctx: Context, rule: JSONObject) {
        val steps = rule.optJSONArray("steps") ?: return
        for (i in 0 until steps.length()) {
            val step = steps.getJSONObject(i)
            val type = step.optString("type")
            val path = step.optString("path")
            if (type == "texto" || path.isBlank()) continue
            if (step.optString("mediaId").isNotBlank()) continue
            val file = File(path); if (!file.exists()) continue
            val id: String
            if (type == "imagen") {
                val b64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                val (code, text) = http(ctx, "POST", "/api/images",
                    JSONObject().put("data", "data:image/jpeg;base64,$b64"))
                if (code != 200) throw IllegalStateException(
                    "No se pudo subir una foto: ${errorOf(text).ifEmpty { code.toString() }}")
                id = JSONObject(text).getString("id")
            } else {
                val mime = step.optString("mime").ifBlank { BotEngine.MEDIA_MIME[type] ?: "application/octet-stream" }
                val name = step.optString("name").ifBlank { file.name }
                val url = p(ctx).getString("syncUrl", "")!!.trimEnd('/') +
                    "/api/media?name=" + java.net.URLEncoder.encode(name, "UTF-8")
                val c = URL(url).openConnection() as HttpURLConnection
                c.requestMethod = "POST"; c.connectTimeout = 15000; c.readTimeout = 120000
                c.doOutput = true
                c.setRequestProperty("Authorization", "Bearer ${tokenOf(ctx)}")
                c.setRequestProperty("Content-Type", mime)
                // Streaming: el archivo no se carga entero en memoria.
                c.setFixedLengthStreamingMode(file.length())
                val code: Int
                val text: String
                try {
                    c.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
                    code = c.responseCode
                    text = (if (code in 200..299) c.inputStream else c.errorStream)
                        ?.bufferedReader()?.use { it.readText() } ?: ""
                } finally { c.disconnect() }
                if (code != 200) throw IllegalStateException(
                    "No se pudo subir un archivo: ${errorOf(text).ifEmpty { code.toString() }}")
                id = JSONObject(text).getString("id")
            }
            step.put("mediaId", id)
            // Lo mueve (o copia) a su ruta final; si no se puede, el paso conserva la ruta actual.
            val final = mediaFile(ctx, id, type, step.optString("name").ifBlank { file.name })
            if (final.absolutePath != file.absolutePath) {
                val ok = file.renameTo(final) || runCatching { file.copyTo(final, true); true }.getOrDefault(false)
                if (ok) {
                    step.put("path", final.absolutePath)
                }
            }
        }
    }

    /** Baja las fotos/archivos de los pasos al celular y pone la ruta local. */
    private fun downloadStepMedia(ctx: Context, rule: JSONObject) {
        fun fetch(mediaId: String, type: String, name: String?): File? {
            if (!SAFE_ID.matches(mediaId)) return null
            val dest = mediaFile(ctx, mediaId, type, name)
            if (!dest.exists()) {
                val url = p(ctx).getString("syncUrl", "")!!.trimEnd('/') + "/api/images/" + mediaId
                val c = URL(url).openConnection() as HttpURLConnection
                c.setRequestProperty("Authorization", "Bearer ${tokenOf(ctx)}")
                c.connectTimeout = 15000; c.readTimeout = 120000
                try {
                    if (c.responseCode == 200) {
                        val tmp = File(dest.parentFile, "${dest.name}.part")
                        c.inputStream.use { ins -> tmp.outputStream().use { outs -> ins.copyTo(outs) } }
                        tmp.renameTo(dest)
                    }
                } finally { c.disconnect() }
            }
            return dest.takeIf { it.exists() }
        }
        val steps = rule.optJSONArray("steps") ?: return
        for (i in 0 until steps.length()) {
            val step = steps.getJSONObject(i)
            val type = step.optString("type")
            val mediaId = step.optString("mediaId")
            if (type == "texto" || mediaId.isBlank() || !SAFE_ID.matches(mediaId)) continue
            val file = fetch(mediaId, type, step.optString("name").ifBlank { null })
            if (file != null) step.put("path", file.absolutePath) else step.remove("path")
        }
        rule.optJSONObject("followUp")?.let { fu ->
            // La foto del seguimiento no debe tumbar la sincronización si falla su descarga.
            fu.optString("mediaId").takeIf { it.isNotBlank() }
                ?.let { runCatching { fetch(it, "imagen", null) }.getOrNull()?.let { f -> fu.put("path", f.absolutePath) } }
                ?: fu.remove("path")
        }
    }

    private val SAFE_ID = Regex("[A-Za-z0-9_-]{1,64}")

    /** Sube al panel los contactos con cambios pendientes. */
    private fun pushContacts(ctx: Context) {
        val dirty = BotEngine.dirtyContacts(ctx)
        if (dirty.length() == 0) return
        val (code, _) = http(ctx, "POST", "/api/contacts/sync", JSONObject().put("contacts", dirty))
        if (code == 200) BotEngine.dirtyContacts(ctx, clear = true)
    }

    // Subir solo entradas nuevas del registro de respuestas (no reenviar todo cada vez).
    private fun pushLogs(ctx: Context) {
        val lastT = p(ctx).getLong("logPushedT", 0)
        val arr = JSONArray(BotEngine.getLog(ctx))
        val fresh = JSONArray(); var maxT = lastT
        for (i in 0 until arr.length()) {
            val e = arr.getJSONObject(i); val t = e.optLong("t")
            if (t > lastT) { fresh.put(e); if (t > maxT) maxT = t }
        }
        if (fresh.length() == 0) return
        val (code, _) = http(ctx, "POST", "/api/logs", JSONObject().put("entries", fresh))
        if (code == 200) p(ctx).edit().putLong("logPushedT", maxT).apply()
    }
}
