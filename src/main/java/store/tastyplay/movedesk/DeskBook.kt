package store.tastyplay.movedesk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.UUID

fun deskId() = UUID.randomUUID().toString()

/**
 * The book, kept as JSON in the app's own storage. A stored book that can't be read or fails
 * [validate] is never overwritten: the book is locked, [error] says why and [backup] still gives the
 * stored bytes.
 */
class DeskBook(private val file: File, create: () -> JSONObject, private val validate: (JSONObject) -> Unit) {
    var document by mutableStateOf(JSONObject())
        private set
    var locked by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
        private set
    var persisted by mutableStateOf(false)
        private set
    private var stored: ByteArray? = null

    init {
        val bytes = if (file.exists()) file.readBytes() else null
        if (bytes == null) document = create()
        else runCatching { JSONObject(String(bytes)).also(validate) }.fold(
            { document = it; persisted = true },
            { stored = bytes; document = create(); locked = true; error = "Книга не прочиталась, запись закрыта: ${it.message}" },
        )
    }

    // Checks and writes the book; false with the reason in error when locked or refused.
    fun save(value: JSONObject): Boolean {
        if (locked) return false
        return runCatching {
            validate(value)
            val temp = File(file.path + ".tmp")
            temp.writeText(value.toString())
            check(temp.renameTo(file)) { "Книга не записалась" }
        }.fold({ document = value; persisted = true; error = ""; true }, { error = it.message ?: "Книга не записалась"; false })
    }

    suspend fun update(next: JSONObject): Result<Unit> = update { next }

    // The next book is made inside, so a refused change becomes a failed result.
    suspend fun update(next: () -> JSONObject): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { check(save(next())) { error } }
    }

    fun copy() = document.fresh()

    fun backup(): ByteArray = stored ?: document.toString(2).toByteArray()
}

@Composable
fun rememberDeskBook(create: () -> JSONObject, check: (JSONObject) -> Unit): DeskBook {
    val context = LocalContext.current
    return remember { DeskBook(File(context.filesDir, "move-desk-book.json"), create, check) }
}
