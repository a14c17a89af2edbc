/*
 * Click handler that selects the box by its id, puts the box into the edit state and sets editor
 * to "box". A missing "id" throws before any state changes.
 */
package store.tastyplay.movedesk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

    internal class SelectBoxAndEdit(
        private val box: JSONObject,
        private val selected: MutableState<String>,
        private val edit: MutableState<JSONObject?>,
        private val editor: MutableState<String?>,
    ) : () -> Unit {
        override fun invoke() {
            selected.value = box.getString("id")
            edit.value = box
            editor.value = "box"
        }
    }
