/*
 * Holds the edit form for a single item, the submit logic of a box form, and one-line helpers that
 * write Compose state holders. ThingForm keeps its fields in remembered state, checks them on
 * submit and hands the values to onSave. When onSave returns false, the form only shows a message
 * under the fields, and onDone is passed to DeskForm untouched. The box submit path reads its
 * fields through small getters and reports problems the same way through setBoxFormError. The
 * remaining setters let event lambdas replace a screen's tab, search text, message, selection or
 * pending dialog object.
 */
package store.tastyplay.movedesk

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.json.JSONObject

internal fun setTab(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun boxFormName(name: MutableState<String>): String = name.value

private fun boxFormRoom(room: MutableState<String>): String = room.value

private fun boxFormNote(note: MutableState<String>): String = note.value

private fun boxFormFragile(fragile: MutableState<Boolean>): Boolean = fragile.value

private fun boxFormFirst(first: MutableState<Boolean>): Boolean = first.value

private fun setBoxFormName(name: MutableState<String>, s: String) {
    name.value = s
}

private fun setBoxFormRoom(room: MutableState<String>, s: String) {
    room.value = s
}

private fun setBoxFormNote(note: MutableState<String>, s: String) {
    note.value = s
}

/**
 * Fields are seeded from json on first composition only, because remember has no key, so a later
 * json does not refill them. A non-null json must carry name, quantity and note, since getString
 * and getInt throw on a missing key.
 */
@Composable
internal fun ThingForm(json: JSONObject?, onDone: () -> Unit, onSave: (String, Int, String) -> Boolean) {
    val name = remember { mutableStateOf(json?.getString("name") ?: "") }
    // Quantity is edited as text and parsed only on submit.
    val quantity = remember { mutableStateOf((json?.getInt("quantity") ?: 1).toString()) }
    val note = remember { mutableStateOf(json?.getString("note") ?: "") }
    val error = remember { mutableStateOf("") }
    // For example "12" passes with q = 12, while "0", "1000000" or "1.5" (toIntOrNull gives null)
    // set the validation message and skip onSave.
    val onSubmit = {
        val q = quantity.value.toIntOrNull()
        if (name.value.trim().isEmpty() || q == null || q !in 1..999999) {
            error.value = "Укажите название и целое количество 1–999999"
        } else {
            if (!onSave(name.value, q, note.value)) {
                error.value = "Не сохранено; проверьте сообщение на основном экране"
            }
        }
    }
    // A null json means a new item and picks the first title; otherwise the row title is used.
    DeskForm(if (json == null) "Новая вещь" else "Строка вещи", onDone, onSubmit) {
        DeskField("Название вещи", name.value, { setBoxFormName(name, it) }, false, 0)
        DeskField("Количество", quantity.value, { quantity.value = it }, true, 0)
        DeskField("Заметка", note.value, { note.value = it }, false, 0)
        if (error.value.isNotEmpty()) {
            Text(text = error.value)
        }
    }
}

/** Submit action of the box form: checks the required fields, then saves and reports a failed save in [error]. */
private fun boxFormSubmit(
    onSave: (String, String, String, Boolean, Boolean) -> Boolean,
    name: MutableState<String>,
    room: MutableState<String>,
    error: MutableState<String>,
    note: MutableState<String>,
    fragile: MutableState<Boolean>,
    first: MutableState<Boolean>
) {
    // A blank or whitespace-only name or room stops the save, while note, fragile and first go to
    // onSave as they are.
    if (boxFormName(name).trim().isEmpty() || boxFormRoom(room).trim().isEmpty()) {
        setBoxFormError(error, "Укажите название и комнату")
    } else {
        if (!onSave(boxFormName(name), boxFormRoom(room), boxFormNote(note), boxFormFragile(fragile), boxFormFirst(first))) {
            setBoxFormError(error, "Не сохранено; проверьте сообщение на основном экране")
        }
    }
}

private fun boxFormError(error: MutableState<String>): String = error.value

private fun setBoxFormFragile(fragile: MutableState<Boolean>, checked: Boolean) {
    fragile.value = checked
}

private fun setBoxFormFirst(first: MutableState<Boolean>, b: Boolean) {
    first.value = b
}

private fun setBoxFormError(error: MutableState<String>, s: String) {
    error.value = s
}

internal fun setFormKind(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setSearch(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setMessage(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setEditing(editing: MutableState<JSONObject?>, json: JSONObject?) {
    editing.value = json
}

internal fun setIncoming(incoming: MutableState<JSONObject?>, json: JSONObject?) {
    incoming.value = json
}

internal fun setSelected(selected: MutableState<String>, s: String) {
    selected.value = s
}

/**
 * A null pair clears the pending delete; otherwise the state holds a string key together with the
 * row's JSON.
 */
internal fun setDeleting(
    deleting: MutableState<Pair<String, JSONObject>?>,
    pair: Pair<String, JSONObject>?
) {
    deleting.value = pair
}

internal fun setMoving(moving: MutableState<JSONObject?>, json: JSONObject?) {
    moving.value = json
}

internal fun setDraftKey(draftKey: MutableState<String>, s: String) {
    draftKey.value = s
}
