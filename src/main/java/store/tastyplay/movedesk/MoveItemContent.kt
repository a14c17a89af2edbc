/*
 * Draws one box as a padded card showing its label, room and state name, counts and any
 * fragile/first flags, followed by three buttons. Each button gets a small action object built
 * from the shared MutableState references, so a click only writes state that the caller owns and
 * observes.
 */
package store.tastyplay.movedesk

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.Pair

import org.json.JSONObject

/**
 * Of the constructor values, only box, book.locked and busy are read here; the rest are passed
 * straight to the button actions.
 */
internal class MoveItemContent(
    private val box: JSONObject,
    private val book: DeskBook,
    private val selected: MutableState<String>,
    private val tab: MutableIntState,
    private val query: MutableState<String>,
    private val edit: MutableState<JSONObject?>,
    private val editor: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val removal: MutableState<Pair<String, JSONObject>?>,
) {
    @Composable operator fun invoke(scope: ColumnScope) {
        with(scope) {
            Column(Modifier.padding(12.dp)) {
                Text(boxLabel(box), fontSize = 18.sp)
                // getString throws JSONException if room or state is absent, and the state key is
                // looked up in getBoxStates() for its display name.
                Text(box.getString("room") + " · " + getBoxStates()[box.getString("state")])
                Text("Строк: " + box.things().size + "; количество: " + itemQuantity(box))
                // This line appears only when at least one flag is set; with both set it reads
                // "Хрупкое · Открыть первой".
                if (box.getBoolean("fragile") || box.getBoolean("first")) Text(listOfNotNull(if (box.getBoolean("fragile")) "Хрупкое" else null, if (box.getBoolean("first")) "Открыть первой" else null).joinToString(" · "))
                Row {
                    // Choosing an item stays enabled even while the book is locked or busy.
                    TextButton(SelectBoxAndResetQueryFromList(box, selected, tab, query)) { Text("Выбрать предмет") }
                    // Editing and removal are blocked while the book is locked or an operation is running
                    TextButton(SelectBoxAndEdit(box, selected, edit, editor), enabled = !book.locked && !busy.value) { Text("Изменить") }
                    TextButton(RemoveBoxRequest(box, removal), enabled = !book.locked && !busy.value) { Text("Удалить") }
                }
            }
        }
    }
}
