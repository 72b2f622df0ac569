/*
 * Shows a read-only view of the signed-in account in three cards, covering the account, party
 * hosting and profile completion, all filled from one dashboard fetch. AccountLoader runs
 * api.accountDashboard() and passes the result and a refresh callback to the content lambda. Every
 * value comes straight from that result, so the only work done here is formatting: Yes/No for
 * flags, "None" for missing party codes, and a progress fraction. The Refresh button at the bottom
 * hands the same callback back to the loader.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The account at a glance: plan, hosting, current parties and profile completion. */
@Composable
fun DashboardScreen(api: ApiClient, onBack: () -> Unit) {
    // The title and back handling come from AccountScaffold, and the body is only composed from
    // the loaded dashboard.
    AccountScaffold("Dashboard", onBack) {
        AccountLoader({ api.accountDashboard() }) { dashboard, refresh ->
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Account", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                        Text(dashboard.email, style = MaterialTheme.typography.titleLarge)
                        Text("Role: ${dashboard.roleLabel}")
                        // Booleans are shown as Yes or No instead of true and false.
                        Text("Premium: ${if (dashboard.hasPremium) "Yes" else "No"}")
                    }
                }
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Parties", style = MaterialTheme.typography.titleMedium)
                        Text("Can host a party: ${if (dashboard.canHostParty) "Yes" else "No"}")
                        Text("Host Pass credits: ${dashboard.hostPassCredits}")
                        // A null party code is shown as "None", so a user who is neither hosting
                        // nor in a party sees "None" on both lines.
                        Text("Hosted party: ${dashboard.hostedPartyCode ?: "None"}")
                        Text("Joined party: ${dashboard.joinedPartyCode ?: "None"}")
                    }
                }
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Profile completion", style = MaterialTheme.typography.titleMedium)
                        // The percentage comes from the server and is not worked out here; for
                        // example, 3 of 4 fields arrives as 75 and reads "3 of 4 fields (75%)".
                        Text("${dashboard.completedFields} of ${dashboard.totalFields} fields (${dashboard.completionPercent}%)")
                        // Dividing by 100f gives the 0 to 1 fraction the indicator expects as a
                        // float; 75 becomes 0.75, a bar three quarters full.
                        LinearProgressIndicator(
                            progress = { dashboard.completionPercent / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // Calls the loader's refresh callback, so the whole dashboard is fetched and drawn
                // again.
                OutlinedButton(onClick = refresh, modifier = Modifier.fillMaxWidth()) { Text("Refresh") }
            }
        }
    }
}
