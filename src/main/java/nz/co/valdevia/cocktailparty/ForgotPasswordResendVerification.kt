/*
 * Asks the server to resend a verification email for the entered address and reports the outcome
 * through state holders the caller supplies. The busy flag is set before the request and cleared
 * after it returns or throws an Exception. Every outcome goes through reportForgotPassword, so the
 * message and the error flag change together.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

suspend fun forgotPasswordResendVerification(
    api: ApiClient,
    busy: MutableState<Boolean>,
    email: MutableState<String>,
    message: MutableState<String>,
    isError: MutableState<Boolean>
) {
    busy.value = true
    try {
        val result = api.postForm(
            "/api/auth/resend-verification",
            mapOf("email" to email.value.trim())
        )
        if (result.ok) {
            reportForgotPassword(
                message,
                isError,
                result.success ?: "If that account needs verification, a new email has been sent.",
                false
            )
        } else {
            reportForgotPassword(message, isError, result.error ?: "Unable to resend verification email.", true)
        }
    } catch (e: Exception) {
        // An exception with no message gets the same fallback text as a server rejection that
        // carries no error text.
        reportForgotPassword(message, isError, e.message ?: "Unable to resend verification email.", true)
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
