package store.tastyplay.movedesk

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun moveAppOutputGenerate(
    name: String,
    mime: String,
    bytes: () -> ByteArray,
    busy: MutableState<Boolean>,
    export: (DeskOutput, Boolean) -> Unit,
    message: MutableState<String>
) {
    // Failures from bytes or generateOutputResult are captured rather than thrown, so busy is
    // cleared on success and failure alike.
    val output = withContext(Dispatchers.IO) {
        generateOutputResult(name, mime, bytes)
    }
    busy.value = false
    output.onSuccess {
        message.value = ""
        export(it, false)
    }
    output.exceptionOrNull()?.let {
        message.value = "Не удалось сформировать файл. Книга сохранена."
    }
}
