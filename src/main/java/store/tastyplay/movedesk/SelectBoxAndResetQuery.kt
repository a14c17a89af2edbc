/*
 * Click handler behind MoveItemCard's open button: it selects the box by id, switches tab to index
 * 1 and clears the query. A missing "id" throws before tab or query change.
 */
package store.tastyplay.movedesk

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

    internal class SelectBoxAndResetQuery(
        private val box: JSONObject,
        private val selected: MutableState<String>,
        private val tab: MutableIntState,
        private val query: MutableState<String>,
    ) : () -> Unit {
        override fun invoke() {
            selected.value = box.getString("id")
            tab.intValue = 1
            query.value = ""
        }
    }
