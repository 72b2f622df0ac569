/*
 * Supplies the admin back arrow, whose click handler reads and writes the page and query states it
 * shares with the caller, so each press steps back one level.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Closes the open admin page (and clears the search) before leaving the admin screen.
internal fun onBackClick(onBack: () -> Unit, page: MutableState<String?>,
    query: MutableState<String>) {
  // A null page means no admin page is open, so the press leaves the screen.
  if (page.value == null) {
    onBack()
  } else {
    page.value = null
    query.value = ""
  }
}

@Composable
internal fun AdminBackNavigationIcon(
    page: MutableState<String?>,
    onBack: () -> Unit,
    query: MutableState<String>,
) {
  // Keyed on all three arguments, the handler is rebuilt whenever onBack or a state holder
  // changes.
  val onClick = remember(page, onBack, query) { { onBackClick(onBack, page, query) } }
  IconButton(onClick) {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }
}
