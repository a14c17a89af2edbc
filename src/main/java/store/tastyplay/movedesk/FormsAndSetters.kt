package store.tastyplay.movedesk

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.json.JSONObject

internal fun setMoveAppCount4(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun boxFormText1(name: MutableState<String>): String = name.value

private fun boxFormText4(place: MutableState<String>): String = place.value

private fun boxFormText7(extra: MutableState<String>): String = extra.value

private fun boxFormFlag10(flagA: MutableState<Boolean>): Boolean = flagA.value

private fun boxFormFlag13(flagB: MutableState<Boolean>): Boolean = flagB.value

private fun setBoxFormText2(name: MutableState<String>, s: String) {
    name.value = s
}

private fun setBoxFormText5(place: MutableState<String>, s: String) {
    place.value = s
}

private fun setBoxFormText8(extra: MutableState<String>, s: String) {
    extra.value = s
}

@Composable
internal fun ThingForm(json: JSONObject?, onDone: () -> Unit, onSave: (String, Int, String) -> Boolean) {
    // The fields are seeded once from json, because remember has no key. A later json on
    // recomposition does not reseed them. getString and getInt throw if json lacks the key.
    val name = remember { mutableStateOf((json?.getString("name") ?: "")) }
    // Quantity is kept as text so the field can hold partial input. It is parsed only on submit,
    // and a null json starts it at "1".
    val quantity = remember { mutableStateOf(((json?.getInt("quantity") ?: 1).toString())) }
    val note = remember { mutableStateOf((json?.getString("note") ?: "")) }
    val error = remember { mutableStateOf(("")) }
    // Whitespace-only names are rejected. The saved name is untrimmed. Quantity must parse as an
    // Int in 1..999999, so "0", "1.5" and "1000000" fail.
    val onSubmit = {
        val q = quantity.value.toIntOrNull()
        if (name.value.trim().isEmpty() || q == null || q !in 1..999999) {
            error.value = "Укажите название и целое количество 1–999999"
        } else {
            // A false return from onSave means nothing was stored. The error points the user to
            // the main screen instead.
            if (!onSave(name.value, q, note.value)) {
                error.value = "Не сохранено; проверьте сообщение на основном экране"
            }
        }
    }
    // A null json means a new item, so it selects the new-item title.
    DeskForm(if (json == null) "Новая вещь" else "Строка вещи", onDone, onSubmit) {
        DeskField("Название вещи", name.value, { setBoxFormText2(name, it) }, false, 0)
        DeskField("Количество", quantity.value, { quantity.value = it }, true, 0)
        DeskField("Заметка", note.value, { note.value = it }, false, 0)
        // An empty error string means no error, so no text row is drawn.
        if (error.value.isNotEmpty()) {
            Text(text = error.value)
        }
    }
}

/** Submit action of the box form: checks the required fields, then saves and reports a failed save in [error]. */
private fun boxFormSubmit(
    onSave: (String, String, String, Boolean, Boolean) -> Boolean,
    name: MutableState<String>,
    place: MutableState<String>,
    error: MutableState<String>,
    extra: MutableState<String>,
    empty: MutableState<Boolean>,
    fillable: MutableState<Boolean>
) {
    // Both fields are required, and a value of only spaces counts as empty.
    if (boxFormText1(name).trim().isEmpty() || boxFormText4(place).trim().isEmpty()) {
        setBoxFormText17(error, "Укажите название и комнату")
    } else {
        // The untrimmed field values go to onSave.
        if (!onSave(boxFormText1(name), boxFormText4(place), boxFormText7(extra), boxFormFlag10(empty), boxFormFlag13(fillable))) {
            setBoxFormText17(error, "Не сохранено; проверьте сообщение на основном экране")
        }
    }
}

private fun boxFormText16(error: MutableState<String>): String = error.value

private fun setBoxFormFlag11(empty: MutableState<Boolean>, checked: Boolean) {
    empty.value = checked
}

private fun setBoxFormFlag14(fillable: MutableState<Boolean>, b: Boolean) {
    fillable.value = b
}

private fun setBoxFormText17(error: MutableState<String>, s: String) {
    error.value = s
}

internal fun setMoveAppText7(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setMoveAppText10(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setMoveAppText13(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setMoveAppJson16(thingForm: MutableState<JSONObject?>, json: JSONObject?) {
    thingForm.value = json
}

internal fun setMoveAppJson19(boxForm: MutableState<JSONObject?>, json: JSONObject?) {
    boxForm.value = json
}

internal fun setMoveAppText22(pendingCode: MutableState<String>, s: String) {
    pendingCode.value = s
}

internal fun setMoveAppPair28(
    pendingTwoCode: MutableState<Pair<String, JSONObject>?>,
    pair: Pair<String, JSONObject>?
) {
    pendingTwoCode.value = pair
}

internal fun setMoveAppJson31(pendingTargetBox: MutableState<JSONObject?>, json: JSONObject?) {
    pendingTargetBox.value = json
}

internal fun setMoveAppText34(pendingDeleteId: MutableState<String>, s: String) {
    pendingDeleteId.value = s
}
