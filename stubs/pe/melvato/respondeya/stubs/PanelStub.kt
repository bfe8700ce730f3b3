/*
 * Serves an in-memory JSON panel on a free localhost port, running every request under the
 * instance lock; each account's bearer token gates every route except register and login. A config
 * save always raises updatedAt by at least one, all uploads share one file map, and an account's
 * plan changes only through markPaid or markAdmin.
 */
package pe.melvato.respondeya.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN del panel web del negocio (no es el panel real): un servidor HTTP en memoria, en un
 * puerto libre de localhost, con solo las llamadas que hace SyncManager. Lo usan las pruebas y el
 * arranque de ejemplo. El plan de toda cuenta es {admin: false, until: null}: ninguna petición lo
 * cambia; solo una llamada de la prueba a [markPaid] o [markAdmin].
 */
class PanelStub : AutoCloseable {

    class Account(val id: Int, val business: String, val email: String, val whatsapp: String,
                  val password: String, val createdAt: Long) {
        val token = UUID.randomUUID().toString()
        var config = JSONObject()
        var updatedAt = 0L
        var device = ""
        var admin = false
        var paidUntil: Long? = null
        val logs = JSONArray()
        val contacts = JSONArray()
        val optouts = ArrayList<String>()

        fun plan(): JSONObject = JSONObject().put("admin", admin).put("until", paidUntil ?: JSONObject.NULL)
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val accounts = ArrayList<Account>()
    private val files = HashMap<String, ByteArray>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        server.start()
    }

    override fun close() = server.stop(0)

    @Synchronized fun account(email: String): Account = accounts.first { it.email == email }

    /** Solo para pruebas: marca la cuenta como pagada hasta [until]. */
    @Synchronized fun markPaid(email: String, until: Long) { account(email).paidUntil = until }

    /** Solo para pruebas: marca la cuenta como administradora. */
    @Synchronized fun markAdmin(email: String) { account(email).admin = true }

    /** Guarda la configuración como lo hace el editor del panel (el mismo PUT /api/config). */
    @Synchronized fun saveConfig(email: String, config: JSONObject) = putConfig(account(email), config)

    /** Guarda un archivo como si se hubiera subido al panel; devuelve su id. */
    @Synchronized fun addFile(bytes: ByteArray): String = UUID.randomUUID().toString().replace("-", "").also { files[it] = bytes }

    @Synchronized fun file(id: String): ByteArray? = files[id]

    private fun putConfig(a: Account, config: JSONObject): JSONObject {
        a.config = JSONObject(config.toString())
        a.updatedAt = maxOf(System.currentTimeMillis(), a.updatedAt + 1)
        return JSONObject().put("updatedAt", a.updatedAt).put("plan", a.plan())
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val raw = ex.requestBody.readBytes()
        fun body() = JSONObject(String(raw, Charsets.UTF_8))
        val route = ex.requestMethod + " " + path
        if (route == "POST /api/register") {
            val b = body()
            val email = b.optString("email").trim()
            if (email.isEmpty() || b.optString("password").isEmpty() || b.optString("business").isBlank())
                return reply(ex, 400, JSONObject().put("error", "Faltan datos"))
            if (accounts.any { it.email.equals(email, true) })
                return reply(ex, 409, JSONObject().put("error", "Ese correo ya tiene una cuenta"))
            val a = Account(accounts.size + 1, b.optString("business"), email, b.optString("whatsapp"),
                b.optString("password"), System.currentTimeMillis())
            a.device = b.optString("device")
            accounts.add(a)
            return reply(ex, 200, JSONObject().put("token", a.token).put("plan", a.plan())
                .put("message", "Cuenta creada para ${a.business}. Activa tu plan para que el bot responda."))
        }
        if (route == "POST /api/login") {
            val b = body()
            val a = accounts.firstOrNull { it.email.equals(b.optString("username").trim(), true) && it.password == b.optString("password") }
                ?: return reply(ex, 401, JSONObject().put("error", "Usuario o contraseña incorrectos"))
            return reply(ex, 200, JSONObject().put("token", a.token).put("plan", a.plan()))
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val a = accounts.firstOrNull { it.token == token }
            ?: return reply(ex, 401, JSONObject().put("error", "Sesión vencida"))
        val ok = JSONObject().put("ok", true)
        when {
            route == "GET /api/config" -> {
                query["device"]?.let { a.device = it }
                reply(ex, 200, JSONObject().put("config", a.config).put("updatedAt", a.updatedAt).put("plan", a.plan()))
            }
            route == "PUT /api/config" -> reply(ex, 200, putConfig(a, body().getJSONObject("config")))
            route == "POST /api/images" ->
                reply(ex, 200, JSONObject().put("id", addFile(Base64.getDecoder().decode(body().getString("data").substringAfter(",")))))
            route == "POST /api/media" -> reply(ex, 200, JSONObject().put("id", addFile(raw)))
            ex.requestMethod == "GET" && path.startsWith("/api/images/") -> {
                val bytes = files[path.removePrefix("/api/images/")]
                    ?: return reply(ex, 404, JSONObject().put("error", "No existe"))
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            route == "POST /api/logs" -> body().getJSONArray("entries").let { e -> for (i in 0 until e.length()) a.logs.put(e.get(i)) }.let { reply(ex, 200, ok) }
            route == "POST /api/contacts/sync" -> body().getJSONArray("contacts").let { e -> for (i in 0 until e.length()) a.contacts.put(e.get(i)) }.let { reply(ex, 200, ok) }
            route == "POST /api/optout" -> { a.optouts.add(body().getString("phone")); reply(ex, 200, ok) }
            route == "GET /api/admin/signups" -> {
                if (!a.admin) return reply(ex, 403, JSONObject().put("error", "Solo el administrador"))
                val since = query["since"]?.toLongOrNull() ?: 0L
                val list = JSONArray()
                accounts.filter { it.createdAt > since }.forEach {
                    list.put(JSONObject().put("id", it.id).put("business", it.business).put("whatsapp", it.whatsapp)
                        .put("created_at", it.createdAt).put("paid_until", it.paidUntil ?: JSONObject.NULL))
                }
                reply(ex, 200, JSONObject().put("signups", list))
            }
            else -> reply(ex, 404, JSONObject().put("error", "No existe"))
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
