/*
 * On the IO dispatcher, reads the image bytes and decodes a QR against the current book, capturing
 * any throw as a failure.
 */
package store.tastyplay.movedesk

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun readQrImageResult(uri: Uri, current: JSONObject, context: Context): Result<String> =
    withContext(Dispatchers.IO) {
        runCatching { readBoxQrImage(readBytes(context, uri, 8_000_000), current) }
    }
