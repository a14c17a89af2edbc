/*
 * Maps a lazy-list index to contentType(items[index]), which may be null.
 */
package store.tastyplay.movedesk

class MoveAppItemType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
