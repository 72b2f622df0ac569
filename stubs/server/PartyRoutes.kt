// The party game, kept in memory and deterministic: ordering -> voting -> coupon -> ready -> next round,
// plus the overview, per-party recap and all-time stats computed from what the parties recorded.
package stubs.server

import org.json.JSONObject

private val COUPON_LABELS = linkedMapOf(
    "shotgun_not_me" to "Shotgun Not Me", "deny" to "Deny", "double_up" to "Double Up", "bitch_switch" to "The Bitch Switch",
)
private const val LAST_CALL_MS = 20_000L

class Participant(val id: Int, val userId: Int, val name: String)
class Order(val recipeId: Int?, val recipeName: String?, val optOut: Boolean, val locked: Boolean = false) {
    var quantity = 1
    var denied = false
}
class Play(val type: String, val by: Int, val target: Int)

class Round(val number: Int, val members: MutableList<Int>) {
    var status = "ordering"
    val orders = LinkedHashMap<Int, Order>()
    val votes = LinkedHashMap<Int, Int>()
    val couponDone = LinkedHashSet<Int>()
    var drinksBitch: Int? = null
    var couponStageBitch: Int? = null
    var switched = false
    var deadline: Long? = null
    val plays = mutableListOf<Play>()
    val recap = mutableListOf<String>()
    val notes = mutableListOf<String>()
    val reactions = LinkedHashMap<Int, String>()
    /** Members who did not opt out: the vote and coupon targets. */
    fun eligible() = members.filter { orders[it]?.optOut == false }
    /** Orders that survive to the bar. */
    fun finals() = members.mapNotNull { pid -> orders[pid]?.takeIf { !it.optOut && !it.denied }?.let { pid to it } }
}

class Party(val id: Int, val code: String, val hostUserId: Int) {
    var chaosMode = false; var noRepeat = false; var forced = false; var lastCall = false
    val people = mutableListOf<Participant>()
    val rounds = mutableListOf<Round>()
    val coupons = LinkedHashMap<Int, MutableList<String>>()
    var baseCouponsAssigned = false
    var closedAt: Long? = null
    val round: Round get() = rounds.last()
    fun of(userId: Int) = people.firstOrNull { it.userId == userId }
    fun name(pid: Int?) = people.firstOrNull { it.id == pid }?.name ?: "Someone"
    fun holding(pid: Int) = coupons.getOrPut(pid) { mutableListOf() }
}

private fun partyCode(id: Int): String {
    val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    var n = (id.toLong() * 2654435761L + 97_531L) % 1_000_000_007L
    return (1..6).joinToString("") { alphabet[(n % alphabet.length).toInt()].toString().also { n /= alphabet.length } }
}

internal fun canHost(u: JSONObject) = isPremium(u) || u.optInt("hostPassCredits") > 0

private fun setRules(p: Party, o: JSONObject) {
    p.chaosMode = o.optBoolean("chaosMode"); p.noRepeat = o.optBoolean("noRepeatCocktails")
    p.forced = o.optBoolean("forcedParticipation"); p.lastCall = o.optBoolean("lastCallLock")
}

private fun rulesJson(p: Party) = obj("chaosMode" to p.chaosMode, "noRepeatCocktails" to p.noRepeat,
    "forcedParticipation" to p.forced, "lastCallLock" to p.lastCall)

private fun join(p: Party, u: JSONObject): Participant {
    val me = Participant(StubServer.nextParticipantId++, u.uid(), displayName(u))
    p.people += me
    if (p.round.status == "ordering") p.round.members += me.id
    return me
}

private fun available(p: Party): List<JSONObject> {
    val used = if (p.noRepeat) p.rounds.dropLast(1).flatMap { rd -> rd.orders.values.mapNotNull { it.recipeId } }.toSet() else emptySet()
    return table("recipes").filter { !it.optBoolean("hidden") && it.uid() !in used }.sortedBy { it.str("name").lowercase() }
}

// ---------------------------------------------------------------- round transitions

private fun newRound(p: Party) {
    val rd = Round(p.rounds.size + 1, p.people.map { it.id }.toMutableList())
    p.rounds += rd
    // The Bitch Switch comes into play every third round when nobody holds it.
    if (rd.number % 3 == 0 && p.coupons.values.none { "bitch_switch" in it }) {
        p.holding(p.people[(rd.number + p.id) % p.people.size].id) += "bitch_switch"
        rd.notes += "The Bitch Switch is in play this round."
    }
}

