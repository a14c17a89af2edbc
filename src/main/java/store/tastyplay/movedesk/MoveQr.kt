/*
 * Builds and reads the QR codes that link a printed label or saved picture to a box in the current
 * book. boxQrText makes three colon-separated parts, and qrBitmap turns any text into a
 * black-and-white bitmap. boxQrPng packs one 600-pixel code as PNG, and boxLabelsPdf lays out all
 * boxes in number order, four to a page. readBoxQrImage goes the other way: it decodes a picture,
 * checks the prefix and book id, and returns the id only if that box is in the current book.
 */
package store.tastyplay.movedesk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject
import java.io.ByteArrayOutputStream

// A box's QR holds only the book's ID and the box's ID.
fun boxQrText(book: JSONObject, box: JSONObject) = "move-desk:${book.getString("bookId")}:${box.getString("id")}"

private fun qrBitmap(text: String, size: Int): Bitmap {
    // The writer returns a matrix at least size by size, so the lines below use the matrix's own
    // width and height rather than size.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 2))
    // Pixels are filled row by row: index i maps to column i % width and row i / width, so with
    // width 600, index 601 is column 1 of row 1.
    val pixels = IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}

/**
 * PNG is lossless, so the quality value 100 has no effect on the output.
 */
fun boxQrPng(book: JSONObject, box: JSONObject): ByteArray =
    ByteArrayOutputStream().also { qrBitmap(boxQrText(book, box), 600).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

// A4 sheets with four labels each: the box's QR, label, room and flags.
fun boxLabelsPdf(book: JSONObject): ByteArray {
    // Boxes are sorted before chunking, so the labels run in number order; 9 boxes give pages of
    // 4, 4 and 1.
    val pages = book.boxes().sortedBy { it.getInt("number") }.chunked(4)
    val paint = Paint().apply { isAntiAlias = true; textSize = 14f }
    val frame = Paint().apply { style = Paint.Style.STROKE; color = Color.GRAY }
    return deskPages(pages.size) { canvas, index ->
        pages[index].forEachIndexed { slot, box ->
            val x = 20f + slot % 2 * 287f
            // Slots fill a two-by-two grid: slot 3 sits at x 20+287=307 and y 20+401=421, and each
            // 267 by 381 frame leaves a 20-point gap to the next one.
            val y = 20f + slot / 2 * 401f
            canvas.drawRect(x, y, x + 267f, y + 381f, frame)
            canvas.drawBitmap(qrBitmap(boxQrText(book, box), 227), x + 20f, y + 12f, null)
            val flags = listOfNotNull("Хрупкое".takeIf { box.getBoolean("fragile") }, "Открыть первой".takeIf { box.getBoolean("first") })
            // take(5) caps the name and room lines at five, and the flags line always follows
            // them, so the sixth row is drawn at y+262+5*19=y+357, inside the frame that ends at
            // y+381.
            val lines = (deskWrap(boxLabel(box), paint, 235f) + deskWrap(box.getString("room"), paint, 235f)).take(5) + flags.joinToString(" · ")
            lines.forEachIndexed { row, text -> canvas.drawText(text, x + 16f, y + 262f + row * 19f, paint) }
        }
    }
}

// Returns the id of the current book's box whose QR the picture holds.
fun readBoxQrImage(bytes: ByteArray, current: JSONObject): String {
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("Файл не прочитался как изображение.")
    val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
    val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
    // The text is split on every colon, so a book id or box id that itself contains a colon gives
    // more than three parts and is rejected.
    val parts = QRCodeReader().decode(source, mapOf(DecodeHintType.TRY_HARDER to true)).text.split(":")
    require(parts.size == 3 && parts[0] == "move-desk") { "Это не QR коробки. Ссылки из чужих QR не открываются." }
    require(parts[1] == current.getString("bookId")) { "QR другой книги: откройте её JSON-копию." }
    // The lookup proves that the box exists in this book; an id for a deleted box ends in the
    // error.
    return current.boxes().firstOrNull { it.getString("id") == parts[2] }?.getString("id") ?: error("Коробки из QR нет в текущей книге.")
}
