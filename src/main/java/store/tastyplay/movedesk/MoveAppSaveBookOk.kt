/*
 * Passes the JSON value to the book's save and returns its Boolean result unchanged.
 */
package store.tastyplay.movedesk

import org.json.JSONObject

suspend fun moveAppSaveBookOk(book: DeskBook, value: JSONObject): Boolean {
    return book.save(value)
}
