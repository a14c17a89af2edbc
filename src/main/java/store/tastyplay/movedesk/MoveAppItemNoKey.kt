package store.tastyplay.movedesk

/**
 * Key function that ignores its item and always returns null.
 */
object MoveAppItemNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
