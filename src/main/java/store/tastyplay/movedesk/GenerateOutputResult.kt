/*
 * Wraps building a DeskOutput in runCatching, so any exception thrown by the bytes supplier comes
 * back as a failed Result instead of propagating.
 */
package store.tastyplay.movedesk

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.generateOutputResult(
    name: String,
    mime: String,
    bytes: () -> ByteArray,
): Result<DeskOutput> =
    runCatching {
        DeskOutput(
            name = name,
            mime = mime,
            bytes = bytes(),
        )
    }