/** Base coupons go round-robin over the participants in join order. */
private fun assignBaseCoupons(p: Party) {
    listOf("shotgun_not_me", "deny", "double_up").forEachIndexed { i, c -> p.holding(p.people[i % p.people.size].id) += c }
    p.baseCouponsAssigned = true
}

private fun closeOrdering(p: Party) {
    val rd = p.round
    val el = rd.eligible()
    when {
        el.isEmpty() -> { rd.notes += "Everyone sat this round out."; finishRound(p) }
        el.size == 1 -> { rd.drinksBitch = el[0]; rd.notes += "Only ${p.name(el[0])} is drinking, so no vote is needed."; startCoupons(p) }
        p.chaosMode && rd.number % 3 == 0 -> {
            rd.drinksBitch = el[(rd.number + p.id) % el.size]
            rd.notes += "Chaos mode: ${p.name(rd.drinksBitch)} was picked without a vote."
            startCoupons(p)
        }
        else -> rd.status = "voting"
    }
}

private fun startCoupons(p: Party) {
    val rd = p.round
    rd.couponStageBitch = rd.drinksBitch
    if (rd.members.none { p.holding(it).isNotEmpty() }) finishRound(p) else rd.status = "coupon"
}

private fun finishRound(p: Party) {
    val rd = p.round
    rd.status = "ready"
    rd.drinksBitch?.let { rd.notes += "${p.name(it)} is the Drinks Bitch this round." }
}

/** Last call: once the deadline has passed, undecided players are locked out of the round. */
private fun tick(p: Party) {
    val rd = p.round
    val deadline = rd.deadline ?: return
    if (p.closedAt != null || rd.status != "ordering" || now() < deadline) return
    rd.members.filter { it !in rd.orders }.forEach {
        rd.orders[it] = Order(null, null, optOut = true, locked = true)
        rd.notes += "Last call: ${p.name(it)} was locked out of this round."
    }
    closeOrdering(p)
}

// ---------------------------------------------------------------- actions

private fun order(p: Party, me: Participant, body: JSONObject, isHost: Boolean) {
    val rd = p.round
    if (rd.status != "ordering") fail(400, "Ordering is closed for this round.")
    if (me.id !in rd.members) fail(400, "You join the game from the next round.")
    if (rd.orders[me.id]?.locked == true) fail(400, "Last call has passed; you are out this round.")
    rd.orders[me.id] = if (body.optBoolean("optOut")) {
        if (p.forced) fail(400, "Forced participation is on: everyone orders a drink.")
        Order(null, null, optOut = true)
    } else {
        val recipe = available(p).firstOrNull { it.uid() == body.optInt("recipeId", -1) } ?: fail(400, "Pick a drink from the list.")
        Order(recipe.uid(), recipe.str("name"), optOut = false)
    }
    if (isHost && rd.number == 1 && !p.baseCouponsAssigned) assignBaseCoupons(p)
    if (p.lastCall && rd.deadline == null && rd.orders.size * 10 >= rd.members.size * 7) rd.deadline = now() + LAST_CALL_MS
    if (rd.members.all { it in rd.orders }) closeOrdering(p)
}

private fun vote(p: Party, me: Participant, target: Int) {
    val rd = p.round
    if (rd.status != "voting") fail(400, "Voting is not open.")
    if (me.id !in rd.members) fail(400, "You join the game from the next round.")
    if (me.id in rd.votes) fail(400, "You have already voted.")
    if (target !in rd.eligible()) fail(400, "Vote for someone who is drinking this round.")
    rd.votes[me.id] = target
    if (rd.members.any { it !in rd.votes }) return
    val (winner, count) = rd.votes.values.groupingBy { it }.eachCount().entries
        .sortedWith(compareBy({ -it.value }, { it.key })).first().let { it.key to it.value }
    rd.drinksBitch = winner
    rd.notes += "${p.name(winner)} was voted Drinks Bitch with $count vote${if (count == 1) "" else "s"}."
    startCoupons(p)
}

