package store.tastyplay.movedesk

// Default content type for an item: none.
/**
 * Key function that ignores its item and always returns null.
 * Returns null for every item, whatever its content.
 */
object MoveAppItemNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
