/*
 * Keeps a moving inventory as plain JSON: a book holds a nextNumber counter and an array of boxes,
 * and each box holds an array of item rows. Each edit function works on a string-round-trip copy,
 * so the passed book is never changed. Saving and moving run validateMoveBook on the whole result
 * before returning it, so a failed require leaves the caller with the old book. Validation checks
 * field types, trimmed lengths, canonical UUIDs, numeric ranges, unique ids and numbers, and that
 * every box number is below nextNumber. Search, text lines and CSV export only read this
 * structure.
 */
package store.tastyplay.movedesk

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Insertion-ordered map from the stored state code to its label. Validation accepts only its keys,
 * which the CSV export's !! relies on.
 */
private val boxStates = linkedMapOf("PACKING" to "Собираем", "PACKED" to "Упакована", "TRANSIT" to "В пути", "ARRIVED" to "На месте", "UNPACKED" to "Разобрана")
/**
 * validateMoveBook rejects the book unless deskId returned a canonical UUID string.
 */
fun moveSeed() = JSONObject().put("schema", 1).put("kind", "move-desk").put("bookId", deskId()).put("nextNumber", 1).put("boxes", JSONArray())
fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
fun JSONObject.boxes() = getJSONArray("boxes").objects()
fun JSONObject.things() = getJSONArray("items").objects()
/**
 * Deep copy through serialization, so nested boxes and items of the result can be edited without
 * touching the source.
 */
fun JSONObject.fresh() = JSONObject(toString())
/**
 * Drops the row with the same id and appends the new one, so an edited box moves to the end of the
 * array. The CSV export sorts by number instead.
 */
fun replaceBox(rows: List<JSONObject>, row: JSONObject) = JSONArray(rows.filter { it.getString("id") != row.getString("id") } + row)
fun getBoxStates() = boxStates
fun boxLabel(b: JSONObject) = "№${b.getInt("number")} · ${b.getString("name")}"
/**
 * Summed as Long, so 1000 rows of 999,999 each cannot overflow.
 */
fun itemQuantity(b: JSONObject) = b.things().sumOf { it.getInt("quantity").toLong() }
/**
 * Parsing must succeed and print back to exactly the same text, so uppercase or unpadded forms
 * fail.
 */
private fun uuid(s: String) = runCatching { UUID.fromString(s).toString() == s }.getOrDefault(false)
/**
 * Needs a real JSON string with no surrounding spaces, length within max, non-empty unless empty
 * is true, and no control characters. For example, " Kitchen" fails while "Kitchen" passes.
 */
private fun JSONObject.string(k: String, max: Int, empty: Boolean = false) = require(get(k) is String).also { val s = getString(k); require(s == s.trim() && s.length <= max && (empty || s.isNotEmpty()) && s.all { !it.isISOControl() }) { "Проверьте поле: $k" } }
/**
 * Only integral JSON numbers pass, so 3.0 or "3" are rejected. The range is checked as Long.
 */
