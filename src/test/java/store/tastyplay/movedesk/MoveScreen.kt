package store.tastyplay.movedesk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File
import javax.imageio.ImageIO

// Drives the running screen as a person would: taps, typing and the system file pickers.
class MoveScreen(private val rule: AndroidComposeTestRule<*, out ComponentActivity>) {
    val activity get() = rule.activity
    val bookFile get() = File(activity.filesDir, "move-desk-book.json")
    val stored get() = JSONObject(bookFile.readText())

    fun click(text: String) {
        waitEnabled(text)
        rule.onAllNodesWithText(text)[0].performClick()
        rule.waitForIdle()
    }

    // Work done off the main thread shows its result a moment before the screen is free again.
    fun waitEnabled(text: String) = rule.waitUntil(30_000) { runCatching { rule.onAllNodesWithText(text)[0].assertIsEnabled() }.isSuccess }

    fun clickInDialog(text: String) {
        rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
        rule.waitForIdle()
    }

    fun shownInDialog(text: String) = rule.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()

    fun type(label: String, value: String) {
        rule.onNodeWithText(label).performTextClearance()
        rule.onNodeWithText(label).performTextInput(value)
    }

    fun shown(text: String, substring: Boolean = true) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String) = rule.waitUntil(30_000) { shown(text) }

    fun addBox(name: String, room: String) {
        click("Новая коробка")
        type("Название", name)
        type("Комната назначения", room)
        click("Сохранить")
        waitFor(" · $name")
    }

    fun addThing(name: String, quantity: String, note: String = "") {
        click("Добавить вещь")
        type("Название вещи", name)
        type("Количество", quantity)
        type("Заметка", note)
        click("Сохранить")
    }

    // Answers the file dialog that the screen opens (files are made off the main thread) with
    // this file; gives the name and type that it offered.
    fun pick(file: File): Pair<String?, String?> {
        rule.waitUntil(30_000) { rule.waitForIdle(); shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The screen's clock stands still while the answer comes back: after a recreated
        // activity, Robolectric's returning window otherwise keeps Compose from getting idle.
        rule.mainClock.autoAdvance = false
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
        rule.mainClock.autoAdvance = true
        return request.getStringExtra(Intent.EXTRA_TITLE) to request.type
    }

    fun save(file: File) = pick(file).also { rule.waitUntil(30_000) { file.exists() } }
}

// Every QR code in a PNG or JPEG file, read on the JVM side.
fun qrTexts(file: File): List<String> {
    val image = ImageIO.read(file)
    val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
    val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))
    return runCatching { QRCodeMultiReader().decodeMultiple(bitmap).map { it.text } }.getOrDefault(emptyList())
}

// The pages of a PDF file as PNG files, drawn by poppler's pdftoppm.
fun pdfPages(file: File): List<File> {
    val prefix = File(file.parentFile, file.nameWithoutExtension + "-page")
    check(ProcessBuilder("pdftoppm", "-r", "100", "-png", file.path, prefix.path).inheritIO().start().waitFor() == 0)
    return file.parentFile.listFiles { f -> f.name.startsWith(prefix.name) }!!.sorted()
}
