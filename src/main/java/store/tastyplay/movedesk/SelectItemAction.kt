/*
 * Opens the editor for an item by setting it as the edit target and setting the editor kind to
 * "item".
 */
package store.tastyplay.movedesk

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class SelectItemAction(
    private val item: JSONObject,
    private val edit: MutableState<JSONObject?>,
    private val editor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        edit.value = item
        editor.value = "item"
    }
}
