package nz.co.valdevia.cocktailparty

import org.json.JSONArray
import org.json.JSONObject

/**
 * Throws JSONException at the first non-object element. An empty array gives an empty list.
 */
private fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { index -> getJSONObject(index) }

private fun JSONArray.strings(): List<String> =
    (0 until length()).map { index -> getString(index) }
