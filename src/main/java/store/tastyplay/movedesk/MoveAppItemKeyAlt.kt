/*
 * Maps a lazy-list index to key(items[index]), typed as non-null.
 */
package store.tastyplay.movedesk

class MoveAppItemKeyAlt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
