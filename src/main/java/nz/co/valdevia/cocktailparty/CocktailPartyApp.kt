/*
 * Defines the app's Material colour, shape and type values and builds the top-level composable
 * tree. CocktailPartyApp starts one background update check, draws AppRoot underneath, and layers
 * up to three dialogs over it, each composed only while its AppUpdates field is non-null. The
 * upgrade dialog goes through the install permission check, then the download, then hands the file
 * to the system installer, keeping its progress and errors in local remembered state. AppRoot
 * switches between the signed-out screens and a navigation host for home and recipe detail, driven
 * by a remembered login flag that the login and logout callbacks flip.
 */
package nz.co.valdevia.cocktailparty

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import kotlinx.coroutines.launch

/**
 * Light colour scheme; any role not named here keeps lightColorScheme's default, and several roles
 * share a value, such as surfaceVariant and surfaceContainerHighest.
 */
internal val colors = lightColorScheme(
    primary = Color(0xFF0284C7),
    primaryContainer = Color(0xFFE0F2FE),
    onPrimaryContainer = Color(0xFF0C4A6E),
    secondary = Color(0xFFDB2777),
    secondaryContainer = Color(0xFFE0F2FE),
    tertiary = Color(0xFFFF5A1F),
    background = Color(0xFFF8FAFC),
    surface = Color(0xFFF8FAFC),
    surfaceVariant = Color(0xFFEAF4FB),
    outlineVariant = Color(0xFFBAE6FD),
    surfaceContainer = Color(0xFFFFFFFF),
    surfaceContainerHighest = Color(0xFFEAF4FB),
    surfaceContainerLow = Color(0xFFFFFFFF)
)

/**
 * Corner radii grow with each size step, from 8 dp for extraSmall to 32 dp for extraLarge.
 */
internal val modernShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(32.dp)
)

/**
 * Starts from the default Typography and changes only the weight of three styles; every other
 * style and every size stays at its default.
 */
internal val modernTypography = Typography().run {
    copy(
        titleLarge = titleLarge.copy(fontWeight = FontWeight.Bold),
        titleMedium = titleMedium.copy(fontWeight = FontWeight.SemiBold),
        labelLarge = labelLarge.copy(fontWeight = FontWeight.SemiBold)
    )
}

