package store.tastyplay.movedesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambda

/**
 * These casts are unchecked because each lambda instance is narrowed to a plain composable
 * function type, so keep the receiver matching its call site.
 */
@Suppress("UNCHECKED_CAST")
object DeskKitSingletons {
    internal val saveLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 946823462,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Сохранить")
        }
    ).let(::composableAs)
    internal val cancelLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 362051812,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Отмена")
        }
    ).let(::composableAs)
}

// Narrows a lambda instance to a composable function type with a receiver. A checked `as` would
// fail there, because Kotlin's cast check counts a lambda instance's arity as two.
@Suppress("UNCHECKED_CAST")
internal fun <T> composableAs(lambda: Any): T = lambda as T

// The Compose compiler already makes each composable lambda literal a ComposableLambda; wrapping
// it once more would make a lambda with a receiver cast its block by the wrong arity.
internal fun composableLambdaInstance(key: Int, tracked: Boolean, block: Any): ComposableLambda =
    block as? ComposableLambda ?: androidx.compose.runtime.internal.composableLambdaInstance(key, tracked, block)
