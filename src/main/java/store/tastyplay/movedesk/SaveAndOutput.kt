/*
 * Connects Compose state holders to background work for saving a move book, building output files,
 * reading picked content and starting imports. Each save, output or pick entry point checks a
 * shared busy flag, sets it, and then launches a coroutine on the given scope. Slow work runs on
 * the IO or Default dispatcher. Results come back as text in the message state. saveBox builds the
 * next document and hands it to saveBook, which validates it before writing. The small read and
 * write helpers only unwrap or assign state values.
 */
package store.tastyplay.movedesk

import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream

private fun readCount(state: MutableIntState): Int = state.intValue

private fun readSelected(state: MutableState<String>): String = state.value

private fun readMessage(state: MutableState<String>): String = state.value

internal fun readSearch(state: MutableState<String>): String = state.value

private fun readDocument(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun readBookJson(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun readPath(state: MutableState<String?>): String? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readPair(state: MutableState<Pair<String, JSONObject>?>): Pair<String, JSONObject>? = state.value

internal fun readValue(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun readError(state: MutableState<String?>): String? = state.value

internal fun readBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun writeBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Returns false without launching when busy, when the book is locked, or when validation throws.
 * Returns true once the save has started, not when it succeeds. selectAfter defaults to the
 * current selection, so the selection stays the same unless a caller passes another id.
 */
internal fun saveBook(
    book: DeskBook,
    scope: CoroutineScope,
    selected: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    json: JSONObject,
    selectAfter: String = readSelected(selected)
): Boolean {
    if (readBusy(busy) || book.locked) {
        setMessage(message, "Дождитесь сохранения или проверьте сообщение книги")
        return false
    }
    runCatching { validateMoveBook(json) }
        .onFailure {
            setMessage(message, it.message ?: "Проверьте запись")
            return false
        }
    // Busy is set before launch, so a second call made before the coroutine runs is refused by the
    // check above.
    writeBusy(busy, true)
    setMessage(message, "Сохраняем…")

scope.launch {
    val ok = withContext(Dispatchers.IO) { moveAppSaveBookOk(book, json) }
        // Busy is cleared after the IO write whatever its outcome. On failure the book's own error
        // text is shown.
        writeBusy(busy, false)
        if (ok) {
            setSelected(selected, selectAfter)
            setMessage(message, "Сохранено")
        } else {
            setMessage(message, book.error)
        }
    }
    return true
}

internal fun saveBox(
    book: DeskBook,
    scope: CoroutineScope,
    selected: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    json: JSONObject,
    isNew: Boolean = false,
): Boolean {
    // A throw from withSavedBox becomes the message and returns false. getOrThrow is reached only
    // on success, because onFailure returns early.
    val next = runCatching { withSavedBox(book.document, json, isNew) }
        .onFailure {
            setMessage(message, it.message ?: "Проверьте запись")
            return false
        }.getOrThrow()
    // After saving, the selection moves to the box's id. The json must contain "id", or getString
    // throws.
    return saveBook(book, scope, selected, busy, message, next, json.getString("id"))
}

internal fun output(
    context: Context,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    onDone: (DeskOutput?, Boolean) -> Unit,
    name: String,
    title: String,
    guarded: Boolean,
    bytes: () -> ByteArray,
) {
    val run = { runOutput(scope, busy, message, name, title, bytes, onDone) }
    // The guarded path casts context to ComponentActivity, so a non-activity context throws
    // ClassCastException here.
    if (guarded) ProUi.guard(context as ComponentActivity, "Сохранение документа", run) else run()
}

private fun runOutput(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    name: String,
    title: String,
    bytes: () -> ByteArray,
    onDone: (DeskOutput?, Boolean) -> Unit,
) {
    // Returns silently while busy, and onDone is not called.
    if (readBusy(busy)) return
    writeBusy(busy, true)
    setMessage(message, "Готовим файл…")
    scope.launch {
        val output = runCatching {
            DeskOutput(withContext(Dispatchers.Default) { bytes() }, name, title)
        }.onFailure {
            setMessage(message, it.message ?: "Не удалось создать документ")
        }.getOrNull()
        writeBusy(busy, false)
        // onDone gets (output, false) on success and (null, true) when bytes() or the construction
        // threw. In that case the error text is already in message.
        if (output != null) onDone(output, false) else onDone(null, true)
    }
}

/**
 * Reads in chunks and enforces max on the running total. For example, with max 1000 and chunks of
 * 800 then 300, the check sees 1100 > 1000 and throws IllegalArgumentException. An empty stream
 * gives an empty array.
 */
internal fun readBytes(context: Context, uri: Uri, max: Int): ByteArray {
    val input = context.contentResolver.openInputStream(uri) ?: error("Файл не доступен")
    return input.use {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = it.read(buffer)
            if (count < 0) break
            // Content larger than max bytes is rejected.
            require(output.size() + count <= max)
            output.write(buffer, 0, count)
        }
        output.toByteArray()
    }
}

internal fun onImportPicked(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    incoming: MutableState<JSONObject?>,
    message: MutableState<String>,
    uri: Uri?,
) {
    // Busy is set here and passed to importMoveBook. This function never clears it.
    if (uri == null || readBusy(busy)) return
    writeBusy(busy, true)
    scope.launch {
        importMoveBook(uri, context, busy, incoming, message)
    }
}

internal fun onImagePicked(
    book: DeskBook,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    selected: MutableState<String>,
    tab: MutableIntState,
    query: MutableState<String>,
    message: MutableState<String>,
    uri: Uri?,
) {
    if (uri == null || readBusy(busy)) return
    writeBusy(busy, true)
    // book.copy() is taken before the coroutine starts, and its result goes to loadQrFromImage
    // along with busy.
    val json = book.copy()
    scope.launch {
        loadQrFromImage(uri, json, context, busy, selected, tab, query, message)
    }
}
