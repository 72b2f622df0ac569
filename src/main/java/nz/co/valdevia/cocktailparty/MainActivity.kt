/*
 * Starts the app by building one ApiClient from the application context and passing it to
 * CocktailPartyApp, which is drawn inside a MaterialTheme with the app's colors, shapes and
 * typography.
 */
package nz.co.valdevia.cocktailparty

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val client = ApiClient(applicationContext)
        setContent {
            MaterialTheme(colorScheme = colors, shapes = modernShapes, typography = modernTypography) {
                Surface {
                    CocktailPartyApp(client)
                }
            }
        }
    }
}
