/*
 * Click handler that queues this box for removal by setting the shared removal state to the pair
 * of tag "box" and the box.
 */
package store.tastyplay.movedesk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

    internal class RemoveBoxRequest(
        private val box: JSONObject,
        private val removal: MutableState<Pair<String, JSONObject>?>,
    ) : () -> Unit {
        override fun invoke() {
            removal.value = "box" to box
        }
    }
