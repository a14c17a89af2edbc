/*
 * Builds the whole move-desk screen as one composable: a book of numbered boxes that hold things,
 * the box list, the selected box with its things, a thing search and export actions, plus dialogs
 * for editing, status, moving, deleting and restoring. All screen state is remembered here, and
 * several holders are handed to helpers as MutableState objects so both sides read and set the
 * same values. Writes launched in this function set the shared importing flag, run book.update in
 * a coroutine from the remembered scope and clear the flag in invokeOnCompletion. Boxes and things
 * are selected by their id strings.
 */
package store.tastyplay.movedesk

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun MoveApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The book is built from a seed function and a validation function passed by reference. Its
    // document, error and locked values drive the list, the notices and which buttons are enabled.
    val book = rememberDeskBook(::moveSeed, ::validateMoveBook)
    val messageState = remember { mutableStateOf("") }
    // The exporter gets messageState, so export results are reported through the same message text
    // as the other operations.
    val exporter = rememberDeskExporter(messageState)
    // Reset to 0 whenever another box is selected or a book is opened. It is also handed to the
    // image, search and hit helpers.
    val openGroup = remember { mutableIntStateOf(0) }
    // Kept as a state object as well as a delegate, because the header, image and hit helpers
    // receive the holder and change the selection themselves.
    val selectedState = remember { mutableStateOf("") }
    var selectedBoxId by selectedState
    // Only the thing with this id shows its edit, move and delete buttons. It is cleared whenever
    // the box selection changes.
    var selectedThingId by remember { mutableStateOf("") }
    // Holds "box", "item" or an empty string, and decides which form is shown at the bottom. An
    // empty string means no form.
    val formState = remember { mutableStateOf("") }
    var formKind by formState
    // Null makes the open form create a new record. Otherwise the form edits this box or thing.
    val editingState = remember { mutableStateOf<JSONObject?>(null) }
    var editing by editingState
    // A non-null value opens the move dialog for that thing.
    var movingThing by remember { mutableStateOf<JSONObject?>(null) }
    var moveTarget by remember { mutableStateOf("") }
    var stateMenuOpen by remember { mutableStateOf(false) }
    // Pairs the kind ("box" or "item") with the record, so one confirmation dialog serves both
    // deletions.
    var deleting by remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    // Holds a parsed backup until the user confirms or dismisses the restore dialog. The holder is
    // also given to onImportPicked.
    val pendingState = remember { mutableStateOf<JSONObject?>(null) }
    var pendingBackup by pendingState
    var message by messageState
    // The one busy flag shared by every launcher, dialog and helper in this screen.
    val importingState = remember { mutableStateOf(false) }
    var importing by importingState
    // The box filter and the thing search are kept separately. The thing search is also passed to
    // the image and hit helpers.
    val boxQuery = remember { mutableStateOf("") }
    val thingQuery = remember { mutableStateOf("") }
    val renaming = remember { mutableStateOf(false) }
    val renameText = remember { mutableStateOf("") }
    // Re-sorted by box number on every recomposition, so the list, the move targets and the
    // fallback selection all follow number order.
    val boxes = book.document.boxes().sortedBy { it.getInt("number") }
    // Falls back to the lowest-numbered box when nothing is selected yet or the selected id no
    // longer exists, for example after a restore. It is null only when the book has no boxes.
    val selectedBox = boxes.firstOrNull { it.getString("id") == selectedBoxId } ?: boxes.firstOrNull()

    // Returns true when the save was started, false while another operation is running.
    fun saveBox(box: JSONObject, select: Boolean = true): Boolean {
        // Every async operation shares the single busy flag `importing`, so only one write runs at
        // a time. A false return leaves the calling form open so its input is not lost.
        if (importing || book.locked) return false
        // Set before the coroutine starts, so a second tap in the same frame fails the check
        // above.
        importing = true
        scope.launch {
            // The third argument is true only when no existing box has this id. For example, a box
            // built from a null draft gets a fresh id and is added, while an edited box with the
            // same id replaces the stored one.
            book.update { withSavedBox(book.document, box, book.document.boxes().none { it.getString("id") == box.getString("id") }) }.fold(
                {
                    // The select parameter lets a caller save without moving the selection. Every
                    // call in this file uses the default.
                    if (select) selectedBoxId = box.getString("id")
                    message = "Коробка сохранена."
                },
                { message = it.message ?: "Коробка не сохранена." },
            )
        }.invokeOnCompletion { importing = false }
        return true
    }

    // A null uri means the picker was cancelled. Results that arrive while another operation runs
    // are ignored.
    val backupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null || importing) return@rememberLauncherForActivityResult
        importing = true
        scope.launch {
            // The file is only parsed here. The result waits in pendingBackup for explicit
            // confirmation before it replaces the current book.
            readMoveBookResult(uri, context).fold(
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
            readMoveBookResult(uri, context).fold(
                {
                    // The return leaves only the success lambda, so a failed update keeps the
                    // current selection and only sets the message.
                    book.update(it).onFailure { e ->
                        message = e.message ?: "Резервная копия не прочиталась."
                        return@fold
                    }
                    // Selects the lowest-numbered box of the imported document, or none when it
                    // has no boxes. The old selection would refer to ids from the previous book.
                    selectedBoxId = it.boxes()
                        .minByOrNull { box -> box.getInt("number") }
                        ?.getString("id").orEmpty()
                    selectedThingId = ""
                    // Resetting here matches what tapping another box does.
                    openGroup.intValue = 0
                    message = "Резервная копия восстановлена."
                },
                { message = it.message ?: "Резервная копия не прочиталась." },
            )
        }.invokeOnCompletion { importing = false }
    }
    // Every state holder the image helper may change is passed in, so this launcher adds no logic
    // of its own.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onImagePicked(book, scope, importingState, context, selectedState, openGroup, thingQuery, messageState, uri)
    }
    // Receives pendingState, which is the holder the restore confirmation dialog below reads.
    val copyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onImportPicked(scope, importingState, context, pendingState, messageState, uri)
    }
    DeskLayout(
        "Переезд по коробкам",
        "Вещи, комнаты и собственные QR без облака",
    ) {
        // Write actions are disabled while an operation runs or the book is locked. Export and
        // thing selection only read, so they stay available.
        val enabled = !importing && !book.locked
        // weight(1f) lets the list take the height left in DeskLayout's column, so the dialogs
        // stay outside the scrolling content.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            item {
                if (book.error.isNotEmpty()) DeskNotice(book.error)
                if (message.isNotBlank()) Text(message)
                // Clearing editing first makes the box form start empty and create a new box, even
                // if an earlier edit was left in that state.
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
            }
            item { BoxListHeader(boxes, book, scope, boxQuery, importingState, editingState, formState, selectedState, messageState, this) }
            item {
                // Only the buttons are filtered. selectedBox comes from the unfiltered list, so
                // the selection stays even when the query hides it.
                for (box in boxes.filter { boxMatches(it, boxQuery.value) }) {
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
            }
            item { SelectedBoxHeader(selectedBox, book, renaming, importingState, editingState, formState, scope, exporter, context, messageState, this) }
            item {
                if (selectedBox != null) {
                    // Passing the selected box as editing makes BoxForm start from its values, and
                    // saveBox then replaces the stored box with the same id.
                    TextButton(onClick = { editing = selectedBox; formKind = "box" }, enabled = enabled) { Text("Изменить коробку") }
                    TextButton(onClick = { stateMenuOpen = true }, enabled = enabled) { Text("Статус") }
                    // With editing null, the thing form builds a new line, which putThing appends
                    // to this box.
                    TextButton(onClick = { editing = null; formKind = "item" }, enabled = enabled) { Text("Добавить вещь") }
                    TextButton(onClick = { deleting = "box" to selectedBox }, enabled = enabled) { Text("Удалить коробку") }
                    for (thing in selectedBox.things()) {
                        // Selecting a thing only changes local state, so it stays enabled while an
                        // operation runs.
                        TextButton(onClick = { selectedThingId = thing.getString("id") }) { Text(thing.getString("name")) }
                        if (thing.getString("id") == selectedThingId) {
                            TextButton(onClick = { editing = thing; formKind = "item" }, enabled = enabled) { Text("Изменить") }
                            TextButton(onClick = { movingThing = thing; moveTarget = "" }, enabled = enabled) { Text("Переложить") }
                            TextButton(onClick = { deleting = "item" to thing }, enabled = enabled) { Text("Удалить") }
                        }
                    }
                }
            }
            importItem(imageLauncher, thingQuery, importingState)
            // A blank query lists no hits rather than every thing.
            if (thingQuery.value.isNotBlank()) for (bx in boxes) {
                val hits = bx.things().filter { thingMatches(it, thingQuery.value) }
                // Adds one lazy item per hit in this box, keyed by the thing's id. Because the
                // loop runs over the sorted boxes, hits are grouped by box number.
                items(hits.size, MoveAppItemKeyAlt({ (it as JSONObject).getString("id") }, hits), MoveAppItemType(MoveAppItemNoKey, hits)) {
                    // MoveAppItemContent returns a function, which is called here with the item
                    // scope and the hit index.
                    MoveAppItemContent(hits, bx, selectedState, openGroup, thingQuery)(this, it)
                }
            }
            // The export items come last, after the search hits, so the search results appear
            // above them.
            exportItems(book, context, scope, messageState, importingState, exporter, boxes, copyLauncher)
        }
    }
    if (renaming.value && selectedBox != null) {
        DeskForm("Переименовать ${boxLabel(selectedBox)}", { renaming.value = false }, {
            // The renamed document is built first so that validation errors from withSavedBox
            // reach message before any save starts. The false argument marks the box as existing.
            runCatching { withSavedBox(book.document, selectedBox.fresh().put("name", renameText.value.trim()), false) }
                .onSuccess { saveEdited(it, book, scope, selectedState, importingState, messageState, editingState, renameText) }
                .onFailure { message = it.message ?: "Коробка не сохранена." }
            // saveEdited clears the text once the save has started.
            if (renameText.value.isEmpty()) renaming.value = false
        }) { DeskField("Новое название", renameText.value, { renameText.value = it }) }
    }
    if (formKind == "box") {
        // The callback's Boolean result tells BoxForm whether to stay open. Returning false keeps
        // the user's input.
        BoxForm(editing, { formKind = "" }) { name, room, note, fragile, first ->
            // newBox and the model refuse values the form lets through (too long, control
            // characters); the reason shows in message.
            val box = runCatching { editedBox(editing, book.document.getInt("nextNumber"), name, room, note, fragile, first) }
                .getOrElse { message = it.message ?: "Проверьте запись"; return@BoxForm false }
            // The form closes only when the save actually started. It closes even if the save
            // later fails, and the failure shows in message.
            saveBox(box).also { saved -> if (saved) formKind = "" }
        }
    }
    if (formKind == "item" && selectedBox != null) {
        // The form's count value becomes the thing's quantity through putThing.
        ThingForm(editing, { formKind = "" }) { name, count, note ->
            val box = selectedBox.fresh()
            // An edited thing is moved to the end of the box's list, because putThing drops the
            // old line and appends the new one.
            putThing(box, editing, name, count, note)
            saveBox(box).also { saved -> if (saved) formKind = "" }
        }
    }
    if (stateMenuOpen && selectedBox != null) {
        AlertDialog(
            onDismissRequest = { stateMenuOpen = false },
            confirmButton = { TextButton(onClick = { stateMenuOpen = false }) { Text("Закрыть") } },
            title = { Text("Статус коробки") },
            text = {
                Column {
                    // Each entry pairs the stored state key with its label. Only the key is
                    // written to the box.
                    for ((key, value) in getBoxStates()) {
                        OutlinedButton(
                            onClick = {
                                if (saveBox(selectedBox.fresh().put("state", key))) stateMenuOpen = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !importing && !book.locked,
                        ) {
                            // Compares against the stored key, so the check mark shows the saved
                            // state, not the one just tapped while its save is still running.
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
                    // Lists the boxes in number order, the same order as the main list.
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
                                        // The source is the box selected when the button is
                                        // tapped. With no box selected, an empty source id is
                                        // passed on to moveThing.
                                        book.update { moveThing(book.document, selectedBox?.getString("id").orEmpty(), moveTarget, thing.getString("id")) }.fold(
                                            {
                                                // After the move the destination box becomes
                                                // selected, so the moved thing appears in the list
                                                // shown.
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
                            // The new document is computed inside the coroutine, from the book as
                            // it is when the delete starts.
                            val document = if (kind == "box") {
                                withoutBox(book.document, target)
                            } else {
                                withoutThing(book.document, target)
                            }
                            book.update(document).fold(
                                {
                                    // Uses the list from before the deletion, skipping the deleted
                                    // id. Because the list is sorted, this picks the
                                    // lowest-numbered remaining box, or none when no box is left.
                                    selectedBoxId = if (kind == "box") {
                                        // Example: with boxes №1 (a), №2 (b) and №3 (c), deleting
                                        // a selects b, and deleting b or c selects a. If only one
                                        // box existed, the id becomes empty and selectedBox ends
                                        // up null.
                                        boxes.firstOrNull { it.getString("id") != target.getString("id") }?.getString("id").orEmpty()
                                    } else {
                                        // Deleting a thing keeps the current box selected.
                                        selectedBox?.getString("id").orEmpty()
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
                            // The whole parsed document replaces the current book in a single
                            // update.
                            book.update(backup).fold(
                                {
                                    // Uses the same rule as the open-book path: the
                                    // lowest-numbered box of the restored document, or none when
                                    // it has no boxes.
                                    selectedBoxId = backup.boxes()
                                        .minByOrNull { box -> box.getInt("number") }
                                        ?.getString("id").orEmpty()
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
                    "В копии ${backup.boxes().size} коробок. Текущие записи заменятся; QR другой книги перестанут соответствовать текущей. Сначала сохраните свои данные, если они нужны.",
                )
            },
        )
    }
}
