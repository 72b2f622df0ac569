/*
 * Covers the party lobby, a party room played through two rounds, and the party stats screen. The
 * app acts as one participant; Player acts as another by logging in over plain HttpURLConnection
 * to the URL in the cocktailparty.baseUrl property and keeping its own bearer token, so both sides
 * change the same party on StubServer. A round passes through ordering, voting, a coupon step and
 * a ready stage, and the app catches up on its own polls, so every step waits for text or for an
 * enabled button. Some steps call ApiClient with the app's own session instead of the UI, to reach
 * a later stage quickly.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 12-14: party lobby, party room (with a second participant driven over HTTP) and party stats. */
@RunWith(AndroidJUnit4::class)
class PartyTest : AppTest() {

    /** Another participant: its own session token, calls straight to the stand-in. */
    private inner class Player(email: String, password: String) {
        /**
         * Logs in when constructed; a failed login throws from http's check, so a wrong password
         * fails the test at the point where Player is created.
         */
        private val token = http("POST", "/api/mobile/login", JSONObject().put("email", email).put("password", password), null).getString("token")
        /**
         * body defaults to an empty JSON object, so actions post an empty object; passing null
         * sends no body, as the GET calls do.
         */
        fun call(method: String, path: String, body: JSONObject? = JSONObject()) = http(method, path, body, token)
        fun host() = call("POST", "/api/mobile/party/host", JSONObject().put("houseRules", JSONObject()))
        /**
         * The action is appended to the party path, e.g. act(5, "coupon/skip") posts to
         * /api/mobile/party/5/coupon/skip.
         */
        fun act(id: Int, path: String, body: JSONObject = JSONObject()) = call("POST", "/api/mobile/party/$id/$path", body)
        fun idOf(partyId: Int, name: String): Int {
            val people = call("GET", "/api/mobile/party/$partyId", null).getJSONArray("participants")
            // Looks the participant up by display name in the party state; first throws if no
            // participant has that name.
            return (0 until people.length()).map { people.getJSONObject(it) }.first { it.getString("displayName") == name }.getInt("participantId")
        }
    }

