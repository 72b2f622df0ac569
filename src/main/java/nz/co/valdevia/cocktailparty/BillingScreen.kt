/*
 * Shows the account's plan and credits from a billing record loaded through ApiClient, and offers
 * purchase and portal buttons that each post a form and send the returned redirect location to the
 * system browser. All action buttons share one busy flag and one error message. Each helper
 * coroutine sets busy, clears the error, makes the request, reports any failure through the error
 * callback and then clears busy. The purchase outcome is never read back here; the user taps
 * Refresh status to reload the billing record.
 */
package nz.co.valdevia.cocktailparty

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Stripe Billing surface. There is no in-app purchase dialog; tapping a
 * purchase control opens the hosted Stripe Checkout page in the browser, and
 * the user returns and refreshes the status afterwards.
 *
 * The checkout and customer-portal requests answer with a redirect location,
 * which is handed to the system browser when it is an http(s) URL.
 */
@Composable
fun BillingScreen(api: ApiClient, onBack: () -> Unit) {
    AccountScaffold("Billing", onBack) {
        // The content lambda receives the loaded billing record and a refresh callback, which the
        // Refresh status button calls directly.
        AccountLoader({ api.accountBilling() }) { billing, refresh ->
            BillingContent(api, billing, refresh)
        }
    }
}

@Composable
private fun BillingContent(api: ApiClient, billing: AccountBilling, refresh: () -> Unit) {
    val context = LocalContext.current
    // Coroutines launched from this scope are tied to the composition, so leaving the screen
    // cancels any request still in progress.
    val scope = rememberCoroutineScope()
    // Kept as a MutableState instead of a delegated var so the helpers can flip it from inside
    // their coroutines; while it is true, every purchase and portal button is disabled, but
    // Refresh status stays enabled.
    val busy = remember { mutableStateOf(false) }
    // Helpers write this through the { error = it } lambdas; null means no message is shown.
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("Your plan", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                Text(
                    when {
                        // Permanent premium is checked first, so an account with both flags reads
                        // "included with your account" rather than subscription.
                        billing.hasPermanentPremium -> "Premium (included with your account)"
                        billing.hasPremiumSubscription -> "Premium subscription"
                        else -> "Free"
                    },
                    style = MaterialTheme.typography.titleLarge
                )
                if (billing.subscriptionStatus.isNotBlank()) {
                    Text("Subscription status: ${billing.subscriptionStatus}")
                }
                if (billing.subscriptionPeriodEnd.isNotBlank()) {
                    // take(10) keeps the first ten characters, which is the YYYY-MM-DD part of an
                    // ISO-8601 timestamp; a shorter string is shown whole.
                    Text("Current period ends: ${billing.subscriptionPeriodEnd.take(10)}")
                }
                Text("Host Pass credits: ${billing.hostPassCredits}")
            }
        }

        // Rendered only while error is non-null, between the plan card and the purchase options.
        error?.let { AccountMessage(it, true) }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Purchases", style = MaterialTheme.typography.titleMedium)
                Text("Choose an option below to continue in your browser.", style = MaterialTheme.typography.bodyMedium)
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Host Pass", style = MaterialTheme.typography.titleMedium)
                Text("NZ$5 for one party.", style = MaterialTheme.typography.bodyMedium)
                // Host Pass is offered to every account, including premium ones.
                Button(
                    onClick = { openCheckout(scope, api, product = "host_pass", busy, { error = it }, context) },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Buy Host Pass") }
            }
        }

        // The subscription options appear only when the account has neither form of premium.
        if (!billing.hasPermanentPremium && !billing.hasPremiumSubscription) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Premium", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Unlimited hosting, custom recipes, and favourites shopping lists.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Button(
                        onClick = { openCheckout(scope, api, product = "premium_monthly", busy, { error = it }, context) },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Premium Monthly") }
                    Button(
                        onClick = { openCheckout(scope, api, product = "premium_yearly", busy, { error = it }, context) },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Premium Yearly") }
                }
            }
        }

        // The portal button appears only for accounts that have a Stripe customer.
        if (billing.hasStripeCustomer) {
            OutlinedButton(
                onClick = { openBillingPortal(scope, api, busy, { error = it }, context) },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Manage / cancel subscription") }
        }

        OutlinedButton(onClick = refresh, modifier = Modifier.fillMaxWidth()) {
            Text("Refresh status")
        }
        Text(
            "Payments are handled securely by Stripe in your browser. After paying, return here and tap Refresh status.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** Open a URL in the system browser, surfacing failure through [onError]. */
private fun openInBrowser(context: Context, onError: (String) -> Unit, url: String) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the intent start even when the context is not an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: Exception) {
        // Any exception, such as ActivityNotFoundException when nothing can handle the URI,
        // becomes this fixed message, so the caller never sees the cause.
        onError("Unable to open the browser.")
    }
}

/** Start a hosted Stripe Checkout for [product] and open it in the browser. */
private fun openCheckout(
    scope: CoroutineScope,
    api: ApiClient,
    product: String,
    busy: MutableState<Boolean>,
    onError: (String?) -> Unit,
    context: Context
) {
    scope.launch {
        // The flag is set inside the coroutine, so a second tap before the recomposition that
        // disables the buttons can still launch a second request.
        busy.value = true
        // Clears the message from an earlier attempt before the new request runs.
        onError(null)
        try {
            val redirect = api.postForm("/api/billing/checkout", mapOf("product" to product))
            val location = redirect.location
            if (redirect.error != null || location == null || !location.startsWith("http")) {
                // The server's own error text wins over the generic message.
                onError(redirect.error ?: "Unable to start checkout.")
            } else {
                openInBrowser(context, { onError(it) }, location)
            }
        } catch (e: Exception) {
            // An exception without a message falls back to the same generic text.
            onError(e.message ?: "Unable to start checkout.")
        }
        // Reached after either branch or a caught exception, so the buttons are enabled again once
        // the attempt finishes.
        busy.value = false
    }
}

/** Open the hosted Stripe Billing Portal in the browser. */
private fun openBillingPortal(
    scope: CoroutineScope,
    api: ApiClient,
    busy: MutableState<Boolean>,
    onError: (String?) -> Unit,
    context: Context
) {
    scope.launch {
        busy.value = true
        onError(null)
        try {
            // Same flow as openCheckout, but it posts no form fields and uses portal-specific
            // failure text.
            val redirect = api.postForm("/api/billing/portal")
            val location = redirect.location
            // Same three rejection conditions as the checkout redirect.
            if (redirect.error != null || location == null || !location.startsWith("http")) {
                onError(redirect.error ?: "Unable to open the billing portal.")
            } else {
                openInBrowser(context, { onError(it) }, location)
            }
        } catch (e: Exception) {
            onError(e.message ?: "Unable to open the billing portal.")
        }
        busy.value = false
    }
}
