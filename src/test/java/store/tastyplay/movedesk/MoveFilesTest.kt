/*
 * Robolectric UI tests for the file paths: JSON copies, opening another book, the box PDF, and QR
 * images read back from pictures. Each test drives the screen through MoveScreen, hands it files
 * in the activity's cache dir, and checks the stored book after each step. Several tests check
 * that a rejected file leaves the book and the selected box unchanged. Test images are built with
 * ZXing and javax.imageio, and photoOf adds fixed-seed noise to a saved code.
 */
package store.tastyplay.movedesk

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class MoveFilesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val screen = MoveScreen(rule)
    /**
     * Test files sit in the activity's cache dir, so both the app and the test can reach them.
     */
    private fun file(name: String) = File(screen.activity.cacheDir, name)

    /**
     * Leaves two boxes with one thing line in box 1, and box 2 selected because it was saved last.
     */
    private fun twoBoxes() {
        screen.addBox("Посуда", "Кухня")
        screen.addThing("Чашки", "6", "Синие, с ручкой")
        screen.addBox("Книги", "Кабинет")
        screen.waitFor("Коробок: 2; строк вещей: 1")
    }

    @Test fun savesTheJsonCopyAndRestoresItAfterReplace() {
        twoBoxes()
        screen.click("Сохранить JSON-копию")
        val copy = file("copy.json")
        // save returns the suggested file name and MIME type, and it writes the output to the
        // given file.
        assertEquals("move-desk-copy.json" to "application/json", screen.save(copy))
        screen.click("Удалить коробку")
        screen.clickInDialog("Удалить")
        screen.waitFor("Коробка удалена.")
        screen.click("Восстановить копию")
        screen.pick(copy)
        // The copy's two boxes are reported before anything changes; the stored book keeps one box
        // until "Заменить" is confirmed.
        screen.waitFor("В копии 2 коробок")
        assertEquals(1, screen.stored.boxes().size)
        screen.clickInDialog("Заменить")
        screen.waitFor("Резервная копия восстановлена.")
        // Both texts are parsed and printed again, so only the content is compared, not the
        // spacing.
        assertEquals(JSONObjectText(copy.readText()), JSONObjectText(screen.bookFile.readText()))
    }

    @Test fun aFileThatIsNotABookOrTooLargeChangesNothing() {
        twoBoxes()
        val before = screen.bookFile.readText()
        val foreign = file("foreign.json").apply { writeText(moveSeed().put("kind", "other-app").toString()) }
        // More than two million leading spaces make the file too large, even though the JSON after
        // them is a valid seed.
        val large = file("large.json").apply { writeText(" ".repeat(2_000_001) + moveSeed()) }
        screen.click("Восстановить копию")
        screen.pick(foreign)
        screen.waitFor("Копия другого приложения")
        screen.click("Открыть JSON-копию из выбранного файла")
        screen.pick(large)
        screen.waitFor("Копия не подходит. Текущие данные сохранены.")
        assertFalse(screen.shown("Заменить"))
        // Neither rejected file touched the stored book text.
        assertEquals(before, screen.bookFile.readText())
    }

    @Test fun opensAChosenBookAtOnce() {
        val book = builtinMoveDemo()
        val chosen = file("book.json").apply { writeText(book.toString()) }
        // While the book can't be written, opening one says so and keeps the selected box.
        screen.addBox("Посуда", "Кухня")
        screen.addBox("Книги", "Кабинет")
        // A directory at the book path plus ".tmp" makes the open fail with an "Is a directory"
        // message.
        val blocked = File(screen.bookFile.path + ".tmp").apply { mkdir() }
        screen.click("Открыть книгу")
        screen.pick(chosen)
        screen.waitFor("Is a directory")
        screen.waitEnabled("Открыть книгу")
        assertFalse(screen.shown("Резервная копия восстановлена."))
        // The failed open leaves box 2 selected.
        assertTrue(screen.shown("✓ №2", substring = false))
        // With the directory removed, the same file opens and replaces the book.
        blocked.delete()
        screen.click("Открыть книгу")
        screen.pick(chosen)
        screen.waitFor("Коробок: 11; строк вещей: 2")
        assertEquals(book.getString("bookId"), screen.stored.getString("bookId"))
    }

    @Test fun savesTheBoxPdfOverAsManyPagesAsItsLinesNeed() {
        screen.addBox("Посуда", "Кухня")
        screen.click("PDF коробки")
        val pdf = file("box.pdf")
        assertEquals("move-box-1.pdf" to "application/pdf", screen.save(pdf))
        assertEquals(1, pdfPages(pdf).size)
        val box = screen.stored.boxes().single()
        (1..60).forEach { putThing(box, null, "Вещь $it", it, "") }
        screen.bookFile.writeText(screen.stored.put("boxes", org.json.JSONArray(listOf(box))).toString())
        rule.activityRule.scenario.recreate()
        screen.click("PDF коробки")
        val long = file("long.pdf").also { screen.save(it) }
        assertEquals(2, pdfPages(long).size)
    }

    @Test fun savesTheBoxQrAndReadsItBackFromThePngAndAPhoto() {
        twoBoxes()
        screen.click("№1")
        screen.click("QR в PNG")
        val png = file("qr.png")
        // The PNG name comes from the box number, so box 1 saves as move-qr-1.png.
        assertEquals("move-qr-1.png" to "image/png", screen.save(png))
        val book = screen.stored
        val first = book.boxes().single { it.getInt("number") == 1 }
        // Decoding the PNG gives exactly one text: the prefix, the book id and the box id.
        assertEquals(listOf("move-desk:${book.getString("bookId")}:${first.getString("id")}"), qrTexts(png))
        val photo = file("photo.jpg").also { photoOf(png, it) }
        for (picture in listOf(png, photo)) {
            screen.click("№2")
            screen.click("Открыть сохранённый PNG или фото напечатанного кода через выбор файла")
            screen.pick(picture)
            // Reading the photo can take a while, so up to 30 seconds are allowed for the
            // selection to move to box 1.
            rule.waitUntil(30_000) { screen.shown("✓ №1", substring = false) }
            assertTrue(screen.shown("QR найден в текущей книге"))
        }
    }

    @Test fun aQrOfAnotherBookALinkOrNoQrOpensNothing() {
        twoBoxes()
        // A box QR from a new seed book carries a different book id, so it is refused as another
        // book's code.
        val other = file("other.png").apply { writeBytes(boxQrPng(moveSeed(), newBox(1, "Чужая", "Комната", "", false, false))) }
        val matrix = QRCodeWriter().encode("https://example.com/box", BarcodeFormat.QR_CODE, 300, 300)
        // setRGB with 0 paints black and with 0xFFFFFF paints white, so the link image is a
        // readable code for a plain URL.
        val link = file("link.png").also { ImageIO.write(BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 300) for (y in 0 until 300) setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF) }, "png", it) }
        // A new TYPE_INT_RGB image is all black, so it holds no code.
        val blank = file("blank.png").also { ImageIO.write(BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", it) }
        // 8,000,001 zero bytes fail a require without a message, which is why the text shown is
        // "Failed requirement".
        val huge = file("huge.png").apply { writeBytes(ByteArray(8_000_001)) }
        val answers = listOf(other to "QR другой книги", link to "Это не QR коробки", blank to "QR коробки не найден", huge to "Failed requirement")
        for ((picture, answer) in answers) {
            screen.click("Открыть сохранённый PNG или фото напечатанного кода через выбор файла")
            screen.pick(picture)
            screen.waitFor(answer)
            // Each refused picture leaves box 2 selected.
            assertTrue(screen.shown("✓ №2", substring = false))
        }
    }

    // A photo-like JPEG: the code scaled up on a grey sheet, with grain.
    private fun photoOf(png: File, jpg: File) {
        // The code is drawn scaled to 700 by 700 at 200,80 on a 1100 by 900 grey sheet.
        val code = ImageIO.read(png)
        val photo = BufferedImage(1100, 900, BufferedImage.TYPE_INT_RGB)
        val g = photo.createGraphics().apply { color = Color(170, 170, 160); fillRect(0, 0, 1100, 900) }
        g.drawImage(code, 200, 80, 700, 700, null)
        // The fixed seed gives the same noise on every run.
        val random = Random(7)
        for (x in 0 until 1100) for (y in 0 until 900) {
            // The blue channel stands in for grey, since every pixel here is grey, and noise from
            // -20 to 20 is added, then clamped to 0 to 255.
            val grey = (photo.getRGB(x, y) and 0xFF) + random.nextInt(41) - 20
            photo.setRGB(x, y, Color(grey.coerceIn(0, 255), grey.coerceIn(0, 255), grey.coerceIn(0, 255)).rgb)
        }
        ImageIO.write(photo, "jpg", jpg)
    }

    /**
     * Parses the text and prints it again, so formatting differences don't affect the comparison.
     */
    private fun JSONObjectText(text: String) = org.json.JSONObject(text).toString()
}
