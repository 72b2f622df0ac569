/*
 * Shows the admin notice text, in red when flagged as an error and blue otherwise; both states are
 * read during composition, so changing either redraws it.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.AdminNoticeText(
    notice: MutableState<String>,
    noticeIsError: MutableState<Boolean>,
) {
    Text(notice.value,
        color = if (noticeIsError.value) AdminRed else AdminBlue,
        style = MaterialTheme.typography.bodyMedium)
}
