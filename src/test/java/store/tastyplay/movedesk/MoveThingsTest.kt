/*
 * Adds, edits, moves, deletes and finds thing lines through MoveScreen on MainActivity. Each
 * result is checked in the stored book file rather than only on screen. Each test builds its boxes
 * first, and a thing goes into the box selected at that moment.
 */
package store.tastyplay.movedesk

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class MoveThingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val screen = MoveScreen(rule)

    /**
     * Reads the saved JSON file, so it sees only what has been written; single throws if no box,
     * or more than one, has that number.
     */
    private fun thingsOf(number: Int) = screen.stored.boxes().single { it.getInt("number") == number }.things()

    @Test fun addsAThingAndRefusesAQuantityThatIsNotAWholeNumber() {
        screen.addBox("Посуда", "Кухня")
        screen.addThing("Чашки", "1.5", "Синие")
        // The dialog stays open on the error, so the quantity is retyped and saved again.
        assertTrue(screen.shown("Укажите название и целое количество 1–999999"))
        screen.type("Количество", "6")
        screen.click("Сохранить")
        screen.waitFor("Коробок: 1; строк вещей: 1")
        val thing = thingsOf(1).single()
        assertEquals(listOf("Чашки", 6, "Синие"), listOf(thing.getString("name"), thing.getInt("quantity"), thing.getString("note")))
    }

    @Test fun editsAThing() {
        screen.addBox("Посуда", "Кухня")
        screen.addThing("Чашки", "6")
        screen.waitFor("Чашки")
        screen.click("Чашки")
        screen.click("Изменить")
        screen.type("Количество", "4")
        screen.click("Сохранить")
        // Polls the stored file until the edit lands.
        rule.waitUntil(30_000) { thingsOf(1).single().getInt("quantity") == 4 }
    }

    @Test fun movesTheWholeLineToAnotherBox() {
        screen.addBox("Посуда", "Кухня")
        screen.addBox("Книги", "Кабинет")
        // Selects box 1, since otherwise the thing goes into the box just added.
        screen.click("№1")
        screen.addThing("Чашки", "6")
        screen.waitFor("Чашки")
        val id = thingsOf(1).single().getString("id")
        screen.click("Чашки")
        screen.click("Переложить")
        // The move dialog offers only the other boxes.
        assertTrue(screen.shownInDialog("№2"))
        assertFalse(screen.shownInDialog("№1"))
        screen.clickInDialog("№2")
        screen.waitFor("Вещь переложена.")
        assertTrue(thingsOf(1).isEmpty())
        assertEquals(id, thingsOf(2).single().getString("id"))
        assertTrue(screen.shown("№2 · Книги"))
    }

    @Test fun deletesAThingFromItsBoxOnly() {
        screen.addBox("Посуда", "Кухня")
        screen.addThing("Чашки", "6")
        screen.waitFor("Чашки")
        screen.click("Чашки")
        screen.click("Удалить")
        // The first Удалить opens a confirmation; the one inside the dialog deletes.
        screen.clickInDialog("Удалить")
        screen.waitFor("Строка удалена.")
        assertTrue(thingsOf(1).isEmpty())
    }

    @Test fun findsThingsByNameOrNoteAndOpensTheirBox() {
        screen.addBox("Посуда", "Кухня")
        screen.addThing("Чашки", "6", "Хрупкое стекло")
        screen.addBox("Книги", "Кабинет")
        screen.addThing("Словарь", "1")
        screen.waitFor("Коробок: 2; строк вещей: 2")
        // An upper-case query finds the lower-case note, and only box 1 is listed.
        screen.type("Найти вещь по имени или заметке", "СТЕКЛО")
        assertTrue(screen.shown("№1 · Посуда → Кухня"))
        assertFalse(screen.shown("№2 · Книги → Кабинет"))
        screen.click("Открыть")
        // The exact text ✓ №1 marks box 1 as the opened box.
        assertTrue(screen.shown("✓ №1", substring = false))
    }
}
