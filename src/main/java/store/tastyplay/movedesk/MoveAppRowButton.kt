/*
 * Shows each candidate box as a full-width button in a lazy list. Clicking passes the book, row,
 * box, the clicked entry items[index], the scope and the shared states to moveToBox. The button is
 * disabled while busy is true or the book is locked. MoveAppRowLabel draws its text.
 */
package store.tastyplay.movedesk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class MoveAppRowButton(
    private val items: List<JSONObject>,
    private val box: JSONObject,
    private val book: DeskBook,
    private val row: JSONObject,
    private val coroutineScope: CoroutineScope,
    private val selected: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val moving: MutableState<Pair<String, JSONObject>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // items[index] is evaluated again when the click fires, so it uses the list captured
            // by this instance.
            OutlinedButton(onClick = { moveToBox(book, row, box, items[index], coroutineScope, selected, busy, message, moving) }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value && !book.locked) { MoveAppRowLabel(items[index]) }
        }
    }
}

// Label of a target box: its number, name and room.
@Composable
internal fun MoveAppRowLabel(box: JSONObject) {
    // getString throws JSONException if the box has no "room" key.
    Text("${boxLabel(box)} · ${box.getString("room")}")
}
