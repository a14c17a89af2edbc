package store.tastyplay.movedesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * These casts are unchecked because each lambda instance is narrowed to a plain composable
 * function type, so keep the receiver matching its call site.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$DeskKitKt` {
    internal val `lambda$946823462`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 946823462,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Сохранить")
        }
    ) as @Composable RowScope.() -> Unit
    internal val `lambda$362051812`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 362051812,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Отмена")
        }
    ) as @Composable RowScope.() -> Unit
}