@Composable
internal fun CocktailPartyApp(api: ApiClient) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once per composition, so the update dialog below shows the release held in
    // AppUpdates.available when this function last composed.
    val update = AppUpdates.available
    // error, permissionNeeded and downloading belong only to the update dialog, and all three
    // reset if CocktailPartyApp leaves composition.
    var error by remember { mutableStateOf<String?>(null) }
    var permissionNeeded by remember { mutableStateOf(false) }
    var downloading by remember { mutableStateOf(false) }

    // Keyed on api, so the silent check runs once for a given client and runs again only if a
    // different ApiClient is passed in.
    LaunchedEffect(api) { AppUpdates.check(api, userInitiated = false) }

    Box {
        AppRoot(api)
        // Retry clears the error before it launches a user-initiated check, so this dialog closes
        // while the new check runs.
        AppUpdates.checkError?.let { message ->
            AlertDialog(
                onDismissRequest = { AppUpdates.checkError = null },
                confirmButton = {
                    TextButton(onClick = {
                        AppUpdates.checkError = null
                        scope.launch { AppUpdates.check(api, userInitiated = true) }
                    }) { Text("Retry") }
                },
                dismissButton = {
                    TextButton(onClick = { AppUpdates.checkError = null }) { Text("Close") }
                },
                title = { Text("Unable to check") },
                text = { Text(message) }
            )
        }
        // Holds the latest release after a check finds nothing newer, so both version names can be
        // shown side by side.
        AppUpdates.upToDate?.let { latest ->
            AlertDialog(
                onDismissRequest = { AppUpdates.upToDate = null },
                confirmButton = {
                    TextButton(onClick = { AppUpdates.upToDate = null }) { Text("OK") }
                },
                title = { Text("You're up to date") },
                text = {
                    Text("You have Cocktail Party ${BuildConfig.VERSION_NAME}. The latest version is ${latest.versionName}.")
                }
            )
        }

        // Tapping outside or pressing back is ignored while a download runs, so the dialog can't
        // be closed part way through.
        update?.let { release ->
            AlertDialog(
                onDismissRequest = { if (!downloading) AppUpdates.available = null },
                confirmButton = {
                    TextButton(
                        enabled = !downloading,
                        onClick = {
                            error = null
                            if (!context.packageManager.canRequestPackageInstalls()) {
                                // Without install permission, the first tap only opens the
                                // settings page for this package and sets the flag that adds a
                                // hint to the text below. Nothing downloads until a later tap
                                // finds the permission granted.
                                permissionNeeded = true
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:${context.packageName}")
                                    )
                                )
                            } else {
                                // Clearing permissionNeeded here removes the settings hint once
                                // permission is granted.
                                permissionNeeded = false
                                downloading = true
                                scope.launch {
                                    try {
                                        // Runs in the remembered scope, so the download is
                                        // cancelled if this composable leaves composition.
                                        val apk = api.downloadAppUpdate(release.apkPath)
                                        // The authority must match a FileProvider declared for
                                        // this package, or getUriForFile throws and the message
                                        // lands in the error text.
                                        val uri = FileProvider.getUriForFile(
                                            context,
                                            "${context.packageName}.fileprovider",
                                            apk
                                        )
                                        // The APK MIME type and the read grant let the installer
                                        // open the content URI.
                                        val install = Intent(Intent.ACTION_VIEW).apply {
                                            setDataAndType(uri, "application/vnd.android.package-archive")
                                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        }
                                        context.startActivity(install)
                                    } catch (e: Exception) {
                                        // The error text is appended to the dialog body, so a
                                        // failed download leaves the dialog open with the reason
                                        // shown.
                                        error = e.message ?: "Unable to download the app update."
                                    } finally {
                                        // In finally, so both buttons are enabled again after
                                        // success or failure.
                                        downloading = false
                                    }
                                }
                            }
                        }
                    ) {
                        Text(if (downloading) "Downloading…" else "Upgrade")
                    }
                },
                dismissButton = {
                    TextButton(
                        enabled = !downloading,
                        onClick = {
                            error = null
                            permissionNeeded = false
                            AppUpdates.available = null
                        }
                    ) { Text("Not now") }
                },
                title = { Text("Update available") },
                text = {
                    if (downloading) {
                        CircularProgressIndicator()
                    } else {
                        Text(
                            buildString {
                                append("Cocktail Party ${release.versionName} is available. ")
                                append("Your current version is ${BuildConfig.VERSION_NAME}.")
                                if (permissionNeeded) {
                                    append("\n\nAllow this app to install updates in system settings, then tap Upgrade again.")
                                }
                                // With both permissionNeeded and error set, the permission hint
                                // comes first and the error follows it.
                                error?.let { append("\n\n$it") }
                            }
                        )
                    }
                }
            )
        }
    }
}

/** Root: shows auth screens until the user logs in, then the signed-in routes. */
@Composable
fun AppRoot(client: ApiClient) {
    // Remembered, so the token is read only on first composition; after that only the login and
    // logout callbacks change this flag.
    var isLoggedIn by remember { mutableStateOf(client.token != null) }
    var authScreen by remember { mutableStateOf("login") }

    if (!isLoggedIn) {
        // "login", "register" and "forgot" are the values used; any other value falls through to
        // the login screen.
        when (authScreen) {
            "register" -> RegisterScreen(
                client = client,
                onOpenLogin = { authScreen = "login" }
            )
            "forgot" -> ForgotPasswordScreen(
                client = client,
                onOpenLogin = { authScreen = "login" }
            )
            else -> LoginScreen(
                client = client,
                onOpenRegister = { authScreen = "register" },
                onOpenForgotPassword = { authScreen = "forgot" },
                onLoggedIn = { isLoggedIn = true }
            )
        }
        // Returning early means the nav controller below is only created after login, and it is
        // forgotten on logout, so the next login starts again at home.
        return
    }

    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = "home") {
        composable("home") {
            // Logout leaves authScreen as "login", since only the login screen reports a login, so
            // the user returns to the login form.
            HomeScreen(
                api = client,
                onOpenRecipe = { id -> nav.navigate("recipe/$id") },
                onLogout = {
                    client.logout()
                    isLoggedIn = false
                }
            )
        }
        // Turns "recipe/12" into id 12; a missing or non-numeric id, such as "recipe/abc", renders
        // an empty destination.
        composable("recipe/{id}") { backStackEntry ->
            val id = backStackEntry.arguments?.getString("id")?.toIntOrNull() ?: return@composable
            RecipeDetailScreen(
                api = client,
                id = id,
                onBack = { nav.popBackStack() }
            )
        }
    }
}
