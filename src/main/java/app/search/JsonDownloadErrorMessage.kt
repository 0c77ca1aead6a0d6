/*
 * Formats the download failure message lazily from the file name and the exception's toString.
 */
package app.search

internal class JsonDownloadErrorMessage(
    private val fileName: String,
    private val exception: Exception,
) : () -> String {
    override fun invoke(): String = "failed to download JSON file $fileName with $exception"
}
