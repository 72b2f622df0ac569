/*
 * Gathers an account's summary: role label, premium and hosting flags, nullable party codes, and
 * profile completion counts and percentage.
 */
package nz.co.valdevia.cocktailparty

data class AccountDashboard(
    val email: String,
    val roleLabel: String,
    val hasPremium: Boolean,
    val canHostParty: Boolean,
    val hostPassCredits: Int,
    val hostedPartyCode: String?,
    val joinedPartyCode: String?,
    val completedFields: Int,
    val totalFields: Int,
    val completionPercent: Int,
)
