// Device stand-in for the Google Play services code scanner (com.google.mlkit.vision.codescanner.GmsBarcodeScanning),
// which needs a camera and Play services that Robolectric has neither of. The app keeps its real call
// (GmsBarcodeScanning.getClient(...).startScan()); this Robolectric shadow, registered for every run (tests and the start)
// by the `shadows=` line in src/test/resources/robolectric.properties, answers it instead.
// The "scanned" barcode is the one the system property cocktailparty.scanBarcode names. With none set, the scan fails
// with an exception without a message, so the app shows its own failure text.
package stubs.device

import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GmsBarcodeScanning::class)
class ShadowGmsBarcodeScanning {
    companion object {
        const val BARCODE_PROPERTY = "cocktailparty.scanBarcode"

        @JvmStatic
        @Implementation
        fun getClient(context: Context): GmsBarcodeScanner = Scanner

        @JvmStatic
        @Implementation
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = Scanner
    }

    private object Scanner : GmsBarcodeScanner {
        override fun getOptionalFeatures(): Array<Feature> = emptyArray()

        override fun startScan(): Task<Barcode> {
            val code = System.getProperty(BARCODE_PROPERTY).orEmpty()
            if (code.isEmpty()) return Tasks.forException(Exception())
            // A product barcode whose raw and display values are the code; no position (no camera frame).
            val source = Proxy.newProxyInstance(BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
                when (method.name) {
                    "getRawValue", "getDisplayValue" -> code
                    "getRawBytes" -> code.toByteArray()
                    "getFormat" -> Barcode.FORMAT_EAN_13
                    "getValueType" -> Barcode.TYPE_PRODUCT
                    else -> null
                }
            } as BarcodeSource
            return Tasks.forResult(Barcode(source))
        }
    }
}