private fun JSONObject.integer(k: String, min: Long, max: Long): Long { val v = get(k); require(v is Int || v is Long); val value = (v as Number).toLong(); require(value in min..max) { "Число вне диапазона: $k" }; return value }
fun validateBox(b: JSONObject) {
    b.string("id", 36); require(uuid(b.getString("id"))); b.integer("number", 1, 999_999); b.string("name", 80); b.string("room", 80); b.string("note", 240, true); b.string("state", 16)
    require(b.getString("state") in boxStates); require(b.get("fragile") is Boolean && b.get("first") is Boolean)
    // Item ids only need to be unique inside this box here. validateMoveBook checks them across
    // the whole book.
    val items = b.things(); require(items.size <= 1_000) { "До 1000 строк вещей в коробке" }; require(items.map { it.getString("id") }.distinct().size == items.size) { "Повтор вещи" }
    items.forEach { it.string("id", 36); require(uuid(it.getString("id"))); it.string("name", 80); it.string("note", 240, true); it.integer("quantity", 1, 999_999) }
}
fun validateMoveBook(b: JSONObject) {
    require(b.get("schema") is Int && b.getInt("schema") == 1 && b.get("kind") is String && b.getString("kind") == "move-desk") { "Копия другого приложения" }
    // nextNumber may reach 1,000,000 while box numbers stop at 999,999, so the counter can sit one
    // past the largest number.
    b.string("bookId", 36); require(uuid(b.getString("bookId"))); val next = b.integer("nextNumber", 1, 1_000_000); val list = b.boxes(); require(list.size <= 200) { "До 200 коробок" }; list.forEach { validateBox(it) }
    require(list.map { it.getString("id") }.distinct().size == list.size && list.map { it.getInt("number") }.distinct().size == list.size) { "Повтор коробки или номера" }
    // A new box numbered nextNumber can never collide with an existing one. For example, boxes 1
    // to 11 need nextNumber of at least 12.
    require(list.all { it.getInt("number") < next }) { "Неверный следующий номер" }
    val items = list.flatMap { it.things() }
    // Unique item ids across boxes let withoutThing and moveThing address a row by id alone.
    require(items.size <= 20_000 && items.map { it.getString("id") }.distinct().size == items.size) { "Лимит 20 000 разных строк вещей" }
}
fun newBox(number: Int, name: String, room: String, note: String, fragile: Boolean, first: Boolean) =
    JSONObject().put("id", deskId()).put("number", number).put("name", name.trim()).put("room", room.trim()).put("note", note.trim()).put("fragile", fragile).put("first", first).put("state", "PACKING").put("items", JSONArray()).also { validateBox(it) }
/**
 * Not validated here; checks happen only when the book containing it is validated.
 */
fun newThing(name: String, quantity: Int, note: String) = JSONObject().put("id", deskId()).put("name", name.trim()).put("quantity", quantity).put("note", note.trim())
/**
 * An existing box replaces the row with its id and the counter stays. For example, with nextNumber
 * 5, a new box 5 is saved and the counter becomes 6.
 */
fun withSavedBox(book: JSONObject, box: JSONObject, isNew: Boolean): JSONObject {
    val next = book.fresh()
    if (isNew) {
        require(book.boxes().none { it.getString("id") == box.getString("id") })
        // Новая коробка должна получить именно следующий свободный номер книги.
        require(box.getInt("number") == book.getInt("nextNumber"))
        next.put("nextNumber", book.getInt("nextNumber") + 1)
    }
    return next.put("boxes", replaceBox(book.boxes(), box)).also { validateMoveBook(it) }
}
// Deleting a box keeps nextNumber, so its number is not handed out again.
fun withoutBox(book: JSONObject, box: JSONObject) = book.fresh().put("boxes", JSONArray(book.boxes().filter { it.getString("id") != box.getString("id") }))
/**
 * Removes the row with that id from every box. The result is not revalidated.
 */
fun withoutThing(book: JSONObject, thing: JSONObject) = book.fresh().also { next -> next.boxes().forEach { b -> b.put("items", JSONArray(b.things().filter { it.getString("id") != thing.getString("id") })) } }
// Перенос выполняется по копии книги; результат проверяется целиком перед возвратом.
fun moveThing(book: JSONObject, sourceId: String, targetId: String, itemId: String): JSONObject {
    // Moving within one box is refused.
    require(sourceId != targetId) { "Выберите другую коробку" }
    // single throws if an id is missing or matches more than once.
    val source = book.boxes().single { it.getString("id") == sourceId }
    val target = book.boxes().single { it.getString("id") == targetId }
    val item = source.things().single { it.getString("id") == itemId }
    val changedSource = source.fresh().put("items", JSONArray(source.things().filter { it.getString("id") != itemId }))
    // The item is appended at the end of the target. Its 1000-row limit is enforced by the final
    // validation.
    val changedTarget = target.fresh().put("items", JSONArray(target.things() + item))
    return book.fresh().put("boxes", JSONArray(book.boxes().map { when (it.getString("id")) { sourceId -> changedSource; targetId -> changedTarget; else -> it } })).also { validateMoveBook(it) }
}
/**
 * Case-insensitive substring match over label, room and note; a blank query matches everything.
 * The label contains the number, so "7" also matches box 17.
 */
