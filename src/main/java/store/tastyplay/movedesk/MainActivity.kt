package store.tastyplay.movedesk

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun MoveApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val book = rememberDeskBook(::bookCreate, ::bookUpdate)
    val exporter = rememberDeskExporter()
    val openGroup = remember { mutableIntStateOf(0) }
    var selectedBoxId by remember { mutableStateOf<String?>(null) }
    var selectedThingId by remember { mutableStateOf("") }
    var formKind by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var movingThing by remember { mutableStateOf<JSONObject?>(null) }
    var moveTarget by remember { mutableStateOf("") }
    var stateMenuOpen by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    var pendingBackup by remember { mutableStateOf<JSONObject?>(null) }
    var message by remember { mutableStateOf("") }
    var importing by remember { mutableStateOf(false) }
    val boxes = boxes(book.document).sortedBy { it.getInt("number") }
    // Falls back to the lowest-numbered box when nothing is selected yet or the selected id no
    // longer exists, for example after a restore. It is null only when the book has no boxes.
    val selectedBox = boxes.firstOrNull { it.getString("id") == selectedBoxId } ?: boxes.firstOrNull()

    // Returns true when the save was started, false while another operation is running.
    fun saveBox(box: JSONObject, select: Boolean = true): Boolean {
        // Every async operation shares the single busy flag `importing`, so only one write runs at
        // a time. A false return leaves the calling form open so its input is not lost.
        if (importing || book.locked) return false
        importing = true
        scope.launch {
            book.update(withBox(book.document, box)).fold(
                {
                    if (select) selectedBoxId = box.getString("id")
                    message = "Коробка сохранена."
                },
                { message = it.message ?: "Коробка не сохранена." },
            )
        }.invokeOnCompletion { importing = false }
        return true
    }

    val backupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null || importing) return@rememberLauncherForActivityResult
        importing = true
        scope.launch {
            // The file is only parsed here. The result waits in pendingBackup for explicit
            // confirmation before it replaces the current book.
            readBackup(context, uri).fold(
                { pendingBackup = it },
                { message = it.message ?: "Резервная копия не прочиталась." },
            )
        }.invokeOnCompletion { importing = false }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null || importing) return@rememberLauncherForActivityResult
        importing = true
        scope.launch {
            // Unlike the backup launcher, this applies the imported document at once, with no
            // confirmation dialog.
            importBackup(context, book.token, uri).fold(
                {
                    book.update(it)
                    // Selects the lowest-numbered box of the imported document, or null when it
                    // has no boxes. The old selection would refer to ids from the previous book.
                    selectedBoxId = boxes(it)
                        .minByOrNull { box -> box.getInt("number") }
                        ?.getString("id")
                    selectedThingId = ""
                    openGroup.intValue = 0
                    message = "Резервная копия восстановлена."
                },
                { message = it.message ?: "Резервная копия не прочиталась." },
            )
        }.invokeOnCompletion { importing = false }
    }
    DeskLayout(
        "Переезд по коробкам",
        "Вещи, комнаты и собственные QR без облака",
    ) {
        // Write actions are disabled while an operation runs or the book is locked. Export and
        // thing selection only read, so they stay available.
        val enabled = !importing && !book.locked
        if (message.isNotBlank()) Text(message)
        Button(onClick = { editing = null; formKind = "box" }, enabled = enabled) { Text("Новая коробка") }
        // Saving a copy is allowed while the book is locked and is blocked only during an
        // operation.
        OutlinedButton(onClick = { exporter(context, book.document) }, enabled = !importing) { Text("Сохранить копию") }
        OutlinedButton(onClick = { backupLauncher.launch(arrayOf("application/json")) }, enabled = enabled) {
            Text("Восстановить копию")
        }
        OutlinedButton(onClick = { importLauncher.launch(arrayOf("application/json")) }, enabled = enabled) {
            Text("Открыть книгу")
        }
        for (box in boxes) {
            OutlinedButton(
                onClick = {
                    selectedBoxId = box.getString("id")
                    selectedThingId = ""
                    openGroup.intValue = 0
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Reference equality works because selectedBox is taken from this same sorted list
                // in this composition.
                Text((if (box === selectedBox) "✓ " else "") + "№" + box.getInt("number"))
            }
        }
        if (selectedBox != null) {
            TextButton(onClick = { editing = selectedBox; formKind = "box" }, enabled = enabled) { Text("Изменить коробку") }
            TextButton(onClick = { stateMenuOpen = true }, enabled = enabled) { Text("Статус") }
            TextButton(onClick = { editing = null; formKind = "item" }, enabled = enabled) { Text("Добавить вещь") }
            TextButton(onClick = { deleting = "box" to selectedBox }, enabled = enabled) { Text("Удалить коробку") }
            for (thing in things(selectedBox)) {
                TextButton(onClick = { selectedThingId = thing.getString("id") }) { Text(thing.getString("name")) }
                if (thing.getString("id") == selectedThingId) {
                    TextButton(onClick = { editing = thing; formKind = "item" }, enabled = enabled) { Text("Изменить") }
                    TextButton(onClick = { movingThing = thing; moveTarget = "" }, enabled = enabled) { Text("Переложить") }
                    TextButton(onClick = { deleting = "item" to thing }, enabled = enabled) { Text("Удалить") }
                }
            }
        }
    }
    if (formKind == "box") {
        BoxForm(editing, { formKind = null }) { code, size, position, fragile, aloneLine ->
            val box = (editing?.let(::fresh) ?: newBox(book.document))
                .put("code", code).put("size", size).put("position", position)
                .put("is_fragile", fragile).put("alone_line", aloneLine)
            // The form closes only when the save actually started. It closes even if the save
            // later fails, and the failure shows in message.
            saveBox(box).also { saved -> if (saved) formKind = null }
        }
    }
    if (formKind == "item" && selectedBox != null) {
        ThingForm(editing, { formKind = null }) { name, count, note ->
            val box = fresh(selectedBox)
            putThing(box, editing, name, count, note)
            saveBox(box).also { saved -> if (saved) formKind = null }
        }
    }
    if (stateMenuOpen && selectedBox != null) {
        AlertDialog(
            onDismissRequest = { stateMenuOpen = false },
            confirmButton = { TextButton(onClick = { stateMenuOpen = false }) { Text("Закрыть") } },
            title = { Text("Статус коробки") },
            text = {
                Column {
                    for ((key, value) in boxStates) {
                        OutlinedButton(
                            onClick = {
                                if (saveBox(fresh(selectedBox).put("state", key))) stateMenuOpen = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !importing && !book.locked,
                        ) {
                            Text((if (selectedBox.getString("state") == key) "✓ " else "") + value)
                        }
                    }
                    Text(
                        "Отметка не подтверждает фактическую перевозку или получение.",
                        fontSize = 12.sp,
                    )
                }
            },
        )
    }
    movingThing?.let { thing ->
        AlertDialog(
            onDismissRequest = { movingThing = null },
            confirmButton = { TextButton(onClick = { movingThing = null }) { Text("Отмена") } },
            title = { Text("Переложить в коробку") },
            text = {
                Column {
                    for (target in boxes) {
                        // The current box is not offered as a destination.
                        if (target.getString("id") == selectedBox?.getString("id")) continue
                        OutlinedButton(
                            onClick = {
                                if (!importing && !book.locked) {
                                    importing = true
                                    // Stored before launching so the success branch can select the
                                    // destination box.
                                    moveTarget = target.getString("id")
                                    scope.launch {
                                        book.update(moveThing(book.document, thing, moveTarget)).fold(
                                            {
                                                selectedBoxId = moveTarget
                                                message = "Вещь переложена."
                                                // On failure the dialog stays open so another
                                                // destination can be picked.
                                                movingThing = null
                                            },
                                            { message = it.message ?: "Вещь не переложена." },
                                        )
                                    }.invokeOnCompletion { importing = false }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !importing && !book.locked,
                        ) {
                            Text("№" + target.getInt("number"))
                        }
                    }
                }
            },
        )
    }
    deleting?.let { (kind, target) ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    if (!importing && !book.locked) {
                        importing = true
                        scope.launch {
                            val document = if (kind == "box") {
                                withoutBox(book.document, target)
                            } else {
                                withoutThing(book.document, target)
                            }
                            book.update(document).fold(
                                {
                                    // Uses the list from before the deletion, skipping the deleted
                                    // id. Because the list is sorted, this picks the
                                    // lowest-numbered remaining box, or null if none is left.
                                    selectedBoxId = if (kind == "box") {
                                        boxes.firstOrNull { it.getString("id") != target.getString("id") }?.getString("id")
                                    } else {
                                        // Deleting a thing keeps the current box selected.
                                        selectedBox?.getString("id")
                                    }
                                    message = if (kind == "box") "Коробка удалена." else "Строка удалена."
                                    // Cleared only on success, so a failed delete leaves the
                                    // confirmation open.
                                    deleting = null
                                },
                                { message = it.message ?: "Не удалось удалить." },
                            )
                        }.invokeOnCompletion { importing = false }
                    }
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Отмена") } },
            title = { Text("Удалить?") },
            text = {
                Text(
                    if (kind == "box") {
                        "Коробка и все её строки вещей будут удалены. Номер не переиспользуется. Сначала сохраните копию, если она нужна."
                    } else {
                        "Строка удалится из этой коробки. Это не перемещение; сначала сохраните копию, если запись нужна."
                    },
                )
            },
        )
    }
    pendingBackup?.let { backup ->
        AlertDialog(
            onDismissRequest = { pendingBackup = null },
            confirmButton = {
                TextButton(onClick = {
                    if (!importing) {
                        importing = true
                        scope.launch {
                            book.update(backup).fold(
                                {
                                    selectedBoxId = boxes(backup)
                                        .minByOrNull { box -> box.getInt("number") }
                                        ?.getString("id")
                                    selectedThingId = ""
                                    message = "Резервная копия восстановлена."
                                },
                                { message = it.message ?: "Резервная копия не прочиталась." },
                            )
                            // Cleared after both success and failure, so a failed restore closes
                            // the dialog instead of offering a retry.
                            pendingBackup = null
                        }.invokeOnCompletion { importing = false }
                    }
                }) { Text("Заменить") }
            },
            dismissButton = { TextButton(onClick = { pendingBackup = null }) { Text("Отмена") } },
            title = { Text("Восстановить копию?") },
            text = {
                Text(
                    "В копии ${boxes(backup).size} коробок. Текущие записи заменятся; QR другой книги перестанут соответствовать текущей. Сначала сохраните свои данные, если они нужны.",
                )
            },
        )
    }
}
