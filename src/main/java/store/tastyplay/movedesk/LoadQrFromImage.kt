/*
 * Reads a box QR from an image and checks it against the current book. On success, the returned
 * string becomes the selection, tab 1 opens and the search is cleared.
 */
package store.tastyplay.movedesk

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun loadQrFromImage(
    uri: Uri,
    current: JSONObject,
    context: Context,
    busy: MutableState<Boolean>,
    selected: MutableState<String>,
    tab: MutableIntState,
    query: MutableState<String>,
    message: MutableState<String>
) {
    val result = readQrImageResult(uri, current, context)
    writeBusy(busy, false)
    result.onSuccess {
        setSelected(selected, it)
        setTab(tab, 1)
        setSearch(query, "")
        setMessage(message, "QR найден в текущей книге")
    }
    result.onFailure {
        // The exception's own message is shown when it has non-blank text; otherwise a fixed
        // fallback message is used.
        setMessage(message, it.message?.takeIf { value -> value.isNotBlank() } ?: "QR коробки не найден. Используйте исходный PNG или более чёткое изображение.")
    }
}
