/*
 * Wires the move desk's export and import buttons into a lazy list, and turns form input into
 * saved boxes and item lines. Each export hands output a file name, a MIME type, a flag and a
 * producer lambda, working from either the book or the result of book.copy(). The exports and the
 * save handlers share the busy and message states. The save handlers build the edited JSON with
 * editedBox or putThing, pass it to saveBox, and clear the draft key only when saveBox returns
 * true.
 */
package store.tastyplay.movedesk

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

// Export actions and the box and item save handlers of the move desk screen.
internal fun exportBoxQrPng(
    box: JSONObject,
    book: DeskBook,
    context: Context,
    scope: CoroutineScope,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    fileOutput: (DeskOutput?, Boolean) -> Unit,
) {
    // book.copy() runs here, before output, and the producer lambda closes over its result rather
    // than over book, so the PNG is built from the value taken at tap time.
    val copy = book.copy()
    output(
        context, scope, busy, message, fileOutput,
        "move-qr-${box.getInt("number")}.png",
        "image/png",
        false,
    ) { boxQrPng(copy, box) }
}

internal fun LazyListScope.importItem(
    onImportImage: ManagedActivityResultLauncher<Array<String>, *>,
    query: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    item {
        val search = readSearch(query)
        // Remembered without keys, so the same lambda is reused across recompositions.
        val updateSearch = remember {
            { value: String -> setSearch(query, value) }
        }
        DeskField("Найти вещь по имени или заметке", search, updateSearch)
        val importImage = remember(onImportImage) {
            {
                // The picker is limited to PNG, JPEG and WebP MIME types.
                onImportImage.launch(arrayOf("image/png", "image/jpeg", "image/webp"))
            }
        }
        // Disabled while busy reads true, so no import can start during an export or a save.
        OutlinedButton(
            importImage,
            Modifier.fillMaxWidth(),
            enabled = !readBusy(busy),
        ) {
            Text("Открыть сохранённый PNG или фото напечатанного кода через выбор файла")
        }
        Text(
            "Откройте сохранённый PNG или фото напечатанного кода через выбор файла. Ссылки из чужих QR не открываются.",
            fontSize = 12.sp,
        )
    }
}

internal fun LazyListScope.exportItems(
    book: DeskBook,
    context: Context,
    scope: CoroutineScope,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    fileOutput: (DeskOutput?, Boolean) -> Unit,
    boxes: List<JSONObject>,
    openJson: ManagedActivityResultLauncher<Array<String>, *>,
) {
    item {
        DeskNotice(
            "Один локальный журнал: до 200 коробок, 1000 строк в коробке и 20 000 строк вещей в книге. Полная JSON-копия до 2 МБ. Резервируйте её отдельно: QR не заменяет копию данных.",
        )
        // Keyed on scope, fileOutput, context and book, so a change to any of them rebuilds the
        // lambda.
        val saveBackup = remember(scope, fileOutput, context, book) {
            {
                output(
                    context, scope, busy, message, fileOutput,
                    "move-desk-copy.json",
                    "application/json",
                    false,
                ) { book.backup() }
            }
        }
        DeskAction(
            "Сохранить JSON-копию",
            !readBusy(busy),
            saveBackup,
        )
        val restore = remember(openJson) {
            {
                // text/plain is accepted as well, so a copy stored under a text MIME type can
                // still be picked.
                openJson.launch(arrayOf("application/json", "text/plain"))
            }
        }
        OutlinedButton(
            restore,
            Modifier.fillMaxWidth(),
            enabled = !book.locked && !readBusy(busy),
        ) {
            Text("Открыть JSON-копию из выбранного файла")
        }
        val savePdf = remember(book, scope, fileOutput, context) {
            {
                // As in the QR export, the copy is taken when the button is pressed, before output
                // runs.
                val copy = book.copy()
                output(
                    context, scope, busy, message, fileOutput,
                    "move-box-labels.pdf",
                    "application/pdf",
                    true,
                ) { boxLabelsPdf(copy) }
            }
        }
        DeskAction(
            "QR-ярлыки всех коробок PDF · PRO",
            boxes.isNotEmpty() && !readBusy(busy),
            savePdf,
        )
        val saveCsv = remember(book, scope, fileOutput, context) {
            {
                val copy = book.copy()
                output(
                    context, scope, busy, message, fileOutput,
                    "move-inventory.csv",
                    "text/csv",
                    true,
                ) { moveCsv(copy) }
            }
        }
        DeskAction(
            "Все вещи CSV · PRO",
            !readBusy(busy),
            saveCsv,
        )
        Text(
            "Бесплатно: записи, поиск, перенос строки вещи целиком, статусы, PDF одной коробки, её QR PNG и чтение кода из изображения. PRO: листы QR-ярлыков A4 по четыре на странице и CSV всей книги. Лимиты книги сохраняются в PRO.",
            fontSize = 13.sp,
        )
        Text(
            "Нет облачной синхронизации, фотографий вещей, доступа к камере и контактов. Файлы не зашифрованы; храните их в своём месте. Копия книги и копия покупки PRO — разные файлы.",
            fontSize = 12.sp,
        )
    }
}

