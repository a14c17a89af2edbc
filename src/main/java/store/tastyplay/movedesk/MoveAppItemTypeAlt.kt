/*
 * Non-null variant that maps an index to contentType(items[index]).
 */
package store.tastyplay.movedesk

class MoveAppItemTypeAlt(private val contentType: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType.invoke(items[index])
}
