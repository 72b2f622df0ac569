package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend lambda taking the CoroutineScope (the plain form of a scope receiver); it scrolls to offset 0.
 */
internal class ScrollToTopAction(private val scrollState: ScrollState): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scrollState.animateScrollTo(0)
    }
}
