/*
 * Packages ShoppingContent as a composable function value, with the API client bound at
 * construction.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.Composable

class ShoppingContentLambda(private val api: ApiClient) : @Composable (ShoppingData, () -> Unit) -> Unit {
    @Composable
    override fun invoke(data: ShoppingData, reload: () -> Unit) {
        // Passes the reload callback through unchanged.
        ShoppingContent(api, data, reload)
    }
}
