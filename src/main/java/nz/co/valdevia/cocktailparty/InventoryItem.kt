package nz.co.valdevia.cocktailparty

/** One row of the bar inventory. */
data class InventoryItem(val ingredient: String, val count: Int, val personalNote: String)