private fun playCoupon(p: Party, me: Participant, type: String, target: Int?) {
    val rd = p.round
    if (rd.status != "coupon") fail(400, "Coupons can't be played right now.")
    if (me.id !in rd.members || me.id in rd.couponDone) fail(400, "You have already had your coupon turn this round.")
    if (type !in p.holding(me.id)) fail(400, "You don't hold that coupon.")
    val label = COUPON_LABELS[type] ?: fail(400, "Unknown coupon.")
    val t = target ?: fail(400, "Pick a target for the coupon.")
    val el = rd.eligible()
    val them = p.name(t)
    when (type) {
        "shotgun_not_me" -> {
            if (me.id != rd.couponStageBitch) fail(400, "Only the Drinks Bitch can play Shotgun Not Me.")
            if (t == me.id || t !in el) fail(400, "Pick another player who is drinking this round.")
            if (!rd.switched) { rd.drinksBitch = t; rd.notes += "${me.name} shotgunned the Drinks Bitch role over to $them." }
            else rd.notes += "${me.name}'s Shotgun was overruled by The Bitch Switch."
        }
        "bitch_switch" -> {
            if (t !in el) fail(400, "Pick a player who is drinking this round.")
            rd.drinksBitch = t; rd.switched = true
            rd.notes += "The Bitch Switch made $them the Drinks Bitch."
        }
        "deny" -> {
            if (t == me.id || t !in el) fail(400, "Pick another player who is drinking this round.")
            rd.orders[t]?.denied = true
            rd.notes += "$them's order was denied."
        }
        "double_up" -> {
            if (t == me.id || p.people.none { it.id == t }) fail(400, "Pick another participant.")
            val boosted = listOf(me.id, t).filter { pid -> rd.orders[pid]?.takeIf { !it.optOut }?.also { it.quantity = 2 } != null }
            rd.notes += if (boosted.isEmpty()) "${me.name}'s Double Up had no effect: nobody involved is drinking."
            else "${boosted.joinToString(" and ") { p.name(it) }} get${if (boosted.size == 1) "s" else ""} a Double Up."
        }
    }
    // The coupon is used up; regular coupons pass to the next participant in join order.
    p.holding(me.id).remove(type)
    if (type != "bitch_switch") p.holding(p.people[(p.people.indexOf(me) + 1) % p.people.size].id) += type
    rd.plays += Play(type, me.id, t)
    rd.recap += "${me.name} played $label on $them"
    couponResponded(p, me)
}

private fun couponResponded(p: Party, me: Participant) {
    val rd = p.round
    rd.couponDone += me.id
    if (rd.members.all { it in rd.couponDone }) finishRound(p)
}

// ---------------------------------------------------------------- JSON views

private fun recipeCard(id: Int?, units: String) = table("recipes").firstOrNull { it.uid() == id }?.let {
    obj("name" to it.str("name"), "category" to it.str("category"), "method" to it.str("method"),
        "ingredients" to ings(it).map { i -> obj("ingredient" to i.ingredient, "quantity" to inUnits(i.quantity, units)) })
}

private fun stateJson(p: Party, me: Participant, u: JSONObject): JSONObject {
    val rd = p.round
    val ready = rd.status == "ready"
    val order = rd.orders[me.id]
    val finals = if (ready) rd.finals() else emptyList()
    return obj(
        "partyId" to p.id, "partyCode" to p.code, "partyStatus" to if (p.closedAt == null) "open" else "closed",
        "isHost" to (p.hostUserId == u.uid()), "viewerParticipantId" to me.id, "serverNow" to iso(now()),
        "houseRules" to rulesJson(p), "baseCouponsAssigned" to p.baseCouponsAssigned,
        "participants" to p.people.map { obj("participantId" to it.id, "displayName" to it.name) },
        "round" to obj(
            "number" to rd.number, "status" to rd.status, "drinksBitchParticipantId" to rd.drinksBitch,
            "couponStageDrinksBitchParticipantId" to rd.couponStageBitch, "viewerIsDrinksBitch" to (rd.drinksBitch == me.id),
            "selectedCount" to rd.orders.size, "participantCount" to rd.members.size, "lastCallDeadlineAt" to rd.deadline?.let(::iso),
        ),
        "availableRecipes" to available(p).map { obj("id" to it.uid(), "name" to it.str("name"), "category" to it.str("category")) },
        "viewerOrder" to order?.let { obj("recipeId" to it.recipeId, "recipeName" to it.recipeName, "isOptOut" to it.optOut) },
        "votesCount" to rd.votes.size, "viewerVoteTargetId" to rd.votes[me.id],
        "voterTargets" to if (rd.status == "ordering") emptyList() else rd.eligible(),
        "couponResponsesCount" to rd.couponDone.size,
        "viewerCouponDone" to (me.id in rd.couponDone || me.id !in rd.members),
        "myCoupons" to p.holding(me.id).toList(),
        "couponRecap" to if (ready) rd.recap else emptyList<String>(),
        "notifications" to if (ready) rd.notes else emptyList<String>(),
        "reactions" to rd.reactions.map { (pid, reaction) -> obj("participantId" to pid, "participantName" to p.name(pid), "reaction" to reaction) },
        "finalOrders" to finals.map { (pid, o) -> obj("participantName" to p.name(pid), "recipeName" to o.recipeName, "quantity" to o.quantity) },
        "prepareOrders" to if (rd.drinksBitch != me.id) emptyList() else finals.map { (pid, o) ->
            obj("participantName" to p.name(pid), "recipeName" to o.recipeName, "quantity" to o.quantity,
                "recipe" to recipeCard(o.recipeId, unitsOf(u)))
        },
    )
}

