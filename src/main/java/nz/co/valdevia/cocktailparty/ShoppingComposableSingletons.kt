package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope

// Shared composable lambdas, created once when the object is loaded (not on every recomposition).
// Not named ComposableSingletons$ShoppingScreenKt: the Compose compiler generates that class itself.
object ShoppingComposableSingletons {
    internal val lambda_1: @Composable () -> Unit = {}

    internal val lambda_2: @Composable () -> Unit = {}

    /**
     * The RowScope receiver lets this fill slots that expect Row content; it draws nothing.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = {}
}
