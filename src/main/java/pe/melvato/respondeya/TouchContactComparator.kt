package pe.melvato.respondeya

import org.json.JSONObject

/** Ordena claves de contactos por su campo "last" (0 si falta), de menor a mayor. */
class TouchContactComparator(
    private val all: JSONObject
) : Comparator<String> {
    /**
     * A missing contact and a missing "last" field both count as 0, so they sort first.
     */
    override fun compare(x: String, y: String): Int {
        val dx = all.optJSONObject(x)?.optLong("last") ?: 0L
        val dy = all.optJSONObject(y)?.optLong("last") ?: 0L
        return dx.compareTo(dy)
    }
}
