/*
 * Turns one entry of a box's item list into a lazy-list row. MoveAppBoxCard is called with a row
 * index, wraps that item in a full-width Card and hands it to MoveAppBoxCardContent. The content
 * shows the item's name, quantity and note, with three buttons. The buttons' actions write into
 * the MutableState holders that are passed straight through, so the caller owns those states and
 * observes their changes. All buttons are off while the book is locked or busy is true.
 */
package store.tastyplay.movedesk

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Holds no state of its own: every MutableState belongs to the caller and is only forwarded to the
 * content.
 */
internal class MoveAppBoxCard(
    private val items: List<JSONObject>,
    private val book: DeskBook,
    private val boxes: List<JSONObject>,
    private val edit: MutableState<JSONObject?>,
    private val editor: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val moving: MutableState<JSONObject?>,
    private val targetQuery: MutableState<String>,
    private val removal: MutableState<Pair<String, JSONObject>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // index must lie within items, or the lookup throws IndexOutOfBoundsException.
            Card(modifier = Modifier.fillMaxWidth()) { MoveAppBoxCardContent(items[index], book, boxes, edit, editor, busy, moving, targetQuery, removal) }
        }
    }
}

// One item line of a box with its edit, move and delete actions; moving needs another box.
@Composable
internal fun MoveAppBoxCardContent(
    item: JSONObject,
    book: DeskBook,
    boxes: List<JSONObject>,
    edit: MutableState<JSONObject?>,
    editor: MutableState<String?>,
    busy: MutableState<Boolean>,
    moving: MutableState<JSONObject?>,
    targetQuery: MutableState<String>,
    removal: MutableState<Pair<String, JSONObject>?>,
) {
    // Reading busy.value here makes the row recompose when busy changes, so the buttons re-enable
    // once work finishes.
    val enabled = !book.locked && !busy.value
    Column(Modifier.padding(12.dp)) {
        Text(item.getString("name"))
        // getString and getInt throw JSONException when a key is missing. An empty note drops the
        // separator: quantity 3 with note "" shows only the count, while note "glass" appends " ·
        // glass".
        Text("Количество: ${item.getInt("quantity")}" + item.getString("note").let { if (it.isEmpty()) "" else " · $it" })
        Row {
            TextButton(SelectItemAction(item, edit, editor), enabled = enabled, content = MoveAppSingletons.editThingLabel)
            TextButton(StartMoveAction(item, moving, targetQuery), enabled = enabled && boxes.size > 1, content = MoveAppSingletons.moveThingLabel)
            TextButton(RemoveItemAction(item, removal), enabled = enabled, content = MoveAppSingletons.deleteThingLabel)
        }
    }
}
