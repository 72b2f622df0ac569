/*
 * Marks a feedback message read by its id. optInt gives 0 when the id is missing.
 */
package nz.co.valdevia.cocktailparty

internal suspend fun markFeedbackRead(client: ApiClient, message: org.json.JSONObject): String =
    formMessage(client.adminMarkFeedbackRead(message.optInt("id")))
