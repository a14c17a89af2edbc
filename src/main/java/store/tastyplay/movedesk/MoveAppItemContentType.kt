/*
 * Adapts a per-item content-type function to the index-based form, looking up items[index].
 */
package store.tastyplay.movedesk

import org.json.JSONObject

internal class MoveAppItemContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
