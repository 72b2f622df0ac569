package nz.co.valdevia.cocktailparty

/** A file to upload as a form field. */
class FormFile(val field: String, val filename: String, val mimeType: String, val bytes: ByteArray)
