package store.tastyplay.movedesk.stubs

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.annotation.VisibleForTesting

/**
 * Stand-in for the app store's billing service, which these machines don't have. It answers
 * unpaid, and a purchase through it stays unpaid; only a test's own call to setPaidForTest
 * changes that.
 */
object ProBilling {
    private var paid = false

    fun isPaid(context: Context) = paid

    fun purchase(activity: ComponentActivity, done: (Boolean) -> Unit) = done(paid)

    @VisibleForTesting
    fun setPaidForTest(value: Boolean) {
        paid = value
    }
}
