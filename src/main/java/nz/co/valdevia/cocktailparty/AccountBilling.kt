/*
 * Holds an account's premium flags, host-pass credit count, Stripe customer flag and subscription
 * status as plain values.
 */
package nz.co.valdevia.cocktailparty

data class AccountBilling(
    val hasPremium: Boolean,
    val hasPermanentPremium: Boolean,
    val hasPremiumSubscription: Boolean,
    val hostPassCredits: Int,
    val hasStripeCustomer: Boolean,
    val subscriptionStatus: String,
    val subscriptionPeriodEnd: String,
)
