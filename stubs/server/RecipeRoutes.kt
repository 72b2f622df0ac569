// Recipes (list with filters, detail with unit conversion and cabinet matches), favourites, private notes,
// custom recipes and the shopping list (favourites minus what the cabinet holds).
package stubs.server

import kotlin.math.max
import kotlin.math.roundToLong
import org.json.JSONObject

// ---------------------------------------------------------------- recipe helpers

internal class Ing(val ingredient: String, val quantity: String)

internal fun ings(recipe: JSONObject): List<Ing> =
    recipe.optJSONArray("ingredients")?.objs().orEmpty().map { Ing(it.str("ingredient"), it.str("quantity")) }

internal fun ingsJson(list: List<Ing>) = list.map { obj("ingredient" to it.ingredient, "quantity" to it.quantity) }
internal fun ingsText(recipe: JSONObject) =
    ings(recipe).joinToString("\n") { if (it.quantity.isEmpty()) it.ingredient else "${it.ingredient} | ${it.quantity}" }

/** Parses "ingredient | quantity" lines. */
internal fun parseIngredients(text: String): List<Ing> = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
    .map { Ing(it.substringBefore("|").trim(), it.substringAfter("|", "").trim()) }.filter { it.ingredient.isNotEmpty() }

internal fun findRecipe(id: Int): JSONObject? =
    table("recipes").firstOrNull { it.uid() == id } ?: table("customRecipes").firstOrNull { it.uid() == id }

internal fun isCustom(recipe: JSONObject) = recipe.has("userId")

/** Master recipes (hidden ones only when asked) plus the user's own custom recipes. */
internal fun visibleRecipes(u: JSONObject): List<JSONObject> =
    table("recipes").filter { !it.optBoolean("hidden") } + table("customRecipes").filter { it.optInt("userId") == u.uid() }

/** A recipe the user may open, or 404. */
internal fun recipeFor(u: JSONObject, id: Int): JSONObject {
    val r = findRecipe(id)
    val allowed = r != null && if (isCustom(r)) r.optInt("userId") == u.uid() else !r.optBoolean("hidden") || u.str("role") == "admin"
    return if (allowed) r!! else fail(404, "Recipe not found.")
}

internal fun sameName(a: String, b: String) = a.trim().equals(b.trim(), ignoreCase = true)

// ---------------------------------------------------------------- cabinet matching

internal fun cabinet(userId: Int) = table("inventory").filter { it.optInt("userId") == userId }

internal fun parentsOf(ingredient: String): List<String> =
    table("ingredientParents").firstOrNull { sameName(it.str("ingredient"), ingredient) }?.optJSONArray("parents")?.strs().orEmpty()

/** Cabinet items (count > 0) that satisfy the ingredient: the same name, or an item with it as a parent category. */
internal fun cabinetMatches(userId: Int, ingredient: String): List<String> = cabinet(userId)
    .filter { it.optInt("count") > 0 }.map { it.str("ingredient") }
    .filter { item -> sameName(item, ingredient) || parentsOf(item).any { sameName(it, ingredient) } }

internal fun missingOf(userId: Int, recipe: JSONObject) = ings(recipe).filter { cabinetMatches(userId, it.ingredient).isEmpty() }

internal fun globalNote(ingredient: String) = table("globalNotes").firstOrNull { sameName(it.str("ingredient"), ingredient) }?.str("note").orEmpty()
internal fun personalNote(userId: Int, ingredient: String) =
    cabinet(userId).firstOrNull { sameName(it.str("ingredient"), ingredient) }?.str("personalNote").orEmpty()

// ---------------------------------------------------------------- units

private val QTY = Regex("""^\s*(\d+\s+\d+/\d+|\d+/\d+|\d+(?:\.\d+)?)\s*(ml|oz)\b(.*)$""", RegexOption.IGNORE_CASE)

private fun amount(s: String): Double = s.trim().split(Regex("\\s+")).sumOf { part ->
    if ("/" in part) part.substringBefore("/").toDouble() / part.substringAfter("/").toDouble() else part.toDouble()
}

internal fun fmt(d: Double): String = if (d == Math.floor(d)) d.toLong().toString()
    else java.math.BigDecimal(d).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/** "N oz ..." as "M ml ..." (N*30 rounded), or null when the quantity is not in ounces. */
internal fun ozToMl(q: String): String? {
    val m = QTY.find(q)?.takeIf { it.groupValues[2].equals("oz", true) } ?: return null
    return "${(amount(m.groupValues[1]) * 30).roundToLong()} ml${m.groupValues[3]}"
}

