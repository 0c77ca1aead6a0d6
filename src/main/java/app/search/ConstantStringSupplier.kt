/*
 * Supplies the same stored string on every call, as a message lambda.
 */
package app.search

internal class ConstantStringSupplier(private val value: String) : () -> String {
    override fun invoke(): String = value
}