internal fun saveBoxFromDraft(
    book: DeskBook,
    draftBox: MutableState<JSONObject?>,
    scope: CoroutineScope,
    selected: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    draftKey: MutableState<String>,
    name: String,
    room: String,
    note: String,
    fragile: Boolean,
    first: Boolean,
): Boolean {
    val source = readValue(draftBox)
    // nextNumber is read from the book document even when editing an existing box. editedBox uses
    // it only when source is null, for example to give a new box number 7.
    val edited = editedBox(source, book.document.getInt("nextNumber"), name, room, note, fragile, first)
    // Passed to saveBox as its `isNew` argument.
    val created = source == null
    val saved = saveBox(book, scope, selected, busy, message, edited, created)
    // Only a successful save clears the draft key. After a failed save the key keeps its value.
    if (saved) setDraftKey(draftKey, "")
    return saved
}

// The trimmed form values overwrite both an existing box and a new one.
internal fun editedBox(source: JSONObject?, nextNumber: Int, name: String, room: String, note: String, fragile: Boolean, first: Boolean): JSONObject =
    (source?.fresh() ?: newBox(
        nextNumber,
        name,
        room,
        note,
        fragile,
        first,
    )).put("name", name.trim())
        .put("room", room.trim())
        .put("note", note.trim())
        .put("fragile", fragile)
        .put("first", first)

// Puts a new or edited item line into the box and returns the box.
internal fun putThing(box: JSONObject, source: JSONObject?, name: String, quantity: Int, note: String): JSONObject {
    // With no source, newThing supplies the line. Either way, the trimmed name and note and the
    // given quantity are written over it, so " Lamp " becomes "Lamp".
    val edited = (source?.fresh() ?: newThing(name, quantity, note))
        .put("name", name.trim())
        .put("quantity", quantity)
        .put("note", note.trim())
    // Every line whose id equals the edited id is dropped, then the edited line is appended. An
    // edit therefore moves the line to the end: editing b in [a, b, c] gives [a, c, b].
    val items = box.things().filter {
        it.getString("id") != edited.getString("id")
    } + edited
    // put changes the box that was passed in and returns that same object.
    return box.put("items", JSONArray(items))
}

internal fun saveItemFromDraft(
    box: JSONObject,
    draftItem: MutableState<JSONObject?>,
    book: DeskBook,
    scope: CoroutineScope,
    selected: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    draftKey: MutableState<String>,
    name: String,
    quantity: Int,
    note: String,
): Boolean {
    // putThing writes into the result of box.fresh(), not into box itself. The draft item, when
    // present, decides which existing line is replaced.
    val updatedBox = putThing(box.fresh(), readValue(draftItem), name, quantity, note)
    // Item saves use saveBox's default for `isNew`.
    val saved = saveBox(book, scope, selected, busy, message, updatedBox)
    // As with boxes, the draft key is cleared only after a successful save.
    if (saved) setDraftKey(draftKey, "")
    return saved
}
