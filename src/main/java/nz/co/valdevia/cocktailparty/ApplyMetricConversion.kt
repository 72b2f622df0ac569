/*
 * Asks the client to apply the metric conversion by passing true, and returns formMessage's text.
 */
package nz.co.valdevia.cocktailparty

internal suspend fun applyMetricConversion(client: ApiClient): String = formMessage(client.adminConvertMetric(true))
