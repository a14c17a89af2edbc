/*
 * Lets the user delete rows, save an edited book and move item rows between boxes, working on the
 * book's JSON and writing each change through saveBook or saveBox. Dialog and edit state arrive as
 * MutableState and are cleared only when the save call returns true, so a failed save leaves the
 * dialog or editor open. boxPicker draws the searchable list of target boxes in the move dialog,
 * and each tap on a box goes straight to moveToBox.
 */
package store.tastyplay.movedesk

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

// Removes a row either from the book's box list ("box") or from the items of its box, then closes the dialog.
private fun deleteRow(
    mode: String,
    book: DeskBook,
    boxes: List<JSONObject>,
    box: JSONObject?,
    current: JSONObject,
    scope: CoroutineScope,
    selected: MutableState<String>,
    saving: MutableState<Boolean>,
    notice: MutableState<String>,
    deleteDialog: MutableState<Pair<String, JSONObject>?>
) {
    // In "box" mode, current is a whole box. Otherwise it is an item inside box. With no box there
    // is nothing to change, so saved is false and the dialog stays open.
    val saved = if (mode == "box") {
        val freshBook = book.copy()
        // Filtering by id drops every entry that shares current's id. For example, boxes with ids
        // a, b, a and current a leave only [b].
        val list = boxes.filter { it.getString("id") != current.getString("id") }
        saveBook(book, scope, selected, saving, notice, freshBook.put("boxes", JSONArray(list)))
    } else if (box != null) {
        val freshBox = box.fresh()
        val list = box.things().filter { it.getString("id") != current.getString("id") }
        // The filtered list replaces the "items" array on freshBox before it is handed to saveBox.
        saveBox(book, scope, selected, saving, notice, freshBox.put("items", JSONArray(list)))
    } else {
        false
    }
    // The dialog closes only when the save reports success.
    if (saved) {
        deleteDialog.value = null
    }
}

// Saves the edited book and resets the edit state on success.
internal fun saveEdited(
    json: JSONObject,
    book: DeskBook,
    scope: CoroutineScope,
    selected: MutableState<String>,
    saving: MutableState<Boolean>,
    notice: MutableState<String>,
    editTarget: MutableState<JSONObject?>,
    editText: MutableState<String>
) {
    // The edit target and text are kept when the save fails, so the user does not lose the typed
    // text.
    if (saveBook(book, scope, selected, saving, notice, json)) {
        editTarget.value = null
        editText.value = ""
    }
}

@Composable
private fun boxPicker(
    current: JSONObject,
    openBoxes: List<JSONObject>,
    source: JSONObject?,
    book: DeskBook,
    scope: CoroutineScope,
    moveQuery: MutableState<String>,
    selected: MutableState<String>,
    saving: MutableState<Boolean>,
    notice: MutableState<String>,
    moveDialog: MutableState<Pair<String, JSONObject>?>
) {
    // The height cap keeps the dialog bounded, and a long target list scrolls inside the
    // LazyColumn.
    Column(Modifier.heightIn(max = 460.dp)) {
        Text(
            "Перемещается вся строка: ${current.getString("name")}, ${current.getInt("quantity")} шт.",
            fontSize = 13.sp
        )
        DeskField("Найти целевую коробку", moveQuery.value, { moveQuery.value = it })
        LazyColumn {
            // Every box except the one the row comes from, narrowed by the search text.
            val targets = openBoxes.filter {
                // When source is null, nothing is excluded by id and only the search text narrows
                // the list.
                it.getString("id") != source?.getString("id") && boxMatches(it, moveQuery.value)
            }
            // LazyColumn needs unique keys, so box ids must not repeat in openBoxes.
            items(targets, key = { it.getString("id") }) { box ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable {
                            // A tap moves the row at once, with no confirmation step.
                            moveToBox(book, current, source, box, scope, selected, saving, notice, moveDialog)
                        }
                        .padding(vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(box.getString("name"), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

// Moves the whole item line from its source box to the chosen box and closes the move dialog
// once the save has started.
internal fun moveToBox(
    book: DeskBook,
    current: JSONObject,
    source: JSONObject?,
    box: JSONObject,
    scope: CoroutineScope,
    selected: MutableState<String>,
    saving: MutableState<Boolean>,
    notice: MutableState<String>,
    moveDialog: MutableState<Pair<String, JSONObject>?>
) {
    // Any exception from moveThing is shown in notice, with a fallback message when it has none,
    // and the function returns without saving.
    val next = runCatching { moveThing(book.document, source?.getString("id").orEmpty(), box.getString("id"), current.getString("id")) }
        .onFailure { notice.value = it.message ?: "Вещь не переложена." }.getOrNull() ?: return
    // The target box id goes to saveBook along with the new document, and the dialog closes only
    // on a true result.
    if (saveBook(book, scope, selected, saving, notice, next, box.getString("id"))) moveDialog.value = null
}
