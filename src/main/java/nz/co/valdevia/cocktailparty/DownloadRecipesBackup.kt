/*
 * Fetches the recipes backup from the admin API and writes it to a fixed file under the app cache.
 * It returns a message that gives the byte count.
 */
package nz.co.valdevia.cocktailparty

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadRecipesBackup(api: ApiClient, context: Context): String {
    val bytes = api.download("/api/admin/recipes/backup")
    val file = File(context.cacheDir, "Downloads")
    // Disk work runs on the IO dispatcher. mkdirs leaves an existing folder alone, and writeBytes
    // replaces any earlier backup file.
    withContext(Dispatchers.IO) {
        file.mkdirs()
        file.resolve("cocktailparty-recipes-backup.json").writeBytes(bytes)
    }
    return "Backup saved in app cache: Downloads/cocktailparty-recipes-backup.json (${bytes.size} bytes)."
}
