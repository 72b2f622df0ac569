package nz.co.valdevia.cocktailparty

/**
 * Holds a tool's key, title and description.
 */
data class AdminTool(
    val key: String,
    val title: String,
    val description: String
)
