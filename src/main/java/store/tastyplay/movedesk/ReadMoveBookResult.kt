/*
 * On the IO dispatcher, reads the URI's bytes, parses them as UTF-8 JSON and validates the result;
 * runCatching turns any throw into a failure.
 */
package store.tastyplay.movedesk

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import kotlin.text.Charsets

suspend fun readMoveBookResult(uri: Uri, context: Context): Result<JSONObject> =
    withContext(Dispatchers.IO) { runCatching { JSONObject(String(readBytes(context, uri, 2_000_000), Charsets.UTF_8)).also(::validateMoveBook) } }
