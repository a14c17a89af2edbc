/*
 * Turns one entry of items into a lazy-list row by wrapping it in a full-width Card.
 * MoveItemContent is built from the item and the caller-owned states, then invoked with the Card's
 * column scope.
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

internal class MoveAppItemCard(
    private val items: List<JSONObject>,
    private val book: DeskBook,
    private val selected: MutableState<String>,
    private val tab: MutableIntState,
    private val query: MutableState<String>,
    private val edit: MutableState<JSONObject?>,
    private val editor: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val removal: MutableState<Pair<String, JSONObject>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // A fresh MoveItemContent is constructed on each recomposition, and `this` is the
            // Card's ColumnScope passed to it.
            Card(modifier = Modifier.fillMaxWidth()) { MoveItemContent(items[index], book, selected, tab, query, edit, editor, busy, removal)(this) }
        }
    }
}
