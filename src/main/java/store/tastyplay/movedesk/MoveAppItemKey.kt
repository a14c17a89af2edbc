package store.tastyplay.movedesk

/**
 * Maps a lazy-list index to its item's key; keys must be unique.
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
class MoveAppItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
