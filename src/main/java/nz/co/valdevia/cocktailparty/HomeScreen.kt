/*
 * Builds the signed-in home screen: a scaffold with a branded top bar holding a log-out button, a
 * four-item bottom navigation bar, and a content area that shows the view for the selected tab
 * index. Two pieces of state drive it: the tab index and the page opened from the More tab.
 * Together they decide whether the top bar and its window insets are dropped. Recipe opening and
 * logout are passed down to the child views.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Liquor
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun HomeScreen(api: ApiClient, onOpenRecipe: (Int) -> Unit, onLogout: () -> Unit) {
    // Kept with remember rather than rememberSaveable, so the tab survives recomposition but not
    // recreation, unlike morePage just below.
    var tab by remember { mutableIntStateOf(0) }
    var morePage by rememberSaveable { mutableStateOf<String?>(null) }
    // A page opened from the More tab brings its own top bar and insets
    val hideTopBar = tab == 3 && morePage != null
    Scaffold(
        topBar = { if (!hideTopBar) BrandTopBar { TextButton(onLogout) { Text("Log out") } } },
        bottomBar = {
            NavigationBar(containerColor = Color.White, tonalElevation = 8.dp) {
                NavigationBarItem(selected = tab == 0, onClick = { tab = 0 }, icon = { Icon(Icons.Filled.Search, null) }, label = { Text("Recipes") })
                NavigationBarItem(selected = tab == 1, onClick = { tab = 1 }, icon = { Icon(Icons.Filled.Liquor, null) }, label = { Text("Cabinet") })
                NavigationBarItem(selected = tab == 2, onClick = { tab = 2 }, icon = { Icon(Icons.Filled.GroupAdd, null) }, label = { Text("AI Party") })
                // Clearing morePage first means tapping More always lands on the More root, even
                // when the user is already inside a More page on tab 3.
                NavigationBarItem(selected = tab == 3, onClick = { morePage = null; tab = 3 }, icon = { Icon(Icons.Filled.Menu, null) }, label = { Text("More") })
            }
        },
        contentWindowInsets = if (hideTopBar) WindowInsets(0, 0, 0, 0) else ScaffoldDefaults.contentWindowInsets,
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Only indices 0 to 2 are matched explicitly; 3 and any other value fall through to
            // the More view.
            when (tab) {
                0 -> RecipesTab(api, onOpenRecipe)
                1 -> CabinetTab(api)
                // The callback sends the user back to the Recipes tab by resetting the index to 0.
                2 -> PartyScreen(api, { tab = 0 })
                else -> MoreScreen(api, onOpenRecipe, onLogout, morePage, { morePage = it })
            }
        }
    }
}

@Composable
private fun Loading() {
    // Fills the available space and centres the spinner both ways.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/**
 * Thin wrapper that hands both arguments straight to AccountRecipesTab.
 */
@Composable
private fun RecipesTab(api: ApiClient, onOpenRecipe: (Int) -> Unit) {
    AccountRecipesTab(api, onOpenRecipe)
}

/**
 * Thin wrapper that hands the client straight to AccountInventoryTab.
 */
@Composable
private fun CabinetTab(api: ApiClient) {
    AccountInventoryTab(api)
}
