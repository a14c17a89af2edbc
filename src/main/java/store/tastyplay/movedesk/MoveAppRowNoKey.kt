package store.tastyplay.movedesk

import org.json.JSONObject

// Default content type for a row: none.
internal object MoveAppRowNoKey : (JSONObject) -> Any? {
    /**
     * Returns null for every row, whatever its content.
     */
    override fun invoke(item: JSONObject): Any? = null
}
