/*
 * Records a removal request by storing the item, tagged "item", in shared state that the caller
 * reads.
 */
package store.tastyplay.movedesk

import androidx.compose.runtime.MutableState

import kotlin.Pair

import org.json.JSONObject

internal class RemoveItemAction(
    private val item: JSONObject,
    private val removal: MutableState<Pair<String, JSONObject>?>,
) : () -> Unit {
    override fun invoke() {
        removal.value = "item" to item
    }
}
