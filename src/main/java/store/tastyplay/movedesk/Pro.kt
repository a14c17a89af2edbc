/*
 * Runs PRO-only jobs behind a purchase check and shows the offer dialog when PRO isn't bought.
 * guard either runs the job or stores its title in offer. ProShell draws its content and, while
 * offer is set, an AlertDialog whose buy button calls ProBilling.purchase. A successful purchase
 * clears offer; a failed one writes a note to answer. Both fields are snapshot state, so setting
 * them recomposes ProShell.
 */
package store.tastyplay.movedesk

import androidx.activity.ComponentActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import store.tastyplay.movedesk.stubs.ProBilling

object ProUi {
    // The PRO job asked for without a purchase; ProShell offers PRO while it is set.
    var offer by mutableStateOf<String?>(null)
    /**
     * Note added after the dialog text; guard clears it for each new offer, so an old failure note
     * doesn't carry over.
     */
    var answer by mutableStateOf("")

    // Runs a PRO job only when PRO is bought; otherwise offers PRO.
    fun guard(activity: ComponentActivity, title: String, run: () -> Unit) {
        if (ProBilling.isPaid(activity)) run() else { answer = ""; offer = title }
    }
}

@Composable
fun ProShell(content: @Composable () -> Unit) {
    // The cast throws unless ProShell is hosted in a ComponentActivity.
    val activity = LocalContext.current as ComponentActivity
    // The content is composed first, and the dialog then shows on top of it.
    content()
    ProUi.offer?.let { title ->
        AlertDialog(
            onDismissRequest = { ProUi.offer = null },
            confirmButton = {
                TextButton({ ProBilling.purchase(activity) { paid -> if (paid) ProUi.offer = null else ProUi.answer = "Покупка не завершена." } }) { Text("Купить PRO") }
            },
            dismissButton = { TextButton({ ProUi.offer = null }) { Text("Закрыть") } },
            title = { Text("PRO") },
            text = { Text("$title: QR-ярлыки всех коробок и CSV всей книги входят в PRO. ${ProUi.answer}") },
        )
    }
}
