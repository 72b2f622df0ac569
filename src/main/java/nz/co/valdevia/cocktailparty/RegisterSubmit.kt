/*
 * Registers a new account with the entered email, password and confirmation, and reports the
 * result through caller-owned Compose state. isError, done and message are all set from the same
 * response, and the busy flag brackets the request.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

suspend fun registerSubmit(
    api: ApiClient,
    busy: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    confirm: MutableState<String>,
    isError: MutableState<Boolean>,
    done: MutableState<Boolean>,
    message: MutableState<String>
) {
    busy.value = true
    try {
        val result = api.postForm(
            "/api/auth/register",
            mapOf(
                "email" to email.value.trim(),
                "password" to password.value,
                "confirmPassword" to confirm.value
            )
        )
        isError.value = !result.ok
        done.value = result.ok
        message.value =
            if (result.ok) result.success ?: "Account created. Check your email to verify, then log in."
            else result.error ?: "Unable to register."
    } catch (e: Exception) {
        // done is not touched here, so an earlier true value survives a later exception.
        isError.value = true
        message.value = e.message ?: "Unable to register."
    }
    busy.value = false
}
