/*
 * Holds the app's fixed composable pieces as singletons built once, when the object is first used:
 * the entry content, a wrapped entry, and the text labels and titles for buttons and dialogs. Each
 * value comes from composableLambdaInstance, which returns the block itself when it is already a
 * ComposableLambda and wraps it otherwise, so callers reuse one instance instead of getting a new
 * lambda on each recomposition. Values without a receiver are narrowed with a checked `as`, while
 * RowScope values go through composableAs. Properties initialize in declaration order, so moveApp
 * exists before proMoveApp is built.
 */
package store.tastyplay.movedesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Suppress("UNCHECKED_CAST")
object MoveAppSingletons {
    /**
     * Every key in this object differs from every other, so each lambda keeps its own group
     * identity; a new or copied property needs a fresh key rather than a reused one. tracked =
     * false fits because no block captures changing state, only constant text or another singleton
     * from this object.
     */
    internal val moveApp: @Composable () -> Unit = composableLambdaInstance(
        key = 1904585196,
        tracked = false,
        block = @Composable fun() {
            MoveApp()
        }
    ) as @Composable () -> Unit
    internal val proMoveApp: @Composable () -> Unit = composableLambdaInstance(
        key = -742858020,
        tracked = false,
        block = @Composable fun() {
            // ProShell receives the same moveApp instance, so the wrapped entry and the plain
            // entry render one shared content lambda.
            ProShell(moveApp)
        }
    ) as @Composable () -> Unit
    /**
     * The RowScope receiver lets these values go straight into slots typed RowScope.() -> Unit,
     * such as Material3 Button content, where the Text is laid out as a row child.
     */
    internal val demoLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 2056601948,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Пример DEMO · 11 коробок")
        }
    ).let(::composableAs)
    internal val contentsLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1549090593,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Содержимое")
        }
    ).let(::composableAs)
    internal val editBoxLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 767109960,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Изменить")
        }
    ).let(::composableAs)
    internal val deleteBoxLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 63713703,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Удалить")
        }
    ).let(::composableAs)
    internal val changeStatusLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1289239970,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Изменить статус")
        }
    ).let(::composableAs)
    internal val boxPdfLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -334120649,
        tracked = false,
        block = @Composable fun RowScope.() {
            // The 12.sp size makes this label, and the QR label below, smaller than the other
            // labels, which keep the Text default size.
            Text("PDF коробки", fontSize = 12.sp)
        }
    ).let(::composableAs)
    internal val qrPngLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -2000335890,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("QR в PNG", fontSize = 12.sp)
        }
    ).let(::composableAs)
    /**
     * This has the same text as editBoxLabel but is a separate instance with its own key, so the
     * box and thing buttons can change independently; the repeated cancel and delete labels follow
     * the same pattern.
     */
    internal val editThingLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 566009366,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Изменить")
        }
    ).let(::composableAs)
    internal val moveThingLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1641681471,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Переместить")
        }
    ).let(::composableAs)
    internal val deleteThingLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -12256034,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Удалить")
        }
    ).let(::composableAs)
    internal val readQrLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -308629831,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Прочитать QR из изображения")
        }
    ).let(::composableAs)
    internal val openBoxLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1740126136,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Открыть коробку")
        }
    ).let(::composableAs)
    internal val restoreCopyLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 270136314,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Восстановить копию")
        }
    ).let(::composableAs)
    internal val closeStatusLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -931343476,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Закрыть")
        }
    ).let(::composableAs)
    internal val statusTitle: @Composable () -> Unit = composableLambdaInstance(
        key = -1743516699,
        tracked = false,
        block = @Composable fun() {
            Text("Статус по записи")
        }
    ) as @Composable () -> Unit
    internal val cancelMoveLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 918133627,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Отмена")
        }
    ).let(::composableAs)
    internal val moveTitle: @Composable () -> Unit = composableLambdaInstance(
        key = -233988158,
        tracked = false,
        block = @Composable fun() {
            Text("Куда переместить строку?")
        }
    ) as @Composable () -> Unit
    internal val confirmDeleteLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 922988389,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Удалить")
        }
    ).let(::composableAs)
    internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -864881433,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Отмена")
        }
    ).let(::composableAs)
    internal val deleteTitle: @Composable () -> Unit = composableLambdaInstance(
        key = 1394274092,
        tracked = false,
        block = @Composable fun() {
            Text("Удалить запись?")
        }
    ) as @Composable () -> Unit
    internal val replaceLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 439839667,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Заменить")
        }
    ).let(::composableAs)
    internal val cancelReplaceLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1958148171,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Отмена")
        }
    ).let(::composableAs)
    /**
     * Like the move and delete dialogs, the replace dialog is built from three separate
     * singletons: a confirm label, a cancel label and this title.
     */
    internal val replaceTitle: @Composable () -> Unit = composableLambdaInstance(
        key = 1352366650,
        tracked = false,
        block = @Composable fun() {
            Text("Заменить текущую книгу?")
        }
    ) as @Composable () -> Unit
}
