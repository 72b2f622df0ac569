/*
 * Maps the mobile party endpoints of ApiClient onto client-side party models. Read calls fetch
 * JSON with getJson and build models through the small helpers at the top. The Unit-returning
 * action calls post a body with sendJson and ignore the reply. The helpers turn missing fields
 * into null, empty lists or defaults. Ids read with getInt are required, and a missing one throws
 * and aborts the whole call. Timestamps become epoch milliseconds through parseIsoMillis.
 */
package nz.co.valdevia.cocktailparty

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

// JSON mapping for the mobile party endpoints: each call maps the server
// response straight into the client-side party models.

private fun partyStr(obj: JSONObject, key: String): String? =
    if (obj.isNull(key)) null else obj.optString(key).takeIf { it.isNotBlank() }

/**
 * An absent key or JSON null gives null; a present value that optInt cannot read as a number gives
 * 0, not null.
 */
private fun partyInt(obj: JSONObject, key: String): Int? =
    if (obj.isNull(key)) null else obj.optInt(key)

/**
 * getJSONObject throws on any element that is not an object, so one bad entry fails the whole list
 * rather than being skipped.
 */
private fun JSONArray.partyObjects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

private fun JSONArray.partyStrings(): List<String> = (0 until length()).map { getString(it) }

/**
 * getInt throws on an element it cannot read as an int, failing the whole list instead of dropping
 * that entry.
 */
private fun JSONArray.partyInts(): List<Int> = (0 until length()).map { getInt(it) }

/**
 * A missing key or a non-array value gives a fresh empty array, so every list built from it is
 * empty rather than null.
 */
private fun partyArray(obj: JSONObject, key: String): JSONArray = obj.optJSONArray(key) ?: JSONArray()

/**
 * Null when the key is absent or not an object; inside it, a missing displayName, count or tied
 * becomes an empty string, 0 or false.
 */
private fun partyNamed(obj: JSONObject, key: String): PartyNamedCount? = obj.optJSONObject(key)?.let {
    PartyNamedCount(it.optString("displayName"), it.optInt("count"), it.optBoolean("tied"))
}

/**
 * Same pattern as partyNamed: a present object with no servings gives 0, and a missing name gives
 * an empty string.
 */
private fun partyCocktail(obj: JSONObject, key: String): PartyCocktailCount? = obj.optJSONObject(key)?.let {
    PartyCocktailCount(it.optString("name"), it.optInt("servings"))
}

/** Parses ISO-8601 UTC timestamps with millis; null or unparseable input yields null. */
private fun parseIsoMillis(value: String?): Long? {
    if (value == null) return null
    return runCatching {
        // A new formatter is built per call, so no SimpleDateFormat instance is shared. The
        // pattern needs exactly three millisecond digits and a literal Z, so a string without the
        // .SSS part, or one ending in an offset such as +00:00, fails to parse and comes back as
        // null through runCatching.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(value)?.time
    }.getOrNull()
}

/**
 * Key names must match toPartyRules so rules sent and read back round-trip unchanged.
 */
private fun partyRulesJson(rules: PartyHouseRules): JSONObject = JSONObject()
    .put("chaosMode", rules.chaosMode)
    .put("noRepeatCocktails", rules.noRepeatCocktails)
    .put("forcedParticipation", rules.forcedParticipation)
    .put("lastCallLock", rules.lastCallLock)

/**
 * Reads the same four keys partyRulesJson writes; any missing key becomes false, so an absent
 * houseRules object means every rule is off.
 */
private fun toPartyRules(obj: JSONObject): PartyHouseRules = PartyHouseRules(
    chaosMode = obj.optBoolean("chaosMode"),
    noRepeatCocktails = obj.optBoolean("noRepeatCocktails"),
    forcedParticipation = obj.optBoolean("forcedParticipation"),
    lastCallLock = obj.optBoolean("lastCallLock"),
)

/**
 * Missing canHost, hasPremium and hostPassCredits become false, false and 0; an absent openParty
 * gives null, meaning no party is in progress.
 */
suspend fun ApiClient.partyOverview(): PartyOverview {
    val json = getJson("/api/mobile/party")
    return PartyOverview(
        openParty = json.optJSONObject("openParty")?.let {
            // partyId is required: getInt throws when it is absent, so the overview call fails
            // instead of yielding a partial party.
            PartyOpen(
                it.getInt("partyId"),
                it.optString("code"),
                it.optBoolean("isHost"),
            )
        },
        canHost = json.optBoolean("canHost"),
        hasPremium = json.optBoolean("hasPremium"),
        hostPassCredits = json.optInt("hostPassCredits"),
        recentParties = partyArray(json, "recentParties").partyObjects().map {
            // closedAt stays a raw string, null when missing or blank; it is not passed through
            // parseIsoMillis.
            PartyRecentItem(
                it.getInt("partyId"),
                it.optString("code"),
                partyStr(it, "closedAt"),
                it.optBoolean("isHost"),
            )
        },
    )
}

