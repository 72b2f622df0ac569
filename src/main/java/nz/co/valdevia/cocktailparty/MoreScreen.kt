/*
 * Routes the More tab between a menu and its sub-screens. A page key that matches a branch shows
 * that sub-screen, which gets a back callback that clears the key. Any other key, including null,
 * shows a scrollable menu. The menu holds the user entries, the admin entry for admins, an
 * update-check row, a sign-out row and the footer. The caller holds the page key, and this code
 * changes it only through onPageChange.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Each key here must match a branch in MoreScreen's when. A key with no branch falls to else and
 * reopens the menu. List order is display order.
 */
private val userEntries = listOf(
    MoreEntry("dashboard", "Dashboard", "Your account at a glance"),
    MoreEntry("shopping", "Shopping list", "Ingredients to buy for your favourites"),
    MoreEntry("custom", "My custom recipes", "Create and manage your own recipes"),
    MoreEntry("stats", "Party stats", "All-time party statistics"),
    MoreEntry("billing", "Billing & plans", "Host passes and Premium"),
    MoreEntry("profile", "Profile", "Details, units and password"),
    MoreEntry("feedback", "Feedback", "Send feedback to the admin"),
    MoreEntry("about", "About", "About Cocktail Party"),
)

private val adminEntry = MoreEntry("admin", "Admin", "Manage users, recipes, ingredients and data")

@Composable
fun MoreScreen(
    api: ApiClient,
    onOpenRecipe: (Int) -> Unit,
    onLogout: () -> Unit,
    page: String?,
    onPageChange: (String?) -> Unit,
) {
    // Setting the page to null makes the next composition take the else branch, which shows the
    // menu.
    val back = { onPageChange(null) }
    // Update checks run in this scope, which is cancelled when MoreScreen leaves composition.
    val scope = rememberCoroutineScope()
    when (page) {
        "custom" -> CustomRecipesScreen(api, onOpenRecipe, back)
        "dashboard" -> DashboardScreen(api, back)
        "shopping" -> ShoppingListScreen(api, back)
        "stats" -> PartyStatsScreen(api, back)
        "billing" -> BillingScreen(api, back)
        "profile" -> ProfileScreen(api, back)
        "feedback" -> FeedbackScreen(api, back)
        "about" -> AboutScreen(api, back)
        "admin" -> AdminHomeScreen(api, back)
        else -> Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The admin entry is listed only when isAdmin is true, and always last.
            val entries = if (api.isAdmin) userEntries + adminEntry else userEntries
            entries.forEach { entry ->
                ListItem(
                    headlineContent = { Text(entry.title) },
                    supportingContent = { Text(entry.subtitle) },
                    modifier = Modifier.fillMaxWidth().clickable { onPageChange(entry.key) },
                )
                HorizontalDivider()
            }
            // AppUpdates.checking sets the row's text and also disables clicks while a check runs,
            // so taps during a check start no second check.
            ListItem(
                headlineContent = { Text("App release") },
                supportingContent = {
                    Text(
                        if (AppUpdates.checking) "Checking for updates…" else "Check for updates",
                    )
                },
                modifier = Modifier.fillMaxWidth().clickable(
                    enabled = !AppUpdates.checking,
                ) { scope.launch { AppUpdates.check(api, true) } },
            )
            HorizontalDivider()
            // The subtitle shows only when api.email is non-null; otherwise the row shows just its
            // headline.
            ListItem(
                headlineContent = { Text("Sign out") },
                supportingContent = { api.email?.let { Text(it) } },
                modifier = Modifier.fillMaxWidth().clickable { onLogout() }.padding(bottom = 8.dp),
            )
            ValdeviaFooter()
        }
    }
}
