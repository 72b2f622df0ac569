/*
 * Bundles the admin restore state holders, the API client, the card scope and the coroutine scope
 * into a function object that takes no arguments. Calling it passes all twelve values, in
 * constructor order, to adminRestoreButtonClick.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class BackupRestoreAction(
    private val loading: MutableState<Boolean>,
    private val notice: MutableState<String>,
    private val api: ApiClient,
    private val adminCard: ColumnScope,
    private val noticeIsError: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val refreshKey: MutableState<Int>,
    private val restoreBytes: MutableState<ByteArray?>,
    private val restoreFilename: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val pickerOpen: MutableState<Boolean>,
    private val pending: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The holders are passed, not their current values, so adminRestoreButtonClick reads and
     * writes whatever state is live when the click happens.
     */
    override fun invoke() {
        adminRestoreButtonClick(
            loading,
            notice,
            api,
            adminCard,
            noticeIsError,
            scope,
            refreshKey,
            restoreBytes,
            restoreFilename,
            busy,
            pickerOpen,
            pending,
        )
    }
}