    private fun http(method: String, path: String, body: JSONObject?, token: String?): JSONObject {
        // The base URL is the one AppTest.startBackend stored in the system property before each
        // test.
        val c = URL(System.getProperty("cocktailparty.baseUrl") + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            // doOutput must be set before the output stream is opened; writing the body is what
            // sends it with the request.
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // A non-2xx status is read from errorStream, so the server's message can be put into the
        // failure below.
        val text = (if (c.responseCode in 200..299) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
        // check throws IllegalStateException naming the method, path, status and body for any
        // status outside 200 to 299.
        check(c.responseCode in 200..299) { "$method $path: ${c.responseCode} $text" }
        return JSONObject(text)
    }

    private fun scrollTap(node: SemanticsNodeInteraction) = node.performScrollTo().performClick()
    /** Waits for an enabled node: action buttons stay disabled until the state refresh after the last action ends. */
    private fun scrollTap(text: String) {
        // Waits for an enabled node with this text, then taps the first of them; disabled copies
        // are ignored.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        scrollTap(compose.onAllNodes(hasText(text) and isEnabled())[0])
    }
    /** A dropdown entry (clickable), not the same name shown as plain text elsewhere. */
    private fun pick(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Asserts at once without waiting, so callers first wait for other text that proves the screen
     * has loaded.
     */
    private fun absent(text: String) = compose.onAllNodesWithText(text).assertCountEquals(0)

    private fun openLobby() {
        launch()
        tap("AI Party")
    }

    @Test
    fun hostingNeedsHostPassOrPremium() {
        signIn("user@cocktailparty.test", "user123")
        openLobby()
        // The user account has neither a host pass nor premium, so the lobby explains this and
        // offers no Host party button.
        waitFor("A Host Pass or Premium subscription is required", substring = true)
        absent("Host party")
    }

    @Test
    fun hostWithForcedParticipation() {
        signIn("admin@cocktailparty.test", "admin123")
        openLobby()
        // Waiting for this label ensures the switches have rendered before one is picked by index.
        waitFor("Forced Participation")
        // Switches in order: Chaos Mode, No Repeat Cocktails, Forced Participation, Last Call Lock.
        scrollTap(compose.onAllNodes(isToggleable())[2])
        scrollTap("Host party")
        waitFor("Party created. Share the code", substring = true)
        waitFor("This round does not allow opting out", substring = true)
        absent("Opt out this round")
        // The party just hosted in the app is read back through ApiClient; openParty must be
        // non-null here.
        val open = runBlocking { api.partyOverview() }.openParty!!
        // Only forcedParticipation differs from the default rules, so the saved rules must equal
        // that one change.
        assertEquals(PartyHouseRules(forcedParticipation = true), runBlocking { api.partyState(open.partyId) }.houseRules)
    }

    @Test
    fun joinByCodeThenHostCloses() {
        val host = Player("admin@cocktailparty.test", "admin123")
        // The host's party exists on the server before the guest signs in and launches.
        val party = host.host()
        signIn("guest@cocktailparty.test", "guest123")
        openLobby()
        waitFor("Join party")
        // onNode demands exactly one editable node, the join code field.
        val field = compose.onNode(hasSetTextAction())
        // An unknown code is refused; the field is cleared before the real code is typed.
        field.performTextInput("nope12")
        scrollTap("Join party")
        waitFor("Party not found. Check the code.")
        field.performTextClearance()
        // The code is typed in lowercase and is still accepted.
        field.performTextInput(party.getString("code").lowercase())
        scrollTap("Join party")
        waitFor("Joined party.")
        waitFor("Code: ${party.getString("code")}")
        // The host closes: the guest's room sees it on its next poll.
        host.act(party.getInt("partyId"), "close")
        // The closed party reaches the guest's screen with its recap and a View recap button.
        waitFor("Party closed.")
        waitFor("Party recap - ${party.getString("code")}")
        waitFor("View recap")
    }

    @Test
    fun wholeRoundsAsHost() {
        signIn("admin@cocktailparty.test", "admin123")
        // Hosting through ApiClient before launch means the app opens straight into this party's
        // room.
        val open = runBlocking { api.partyHost(PartyHouseRules()) }
        val id = open.partyId
        val guest = Player("guest@cocktailparty.test", "guest123")
        guest.call("POST", "/api/mobile/party/join", JSONObject().put("code", open.code))
        openLobby()
        waitFor("Code: ${open.code}")
        // Round 1, ordering: opt out, then change to a drink.
        scrollTap("Opt out this round")
        waitFor("Your order: no drink this round.")
        scrollTap("Select a cocktail")
        pick("Daiquiri")
        scrollTap("Save drink choice")
        waitFor("Your order: Daiquiri")
        // The guest orders over HTTP so the round can leave the ordering stage.
        guest.act(id, "order", JSONObject().put("optOut", false).put("recipeId", 3))
        // Voting: both vote for the host.
        scrollTap("Select participant")
        pick("admin")
        scrollTap("Vote")
        waitFor("Your vote: admin")
        // Both votes target the host, which the ready stage reports as 2 votes.
        guest.act(id, "vote", JSONObject().put("targetParticipantId", guest.idOf(id, "admin")))
        // Coupons: the host (first to order) holds Shotgun Not Me and Double Up; play Double Up on the guest.
        waitFor("Your hidden coupons: Shotgun Not Me, Double Up")
        // Index 1 picks the second node with this text, the dropdown used for the coupon target.
        scrollTap(compose.onAllNodesWithText("Select participant")[1])
        pick("guest")
        scrollTap("Play Double Up")
        waitFor("You already completed coupon step for this round.")
        // The guest's skip completes the coupon step for everyone, so the round becomes ready.
        guest.act(id, "coupon/skip")
        // Ready: the host is the Drinks Bitch and sees the prepare list.
        waitFor("Round ready")
        waitFor("Drinks Bitch selected")
        // Double Up played on the guest is what turns the guest's order into the ×2 lines checked
        // here and below.
        waitFor("Daiquiri × 2 — guest")
        waitFor("• admin played Double Up on guest")
        waitFor("admin was voted Drinks Bitch with 2 votes.")
        waitFor("guest: Daiquiri x2")
        scrollTap(compose.onAllNodesWithText("Recipe")[0])
        waitFor("Ingredients")
        scrollTap("Heroic")
        waitFor("You reacted Heroic.")
        guest.act(id, "reaction", JSONObject().put("reaction", "tragic"))
        // The guest's reaction, sent over HTTP, appears in the room's feed.
        waitFor("• guest Tragic.")
        // The host changes the rules and starts round 2: opting out is gone.
        scrollTap(compose.onAllNodes(isToggleable())[2])
        // The switch toggled just above is Forced Participation; saving it mid-party makes the
        // next round refuse opting out.
        scrollTap("Save rules")
        waitFor("House rules updated.")
        scrollTap("Start next round")
        waitFor("Round 2")
        waitFor("Forced Participation is active for this party. Everyone must choose a drink.")
        absent("Opt out this round")
        // Round 2 up to the coupon stage through the API, then the host skips in the app.
        runBlocking { api.partyOrder(id, 4, false) }
        guest.act(id, "order", JSONObject().put("optOut", false).put("recipeId", 4))
        runBlocking { api.partyVote(id, guest.idOf(id, "guest")) }
        guest.act(id, "vote", JSONObject().put("targetParticipantId", guest.idOf(id, "guest")))
        // The host completes the coupon step in the app, and the guest's skip then moves the round
        // to ready.
        scrollTap("Use/Skip coupon step")
        waitFor("Coupon step completed.")
        guest.act(id, "coupon/skip")
        waitFor("Orders are shown to the selected Drinks Bitch for preparation.")
        // Close: the recap shows and the party is listed as finished.
        scrollTap("Close party")
        // Close party now appears both on the room button and in the confirmation dialog; only the
        // dialog's copy is tapped.
        compose.onNode(hasText("Close party") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Party closed.")
        waitFor("Party recap - ${open.code}")
        tap("Dismiss")
        // After the recap is dismissed, View recap must reopen the same recap.
        scrollTap("View recap")
        waitFor("Party recap - ${open.code}")
    }

    @Test
    fun statsShowTotals() {
        val host = Player("admin@cocktailparty.test", "admin123")
        val guest = Player("guest@cocktailparty.test", "guest123")
        val party = host.host()
        val id = party.getInt("partyId")
        guest.call("POST", "/api/mobile/party/join", JSONObject().put("code", party.getString("code")))
        val guestId = guest.idOf(id, "guest")
        // Both participants order the same recipe and both vote for the guest, so the single
        // round's Drinks Bitch is the guest.
        listOf(host, guest).forEach { it.act(id, "order", JSONObject().put("optOut", false).put("recipeId", 6)) }
        listOf(host, guest).forEach { it.act(id, "vote", JSONObject().put("targetParticipantId", guestId)) }
        // The host plays the only coupon, Double Up on the guest, while the guest skips; closing
        // then makes this the one closed party.
        host.act(id, "coupon", JSONObject().put("couponType", "double_up").put("targetParticipantId", guestId))
        guest.act(id, "coupon/skip")
        host.act(id, "close")
        // All setup ran over HTTP, so the app signs in as the host only now and loads the finished
        // stats.
        signIn("admin@cocktailparty.test", "admin123")
        launch()
        tap("More")
        tap("Party stats")
        waitFor("Closed: 1")
        // Matches any node whose whole text is 4.
        waitFor("4")
        waitFor("Bitch Switch: 0")
        waitFor("Negroni (4 servings)")
        waitFor("guest (1 rounds)")
        waitFor("admin (1 boosts, tied)")
        // No coupon in this party denies anything, so that section shows its empty message.
        waitFor("No deny effects recorded yet.")
    }
}
