// Accounts: login, registration, email verification and password reset (mail is only logged), profile,
// dashboard, billing (never paid), feedback, and the app-update downloads.
package stubs.server

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private val PROFILE_FIELDS = listOf("fullName", "dateOfBirth", "suburb", "city", "country")

/** Checks a new password pair and returns it, or fails with the first problem. */
private fun checkPassword(password: String, confirm: String): String {
    if (password.length < 6) fail(400, "Password must be at least 6 characters.")
    if (password != confirm) fail(400, "Passwords do not match.")
    return password
}

private fun mailVerification(u: org.json.JSONObject) {
    val token = StubServer.newToken()
    StubServer.oneTime[token] = "verify" to u.uid()
    StubServer.sendMail(u.str("email"), "Verify your email", "${StubServer.baseUrl}/api/auth/verify-email?token=$token")
}

private fun dropSessions(userId: Int) = StubServer.sessions.values.removeIf { it == userId }

/** The open party the user takes part in, if any. */
internal fun openPartyOf(userId: Int): Party? = StubServer.parties.firstOrNull { it.closedAt == null && it.of(userId) != null }

internal fun accountRoutes() {
    route("POST", "/api/mobile/login") { r ->
        val u = userByEmail(r.field("email"))
        if (u == null || u.str("password") != r.field("password")) fail(401, "Invalid email or password.")
        if (u.optBoolean("disabled")) fail(403, "This account is disabled.")
        if (!u.optBoolean("emailVerified")) fail(403, "Please verify your email before logging in.")
        val token = StubServer.newToken()
        StubServer.sessions[token] = u.uid()
        ok(obj("token" to token, "email" to u.str("email"), "role" to u.str("role")))
    }

    route("POST", "/api/auth/register") { r ->
        val email = r.field("email").trim()
        if (email.isEmpty()) fail(400, "Please enter your email address.")
        if (!EMAIL.matches(email)) fail(400, "Please enter a valid email address.")
        val password = checkPassword(r.field("password"), r.field("confirmPassword"))
        if (userByEmail(email) != null) fail(400, "An account with that email already exists.")
        val u = obj(
            "id" to nextId("users"), "email" to email.lowercase(), "password" to password, "role" to "user",
            "emailVerified" to false, "disabled" to false, "hostPassCredits" to 0, "measurementUnit" to "metric",
            "createdAt" to iso(now()),
        )
        table("users") += u
        mailVerification(u)
        success("Account created. Check your email to verify, then log in.")
    }

    route("GET", "/api/auth/verify-email") { r ->
        val (purpose, uid) = StubServer.oneTime[r.query["token"].orEmpty()] ?: ("" to 0)
        val u = userById(uid)
        if (purpose != "verify" || u == null) return@route html(400, "This verification link is invalid or has expired.")
        StubServer.oneTime.remove(r.query["token"])
        u.put("emailVerified", true)
        html(200, "Email verified. You can now log in to Cocktail Party.")
    }

    route("POST", "/api/auth/resend-verification") { r ->
        val u = userByEmail(r.field("email"))
        if (u != null && !u.optBoolean("emailVerified")) mailVerification(u)
        success("If that account needs verification, a new email has been sent.")
    }

    route("POST", "/api/auth/forgot-password") { r ->
        if (r.field("email").isBlank()) fail(400, "Please enter your email address.")
        userByEmail(r.field("email"))?.let { u ->
            val token = StubServer.newToken()
            StubServer.oneTime[token] = "reset" to u.uid()
            StubServer.sendMail(u.str("email"), "Reset your password", "${StubServer.baseUrl}/reset-password?token=$token")
        }
        success("If that account exists, a password reset email has been sent.")
    }

    route("GET", "/reset-password") { _ -> html(200, "Open the Cocktail Party app and paste this link to choose a new password.") }

    route("POST", "/api/auth/reset-password") { r ->
        val token = r.field("token").trim()
        val (purpose, uid) = StubServer.oneTime[token] ?: ("" to 0)
        val u = userById(uid)
        if (purpose != "reset" || u == null) fail(400, "This reset link is invalid or has expired.")
        u.put("password", checkPassword(r.field("password"), r.field("confirmPassword")))
        StubServer.oneTime.remove(token)
        dropSessions(uid)
        success("Password updated. You can now log in.")
    }

    route("GET", "/api/mobile/profile") { r ->
        val u = r.user()
        val o = obj("email" to u.str("email"), "role" to u.str("role"), "hasPremium" to isPremium(u),
            "measurementUnit" to u.str("measurementUnit").ifEmpty { "metric" })
        PROFILE_FIELDS.forEach { o.put(it, u.str(it)) }
        ok(o)
    }

    route("POST", "/api/profile") { r ->
        val u = r.user()
        val unit = r.form["measurementUnit"]
        if (unit != null && unit !in listOf("metric", "imperial")) fail(400, "Choose metric or imperial units.")
        val current = r.form["currentPassword"].orEmpty()
        val newPassword = r.form["newPassword"].orEmpty()
        val confirm = r.form["confirmPassword"].orEmpty()
        val changePassword = current.isNotEmpty() || newPassword.isNotEmpty() || confirm.isNotEmpty()
        if (changePassword) {
            if (current != u.str("password")) fail(400, "Current password is incorrect.")
            checkPassword(newPassword, confirm)
        }
        PROFILE_FIELDS.forEach { k -> r.form[k]?.let { u.put(k, it.trim()) } }
        unit?.let { u.put("measurementUnit", it) }
        if (changePassword) u.put("password", newPassword)
        success(if (changePassword) "Profile and password updated." else "Profile updated.")
    }

    route("GET", "/api/mobile/dashboard") { r ->
        val u = r.user()
        val open = openPartyOf(u.uid())
        val done = PROFILE_FIELDS.count { u.str(it).isNotBlank() }
        ok(obj(
            "email" to u.str("email"), "roleLabel" to u.str("role").replaceFirstChar { it.uppercase() },
            "hasPremium" to isPremium(u), "canHostParty" to canHost(u), "hostPassCredits" to u.optInt("hostPassCredits"),
            "hostedPartyCode" to open?.takeIf { it.hostUserId == u.uid() }?.code,
            "joinedPartyCode" to open?.takeIf { it.hostUserId != u.uid() }?.code,
            "profileCompletedFields" to done, "profileTotalFields" to PROFILE_FIELDS.size,
            "profileCompletionPercent" to done * 100 / PROFILE_FIELDS.size,
        ))
    }

    // Billing: nothing is ever paid here; the flags reflect only what an admin set.
    route("GET", "/api/mobile/billing") { r ->
        val u = r.user()
        ok(obj(
            "hasPremium" to isPremium(u), "hasPermanentPremium" to isPremium(u), "hasPremiumSubscription" to false,
            "hostPassCredits" to u.optInt("hostPassCredits"), "hasStripeCustomer" to false,
            "subscriptionStatus" to "none", "subscriptionPeriodEnd" to "",
        ))
    }
    route("POST", "/api/billing/checkout") { r ->
        r.user()
        val product = r.form["product"].orEmpty()
        if (product !in listOf("host_pass", "premium_monthly", "premium_yearly")) fail(400, "Unknown product.")
        redirect("${StubServer.baseUrl}/billing/checkout?product=${enc(product)}")
    }
    route("POST", "/api/billing/portal") { r -> r.user(); redirect("${StubServer.baseUrl}/billing/portal") }
    route("GET", "/billing/(checkout|portal)") { r ->
        html(200, "Billing ${r.params[0]} page of the local stand-in. Nothing is charged and nothing changes.")
    }

    route("POST", "/api/feedback") { r ->
        val u = r.user()
        val message = r.field("message").trim()
        if (message.isEmpty()) fail(400, "Please enter a message.")
        table("feedback") += obj("id" to nextId("feedback"), "userEmail" to u.str("email"), "createdAt" to iso(now()),
            "message" to message, "isRead" to false)
        success("Thanks for your feedback.")
    }

    route("GET", "/downloads/android-version.json") { _ ->
        ok(obj("versionCode" to StubServer.releaseVersionCode, "versionName" to StubServer.releaseVersionName,
            "apkPath" to "/downloads/cocktailparty.apk"))
    }
    route("GET", "/downloads/cocktailparty.apk") { _ ->
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            // A real APK is a zip whose AndroidManifest.xml is compiled binary XML alongside code
            // and a signature. Here the entry holds plain text only, so the download carries the
            // package content type but cannot be installed.
            zip.write("stand-in APK, version ${StubServer.releaseVersionName} (${StubServer.releaseVersionCode})".toByteArray())
            zip.closeEntry()
        }
        Resp(200, "application/vnd.android.package-archive", out.toByteArray())
    }
}
