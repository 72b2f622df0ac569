/*
 * Builds an admin section for importing cocktail recipes from the web: a name lookup that fetches
 * a preview, a confirmed import of the matched recipe, and a bulk import of a bounded count. All
 * state sits in MutableState holders supplied by the caller, so typed text, the preview, notices
 * and dialog fields are shared with the surrounding screen. Network calls go through
 * scope.runAction with the loading, notice and refreshKey holders. Both imports are first handed
 * to confirm together with a dialog title and text. A preview must be fetched before the
 * single-recipe import button appears.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdminImportContent(
    private val importText: MutableState<String>,
    private val scope: CoroutineScope,
    private val refreshKey: MutableState<Int>,
    private val api: ApiClient,
    private val importCount: MutableState<String>,
    private val notice: MutableState<String>,
    private val importPreview: MutableState<JSONObject?>,
    private val loading: MutableState<Boolean>,
    private val noticeIsError: MutableState<Boolean>,
    private val confirmationTitle: MutableState<String>,
    private val confirmationText: MutableState<String>,
    private val pendingConfirmation: MutableState<(() -> Unit)?>
) {
    @Composable
    fun ColumnScope.Content() {
            Text("Import recipe from the web", fontWeight = FontWeight.Bold)
            AdminInput(importText.value, { importText.value = it }, "Cocktail name")
            SmallButton("Preview match") {
                // Trimming makes whitespace-only input count as blank and sends the name without
                // surrounding spaces.
                val query = importText.value.trim()
                if (query.isBlank()) {
                    notice.value = "Enter a cocktail name first."
                } else {
                    // The preview is replaced only when previewRecipeImport succeeds. If it
                    // throws, the previous preview stays.
                    scope.runAction(loading, notice, noticeIsError, refreshKey, { previewRecipeImport(api, query, importPreview) })
                }
            }
            // optString yields an empty string for a missing key, so absent fields show as blank
            // text rather than failing.
            importPreview.value?.let { preview ->
                AdminCard {
                    Text("Import preview", fontWeight = FontWeight.Bold)
                    Text("Requested: ${preview.optString("requested")}")
                    Text("Matched: ${preview.optString("matched")} - ${preview.optString("category")}")
                    Text("Ingredients: ${preview.optString("ingredients")}")
                    Text("Image source: ${preview.optString("image")}", style = MaterialTheme.typography.bodySmall)
                    // A recipe that already exists cannot be imported again
                    val duplicate = preview.optString("duplicateName")
                    // A missing duplicateName key also gives an empty string, so the confirm
                    // button is shown.
                    if (duplicate.isNotBlank()) {
                        Text("Already exists as ${preview.optString("duplicateName")}; import is not available.", color = AdminPink)
                    } else {
                        SmallButton("Confirm import") {
                            confirm(
                                confirmationTitle,
                                confirmationText,
                                pendingConfirmation,
                                "Confirm recipe import",
                                "Import ${preview.optString("matched")} into the master recipe database?"
                            ) {
                                scope.runAction(loading, notice, noticeIsError, refreshKey, {
                                    // Clear the preview once the import has finished
                                    api.adminImportRecipe(preview.optString("requested")).formMessage().also {
                                        // The preview is cleared only if adminImportRecipe and
                                        // formMessage both return without throwing.
                                        importPreview.value = null
                                    }
                                })
                            }
                        }
                    }
                }
            }
            AdminInput(importCount.value, { importCount.value = it }, "Additional recipe count (1 to 50)", number = true)
            SmallOutlinedButton("Import additional recipes") {
                // Input "12" gives 12, while "0", "51", "abc" or an empty field give null and show
                // the range notice.
                val count = importCount.value.toIntOrNull()?.takeIf { it in 1..50 }
                if (count == null) {
                    notice.value = "Choose a number from 1 to 50."
                } else {
                    confirm(confirmationTitle, confirmationText, pendingConfirmation, "Import additional recipes", "Import up to $count additional cocktails from the web?") {
                        scope.runAction(loading, notice, noticeIsError, refreshKey, { api.adminImportAdditionalRecipes(count.toString()).formMessage() })
                    }
                }
            }
    }
}
