/*
 * Adapts a per-row key function to index lookup; keys are never null.
 */
package store.tastyplay.movedesk

import org.json.JSONObject

internal class MoveAppRowKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
