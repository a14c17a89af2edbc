package store.tastyplay.movedesk

import org.json.JSONObject

// Default content type for a box: none.
internal object MoveAppBoxNoKey : (JSONObject) -> Any? {
    /**
     * Returns null for every box, whatever its content.
     */
    override fun invoke(item: JSONObject): Any? = null
}
