package store.tastyplay.movedesk

import org.json.JSONObject

// Default content type for an item: none.
internal object MoveAppItemNoKey : (JSONObject) -> Any? {
    /**
     * Returns null for every item, whatever its content.
     */
    override fun invoke(item: JSONObject): Any? = null
}
