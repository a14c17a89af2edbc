package store.tastyplay.movedesk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream

class DeskOutput(val bytes: ByteArray, val name: String, val mime: String)

/**
 * Offers a made file to the system's save dialog under its own name and type, then writes it to
 * the place the user picked.
 */
class DeskExporter(
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val pending: MutableState<DeskOutput?>,
) : (DeskOutput?, Boolean) -> Unit {
    override fun invoke(output: DeskOutput?, failed: Boolean) {
        // A failed output has already said why in the screen's message.
        if (output == null || failed) return
        pending.value = output
        launcher.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(output.mime).putExtra(Intent.EXTRA_TITLE, output.name))
    }

    // The JSON copy of the given book.
    operator fun invoke(context: Context, document: JSONObject) =
        invoke(DeskOutput(document.toString(2).toByteArray(), "move-desk-copy.json", "application/json"), false)
}

@Composable
fun rememberDeskExporter(message: MutableState<String>): DeskExporter {
    val context = LocalContext.current
    val pending = remember { mutableStateOf<DeskOutput?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val output = pending.value ?: return@rememberLauncherForActivityResult
        pending.value = null
        val uri = result.data?.data
        message.value = if (result.resultCode != Activity.RESULT_OK || uri == null) "Файл не сохранён."
        else runCatching { context.contentResolver.openOutputStream(uri)!!.use { it.write(output.bytes) } }
            .fold({ "Файл сохранён: ${output.name}" }, { "Файл не сохранён: ${it.message}" })
    }
    return remember(launcher) { DeskExporter(launcher, pending) }
}

// A4 pages at 72 dpi, each drawn by draw(canvas, pageIndex).
internal fun deskPages(count: Int, draw: (Canvas, Int) -> Unit): ByteArray {
    val document = PdfDocument()
    try {
        repeat(count) { index ->
            val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, index + 1).create())
            draw(page.canvas, index)
            document.finishPage(page)
        }
        return ByteArrayOutputStream().also { document.writeTo(it) }.toByteArray()
    } finally {
        document.close()
    }
}

// Breaks a line into pieces that fit the width.
internal fun deskWrap(line: String, paint: Paint, width: Float): List<String> {
    if (line.isEmpty()) return listOf("")
    val pieces = mutableListOf<String>()
    var rest = line
    while (rest.isNotEmpty()) {
        val count = paint.breakText(rest, true, width, null).coerceAtLeast(1)
        pieces += rest.take(count)
        rest = rest.drop(count)
    }
    return pieces
}

// The title on every page and the lines below it, as many pages as they need.
fun deskPdf(title: String, lines: List<String>): ByteArray {
    val paint = Paint().apply { isAntiAlias = true; textSize = 11f }
    val titlePaint = Paint(paint).apply { textSize = 16f; isFakeBoldText = true }
    val pages = lines.flatMap { deskWrap(it, paint, 515f) }.chunked(46).ifEmpty { listOf(emptyList()) }
    return deskPages(pages.size) { canvas, index ->
        canvas.drawText(if (pages.size > 1) "$title · ${index + 1}/${pages.size}" else title, 40f, 50f, titlePaint)
        pages[index].forEachIndexed { row, text -> canvas.drawText(text, 40f, 82f + row * 16f, paint) }
    }
}

// Comma-separated rows; a value holding a comma, a quote or a line break is quoted.
fun deskCsv(rows: List<List<String>>): ByteArray =
    rows.joinToString("\r\n", postfix = "\r\n") { row ->
        row.joinToString(",") { value -> if (value.any { it in ",\"\r\n" }) "\"" + value.replace("\"", "\"\"") + "\"" else value }
    }.toByteArray()