/** Shows a quantity in the requested units: ml -> oz (rounded to 0.25) for imperial, oz -> ml for metric. */
internal fun inUnits(q: String, units: String): String {
    val m = QTY.find(q) ?: return q
    val unit = m.groupValues[2].lowercase()
    return when {
        units == "imperial" && unit == "ml" ->
            fmt(max(0.25, Math.round(amount(m.groupValues[1]) / 30 * 4) / 4.0)) + " oz" + m.groupValues[3]
        units == "metric" && unit == "oz" -> ozToMl(q) ?: q
        else -> q
    }
}

internal fun unitsOf(u: JSONObject) = if (u.str("measurementUnit") == "imperial") "imperial" else "metric"

// ---------------------------------------------------------------- shopping list

private fun favourites(u: JSONObject): List<JSONObject> {
    val ids = table("favourites").filter { it.optInt("userId") == u.uid() }.map { it.optInt("recipeId") }.toSet()
    return visibleRecipes(u).filter { it.uid() in ids }
}

internal fun shoppingList(u: JSONObject): JSONObject {
    val units = unitsOf(u)
    val favs = favourites(u)
    val byIngredient = LinkedHashMap<String, Pair<String, MutableList<JSONObject>>>()
    val byRecipe = favs.mapNotNull { recipe ->
        val missing = missingOf(u.uid(), recipe).ifEmpty { return@mapNotNull null }
        missing.forEach { ing ->
            byIngredient.getOrPut(ing.ingredient.lowercase()) { ing.ingredient to mutableListOf() }.second +=
                obj("id" to recipe.uid(), "name" to recipe.str("name"), "quantity" to inUnits(ing.quantity, units))
        }
        obj("id" to recipe.uid(), "name" to recipe.str("name"),
            "missingIngredients" to missing.map { obj("ingredient" to it.ingredient, "quantity" to inUnits(it.quantity, units)) })
    }
    val ingredients = byIngredient.values.sortedBy { it.first.lowercase() }.map { (name, recipes) ->
        obj("ingredient" to name, "personalNote" to personalNote(u.uid(), name), "globalNote" to globalNote(name), "recipes" to recipes)
    }
    return obj("units" to units, "favouriteCount" to favs.size, "byIngredient" to ingredients, "byRecipe" to byRecipe)
}

/** Marking an ingredient purchased puts it in the cabinet with count 1, so it drops off the list. */
private fun markPurchased(r: Req): Resp {
    val u = r.user()
    val ingredient = r.field("ingredient").trim()
    if (ingredient.isEmpty()) fail(400, "Choose an ingredient.")
    val row = cabinet(u.uid()).firstOrNull { sameName(it.str("ingredient"), ingredient) }
        ?: obj("userId" to u.uid(), "ingredient" to ingredient, "count" to 0, "personalNote" to "").also { table("inventory") += it }
    row.put("count", max(1, row.optInt("count")))
    return ok(shoppingList(u).put("success", "$ingredient marked as purchased."))
}

// ---------------------------------------------------------------- routes

private fun customFields(r: Req, recipe: JSONObject): JSONObject {
    val name = r.form["name"].orEmpty().trim()
    if (name.isEmpty()) fail(400, "Please enter a recipe name.")
    val list = parseIngredients(r.form["ingredientsText"].orEmpty())
    if (list.isEmpty()) fail(400, "Add at least one ingredient, one per line as: ingredient | quantity.")
    return recipe.put("name", name).put("category", r.form["category"].orEmpty().trim().ifEmpty { "Custom" })
        .put("imageUrl", r.form["imageUrl"].orEmpty().trim()).put("method", r.form["method"].orEmpty().trim())
        .put("ingredients", jv(ingsJson(list)))
}

private fun ownCustom(r: Req, u: JSONObject): JSONObject =
    table("customRecipes").firstOrNull { it.uid() == r.form["recipeId"]?.toIntOrNull() && it.optInt("userId") == u.uid() }
        ?: fail(404, "Custom recipe not found.")

/** Removes a recipe's favourites and private notes. */
internal fun forgetRecipe(id: Int) {
    table("favourites").removeIf { it.optInt("recipeId") == id }
    table("privateNotes").removeIf { it.optInt("recipeId") == id }
}

