// Admin: one superset admin-data object, user and recipe actions, web import from stubs/catalogue.json,
// custom-recipe promotion, metric conversion, duplicates and ingredient variants, notes, parent categories,
// barcode mappings, feedback, and JSON backups that restore reads back.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

private val STOP_WORDS = setOf("classic", "the", "original", "traditional", "perfect", "a", "an", "of")

/** Recipe names that look alike share a key: "Classic Margarita" and "margarita" both give "margarita". */
internal fun nameKey(name: String) = name.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() && it !in STOP_WORDS }.joinToString(" ")
/** Ingredient spellings that are variants share a key: case, spaces and punctuation are ignored. */
internal fun ingKey(s: String) = s.lowercase().filter { it.isLetterOrDigit() }
private fun ingSet(recipe: JSONObject) = ings(recipe).map { ingKey(it.ingredient) }.toSortedSet().joinToString("|")

private fun masters() = table("recipes")
private fun ref(r: JSONObject) = obj("id" to r.uid(), "name" to r.str("name"))

private fun recipeDetail(r: JSONObject) = obj(
    "id" to r.uid(), "name" to r.str("name"), "category" to r.str("category"), "imageUrl" to r.str("imageUrl"),
    "method" to r.str("method"), "ingredients" to ingsJson(ings(r)), "ingredientsText" to ingsText(r),
    "hidden" to r.optBoolean("hidden"), "isCustom" to isCustom(r),
    "createdByEmail" to if (isCustom(r)) userById(r.optInt("userId"))?.str("email").orEmpty() else r.str("createdByEmail"),
)

private fun pendingJson(c: JSONObject): JSONObject {
    val dup = masters().firstOrNull { sameName(it.str("name"), c.str("name")) }
    val words = nameKey(c.str("name")).split(" ").toSet()
    val similar = masters().filter { m ->
        val other = nameKey(m.str("name")).split(" ").toSet()
        m !== dup && (other.containsAll(words) || words.containsAll(other))
    }
    val identical = masters().filter { ingSet(it) == ingSet(c) }
    return obj(
        "id" to c.uid(), "name" to c.str("name"), "category" to c.str("category"),
        "createdByEmail" to userById(c.optInt("userId"))?.str("email").orEmpty(),
        "globalDuplicateId" to (dup?.uid() ?: 0), "globalDuplicateName" to dup?.str("name").orEmpty(),
        "hasSimilarNameInMaster" to similar.isNotEmpty(), "similarNameMatches" to similar.map(::ref),
        "hasIdenticalIngredientsInMaster" to identical.isNotEmpty(), "identicalIngredientMatches" to identical.map(::ref),
    )
}

private fun duplicateGroups(): List<JSONObject> {
    fun groups(type: String, key: (JSONObject) -> String) =
        masters().groupBy(key).filter { it.key.isNotEmpty() && it.value.size > 1 }.values.map { rs ->
            obj("matchType" to type, "recipes" to rs.map {
                ref(it).put("category", it.str("category")).put("ingredients", jv(ingsJson(ings(it))))
            })
        }
    return groups("similar_name") { nameKey(it.str("name")) } + groups("same_ingredients", ::ingSet)
}

private fun variantGroups(): List<JSONObject> {
    val uses = LinkedHashMap<String, Int>() // spelling -> number of recipes using it
    (masters() + table("customRecipes")).forEach { r -> ings(r).map { it.ingredient }.distinct().forEach { uses[it] = (uses[it] ?: 0) + 1 } }
    return uses.keys.groupBy(::ingKey).values.filter { it.size > 1 }.map { spellings ->
        val sorted = spellings.sortedWith(compareBy({ -(uses[it] ?: 0) }, { it }))
        obj("canonicalIngredient" to sorted.first(), "totalRecipeCount" to sorted.sumOf { uses[it] ?: 0 },
            "variants" to sorted.map { obj("ingredient" to it, "recipeCount" to uses[it]) })
    }.sortedBy { it.str("canonicalIngredient").lowercase() }
}

