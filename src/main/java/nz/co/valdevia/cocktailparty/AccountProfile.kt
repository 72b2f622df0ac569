/*
 * Carries an account's email, role, premium flag and personal details, with date of birth and
 * measurement unit kept as strings.
 */
package nz.co.valdevia.cocktailparty

data class AccountProfile(
    val email: String,
    val role: String,
    val hasPremium: Boolean,
    val fullName: String,
    val dateOfBirth: String,
    val suburb: String,
    val city: String,
    val country: String,
    val measurementUnit: String,
)
