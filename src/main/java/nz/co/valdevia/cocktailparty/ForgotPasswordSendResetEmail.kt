/*
 * Requests a password-reset email for the entered address and reports the result through
 * caller-owned Compose state. On success it shows a fixed message pointing to the reset-link
 * entry, not any server text. On rejection or an Exception it shows the server error, the
 * exception message or a fallback.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

suspend fun forgotPasswordSendResetEmail(
    api: ApiClient,
    busy: MutableState<Boolean>,
    email: MutableState<String>,
    message: MutableState<String>,
    isError: MutableState<Boolean>
) {
    // Cleared only at the end, so the flag stays raised for the whole request.
    busy.value = true
    try {
        val result = api.postForm("/api/auth/forgot-password", mapOf("email" to email.value.trim()))
        if (result.ok) {
            reportForgotPassword(
                message,
                isError,
                "If that email exists, a reset link has been sent. Paste the link or token under \"I have a reset link\".",
                false
            )
        } else {
            reportForgotPassword(message, isError, result.error ?: "Unable to send reset email.", true)
        }
    } catch (e: Exception) {
        reportForgotPassword(message, isError, e.message ?: "Unable to send reset email.", true)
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
