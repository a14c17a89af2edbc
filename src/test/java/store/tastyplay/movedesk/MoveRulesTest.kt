/*
 * Checks the book rules directly on JSON books, with Robolectric supplying the Context and Uri. It
 * covers validation, numbering, moving things, search, CSV quoting, the read limit, box QR codes
 * and the write guards. The box and book helpers build valid books from moveSeed, so each refused
 * case breaks one rule.
 */
package store.tastyplay.movedesk

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.test.TestScope
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MoveRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private fun box(number: Int, vararg things: JSONObject) = newBox(number, "Коробка $number", "Кухня", "", false, false).put("items", JSONArray(things.toList()))
    /**
     * Sets nextNumber one past the box count, so three boxes give 4 and numbers 1 to n pass
     * validation.
     */
    private fun book(vararg boxes: JSONObject) = moveSeed().put("nextNumber", boxes.size + 1).put("boxes", JSONArray(boxes.toList()))
    /**
     * Any Exception counts as a refusal; the message is not checked.
     */
    private fun refused(block: () -> Unit) = assertThrows(Exception::class.java) { block() }

    /**
     * Each refused book differs from a valid one in one point: wrong kind or schema, a bookId that
     * is not a UUID, nextNumber 1 beside a box 1, a repeated number, a name with a leading space,
     * fragile as a string, an unknown state, quantity as the double 1.0 or as 0, one thing object
     * (so one id) in two boxes, or 201 boxes.
     */
    @Test fun validateMoveBookRefusesWhatIsNotAWholeValidBook() {
        validateMoveBook(builtinMoveDemo())
        refused { validateMoveBook(moveSeed().put("kind", "other")) }
        refused { validateMoveBook(moveSeed().put("schema", 2)) }
        refused { validateMoveBook(moveSeed().put("bookId", "not-a-uuid")) }
        refused { validateMoveBook(book(box(1)).put("nextNumber", 1)) }
        refused { validateMoveBook(book(box(1), box(1))) }
        refused { validateMoveBook(book(box(1).put("name", " Кухня"))) }
        refused { validateMoveBook(book(box(1).put("fragile", "true"))) }
        refused { validateMoveBook(book(box(1).put("state", "LOST"))) }
        refused { validateMoveBook(book(box(1, newThing("Чашки", 1, "").put("quantity", 1.0)))) }
        refused { validateMoveBook(book(box(1, newThing("Чашки", 0, "")))) }
        val thing = newThing("Чашки", 1, "")
        refused { validateMoveBook(book(box(1, thing), box(2, thing))) }
        refused { validateMoveBook(book(*(1..201).map { box(it) }.toTypedArray())) }
    }

    /**
     * Adding a new box raises nextNumber from 1 to 2. Adding box 1 again, or the stored box as
     * new, is refused. Editing (false) and removing both leave nextNumber at 2.
     */
    @Test fun savedBoxesAreNumberedFromNextNumber() {
        val first = withSavedBox(moveSeed(), box(1), true)
        assertEquals(2, first.getInt("nextNumber"))
        refused { withSavedBox(first, box(1), true) }
        refused { withSavedBox(first, first.boxes().single(), true) }
        val edited = withSavedBox(first, first.boxes().single().fresh().put("name", "Тарелки"), false)
        assertEquals(listOf("Тарелки"), edited.boxes().map { it.getString("name") })
        assertEquals(2, edited.getInt("nextNumber"))
        assertEquals(2, withoutBox(edited, edited.boxes().single()).getInt("nextNumber"))
    }

    /**
     * Box 2 holds 1000 things and refuses one more. Moves to the same box, to an unknown box id or
     * of an unknown thing id are refused as well. A good move empties box 1, puts one thing in box
     * 3 and keeps the thing's id.
     */
    @Test fun moveThingRefusesTheSameBoxUnknownIdsAndAFullBox() {
        val thing = newThing("Чашки", 6, "")
        val full = box(2, *(1..1000).map { newThing("Вещь $it", 1, "") }.toTypedArray())
        val start = book(box(1, thing), full, box(3))
        val (a, b, c) = start.boxes().map { it.getString("id") }
        refused { moveThing(start, a, a, thing.getString("id")) }
        refused { moveThing(start, a, deskId(), thing.getString("id")) }
        refused { moveThing(start, a, c, deskId()) }
        refused { moveThing(start, a, b, thing.getString("id")) }
        val moved = moveThing(start, a, c, thing.getString("id"))
        assertEquals(listOf(0, 1000, 1), moved.boxes().map { it.things().size })
        assertEquals(thing.getString("id"), moved.boxes()[2].things().single().getString("id"))
    }

    /**
     * A blank query matches every thing. Box queries match the number written as №7, the room and
     * the fourth newBox argument, whatever the case.
     */
    @Test fun searchesMatchCaseInsensitivelyAndBlankMatchesAll() {
        val thing = newThing("Чашки", 6, "Синие, хрупкие")
        assertTrue(thingMatches(thing, "  "))
        assertTrue(thingMatches(thing, "ХРУП"))
        assertFalse(thingMatches(thing, "тарелки"))
        val found = newBox(7, "Посуда", "Кухня", "Сервиз", false, false)
        assertEquals(listOf(true, true, true, false), listOf("№7", "кухня", "СЕРВИЗ", "кабинет").map { boxMatches(found, it) })
    }

    @Test fun csvQuotesOnlyValuesThatNeedIt() {
        // Traced: b,c gets quotes, the quotes inside say "hi" are doubled, the value with a line
        // break is quoted, the empty value stays bare, and every row ends in CRLF.
        val text = String(deskCsv(listOf(listOf("a", "b,c"), listOf("say \"hi\"", "line\nbreak", ""))))
        assertEquals("a,\"b,c\"\r\n\"say \"\"hi\"\"\",\"line\nbreak\",\r\n", text)
    }

    @Test fun readBytesStopsPastItsLimit() {
        val file = File(context.cacheDir, "ten.bin").apply { writeBytes(ByteArray(10)) }
        // The limit is inclusive: ten bytes pass a limit of 10 and fail one of 9.
        assertEquals(10, readBytes(context, Uri.fromFile(file), 10).size)
        refused { readBytes(context, Uri.fromFile(file), 9) }
    }

    @Test fun aBoxQrOpensOnlyABoxOfTheCurrentBook() {
        val current = book(box(1), box(2))
        val second = current.boxes()[1]
        // The PNG opens its box only in the book it came from. It fails once that box is removed,
        // and in another book with the same box numbers.
        val png = boxQrPng(current, second)
        assertEquals(second.getString("id"), readBoxQrImage(png, current))
        refused { readBoxQrImage(png, withoutBox(current, second)) }
        refused { readBoxQrImage(png, book(box(1), box(2))) }
    }

    @Test fun writesRefuseWhileBusyOrLockedAndALockedBookIsNotOverwritten() {
        // Schema 9 fails validation, so the book opens locked; saving then fails and the file
        // keeps its schema 9 text.
        val file = File(context.filesDir, "locked.json").apply { writeText(book(box(1)).put("schema", 9).toString()) }
        val locked = DeskBook(file, ::moveSeed, ::validateMoveBook)
        val message = mutableStateOf("")
        assertTrue(locked.locked)
        assertFalse(locked.save(moveSeed()))
        assertFalse(saveBook(locked, TestScope(), mutableStateOf(""), mutableStateOf(false), message, moveSeed()))
        assertEquals("Дождитесь сохранения или проверьте сообщение книги", message.value)
        assertTrue(file.readText().contains("\"schema\":9"))
        val open = DeskBook(File(context.filesDir, "open.json"), ::moveSeed, ::validateMoveBook)
        // With the Boolean state already true, saveBook refuses. A book that fails validation
        // (nextNumber 0) is not written, so no file appears.
        assertFalse(saveBook(open, TestScope(), mutableStateOf(""), mutableStateOf(true), message, moveSeed()))
        assertFalse(open.save(moveSeed().put("nextNumber", 0)))
        assertFalse(File(context.filesDir, "open.json").exists())
    }
}
