/*
 * Requests a metric-conversion preview by passing false, and returns formMessage's text.
 */
package nz.co.valdevia.cocktailparty

internal suspend fun dryRunMetricConversion(client: ApiClient): String = formMessage(client.adminConvertMetric(false))
