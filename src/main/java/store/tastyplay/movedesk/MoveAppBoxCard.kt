package store.tastyplay.movedesk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

/**
 * Draws the box card for items[index]; item count must not exceed items.size.
 */
internal class MoveAppBoxCard(
    private val items: List<JSONObject>,
    private val book: DeskBook,
    private val boxes: List<JSONObject>,
    private val edit: MutableState<JSONObject?>,
    private val editor: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val moving: MutableState<JSONObject?>,
    private val targetQuery: MutableState<String>,
    private val removal: MutableState<JSONObject?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // The boxes list and state holders go by reference, so card writes reach the caller.
            Card(modifier = Modifier.fillMaxWidth()) { MoveAppBoxCardContent(items[index], book, boxes, edit, editor, busy, moving, targetQuery, removal) }
        }
    }
}
