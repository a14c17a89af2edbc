/*
 * Shared Compose pieces for the desk screens: a page frame, a length-limited text field, a
 * full-width button, a notice strip and a scrolling dialog form with save and cancel buttons.
 * Toolbars and rows draw boxes, things and search hits from their JSON objects and report taps
 * through callbacks, leaving every state change to the caller. MoveDeskQueue builds one-action
 * JSON arrays for creating a box or a thing. performDeskAction passes such an array to the
 * screen's handler on the main thread and drops it while the book is locked.
 */
package store.tastyplay.movedesk

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The content lambda runs in ColumnScope below the title and subtitle, so callers can give a child
 * weight(1f) to fill the remaining height.
 */
@Composable
fun DeskLayout(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(12.dp)) {
        Text(title, fontSize = 22.sp)
        Text(subtitle, fontSize = 13.sp)
        content()
    }
}

// A one-line text field; number asks for a digit keyboard, maxLength 0 means no limit.
@Composable
fun DeskField(label: String, value: String, onValueChange: (String) -> Unit, number: Boolean = false, maxLength: Int = 0) {
    OutlinedTextField(
        value,
        { if (maxLength == 0 || it.length <= maxLength) onValueChange(it) },
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
    )
}

@Composable
fun DeskAction(label: String, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth(), enabled) { Text(label) }
}

@Composable
fun DeskNotice(text: String) {
    // The third positional argument is the text colour, picked to contrast with the secondary
    // container background.
    Text(text, Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer).padding(8.dp), MaterialTheme.colorScheme.onSecondaryContainer, fontSize = 13.sp)
}

@Composable
fun DeskForm(title: String, onCancel: () -> Unit, onSave: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Tapping outside the dialog calls onCancel, the same as the cancel button.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton(onSave, content = DeskKitSingletons.saveLabel) },
        dismissButton = { TextButton(onCancel, content = DeskKitSingletons.cancelLabel) },
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), content = content) },
    )
}

// Narrows the thing list to lines with this name.
data class ThingFilter(val name: String = "")

// Action lists that the desk screen hands to its action handler.
object MoveDeskQueue {
    /**
     * Each builder returns an array with one action object, and the name is put in as given.
     */
    fun buildCreateBox(name: String): JSONArray = JSONArray().put(JSONObject().put("action", "createBox").put("name", name))
    fun buildCreateText(boxId: String, name: String): JSONArray = JSONArray().put(JSONObject().put("action", "createThing").put("box", boxId).put("name", name))
}

// Hands the actions to the screen on the main thread; a locked book takes none.
suspend fun performDeskAction(book: DeskBook, onAction: (JSONArray, String) -> Unit, actions: JSONArray, label: String) =
    withContext(Dispatchers.Main) { if (!book.locked) onAction(actions, label) }

@Composable
fun DeskBoxesToolbar(persisted: Boolean, syncBusy: Boolean, onAddBox: () -> Unit, modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The weighted label pushes the button to the row's end. persisted changes only the label
        // text.
        Text(if (persisted) "Коробки книги" else "Книга ещё не сохранена", Modifier.weight(1f))
        // The button is disabled only while syncBusy; with an unsaved book it stays enabled, so
        // the click handler decides what happens.
        Button(onAddBox, enabled = !syncBusy) { Text("Добавить коробку") }
    }
}

@Composable
fun DeskBoxRow(row: JSONObject, persisted: Boolean, pending: Boolean, onOpen: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(8.dp)) {
        // getString throws if the box has no "room" key.
        Text("${boxLabel(row)} · ${row.getString("room")}", Modifier.weight(1f))
        // A pending box shows "…"; otherwise an unsaved book marks the row "не сохранена".
        if (pending || !persisted) Text(if (pending) "…" else "не сохранена", fontSize = 12.sp)
    }
}

@Composable
fun DeskThingsToolbar(selectedBox: JSONObject?, persisted: Boolean, syncBusy: Boolean, onAddThing: () -> Unit, modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(selectedBox?.let(::boxLabel) ?: "Выберите коробку", Modifier.weight(1f))
        // Adding is allowed only with a chosen box, a saved book and no add in progress.
        Button(onAddThing, enabled = selectedBox != null && persisted && !syncBusy) { Text("Добавить вещь") }
    }
}

@Composable
fun DeskThingRow(row: JSONObject, persisted: Boolean, pending: Boolean, onFilter: (ThingFilter) -> Unit, onEdit: (String, String) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text("${row.getString("name")} × ${row.getInt("quantity")}")
        // An empty note draws no second line; a missing "note" key throws.
        if (row.getString("note").isNotEmpty()) Text(row.getString("note"), fontSize = 12.sp)
        Row {
            // The filter carries only the thing's name, so every line with that exact name
            // matches.
            TextButton({ onFilter(ThingFilter(row.getString("name"))) }) { Text("Такие же") }
            // Editing hands the caller the thing's id and current note, and is disabled while that
            // thing is pending or the book is unsaved.
            TextButton({ onEdit(row.getString("id"), row.getString("note")) }, enabled = persisted && !pending) { Text("Изменить") }
        }
    }
}

@Composable
fun DeskSearchBar(query: String, onQueryChange: (String) -> Unit, onVoice: () -> Unit) {
    Column {
        DeskField("Поиск", query, onQueryChange)
        TextButton(onVoice) { Text("Голосом") }
    }
}

@Composable
fun DeskSearchHit(row: JSONObject, boxTitle: String, onOpen: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(row.getString("name"))
        Text(boxTitle, fontSize = 12.sp)
        // The hit only calls onOpen; the caller chooses which box and tab to show.
        TextButton(onOpen) { Text("Открыть") }
    }
}
