/*
 * Holds four on/off party rules, and every flag defaults to false, so a no-argument instance turns
 * all of them off.
 */
package nz.co.valdevia.cocktailparty

data class PartyHouseRules(
    val chaosMode: Boolean = false,
    val noRepeatCocktails: Boolean = false,
    val forcedParticipation: Boolean = false,
    val lastCallLock: Boolean = false
)
