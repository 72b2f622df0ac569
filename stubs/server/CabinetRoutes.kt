// The cabinet: inventory counts and personal notes per user, global notes for the inventory screen,
// and barcode lookup/assignment (scan-bottle).
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

private val BARCODE = Regex("^[A-Za-z0-9]{1,64}$")

/** Every ingredient anyone knows of: recipes, cabinets, notes, parent categories and barcode mappings. */
internal fun knownIngredients(): List<String> {
    val names = (table("recipes") + table("customRecipes")).flatMap { ings(it).map { i -> i.ingredient } } +
        table("inventory").map { it.str("ingredient") } + table("globalNotes").map { it.str("ingredient") } +
        table("ingredientParents").flatMap { listOf(it.str("ingredient")) + it.optJSONArray("parents")?.strs().orEmpty() } +
        table("barcodeMappings").map { it.str("ingredient") }
    return names.filter { it.isNotBlank() }.distinct().sortedWith(compareBy({ it.lowercase() }, { it }))
}

/** The user's cabinet rows followed by every other known ingredient at count 0 (one row per name, ignoring case). */
internal fun inventoryJson(userId: Int): JSONObject {
    val own = cabinet(userId)
    val seen = own.map { it.str("ingredient").lowercase() }.toMutableSet()
    val rows = own.map { Triple(it.str("ingredient"), it.optInt("count"), it.str("personalNote")) } +
        knownIngredients().filter { seen.add(it.lowercase()) }.map { Triple(it, 0, "") }
    return obj("items" to rows.sortedBy { it.first.lowercase() }.map {
        obj("ingredient" to it.first, "count" to it.second, "personalNote" to it.third)
    })
}

/** Replaces the user's cabinet with the given rows (rows with count 0 and no note are dropped). */
private fun replaceInventory(userId: Int, items: JSONArray) {
    table("inventory").removeIf { it.optInt("userId") == userId }
    val seen = HashSet<String>()
    for (item in items.objs()) {
        val name = item.str("ingredient").trim()
        val count = maxOf(0, item.optInt("count"))
        val note = item.str("personalNote").trim()
        if (name.isEmpty() || !seen.add(name.lowercase()) || (count == 0 && note.isEmpty())) continue
        table("inventory") += obj("userId" to userId, "ingredient" to name, "count" to count, "personalNote" to note)
    }
}

internal fun validBarcode(code: String): String =
    code.trim().takeIf { BARCODE.matches(it) } ?: fail(400, "A barcode is letters and digits only.")

internal fun cabinetRoutes() {
    route("GET", "/api/mobile/inventory") { r -> ok(inventoryJson(r.user().uid())) }

    route("PUT", "/api/mobile/inventory") { r ->
        val u = r.user()
        replaceInventory(u.uid(), r.json.optJSONArray("items") ?: JSONArray())
        ok(inventoryJson(u.uid()).put("success", "Inventory updated."))
    }

    route("GET", "/api/mobile/inventory/extras") { r ->
        r.user()
        ok(obj("globalNotes" to table("globalNotes").associate { it.str("ingredient") to it.str("note") }))
    }

    route("POST", "/api/mobile/inventory/extras") { r ->
        val u = r.user()
        when (r.json.str("action")) {
            "save" -> replaceInventory(u.uid(), r.json.optJSONArray("items") ?: JSONArray())
            "clear" -> cabinet(u.uid()).forEach { it.put("count", 0) }
            else -> fail(400, "Unknown inventory action.")
        }
        ok(inventoryJson(u.uid()).put("success", if (r.json.str("action") == "save") "Inventory updated." else "Shelf cleared."))
    }

    route("POST", "/api/inventory/scan-bottle") { r ->
        r.user()
        val code = validBarcode(r.field("barcode"))
        val ingredient = r.field("ingredient").trim()
        val existing = table("barcodeMappings").firstOrNull { it.str("barcode") == code }
        if (ingredient.isEmpty()) {
            return@route ok(obj("matched" to (existing != null), "ingredient" to existing?.str("ingredient").orEmpty(),
                "learnedMapping" to false, "remapped" to false))
        }
        val remapped = existing != null && existing.str("ingredient") != ingredient
        if (existing == null) table("barcodeMappings") += obj("barcode" to code, "ingredient" to ingredient)
        else existing.put("ingredient", ingredient)
        ok(obj("matched" to true, "ingredient" to ingredient, "learnedMapping" to true, "remapped" to remapped,
            "success" to "Barcode mapped to $ingredient"))
    }
}