private class Tally {
    val counts = LinkedHashMap<String, Int>()
    fun add(key: String, n: Int = 1) { counts[key] = (counts[key] ?: 0) + n }
    fun top() = counts.entries.sortedWith(compareBy({ -it.value }, { it.key })).firstOrNull()
    fun named() = top()?.let { best ->
        obj("displayName" to best.key, "count" to best.value, "tied" to (counts.values.count { it == best.value } > 1))
    }
}

/** Counters and highlights over the given parties (a recap is the summary of one party). */
private fun summary(ps: List<Party>): JSONObject {
    val drinks = Tally(); val bitches = Tally(); val denied = Tally(); val boosted = Tally()
    var rounds = 0; var drinksOrdered = 0; var coupons = 0; var switches = 0
    for (p in ps) for (rd in p.rounds) {
        rounds++
        coupons += rd.plays.size
        switches += rd.plays.count { it.type == "bitch_switch" }
        rd.plays.filter { it.type == "deny" }.forEach { denied.add(p.name(it.target)) }
        if (rd.status != "ready") continue
        rd.drinksBitch?.let { bitches.add(p.name(it)) }
        rd.finals().forEach { (pid, o) ->
            drinks.add(o.recipeName.orEmpty(), o.quantity)
            drinksOrdered += o.quantity
            if (o.quantity > 1) boosted.add(p.name(pid))
        }
    }
    return obj(
        "totalParties" to ps.size, "closedParties" to ps.count { it.closedAt != null }, "totalRounds" to rounds,
        "totalParticipantJoins" to ps.sumOf { it.people.size }, "uniqueParticipants" to ps.flatMap { p -> p.people.map { it.userId } }.toSet().size,
        "totalDrinksOrdered" to drinksOrdered, "totalCouponsPlayed" to coupons, "totalBitchSwitchPlayed" to switches,
        "mostOrderedCocktail" to drinks.top()?.let { obj("name" to it.key, "servings" to it.value) },
        "mostFrequentDrinksBitch" to bitches.named(), "biggestDenyVictim" to denied.named(), "biggestDoubleUpBeneficiary" to boosted.named(),
    )
}

// ---------------------------------------------------------------- routes

private class Ctx(val party: Party, val me: Participant, val user: JSONObject) {
    val isHost get() = party.hostUserId == user.uid()
}

private fun ctx(r: Req, open: Boolean = true, hostOnly: Boolean = false): Ctx {
    val u = r.user()
    val p = StubServer.parties.firstOrNull { it.id == r.id } ?: fail(404, "Party not found.")
    val me = p.of(u.uid()) ?: fail(403, "You are not in this party.")
    tick(p)
    if (open && p.closedAt != null) fail(400, "This party has closed.")
    if (hostOnly && p.hostUserId != u.uid()) fail(403, "Only the host can do that.")
    return Ctx(p, me, u)
}

private fun action(path: String, hostOnly: Boolean = false, block: (Ctx, Req) -> String) =
    route("POST", "/api/mobile/party/{id}/$path") { r -> ctx(r, hostOnly = hostOnly).let { c -> success(block(c, r)) } }

