/*
 * Renders the two headers of the moving-box list: one above all boxes, with search, box creation
 * and an optional demo book, and one above the selected box, with rename, add-item and export
 * controls. Both read and write MutableState holders owned by the caller. Editing actions check
 * book.locked and busy before they are enabled. Opening a form always clears editedObject before
 * setting dialogKind, so the dialog starts as a new entry rather than an edit. Saving and
 * exporting run through saveBook, output and exportBoxQrPng on the caller's scope.
 */
package store.tastyplay.movedesk

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun BoxListHeader(
    boxList: List<JSONObject>,
    book: DeskBook,
    scope: CoroutineScope,
    query: MutableState<String>,
    busy: MutableState<Boolean>,
    editedObject: MutableState<JSONObject?>,
    dialogKind: MutableState<String>,
    selectedBoxId: MutableState<String>,
    message: MutableState<String>,
    itemScope: LazyItemScope
) {
    // The second figure counts thing rows, not quantities: two boxes with 3 and 4 entries in
    // things() show 7.
    Text("Коробок: ${boxList.size}; строк вещей: ${boxList.sumOf { it.things().size }}", fontSize = 15.sp)
    DeskField("Найти коробку", readSearch(query), { setSearch(query, it) })
    // New boxes are limited to 200 per book and to numbers up to 999999.
    DeskAction(
        "Добавить коробку",
        !book.locked && !readBusy(busy) && boxList.size < 200 &&
            book.document.getInt("nextNumber") <= 999999
    ) { setEditing(editedObject, null); setFormKind(dialogKind, "box") }
    // The demo is offered only while the book has no boxes. It is saved through saveBook, which
    // selects the demo's first box id. first() throws if builtinMoveDemo returns no boxes.
    if (boxList.isEmpty()) {
        // The lambda is remembered per book and scope, so recomposition keeps one onClick
        // instance. The trailing Unit makes it a () -> Unit whatever saveBook returns.
        val createDemo = remember(book, scope) {
            {
                val demo = builtinMoveDemo()
                saveBook(
                    book,
                    scope,
                    selectedBoxId,
                    busy,
                    message,
                    demo,
                    demo.boxes().first().getString("id")
                )
                Unit
            }
        }
        OutlinedButton(
            onClick = createDemo,
            modifier = Modifier.fillMaxWidth(),
            enabled = !book.locked && !readBusy(busy)
        ) { Text("Создать демонстрационную книгу") }
    }
    if (boxList.isEmpty()) DeskNotice("Номера назначаются последовательно и не переиспользуются после удаления. QR содержит только ID книги и коробки; список вещей хранится в JSON-книге, не в коде.")
}

@Composable
internal fun SelectedBoxHeader(
    box: JSONObject?,
    book: DeskBook,
    renameDialog: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    editedObject: MutableState<JSONObject?>,
    dialogKind: MutableState<String>,
    scope: CoroutineScope,
    fileOutput: (DeskOutput?, Boolean) -> Unit,
    context: Context,
    message: MutableState<String>,
    itemScope: LazyItemScope
) {
    // With no selected box, only this prompt is shown and every control below is skipped.
    Text(box?.let(::boxLabel) ?: "Сначала добавьте коробку", fontSize = 20.sp)
    if (box != null) {
        // The state code is looked up in getBoxStates(). A code missing from that map prints as
        // "null" in the template.
        Text("${box.getString("room")} · ${getBoxStates()[box.getString("state")]}")
        TextButton({ writeFlag(renameDialog, true) }, enabled = !book.locked && !readBusy(busy)) { Text("Переименовать") }
        DeskAction("Добавить вещь", !book.locked && !readBusy(busy)) { setEditing(editedObject, null); setFormKind(dialogKind, "item") }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The file name uses the box number, so box 12 gives move-box-12.pdf. The PDF content
            // comes from boxLines(box) inside the trailing lambda passed to output.
            val exportBox = remember(box, scope, fileOutput, context) {
                {
                    output(
                        context,
                        scope,
                        busy,
                        message,
                        fileOutput,
                        "move-box-" + box.getInt("number") + ".pdf",
                        "application/pdf",
                        false
                    ) { deskPdf("Содержимое коробки", boxLines(box)) }
                }
            }
            OutlinedButton(
                onClick = exportBox,
                modifier = Modifier.weight(1f)
            ) { Text("PDF коробки") }
            // The key includes book as well as box because exportBoxQrPng takes the book. A
            // changed book therefore rebuilds the click handler.
            val exportQr = remember(box, book, scope, fileOutput, context) {
                { exportBoxQrPng(box, book, context, scope, message, busy, fileOutput) }
            }
            // Both export buttons take weight(1f), so they split the row width equally.
            OutlinedButton(
                onClick = exportQr,
                modifier = Modifier.weight(1f),
                content = MoveAppSingletons.qrPngLabel,
            )
        }
        Text("Статус меняется вручную. Сохраните JSON-копию книги: она нужна для открытия коробок по QR после восстановления.", fontSize = 12.sp)
    }
}
