/*
 * Version code, display name and server path of an APK release.
 */
package nz.co.valdevia.cocktailparty

data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val apkPath: String
)
