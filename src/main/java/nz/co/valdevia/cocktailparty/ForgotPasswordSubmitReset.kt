/*
 * Submits a new password together with a reset token and reports the outcome through caller-owned
 * Compose state. The token is passed through extractResetToken, so the user may paste either a
 * full reset link or the bare token. resetDone mirrors whether the server accepted the reset, and
 * the busy flag brackets the request.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState
import java.net.URLDecoder

suspend fun forgotPasswordSubmitReset(
    api: ApiClient,
    busy: MutableState<Boolean>,
    tokenInput: MutableState<String>,
    password: MutableState<String>,
    confirm: MutableState<String>,
    resetDone: MutableState<Boolean>,
    message: MutableState<String>,
    isError: MutableState<Boolean>
) {
    busy.value = true
    try {
        val result = api.postForm(
            "/api/auth/reset-password",
            mapOf(
                "token" to extractResetToken(tokenInput.value),
                "password" to password.value,
                "confirmPassword" to confirm.value
            )
        )
        // Set only when a response arrives; if postForm throws, resetDone keeps its previous
        // value.
        resetDone.value = result.ok
        if (result.ok) {
            reportForgotPassword(message, isError, result.success ?: "Password updated. You can now log in.", false)
        } else {
            reportForgotPassword(message, isError, result.error ?: "Unable to reset password.", true)
        }
    } catch (e: Exception) {
        reportForgotPassword(message, isError, e.message ?: "Unable to reset password.", true)
    }
    busy.value = false
}

// Shows a status message on the forgot-password screen and marks whether it is an error.
private fun reportForgotPassword(
    message: MutableState<String>,
    isError: MutableState<Boolean>,
    text: String,
    error: Boolean
) {
    message.value = text
    isError.value = error
}

// Takes the token out of a pasted reset link's `token` query parameter, or returns the bare token.
fun extractResetToken(input: String): String {
    val text = input.trim()
    // For "reset?token=a%2Bb&x=1#top", the query is "token=a%2Bb&x=1", the matching pair gives
    // "a%2Bb", and decoding yields "a+b". Input with no '?' yields no matching pair and is
    // returned trimmed.
    val param = text.substringAfter('?', "").substringBefore('#').split('&')
        .firstOrNull { it.startsWith("token=") } ?: return text
    return URLDecoder.decode(param.removePrefix("token="), "UTF-8")
}
