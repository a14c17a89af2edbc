/*
 * Stand-in for the host only: Robolectric has no PdfDocument backend (no shadow, no natives),
 * so under the JVM tests every page would fail with "document is closed!". This shadow gives
 * android.graphics.pdf.PdfDocument a small backend: each page is drawn on a white raster
 * Bitmap (through Canvas's own natives, so it needs Robolectric's NATIVE graphics mode) and
 * written as one Flate-compressed RGB image per page in a minimal PDF (no text layer).
 * It is registered in src/test/resources/robolectric.properties and is never used on a device,
 * where the platform's own PdfDocument does the work.
 */
package store.tastyplay.movedesk.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Region
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {

    private class Page(val width: Int, val height: Int, val bitmap: Bitmap)

    private class Doc {
        val pages = mutableListOf<Page>()
        var current: Page? = null
    }

    @Implementation
    protected fun nativeCreateDocument(): Long {
        val handle = nextHandle.incrementAndGet()
        docs[handle] = Doc()
        return handle
    }

    @Implementation
    protected fun nativeFinishPage(document: Long) {
        val doc = docs.getValue(document)
        doc.current?.let { doc.pages += it }
        doc.current = null
    }

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        val doc = docs.getValue(document)
        val pdf = PdfWriter(out)
        val pageIds = doc.pages.indices.map { 3 + 3 * it }
        pdf.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
        pdf.obj(2, "<< /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count ${pageIds.size} >>")
        doc.pages.forEachIndexed { i, page ->
            val id = pageIds[i]
            pdf.obj(id, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${page.width} ${page.height}] " +
                "/Resources << /XObject << /Im0 ${id + 2} 0 R >> >> /Contents ${id + 1} 0 R >>")
            pdf.stream(id + 1, "", "q ${page.width} 0 0 ${page.height} 0 0 cm /Im0 Do Q".toByteArray())
            val bmp = page.bitmap
            pdf.stream(id + 2, "/Type /XObject /Subtype /Image /Width ${bmp.width} /Height ${bmp.height} " +
                "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgbDeflated(bmp))
        }
        pdf.finish(rootId = 1)
    }

    @Implementation
    protected fun nativeClose(document: Long) {
        docs.remove(document)?.pages?.forEach { it.bitmap.recycle() }
    }

    companion object {
        /** Raster pixels per PDF point (72 dpi × 2 = 144 dpi), so small text and QR codes stay sharp. */
        private const val SCALE = 2f
        private val nextHandle = AtomicLong()
        private val docs = ConcurrentHashMap<Long, Doc>()

        @JvmStatic
        @Implementation
        protected fun nativeStartPage(
            document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int,
        ): Long {
            val bitmap = Bitmap.createBitmap((width * SCALE).toInt(), (height * SCALE).toInt(), Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            docs.getValue(document).current = Page(width, height, bitmap)
            // The same steps as the platform: content rect clipped, origin at its top-left corner.
            val canvas = canvasNative("nInitRaster", Long::class.java).invoke(null, bitmap.nativeInstance) as Long
            canvasNative("nScale", Long::class.java, Float::class.java, Float::class.java)
                .invoke(null, canvas, SCALE, SCALE)
            canvasNative("nClipRect", Long::class.java, Float::class.java, Float::class.java, Float::class.java,
                Float::class.java, Int::class.java)
                .invoke(null, canvas, left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(),
                    Region.Op.INTERSECT.nativeInt)
            canvasNative("nTranslate", Long::class.java, Float::class.java, Float::class.java)
                .invoke(null, canvas, left.toFloat(), top.toFloat())
            return canvas
        }

        private fun canvasNative(name: String, vararg types: Class<*>) =
            Canvas::class.java.getDeclaredMethod(name, *types).apply { isAccessible = true }

        private fun rgbDeflated(bitmap: Bitmap): ByteArray {
            val argb = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(argb, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val bytes = ByteArrayOutputStream()
            DeflaterOutputStream(bytes).use { z ->
                val rgb = ByteArray(argb.size * 3)
                argb.forEachIndexed { i, c ->
                    rgb[3 * i] = (c shr 16).toByte(); rgb[3 * i + 1] = (c shr 8).toByte(); rgb[3 * i + 2] = c.toByte()
                }
                z.write(rgb)
            }
            return bytes.toByteArray()
        }
    }

    /** Numbered objects, a cross-reference table and a trailer: the least a reader needs. */
    private class PdfWriter(private val out: OutputStream) {
        private var written = 0L
        private val offsets = sortedMapOf<Int, Long>()

        init { write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".toByteArray(Charsets.ISO_8859_1)) }

        fun obj(id: Int, body: String) {
            offsets[id] = written
            write("$id 0 obj\n$body\nendobj\n".toByteArray(Charsets.ISO_8859_1))
        }

        fun stream(id: Int, dict: String, data: ByteArray) {
            offsets[id] = written
            write("$id 0 obj\n<< $dict /Length ${data.size} >>\nstream\n".toByteArray(Charsets.ISO_8859_1))
            write(data)
            write("\nendstream\nendobj\n".toByteArray(Charsets.ISO_8859_1))
        }

        fun finish(rootId: Int) {
            val xref = written
            val table = StringBuilder("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
            offsets.values.forEach { table.append(String.format("%010d 00000 n \n", it)) }
            table.append("trailer\n<< /Size ${offsets.size + 1} /Root $rootId 0 R >>\nstartxref\n$xref\n%%EOF\n")
            write(table.toString().toByteArray(Charsets.ISO_8859_1))
            out.flush()
        }

        private fun write(bytes: ByteArray) {
            out.write(bytes)
            written += bytes.size
        }
    }
}
