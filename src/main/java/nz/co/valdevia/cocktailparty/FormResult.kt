package nz.co.valdevia.cocktailparty

/**
 * Result of a form POST. [body] is the raw response body.
 */
data class FormResult(
    val status: Int,
    val location: String?,
    val success: String?,
    val error: String?,
    val body: String
) {
    /**
     * Redirects (3xx) count as success, but any non-null error makes it false.
     */
    val ok: Boolean get() = error == null && status in 200..399
}
