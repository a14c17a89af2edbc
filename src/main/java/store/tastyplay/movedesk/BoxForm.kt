/*
 * Collects a box's details in a Compose form and checks them before passing them on. Field state
 * is seeded once from the JSON item, changed through the DeskField and Checkbox callbacks, and
 * read by submit when DeskForm's save action fires. submit is the only path to onSubmit, and it
 * also sets the message shown at the end of the form.
 */
package store.tastyplay.movedesk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Form for a box (name, room, note, fragile and first flags); a null item creates a new box.
// The entered values are handed to onSubmit.
@Composable
internal fun BoxForm(
    item: JSONObject?,
    onCancel: () -> Unit,
    onSubmit: (String, String, String, Boolean, Boolean) -> Boolean,
) {
    // Each state is remembered without keys, so it is seeded from item only on first composition.
    // The org.json getters throw JSONException for a missing key, so an existing item must carry
    // name, room, note, fragile, first and number.
    var name by remember { mutableStateOf(item?.getString("name").orEmpty()) }
    var room by remember { mutableStateOf(item?.getString("room").orEmpty()) }
    var note by remember { mutableStateOf(item?.getString("note").orEmpty()) }
    var fragile by remember { mutableStateOf(item?.getBoolean("fragile") ?: false) }
    // open holds the "first" flag, which is labelled as opening this box first.
    var open by remember { mutableStateOf(item?.getBoolean("first") ?: false) }
    var message by remember { mutableStateOf("") }

    fun submit() {
        // isBlank also rejects whitespace-only input, so a name of "  " with room "Кухня" sets the
        // error and never calls onSubmit; note may stay empty.
        if (name.isBlank() || room.isBlank()) {
            message = "Заполните название и комнату"
            return
        }
        // Clearing the message here removes an earlier error once the input becomes valid.
        message = ""
        onSubmit(name, room, note, fragile, open)
    }

    DeskForm(
        title = if (item == null) {
            "Новая коробка"
        } else {
            "Коробка №${item.getInt("number")}"
        },
        onCancel = onCancel,
        onSave = { submit() },
    ) {
        DeskField(
            label = "Название",
            value = name,
            onValueChange = { name = it },
        )
        DeskField(
            label = "Комната назначения",
            value = room,
            onValueChange = { room = it },
        )
        DeskField(
            label = "Заметка",
            value = note,
            onValueChange = { note = it },
        )

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            Checkbox(
                checked = fragile,
                onCheckedChange = { fragile = it },
            )
            Text("Хрупкое", modifier = Modifier.padding(top = 12.dp))
        }

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            Checkbox(
                checked = open,
                onCheckedChange = { open = it },
            )
            Text("Открыть первой", modifier = Modifier.padding(top = 12.dp))
        }

        // An empty message means there is no error, so no text row is drawn.
        if (message.length > 0) {
            Text(message)
        }
    }
}