/**
 * isHost is set to true locally rather than read from the reply, and only partyId, which is
 * required, and code are taken from it.
 */
suspend fun ApiClient.partyHost(rules: PartyHouseRules): PartyOpen {
    val body = JSONObject().put("houseRules", partyRulesJson(rules))
    val json = sendJson("POST", "/api/mobile/party/host", body)
    return PartyOpen(json.getInt("partyId"), json.optString("code"), true)
}

/**
 * The code is trimmed before sending, so surrounding spaces are dropped; the result is always
 * marked as not the host.
 */
suspend fun ApiClient.partyJoin(code: String): PartyOpen {
    val json = sendJson("POST", "/api/mobile/party/join", JSONObject().put("code", code.trim()))
    return PartyOpen(json.getInt("partyId"), json.optString("code"), false)
}

/**
 * Builds the full game view for one party from a single request. Strings default to empty, counts
 * to 0 and lists to empty, but participant ids and recipe ids are read with getInt and throw if
 * missing.
 */
suspend fun ApiClient.partyState(partyId: Int): PartyState {
    val json = getJson("/api/mobile/party/$partyId")
    // serverNow is read once, before the models are built, so clockOffsetMs compares against a single
    // device-clock reading. For example, serverNow 5000 ms ahead of the device gives 5000.
    val serverNow = parseIsoMillis(partyStr(json, "serverNow"))
    // isOpen is true only for the exact string open; any other or missing partyStatus gives false.
    return PartyState(
        partyId = json.getInt("partyId"),
        code = json.optString("partyCode"),
        isOpen = json.optString("partyStatus") == "open",
        isHost = json.optBoolean("isHost"),
        viewerId = partyInt(json, "viewerParticipantId"),
        houseRules = toPartyRules(json.optJSONObject("houseRules") ?: JSONObject()),
        baseCouponsAssigned = json.optBoolean("baseCouponsAssigned"),
        participants = partyArray(json, "participants").partyObjects().map {
            PartyPerson(it.getInt("participantId"), it.optString("displayName"))
        },
        round = json.optJSONObject("round")?.let { r ->
            PartyRound(
                number = r.optInt("number", 1),
                status = r.optString("status", "ordering"),
                drinksBitchId = partyInt(r, "drinksBitchParticipantId"),
                couponStageDrinksBitchId =
                    partyInt(r, "couponStageDrinksBitchParticipantId"),
                viewerIsDrinksBitch = r.optBoolean("viewerIsDrinksBitch"),
                selectedCount = r.optInt("selectedCount"),
                participantCount = r.optInt("participantCount"),
                lastCallDeadlineMs = parseIsoMillis(partyStr(r, "lastCallDeadlineAt")),
            )
        },
        availableRecipes = partyArray(json, "availableRecipes").partyObjects().map {
            // id is required; a recipe option without it makes the whole state call throw.
            PartyRecipeOption(it.getInt("id"), it.optString("name"), it.optString("category"))
        },
        viewerOrder = json.optJSONObject("viewerOrder")?.let {
            // viewerOrder is null when the object is absent; inside it, recipeId and recipeName
            // can each be null regardless of isOptOut.
            PartyViewerOrder(
                recipeId = partyInt(it, "recipeId"),
                recipeName = partyStr(it, "recipeName"),
                isOptOut = it.optBoolean("isOptOut"),
            )
        },
        votesCount = json.optInt("votesCount"),
        viewerVoteTargetId = partyInt(json, "viewerVoteTargetId"),
        voterTargets = partyArray(json, "voterTargets").partyInts(),
        couponResponsesCount = json.optInt("couponResponsesCount"),
        viewerCouponDone = json.optBoolean("viewerCouponDone"),
        myCoupons = partyArray(json, "myCoupons").partyStrings(),
        couponRecap = partyArray(json, "couponRecap").partyStrings(),
        notifications = partyArray(json, "notifications").partyStrings(),
        reactions = partyArray(json, "reactions").partyObjects().map {
            // A missing participantId becomes 0 here, unlike PartyPerson, where getInt makes it
            // required.
            PartyReactionEntry(
                it.optInt("participantId"),
                it.optString("participantName"),
                it.optString("reaction"),
            )
        },
        finalOrders = partyArray(json, "finalOrders").partyObjects().map {
            // A missing quantity counts as one drink, the same default prepareOrders uses.
            PartyFinalOrder(
                it.optString("participantName"),
                it.optString("recipeName"),
                it.optInt("quantity", 1),
            )
        },
        prepareOrders = partyArray(json, "prepareOrders").partyObjects().map { po ->
            PartyPrepareOrder(
                participantName = po.optString("participantName"),
                recipeName = po.optString("recipeName"),
                quantity = po.optInt("quantity", 1),
                recipe = po.optJSONObject("recipe")?.let { r ->
                    PartyRecipeCard(
                        name = r.optString("name"),
                        category = r.optString("category"),
                        method = r.optString("method"),
                        ingredients = partyArray(r, "ingredients").partyObjects().map { ing ->
                            IngredientLine(ing.optString("ingredient"), ing.optString("quantity"))
                        },
                    )
                },
            )
        },
        // Offset of the server clock from the device clock; 0 when serverNow is missing.
        clockOffsetMs = if (serverNow == null) 0L else serverNow - System.currentTimeMillis(),
    )
}

