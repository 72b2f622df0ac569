package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Returned as a suspend lambda so the caller picks the scope that runs it.
 */
fun loadAdminOverview(api: ApiClient, data: MutableState<JSONObject>): suspend CoroutineScope.() -> Unit = {
  try {
    data.value = api.adminData("overview")
  } catch (e: Exception) {
    // A failed load keeps the overview that is already shown
  }
}
