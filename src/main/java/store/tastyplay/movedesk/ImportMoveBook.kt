/*
 * Loads a move book from a URI, then either stores the parsed JSON in incoming or posts a fixed
 * failure message.
 */
package store.tastyplay.movedesk

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun importMoveBook(
    uri: Uri,
    context: Context,
    busy: MutableState<Boolean>,
    incoming: MutableState<JSONObject?>,
    message: MutableState<String>
) {
    val result = readMoveBookResult(uri, context)
    // Busy is cleared before either outcome is applied, so a failed read also ends the busy state.
    writeBusy(busy, false)
    result.onSuccess { setIncoming(incoming, it) }
    result.onFailure {
        setMessage(message, "Копия не подходит. Текущие данные сохранены.")
    }
}
