/*
 * Runs the PRO exports on MainActivity through MoveScreen. Unpaid, each export opens the purchase
 * dialog instead of a file picker, and buying leaves the book unpaid. Paid, the labels PDF and the
 * inventory CSV are saved to a picked file and read back. The paid flag lives in the ProBilling
 * object and the offer in ProUi, both shared across tests, so a test that needs PRO sets the flag
 * itself.
 */
package store.tastyplay.movedesk

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import store.tastyplay.movedesk.stubs.ProBilling
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class MoveProTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val screen = MoveScreen(rule)

    /**
     * Clears the shared billing flag and offer after every test, so a paid test cannot unlock PRO
     * for the next one.
     */
    @After fun unpaid() {
        ProBilling.setPaidForTest(false)
        ProUi.offer = null
    }

    @Test fun withoutAPurchaseNoProExportRunsAndBuyingStaysUnpaid() {
        screen.addBox("Посуда", "Кухня")
        for (export in listOf("QR-ярлыки всех коробок PDF · PRO", "Все вещи CSV · PRO")) {
            screen.click(export)
            assertTrue(screen.shownInDialog("Купить PRO"))
            // No started activity means the export never reached its save picker.
            assertNull(shadowOf(screen.activity).nextStartedActivityForResult)
            screen.clickInDialog("Закрыть")
        }
        screen.click("Все вещи CSV · PRO")
        // ProBilling.purchase reports the current flag, false here, so the screen shows the
        // unfinished-purchase message and the flag stays unpaid.
        screen.clickInDialog("Купить PRO")
        assertTrue(screen.shown("Покупка не завершена."))
        assertFalse(ProBilling.isPaid(screen.activity))
    }

    @Test fun paidLabelsPdfHasFourQrLabelsAPage() {
        ProBilling.setPaidForTest(true)
        (1..5).forEach { screen.addBox("Коробка $it", "Комната") }
        screen.click("QR-ярлыки всех коробок PDF · PRO")
        val pdf = File(screen.activity.cacheDir, "labels.pdf")
        assertEquals("move-box-labels.pdf" to "application/pdf", screen.save(pdf))
        val pages = pdfPages(pdf)
        assertEquals(2, pages.size)
        val book = screen.stored
        // Maps each expected QR text, move-desk:bookId:boxId, to its box number; getValue throws
        // if a page holds any other code.
        val codes = book.boxes().associate { "move-desk:${book.getString("bookId")}:${it.getString("id")}" to it.getInt("number") }
        assertEquals(setOf(1, 2, 3, 4), qrTexts(pages[0]).map { codes.getValue(it) }.toSet())
        assertEquals(listOf(5), qrTexts(pages[1]).map { codes.getValue(it) })
    }

    @Test fun paidCsvHasALineForEachThingAndEachEmptyBox() {
        ProBilling.setPaidForTest(true)
        screen.addBox("Посуда, кухонная", "Кухня")
        screen.addThing("Чашки \"синие\"", "6", "С ручкой, 2 шт")
        screen.addThing("Блюдца", "4")
        screen.addBox("Пустая", "Кабинет")
        screen.waitFor("Коробок: 2; строк вещей: 2")
        screen.click("Все вещи CSV · PRO")
        val csv = File(screen.activity.cacheDir, "all.csv")
        assertEquals("move-inventory.csv" to "text/csv", screen.save(csv))
        // The file ends in CRLF, so the split leaves an empty last piece that dropLast removes.
        // Values holding a comma or a quote are quoted, with inner quotes doubled. The empty box
        // still gets a line with blank thing columns.
        assertEquals(
            listOf(
                "Номер коробки,Название,Комната,Статус по записи,Хрупкое,Открыть первой,Вещь,Количество,Заметка вещи",
                "1,\"Посуда, кухонная\",Кухня,Собираем,нет,нет,\"Чашки \"\"синие\"\"\",6,\"С ручкой, 2 шт\"",
                "1,\"Посуда, кухонная\",Кухня,Собираем,нет,нет,Блюдца,4,",
                "2,Пустая,Кабинет,Собираем,нет,нет,,,",
            ),
            csv.readText().split("\r\n").dropLast(1),
        )
    }
}
