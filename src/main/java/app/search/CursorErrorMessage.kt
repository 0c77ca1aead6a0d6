/*
 * Builds a message from the cursor exception's message only when invoked.
 */
package app.search

internal class CursorErrorMessage(private val exception: Exception) : () -> String {
    override fun invoke(): String = "Exception while using cursor: ${exception.message}"
}