/**
 * Posts an empty object and discards the reply; any failure surfaces only as an exception from
 * sendJson.
 */
suspend fun ApiClient.partyClose(partyId: Int) {
    sendJson("POST", "/api/mobile/party/$partyId/close", JSONObject())
}

/**
 * Sends the rules as the entire body, not wrapped under houseRules as partyHost does.
 */
suspend fun ApiClient.partyUpdateRules(partyId: Int, rules: PartyHouseRules) {
    sendJson("POST", "/api/mobile/party/$partyId/rules", partyRulesJson(rules))
}

/** recipeId is only sent when non-null. */
suspend fun ApiClient.partyOrder(partyId: Int, recipeId: Int?, optOut: Boolean) {
    // optOut is always present, so an opt-out request can be sent with no recipeId at all.
    val body = JSONObject().put("optOut", optOut)
    if (recipeId != null) body.put("recipeId", recipeId)
    sendJson("POST", "/api/mobile/party/$partyId/order", body)
}

suspend fun ApiClient.partyVote(partyId: Int, targetParticipantId: Int) {
    sendJson(
        "POST", "/api/mobile/party/$partyId/vote",
        JSONObject().put("targetParticipantId", targetParticipantId),
    )
}

/** targetParticipantId is omitted from the body when null. */
suspend fun ApiClient.partyPlayCoupon(partyId: Int, couponType: String, targetParticipantId: Int?) {
    val body = JSONObject().put("couponType", couponType)
    if (targetParticipantId != null) body.put("targetParticipantId", targetParticipantId)
    sendJson("POST", "/api/mobile/party/$partyId/coupon", body)
}

suspend fun ApiClient.partySkipCoupon(partyId: Int) {
    sendJson("POST", "/api/mobile/party/$partyId/coupon/skip", JSONObject())
}

/**
 * Empty body; the party id in the path is the only input.
 */
suspend fun ApiClient.partyNextRound(partyId: Int) {
    sendJson("POST", "/api/mobile/party/$partyId/next-round", JSONObject())
}

/**
 * reaction is sent exactly as given, with no trimming or checking here.
 */
suspend fun ApiClient.partyReact(partyId: Int, reaction: String) {
    sendJson("POST", "/api/mobile/party/$partyId/reaction", JSONObject().put("reaction", reaction))
}

/**
 * partyId falls back to the requested id when the reply omits it; each highlight is null when its
 * object is absent.
 */
suspend fun ApiClient.partyRecap(partyId: Int): PartyRecap {
    val json = getJson("/api/mobile/party/$partyId/recap")
    return PartyRecap(
        partyId = json.optInt("partyId", partyId),
        code = json.optString("partyCode"),
        totalCouponsPlayed = json.optInt("totalCouponsPlayed"),
        mostOrderedCocktail = partyCocktail(json, "mostOrderedCocktail"),
        mostFrequentDrinksBitch = partyNamed(json, "mostFrequentDrinksBitch"),
        biggestDenyVictim = partyNamed(json, "biggestDenyVictim"),
        biggestDoubleUpBeneficiary = partyNamed(json, "biggestDoubleUpBeneficiary"),
    )
}

/**
 * Every count defaults to 0 when missing, so an empty reply yields all-zero stats with null
 * highlights.
 */
suspend fun ApiClient.partyAllTimeStats(): PartyAllTimeStats {
    val json = getJson("/api/mobile/party/stats")
    return PartyAllTimeStats(
        totalParties = json.optInt("totalParties"),
        closedParties = json.optInt("closedParties"),
        totalRounds = json.optInt("totalRounds"),
        totalParticipantJoins = json.optInt("totalParticipantJoins"),
        uniqueParticipants = json.optInt("uniqueParticipants"),
        totalDrinksOrdered = json.optInt("totalDrinksOrdered"),
        totalCouponsPlayed = json.optInt("totalCouponsPlayed"),
        totalBitchSwitchPlayed = json.optInt("totalBitchSwitchPlayed"),
        mostOrderedCocktail = partyCocktail(json, "mostOrderedCocktail"),
        mostFrequentDrinksBitch = partyNamed(json, "mostFrequentDrinksBitch"),
        biggestDenyVictim = partyNamed(json, "biggestDenyVictim"),
        biggestDoubleUpBeneficiary = partyNamed(json, "biggestDoubleUpBeneficiary"),
    )
}
