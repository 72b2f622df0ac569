/*
 * Runs one update check at a time and exposes the outcome as Compose state, so UI that reads these
 * fields recomposes when a check finishes. Background checks only set available when a newer
 * versionCode is found. User-initiated checks first clear the previous upToDate and checkError,
 * then set either upToDate or an error message.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * App-wide cache of the result of the most recent app update check.
 */
object AppUpdates {
    var available by mutableStateOf<AppRelease?>(null)
    var upToDate by mutableStateOf<AppRelease?>(null)
    var checkError by mutableStateOf<String?>(null)
    var checking by mutableStateOf(false)
        private set

    suspend fun check(api: ApiClient, userInitiated: Boolean) {
        // A second call made while a check is running returns immediately without doing anything.
        if (checking) return
        checking = true
        if (userInitiated) {
            upToDate = null
            checkError = null
        }
        try {
            val release = api.latestAppRelease()
            if (release.versionCode > BuildConfig.VERSION_CODE) {
                available = release
            } else if (userInitiated) {
                upToDate = release
            }
        } catch (error: Exception) {
            if (userInitiated) checkError = error.message ?: "Unable to check for app updates."
        } finally {
            checking = false
        }
    }
}
