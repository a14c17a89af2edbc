/*
 * Opens MainActivity on an empty book, checks the title and the zero counts, then draws the
 * window's decor view into a bitmap and writes it as a PNG.
 */
package store.tastyplay.movedesk

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

// The start: MainActivity on its host, Robolectric; its first screen is saved as a PNG
// (target/move-desk-start.png, or the file named by -Dmove.desk.png).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h640dp-xhdpi")
class MoveStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun opensTheFirstScreen() {
        val screen = MoveScreen(rule)
        assertTrue(screen.shown("Переезд по коробкам"))
        assertTrue(screen.shown("Коробок: 0; строк вещей: 0"))
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so the h640dp-xhdpi qualifier sets the
        // picture's size.
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val file = File(System.getProperty("move.desk.png") ?: "target/move-desk-start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(file.length() > 0)
    }
}
