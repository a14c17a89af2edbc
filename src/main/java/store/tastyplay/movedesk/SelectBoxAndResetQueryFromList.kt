/*
 * Click handler that makes the same three writes as SelectBoxAndResetQuery, in the same order: it
 * selects the box by id, sets tab to 1 and clears the query.
 */
package store.tastyplay.movedesk

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

    internal class SelectBoxAndResetQueryFromList(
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