internal fun partyRoutes() {
    route("GET", "/api/mobile/party") { r ->
        val u = r.user()
        val mine = StubServer.parties.filter { it.of(u.uid()) != null }
        val open = mine.firstOrNull { it.closedAt == null }
        ok(obj(
            "openParty" to open?.let { obj("partyId" to it.id, "code" to it.code, "isHost" to (it.hostUserId == u.uid())) },
            "canHost" to canHost(u), "hasPremium" to isPremium(u), "hostPassCredits" to u.optInt("hostPassCredits"),
            "recentParties" to mine.filter { it.closedAt != null }.sortedByDescending { it.closedAt }.take(20).map {
                obj("partyId" to it.id, "code" to it.code, "closedAt" to it.closedAt?.let(::iso), "isHost" to (it.hostUserId == u.uid()))
            },
        ))
    }

    route("POST", "/api/mobile/party/host") { r ->
        val u = r.user()
        openPartyOf(u.uid())?.let { p ->
            if (p.hostUserId == u.uid()) return@route ok(obj("partyId" to p.id, "code" to p.code, "success" to "You are already hosting this party."))
            fail(409, "You are already in an open party (${p.code}).")
        }
        if (!canHost(u)) fail(403, "A Host Pass or Premium subscription is required.")
        if (!isPremium(u)) u.put("hostPassCredits", u.optInt("hostPassCredits") - 1)
        val id = (StubServer.parties.maxOfOrNull { it.id } ?: 0) + 1
        val p = Party(id, partyCode(id), u.uid())
        setRules(p, r.json.optJSONObject("houseRules") ?: JSONObject())
        StubServer.parties += p
        p.people += Participant(StubServer.nextParticipantId++, u.uid(), displayName(u))
        newRound(p)
        ok(obj("partyId" to p.id, "code" to p.code, "success" to "Party created."))
    }

    route("POST", "/api/mobile/party/join") { r ->
        val u = r.user()
        val code = r.field("code").trim().uppercase()
        val p = StubServer.parties.firstOrNull { it.code == code } ?: fail(404, "Party not found. Check the code.")
        if (p.closedAt != null) fail(400, "This party has closed.")
        openPartyOf(u.uid())?.let { if (it !== p) fail(409, "You are already in an open party (${it.code}).") }
        if (p.of(u.uid()) == null) join(p, u)
        ok(obj("partyId" to p.id, "code" to p.code, "success" to "Joined party ${p.code}."))
    }

    route("GET", "/api/mobile/party/stats") { r ->
        val u = r.user()
        ok(summary(StubServer.parties.filter { it.of(u.uid()) != null }))
    }

    route("GET", "/api/mobile/party/{id}") { r -> ctx(r, open = false).let { ok(stateJson(it.party, it.me, it.user)) } }

    route("GET", "/api/mobile/party/{id}/recap") { r ->
        val p = ctx(r, open = false).party
        ok(summary(listOf(p)).put("partyId", p.id).put("partyCode", p.code))
    }

    action("close", hostOnly = true) { c, _ -> c.party.closedAt = now(); "Party closed." }
    action("rules", hostOnly = true) { c, r -> setRules(c.party, r.json); "House rules saved." }
    action("order") { c, r -> order(c.party, c.me, r.json, c.isHost); "Order saved." }
    action("vote") { c, r -> vote(c.party, c.me, r.json.optInt("targetParticipantId", -1)); "Vote saved." }
    action("coupon") { c, r ->
        val target = if (r.json.has("targetParticipantId")) r.json.optInt("targetParticipantId") else null
        playCoupon(c.party, c.me, r.json.str("couponType"), target); "Coupon played."
    }
    action("coupon/skip") { c, _ ->
        val rd = c.party.round
        if (rd.status != "coupon") fail(400, "Coupons can't be played right now.")
        if (c.me.id !in rd.members || c.me.id in rd.couponDone) fail(400, "You have already had your coupon turn this round.")
        couponResponded(c.party, c.me); "Coupon step skipped."
    }
    action("next-round", hostOnly = true) { c, _ ->
        if (c.party.round.status != "ready") fail(400, "Finish this round first.")
        newRound(c.party); "Round ${c.party.round.number} started."
    }
    action("reaction") { c, r ->
        val reaction = r.json.str("reaction").trim()
        if (reaction.isEmpty()) fail(400, "Pick a reaction.")
        if (c.party.round.status != "ready") fail(400, "Reactions open once the drinks are ready.")
        c.party.round.reactions[c.me.id] = reaction.take(40); "Reaction saved."
    }
}