private fun adminData(r: Req): JSONObject {
    val q = r.query["q"].orEmpty().trim()
    val users = table("users").filter { q.isEmpty() || it.str("email").contains(q, true) }
    val pending = table("customRecipes").filter { it.optInt("promotedRecipeId") == 0 }
    val o = obj(
        "resource" to r.params[0],
        "userCount" to table("users").size, "recipeCount" to masters().size, "pendingCustomRecipeCount" to pending.size,
        "unreadFeedbackCount" to table("feedback").count { !it.optBoolean("isRead") },
        "ingredientCount" to knownIngredients().size, "barcodeMappingCount" to table("barcodeMappings").size,
        "users" to users.map {
            obj("id" to it.uid(), "email" to it.str("email"), "role" to it.str("role"), "disabled" to it.optBoolean("disabled"),
                "emailVerified" to it.optBoolean("emailVerified"), "hostPassCredits" to it.optInt("hostPassCredits"),
                "fullName" to it.str("fullName"))
        },
        "recipes" to masters().filter { q.isEmpty() || it.str("name").contains(q, true) }.sortedBy { it.str("name").lowercase() }
            .map { ref(it).put("category", it.str("category")).put("hidden", it.optBoolean("hidden")) },
        "pendingCustomRecipes" to pending.map(::pendingJson),
        "duplicateGroups" to duplicateGroups(),
        "ingredientVariantGroups" to variantGroups(),
        "ingredients" to knownIngredients(),
        "globalNotes" to table("globalNotes").associate { it.str("ingredient") to it.str("note") },
        "ingredientParents" to table("ingredientParents").associate { it.str("ingredient") to it.optJSONArray("parents")?.strs().orEmpty() },
        "barcodeMappings" to table("barcodeMappings").map { obj("barcodeValue" to it.str("barcode"), "ingredient" to it.str("ingredient")) },
        "feedbackMessages" to table("feedback").sortedByDescending { it.optInt("id") }
            .map {
                obj("id" to it.uid(), "userEmail" to it.str("userEmail"), "createdAt" to it.str("createdAt"),
                    "message" to it.str("message"), "isRead" to it.optBoolean("isRead"))
            },
    )
    r.query["recipeId"]?.toIntOrNull()?.let(::findRecipe)?.let { o.put("selectedRecipe", recipeDetail(it)) }
    r.query["compareId"]?.toIntOrNull()?.let { id -> masters().firstOrNull { it.uid() == id } }
        ?.let { o.put("compareMasterRecipe", recipeDetail(it)) }
    r.query["ingredient"]?.takeIf { it.isNotBlank() }?.let { ing ->
        o.put("selectedIngredient", ing).put("selectedIngredientNote", globalNote(ing)).put("selectedIngredientParents", jv(parentsOf(ing)))
    }
    return o
}

// ---------------------------------------------------------------- helpers for actions

private fun targetUser(r: Req, admin: JSONObject, selfMessage: String? = null): JSONObject {
    val u = userById(r.form["userId"]?.toIntOrNull() ?: 0) ?: fail(404, "User not found.")
    if (selfMessage != null && u.uid() == admin.uid()) fail(400, selfMessage)
    return u
}

private fun dropSessions(userId: Int) = StubServer.sessions.values.removeIf { it == userId }

private fun masterById(id: Int) = masters().firstOrNull { it.uid() == id } ?: fail(404, "Recipe not found.")

/** Fills a master recipe from the admin recipe form. */
private fun recipeFields(r: Req, recipe: JSONObject): JSONObject {
    val name = r.form["name"].orEmpty().trim()
    if (name.isEmpty()) fail(400, "Please enter a recipe name.")
    if (masters().any { it !== recipe && sameName(it.str("name"), name) }) fail(400, "A recipe named $name already exists.")
    val list = parseIngredients(r.form["ingredientsText"].orEmpty())
    if (list.isEmpty()) fail(400, "Add at least one ingredient, one per line as: ingredient | quantity.")
    return recipe.put("name", name).put("category", r.form["category"].orEmpty().trim()).put("imageUrl", r.form["imageUrl"].orEmpty().trim())
        .put("method", r.form["method"].orEmpty().trim()).put("hidden", r.form["hidden"] == "on").put("ingredients", jv(ingsJson(list)))
}

