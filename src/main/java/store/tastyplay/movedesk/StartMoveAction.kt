/*
 * Starts moving an item by marking it as the one being moved and clearing the target query, so
 * each move starts with an empty search.
 */
package store.tastyplay.movedesk

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class StartMoveAction(
    private val item: JSONObject,
    private val moving: MutableState<JSONObject?>,
    private val targetQuery: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        moving.value = item
        targetQuery.value = ""
    }
}
