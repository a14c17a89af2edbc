/*
 * Renders one lazy-list row: the item at the index is cast to JSONObject and drawn by MoveItemCard
 * in a full-width Card, sharing the selection, tab and query state.
 */
package store.tastyplay.movedesk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import org.json.JSONObject

class MoveAppItemContent(private val items: List<Any?>, private val current: JSONObject, private val selected: MutableState<String>, private val tab: MutableIntState, private val query: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // A non-JSONObject item throws ClassCastException, and an out-of-range index also throws.
        val item = items[index] as JSONObject
        Card(Modifier.fillMaxWidth()) {
            with(MoveItemCard(item, current, selected, tab, query)) { Content() }
        }
    }
}