internal fun recipeRoutes() {
    route("GET", "/api/mobile/recipes") { r ->
        val u = r.user()
        val visible = visibleRecipes(u)
        val favs = table("favourites").filter { it.optInt("userId") == u.uid() }.map { it.optInt("recipeId") }.toSet()
        val notes = table("privateNotes").filter { it.optInt("userId") == u.uid() }.map { it.optInt("recipeId") }.toSet()
        val category = r.query["category"].orEmpty()
        val list = visible.filter { category.isBlank() || it.str("category") == category }.filter { recipe ->
            val missing = missingOf(u.uid(), recipe).size
            when {
                r.query["makeable"] == "1" -> missing == 0
                r.query["cabinet"] == "lazy" -> missing <= 1 && missing < ings(recipe).size
                else -> true
            }
        }.sortedBy { it.str("name").lowercase() }
        ok(obj(
            "categories" to visible.map { it.str("category") }.filter { it.isNotBlank() }.distinct().sorted(),
            "recipes" to list.map {
                obj("id" to it.uid(), "name" to it.str("name"), "category" to it.str("category"),
                    "isCustom" to isCustom(it), "isFavourite" to (it.uid() in favs), "hasPrivateNote" to (it.uid() in notes))
            },
        ))
    }

    route("GET", "/api/mobile/recipes/custom") { r ->
        val u = r.user()
        ok(obj("recipes" to table("customRecipes").filter { it.optInt("userId") == u.uid() }.map {
            obj("id" to it.uid(), "name" to it.str("name"), "category" to it.str("category"), "imageUrl" to it.str("imageUrl"),
                "method" to it.str("method"), "ingredientsText" to ingsText(it))
        }))
    }

    route("GET", "/api/mobile/recipes/{id}") { r ->
        val u = r.user()
        val recipe = recipeFor(u, r.id)
        val units = r.query["units"]?.takeIf { it == "metric" || it == "imperial" } ?: unitsOf(u)
        val list = ings(recipe)
        val note = table("privateNotes").firstOrNull { it.optInt("userId") == u.uid() && it.optInt("recipeId") == r.id }?.str("note").orEmpty()
        val favourite = table("favourites").any { it.optInt("userId") == u.uid() && it.optInt("recipeId") == r.id }
        ok(obj(
            "id" to recipe.uid(), "name" to recipe.str("name"), "category" to recipe.str("category"),
            "imageUrl" to recipe.str("imageUrl"), "method" to recipe.str("method"), "isFavourite" to favourite,
            "isCustom" to isCustom(recipe), "measurementUnit" to units, "privateNote" to note, "hasPrivateNote" to note.isNotEmpty(),
            "ingredients" to list.map { obj("ingredient" to it.ingredient, "quantity" to inUnits(it.quantity, units)) },
            "globalNotes" to list.associate { it.ingredient to globalNote(it.ingredient) }.filterValues { it.isNotBlank() },
            "personalNotes" to list.associate { it.ingredient to personalNote(u.uid(), it.ingredient) }.filterValues { it.isNotBlank() },
            "cabinetMatches" to list.associate { it.ingredient to cabinetMatches(u.uid(), it.ingredient) }.filterValues { it.isNotEmpty() },
        ))
    }

    route("POST", "/api/recipes/favourites") { r ->
        val u = r.user()
        val id = recipeFor(u, r.json.optInt("recipeId", r.form["recipeId"]?.toIntOrNull() ?: 0)).uid()
        val removed = table("favourites").removeIf { it.optInt("userId") == u.uid() && it.optInt("recipeId") == id }
        if (!removed) table("favourites") += obj("userId" to u.uid(), "recipeId" to id)
        ok(obj("isFavourite" to !removed, "success" to if (removed) "Removed from favourites." else "Added to favourites."))
    }

    route("POST", "/api/recipes/private-note") { r ->
        val u = r.user()
        val id = recipeFor(u, r.json.optInt("recipeId", r.form["recipeId"]?.toIntOrNull() ?: 0)).uid()
        val note = r.field("note").trim()
        table("privateNotes").removeIf { it.optInt("userId") == u.uid() && it.optInt("recipeId") == id }
        if (note.isNotEmpty()) table("privateNotes") += obj("userId" to u.uid(), "recipeId" to id, "note" to note)
        success(if (note.isEmpty()) "Private note removed." else "Private note saved.", "privateNote" to note)
    }

    route("POST", "/api/recipes/custom/create") { r ->
        val u = r.user()
        val recipe = customFields(r, obj("id" to nextId("recipes", "customRecipes"), "userId" to u.uid(), "promotedRecipeId" to 0))
        table("customRecipes") += recipe
        success("Custom recipe created.", "recipeId" to recipe.uid())
    }
    route("POST", "/api/recipes/custom/update") { r ->
        val recipe = customFields(r, ownCustom(r, r.user()))
        success("Custom recipe updated.", "recipeId" to recipe.uid())
    }
    route("POST", "/api/recipes/custom/delete") { r ->
        val recipe = ownCustom(r, r.user())
        if (r.form["confirmDelete"] != "DELETE") fail(400, "Type DELETE to confirm.")
        table("customRecipes").remove(recipe)
        forgetRecipe(recipe.uid())
        success("Custom recipe deleted.")
    }

    for (path in listOf("/api/mobile/shopping-list", "/api/shopping")) {
        route("GET", path) { r -> ok(shoppingList(r.user())) }
        route("POST", path) { r -> markPurchased(r) }
    }
}
