/*
 * Robolectric UI tests for creating, editing, finding and deleting boxes. Each test drives the
 * screen through the MoveScreen helper and checks both the shown text and the stored book file.
 * The rule launches MainActivity before each test, and restart recreates it, so the book is read
 * back from storage. The h2400dp qualifier gives a tall screen.
 */
package store.tastyplay.movedesk

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class MoveBoxesTest {
    /**
     * The rule launches MainActivity and exposes its compose tree to the text lookups and clicks
     * below.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val screen = MoveScreen(rule)

    private fun restart() {
        // Recreating the activity makes it load the book again; waitForIdle lets composition
        // settle before any assertion runs.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    @Test fun keepsASavedBoxAfterRestart() {
        screen.addBox("Посуда", "Кухня")
        assertTrue(screen.shown("Коробка сохранена."))
        restart()
        assertTrue(screen.shown("№1 · Посуда"))
        // stored reads the saved book, so this checks the persisted room and not just the label on
        // screen.
        assertEquals("Кухня", screen.stored.boxes().single().getString("room"))
    }

    @Test fun unreadableStoredBookLocksWritingWhileACopyCanBeSaved() {
        // Invalid JSON in the book file makes the app show the read error and disable both ways to
        // add a box.
        screen.bookFile.writeText("{broken")
        restart()
        assertTrue(screen.shown("Книга не прочиталась"))
        rule.onNodeWithText("Новая коробка").assertIsNotEnabled()
        rule.onNodeWithText("Добавить коробку").assertIsNotEnabled()
        screen.click("Сохранить JSON-копию")
        val copy = File(screen.activity.cacheDir, "copy.json")
        assertEquals("move-desk-copy.json" to "application/json", screen.save(copy))
        // The copy holds the raw unreadable text unchanged, and the stored file is left as it was.
        assertEquals("{broken", copy.readText())
        assertEquals("{broken", screen.bookFile.readText())
    }

    @Test fun newBoxTakesTheNextNumberAndNeedsNameAndRoom() {
        screen.click("Новая коробка")
        screen.type("Комната назначения", "Кухня")
        screen.click("Сохранить")
        // A room without a name is refused with a message, and the box is only saved after the
        // name is filled in.
        assertTrue(screen.shown("Заполните название и комнату"))
        screen.type("Название", "Посуда")
        screen.type("Заметка", "Хрупкие тарелки")
        // The first toggle is the fragile flag, as the assertion below shows: fragile is true and
        // first is false.
        rule.onAllNodes(isToggleable())[0].performClick()
        screen.click("Сохранить")
        screen.waitFor("№1 · Посуда")
        val box = screen.stored.boxes().single()
        assertEquals(listOf(1, true, false, "Хрупкие тарелки"), listOf(box.getInt("number"), box.getBoolean("fragile"), box.getBoolean("first"), box.getString("note")))
        // The first box takes number 1, so nextNumber advances from 1 to 2.
        assertEquals(2, screen.stored.getInt("nextNumber"))
    }

    @Test fun addingBoxesStopsAt200() {
        // With 200 boxes, the header's size < 200 check fails, so "Добавить коробку" is disabled
        // while "Новая коробка" stays enabled.
        val book = moveSeed().put("nextNumber", 201)
        book.put("boxes", JSONArray((1..200).map { newBox(it, "Коробка $it", "Комната", "", false, false) }))
        screen.bookFile.writeText(book.toString())
        restart()
        assertTrue(screen.shown("Коробок: 200"))
        rule.onNodeWithText("Добавить коробку").assertIsNotEnabled()
        rule.onNodeWithText("Новая коробка").assertIsEnabled()
    }

    @Test fun editsAndRenamesTheSelectedBox() {
        screen.addBox("Посуда", "Кухня")
        screen.click("Изменить коробку")
        screen.type("Комната назначения", "Столовая")
        screen.click("Сохранить")
        // "Собираем" is the status label shown for a newly added box.
        screen.waitFor("Столовая · Собираем")
        screen.click("Переименовать")
        screen.type("Новое название", "Тарелки")
        screen.click("Сохранить")
        screen.waitFor("№1 · Тарелки")
        val box = screen.stored.boxes().single()
        assertEquals(listOf("Тарелки", "Столовая", 1), listOf(box.getString("name"), box.getString("room"), box.getInt("number")))
    }

    @Test fun setsTheStatus() {
        screen.addBox("Посуда", "Кухня")
        screen.click("Статус")
        assertEquals(5, getBoxStates().size)
        screen.clickInDialog("В пути")
        screen.waitFor("Кухня · В пути")
        // The dialog label "В пути" is stored as the state code TRANSIT.
        assertEquals("TRANSIT", screen.stored.boxes().single().getString("state"))
    }

    @Test fun deletedBoxGoesWithItsThingsAndItsNumberIsNotReused() {
        screen.addBox("Посуда", "Кухня")
        screen.addBox("Книги", "Кабинет")
        // The thing goes into the box that is selected at this point, the second one, "Книги",
        // which is then deleted.
        screen.addThing("Словарь", "1")
        screen.waitFor("Словарь")
        screen.click("Удалить коробку")
        screen.clickInDialog("Удалить")
        screen.waitFor("Коробка удалена.")
        assertEquals(listOf("Посуда"), screen.stored.boxes().map { it.getString("name") })
        screen.addBox("Обувь", "Прихожая")
        // Number 2 is not reused after the delete, so the next box gets 3.
        assertTrue(screen.shown("№3 · Обувь"))
    }

    @Test fun findsBoxesAndCountsThingLines() {
        screen.addBox("Посуда", "Кухня")
        screen.addBox("Книги", "Кабинет")
        screen.addThing("Словарь", "3")
        // A quantity of 3 still counts as one thing line.
        screen.waitFor("Коробок: 2; строк вещей: 1")
        // The upper-case room query still matches "Кабинет". With substring = false, only an exact
        // node text counts as shown.
        screen.type("Найти коробку", "КАБИНЕТ")
        assertTrue(screen.shown("✓ №2", substring = false))
        assertFalse(screen.shown("№1", substring = false))
    }

    @Test fun makesTheDemoBookOnAnEmptyBook() {
        screen.click("Создать демонстрационную книгу")
        // The demo holds 11 boxes and two thing lines, both in box number 1, DEMO-01.
        screen.waitFor("Коробок: 11; строк вещей: 2")
        val first = screen.stored.boxes().first { it.getInt("number") == 1 }
        assertEquals("DEMO-01", first.getString("name"))
        assertEquals(2, first.things().size)
        // Once the list is not empty, the demo button is gone.
        assertFalse(screen.shown("Создать демонстрационную книгу"))
    }
}