/**
 * The catalogue is read once from a bundled file on first use, so web imports make no network
 * request. Changes to the file after that first read are not seen until the process restarts.
 */
private val catalogue: List<JSONObject> by lazy { JSONObject(stubFile("catalogue.json").readText()).getJSONArray("cocktails").objs() }

/** The catalogue entry for a name: exact, then alike (nameKey), then the shortest name containing it. */
private fun lookUp(name: String): JSONObject? {
    val key = ingKey(name)
    if (key.isEmpty()) return null
    return catalogue.firstOrNull { sameName(it.str("name"), name) }
        ?: catalogue.firstOrNull { nameKey(it.str("name")) == nameKey(name) }
        ?: catalogue.filter { ingKey(it.str("name")).contains(key) }.minByOrNull { it.str("name").length }
}

private fun catalogueIngs(entry: JSONObject) = parseIngredients(entry.optJSONArray("ingredients")?.strs().orEmpty().joinToString("\n"))
private fun inMaster(name: String) = masters().firstOrNull { sameName(it.str("name"), name) }

private fun importEntry(entry: JSONObject, admin: JSONObject) {
    masters() += obj("id" to nextId("recipes", "customRecipes"), "name" to entry.str("name"), "category" to entry.str("category"),
        "imageUrl" to entry.str("imageUrl"), "method" to entry.str("method"), "hidden" to false,
        "ingredients" to ingsJson(catalogueIngs(entry)), "createdByEmail" to admin.str("email"))
}

private fun uploaded(r: Req): JSONObject {
    r.form
    val bytes = r.files["backupFile"] ?: fail(400, "Choose a backup file to restore.")
    return runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull() ?: fail(400, "The backup file is not valid JSON.")
}

private fun attachment(name: String, o: JSONObject) =
    Resp(200, "application/json; charset=utf-8", o.toString(2).toByteArray(), mapOf("Content-Disposition" to "attachment; filename=\"$name\""))

private fun plural(n: Int, one: String, many: String) = "$n ${if (n == 1) one else many}"

/** Replaces one exact ingredient spelling with another everywhere; returns the recipe rows changed. */
private fun mergeIngredient(canonical: String, duplicate: String): Int {
    var rows = 0
    (masters() + table("customRecipes")).forEach { r ->
        r.optJSONArray("ingredients")?.objs()?.filter { it.str("ingredient") == duplicate }?.forEach { it.put("ingredient", canonical); rows++ }
    }
    table("inventory").filter { it.str("ingredient") == duplicate }.forEach { dup ->
        val keep = table("inventory").firstOrNull { it.optInt("userId") == dup.optInt("userId") && it.str("ingredient") == canonical }
        if (keep == null) dup.put("ingredient", canonical) else {
            keep.put("count", keep.optInt("count") + dup.optInt("count"))
            if (keep.str("personalNote").isEmpty()) keep.put("personalNote", dup.str("personalNote"))
            table("inventory").remove(dup)
        }
    }
    for (t in listOf("globalNotes", "ingredientParents")) table(t).filter { it.str("ingredient") == duplicate }.forEach { dup ->
        if (table(t).any { it.str("ingredient") == canonical }) table(t).remove(dup) else dup.put("ingredient", canonical)
    }
    table("ingredientParents").forEach { row ->
        val parents = row.optJSONArray("parents")?.strs().orEmpty()
        row.put("parents", jv(parents.map { if (it == duplicate) canonical else it }.distinct()))
    }
    table("barcodeMappings").filter { it.str("ingredient") == duplicate }.forEach { it.put("ingredient", canonical) }
    return rows
}

// ---------------------------------------------------------------- routes

