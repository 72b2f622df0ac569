/*
 * Suspends while the given client fetches the account's shopping list.
 */
package nz.co.valdevia.cocktailparty

suspend fun loadShoppingList(api: ApiClient): ShoppingData = api.accountShoppingList()