fun boxMatches(b: JSONObject, query: String): Boolean { val q = query.trim().lowercase(); if (q.isEmpty()) return true; return listOf(boxLabel(b), b.getString("room"), b.getString("note")).any { it.lowercase().contains(q) } }
/**
 * Same rule over the item's name and note only.
 */
fun thingMatches(t: JSONObject, query: String): Boolean { if (query.trim().isEmpty()) return true; val q = query.trim().lowercase(); return listOf(t.getString("name"), t.getString("note")).any { it.lowercase().contains(q) } }
/**
 * Eleven boxes; only box 1 is packed and fragile and holds two items, and box 11 is marked to open
 * first. nextNumber 12 makes the next new box number 12.
 */
fun builtinMoveDemo(): JSONObject {
    val book = moveSeed()
    val boxes = (1..11).map { n ->
        val room = when (n) { 1 -> "DEMO кухня"; 11 -> "DEMO кабинет"; else -> "DEMO комната" }
        newBox(n, "DEMO-${n.toString().padStart(2, '0')}", room, "Вымышленные данные для знакомства", n == 1, n == 11).also {
            it.put("state", if (n == 1) "PACKED" else "PACKING")
            if (n == 1) it.put("items", JSONArray(listOf(newThing("DEMO USB cable", 2, "Вымышленная строка для переноса"), newThing("DEMO чашки", 6, "DEMO хрупкое"))))
        }
    }
    return book.put("nextNumber", 12).put("boxes", JSONArray(boxes)).also { validateMoveBook(it) }
}
/**
 * Printable lines for one box: the header fields, the item rows, or "Нет записей" when the box is
 * empty.
 */
fun boxLines(b: JSONObject) = buildList {
    add("Коробка: ${boxLabel(b)}"); add("Комната: ${b.getString("room")}; статус по записи: ${boxStates[b.getString("state")]}")
    add("Хрупкое: ${if (b.getBoolean("fragile")) "да" else "нет"}; открыть первой: ${if (b.getBoolean("first")) "да" else "нет"}")
    add("Заметка: ${b.getString("note").ifEmpty { "Нет" }}"); add("Строк вещей: ${b.things().size}; количество по строкам: ${itemQuantity(b)}")
    add(""); add("СОДЕРЖИМОЕ")
    if (b.things().isEmpty()) add("Нет записей")
    b.things().forEach { add("${it.getString("name")} | количество ${it.getInt("quantity")} | ${it.getString("note")}") }
    add(""); add("Данные внесены вручную. Сохраняйте JSON-копию книги отдельно от QR-ярлыков.")
}
/**
 * Boxes are written in number order with one row per item, repeating the box columns on each row.
 * An empty box still gets one row with blank item columns.
 */
fun moveCsv(book: JSONObject): ByteArray {
    val header = listOf("Номер коробки", "Название", "Комната", "Статус по записи", "Хрупкое", "Открыть первой", "Вещь", "Количество", "Заметка вещи")
    return deskCsv(buildList { add(header); book.boxes().sortedBy { it.getInt("number") }.forEach { box ->
        val base = listOf(box.getInt("number").toString(), box.getString("name"), box.getString("room"), boxStates[box.getString("state")]!!, if (box.getBoolean("fragile")) "да" else "нет", if (box.getBoolean("first")) "да" else "нет")
        if (box.things().isEmpty()) add(base + listOf("", "", ""))
        else box.things().forEach { add(base + listOf(it.getString("name"), it.getInt("quantity").toString(), it.getString("note"))) }
    } })
}