internal fun adminRoutes() {
    route("GET", "/api/mobile/admin/([A-Za-z0-9_-]+)") { r -> r.admin(); ok(adminData(r)) }

    route("POST", "/api/admin/users/set-role") { r ->
        val u = targetUser(r, r.admin(), "You cannot change your own role.")
        val role = r.form["role"].orEmpty()
        if (role !in listOf("admin", "premium", "user")) fail(400, "Choose admin, premium or user.")
        u.put("role", role); success("Role updated.")
    }
    route("POST", "/api/admin/users/set-disabled") { r ->
        val u = targetUser(r, r.admin(), "You cannot disable your own account.")
        val disable = r.form["disable"] == "1"
        u.put("disabled", disable)
        if (disable) dropSessions(u.uid())
        success(if (disable) "User disabled." else "User enabled.")
    }
    route("POST", "/api/admin/users/set-host-passes") { r ->
        val u = targetUser(r, r.admin())
        val credits = r.form["credits"].orEmpty().trim().toIntOrNull()?.takeIf { it >= 0 }
            ?: fail(400, "Enter a whole number of host passes (0 or more).")
        u.put("hostPassCredits", credits); success("Host passes updated.")
    }
    route("POST", "/api/admin/users/require-reverification") { r ->
        val u = targetUser(r, r.admin(), "You cannot require re-verification of your own account.")
        u.put("emailVerified", false)
        dropSessions(u.uid())
        val token = StubServer.newToken()
        StubServer.oneTime[token] = "verify" to u.uid()
        StubServer.sendMail(u.str("email"), "Verify your email", "${StubServer.baseUrl}/api/auth/verify-email?token=$token")
        success("The user must verify their email again; a verification email was sent.")
    }
    route("POST", "/api/admin/users/delete") { r ->
        val u = targetUser(r, r.admin(), "You cannot delete your own account.")
        val id = u.uid()
        table("users").remove(u)
        dropSessions(id)
        table("customRecipes").filter { it.optInt("userId") == id }.forEach { forgetRecipe(it.uid()) }
        listOf("customRecipes", "favourites", "privateNotes", "inventory").forEach { t -> table(t).removeIf { it.optInt("userId") == id } }
        success("User deleted.")
    }

    route("POST", "/api/admin/recipes/create") { r ->
        val admin = r.admin()
        val recipe = recipeFields(r, obj("id" to nextId("recipes", "customRecipes"), "createdByEmail" to admin.str("email")))
        masters() += recipe
        success("Recipe created.", "recipeId" to recipe.uid())
    }
    route("POST", "/api/admin/recipes/update") { r ->
        r.admin()
        recipeFields(r, masterById(r.form["recipeId"]?.toIntOrNull() ?: 0))
        success("Recipe updated.")
    }
    route("POST", "/api/admin/recipes/delete") { r ->
        r.admin()
        val recipe = masterById(r.form["recipeId"]?.toIntOrNull() ?: 0)
        if (r.form["confirmDelete"] != "DELETE") fail(400, "Type DELETE to confirm.")
        masters().remove(recipe); forgetRecipe(recipe.uid())
        success("Recipe deleted.")
    }
    route("POST", "/api/admin/recipes/delete-duplicate") { r ->
        r.admin()
        val recipe = masterById(r.json.optInt("recipeId"))
        masters().remove(recipe); forgetRecipe(recipe.uid())
        success("Deleted duplicate recipe ${recipe.str("name")}.")
    }

    route("POST", "/api/admin/recipes/preview-import-by-name") { r ->
        r.admin()
        val name = r.form["name"].orEmpty().trim()
        if (name.isEmpty()) return@route redirect("/admin?error=${enc("Enter a cocktail name.")}")
        val entry = lookUp(name) ?: return@route redirect("/admin?error=${enc("No matching cocktail found online.")}")
        redirect("/admin?previewMatchedName=${enc(entry.str("name"))}&previewCategory=${enc(entry.str("category"))}" +
            "&previewImageUrl=${enc(entry.str("imageUrl"))}&previewIngredientCount=${catalogueIngs(entry).size}" +
            "&previewDuplicateName=${enc(inMaster(entry.str("name"))?.str("name").orEmpty())}")
    }
    route("POST", "/api/admin/recipes/import-by-name") { r ->
        val admin = r.admin()
        if (r.form["confirmed"] != "1") fail(400, "Preview the recipe and confirm the import first.")
        val entry = lookUp(r.form["name"].orEmpty().trim()) ?: fail(404, "No matching cocktail found online.")
        inMaster(entry.str("name"))?.let { fail(400, "${it.str("name")} already exists in the master recipes.") }
        importEntry(entry, admin)
        success("Imported ${entry.str("name")}.")
    }
    route("POST", "/api/admin/recipes/import-additional") { r ->
        val admin = r.admin()
        val count = r.form["count"].orEmpty().trim().toIntOrNull()?.takeIf { it in 1..50 } ?: fail(400, "Choose between 1 and 50 recipes.")
        val fresh = catalogue.filter { inMaster(it.str("name")) == null }.take(count)
        if (fresh.isEmpty()) fail(400, "No new recipes are left to import.")
        fresh.forEach { importEntry(it, admin) }
        val shortfall = if (fresh.size < count) " Only ${fresh.size} new recipes were available." else ""
        val names = fresh.joinToString { it.str("name") }
        success("Imported ${plural(fresh.size, "recipe", "recipes")}: $names.$shortfall", "importedCount" to fresh.size)
    }
    route("POST", "/api/admin/recipes/promote-custom") { r ->
        r.admin()
        val c = table("customRecipes").firstOrNull { it.uid() == r.form["recipeId"]?.toIntOrNull() } ?: fail(404, "Custom recipe not found.")
        if (c.optInt("promotedRecipeId") > 0) fail(400, "That recipe has already been promoted.")
        inMaster(c.str("name"))?.let { fail(400, "Already in master recipes as ${it.str("name")}.") }
        val id = nextId("recipes", "customRecipes")
        masters() += obj("id" to id, "name" to c.str("name"), "category" to c.str("category"), "imageUrl" to c.str("imageUrl"),
            "method" to c.str("method"), "hidden" to false, "ingredients" to ingsJson(ings(c)),
            "createdByEmail" to userById(c.optInt("userId"))?.str("email").orEmpty())
        c.put("promotedRecipeId", id)
        success("Recipe promoted to master recipes.", "recipeId" to id)
    }
    route("POST", "/api/admin/recipes/convert-metric") { r ->
        r.admin()
        val mode = r.form["mode"].orEmpty()
        if (mode != "dry-run" && mode != "apply") fail(400, "Choose dry-run or apply.")
        class Change(val recipe: JSONObject, val line: JSONObject, val to: String)
        val changes = (masters() + table("customRecipes")).flatMap { recipe ->
            recipe.optJSONArray("ingredients")?.objs().orEmpty().mapNotNull { line -> ozToMl(line.str("quantity"))?.let { Change(recipe, line, it) } }
        }
        if (changes.isEmpty()) return@route success("No quantities need converting; all recipes are metric.", "changed" to 0)
        val n = plural(changes.size, "quantity", "quantities")
        if (mode == "dry-run") {
            success("$n would change: " + changes.joinToString("; ") {
                "${it.recipe.str("name")}: ${it.line.str("ingredient")} ${it.line.str("quantity")} -> ${it.to}"
            }, "changed" to 0, "wouldChange" to changes.size)
        } else {
            changes.forEach { it.line.put("quantity", it.to) }
            success("Converted $n to ml.", "changed" to changes.size)
        }
    }

    route("POST", "/api/admin/feedback/mark-read") { r ->
        r.admin()
        val m = table("feedback").firstOrNull { it.uid() == r.form["messageId"]?.toIntOrNull() } ?: fail(404, "Message not found.")
        m.put("isRead", true); success("Feedback marked as read.")
    }

    route("POST", "/api/admin/ingredients/global-note") { r ->
        r.admin()
        val ingredient = r.form["ingredient"].orEmpty().trim()
        if (ingredient.isEmpty()) fail(400, "Choose an ingredient.")
        val note = r.form["note"].orEmpty().trim()
        table("globalNotes").removeIf { sameName(it.str("ingredient"), ingredient) }
        if (note.isNotEmpty()) table("globalNotes") += obj("ingredient" to ingredient, "note" to note)
        success(if (note.isEmpty()) "Global note removed." else "Global note saved.")
    }
    route("DELETE", "/api/admin/ingredients/global-note") { r ->
        r.admin()
        val removed = table("globalNotes").removeIf { sameName(it.str("ingredient"), r.json.str("ingredient")) }
        if (!removed) fail(404, "There is no note for that ingredient.")
        success("Global ingredient note deleted.")
    }
    route("POST", "/api/admin/ingredients/merge-duplicate") { r ->
        r.admin()
        val canonical = r.json.str("canonicalIngredient").trim()
        val duplicate = r.json.str("duplicateIngredient").trim()
        if (canonical.isEmpty() || duplicate.isEmpty() || canonical == duplicate) fail(400, "Choose two different ingredient spellings.")
        val rows = mergeIngredient(canonical, duplicate)
        ok(obj("success" to "Merged $duplicate into $canonical.", "result" to obj("recipeRowsUpdated" to rows)))
    }
    route("POST", "/api/mobile/admin/ingredients") { r ->
        r.admin()
        val ingredient = r.json.str("ingredient").trim()
        if (ingredient.isEmpty()) fail(400, "Choose an ingredient.")
        val parents = r.json.optJSONArray("parentIngredients")?.strs().orEmpty().map { it.trim() }
            .filter { it.isNotEmpty() && !sameName(it, ingredient) }.distinctBy { it.lowercase() }
        table("ingredientParents").removeIf { sameName(it.str("ingredient"), ingredient) }
        if (parents.isNotEmpty()) table("ingredientParents") += obj("ingredient" to ingredient, "parents" to parents)
        success("Parent categories saved.", "parentIngredients" to parents)
    }

    route("POST", "/api/admin/barcode-mappings") { r ->
        r.admin()
        if (r.form["intent"] != "save") fail(400, "Unknown barcode action.")
        val code = validBarcode(r.form["barcode"].orEmpty())
        val ingredient = r.form["ingredient"].orEmpty().trim()
        if (ingredient.isEmpty()) fail(400, "Choose an ingredient.")
        table("barcodeMappings").removeIf { it.str("barcode") == code }
        table("barcodeMappings") += obj("barcode" to code, "ingredient" to ingredient)
        success("Barcode mapping saved.")
    }
    route("DELETE", "/api/admin/barcode-mappings") { r ->
        r.admin()
        if (!table("barcodeMappings").removeIf { it.str("barcode") == r.json.str("barcode").trim() }) fail(404, "Barcode mapping not found.")
        success("Barcode mapping deleted.")
    }

    route("GET", "/api/admin/database/backup") { r ->
        r.admin()
        val tables = JSONObject()
        TABLES.forEach { tables.put(it, JSONArray(table(it).map(JSONObject::copy))) }
        attachment("cocktailparty-backup.json",
            obj("format" to "cocktailparty-database-backup", "version" to 1, "exportedAt" to iso(now()), "tables" to tables))
    }
    route("POST", "/api/admin/database/restore") { r ->
        r.admin()
        val (loaded, skipped) = StubServer.loadTables(uploaded(r))
        if (loaded == 0) fail(400, "The backup file has no tables to restore.")
        StubServer.sessions.values.removeIf { userById(it) == null }
        success("Database restored.", "restoredTables" to loaded, "skippedTables" to skipped)
    }
    route("GET", "/api/admin/recipes/backup") { r ->
        r.admin()
        attachment("cocktailparty-recipes-backup.json", obj("format" to "cocktailparty-recipes-backup", "version" to 1,
            "exportedAt" to iso(now()), "recipes" to JSONArray(masters().map(JSONObject::copy))))
    }
    route("POST", "/api/admin/recipes/restore") { r ->
        r.admin()
        val file = uploaded(r)
        val rows = (file.optJSONArray("recipes") ?: file.optJSONObject("tables")?.optJSONArray("recipes"))?.objs()
            ?.filter { it.optInt("id") > 0 && it.str("name").isNotBlank() } ?: fail(400, "The file has no recipes to restore.")
        val keep = rows.map { it.uid() }.toSet()
        masters().filter { it.uid() !in keep }.forEach { forgetRecipe(it.uid()) }
        masters().clear(); masters().addAll(rows)
        success("Recipes restored.", "restoredRecipes" to rows.size, "restoredIngredients" to rows.sumOf { ings(it).size })
    }
}
