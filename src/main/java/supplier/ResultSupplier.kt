/*
 * Declares a factory for one non-null config value.
 */
package supplier

interface ResultSupplier {
    fun createConfigValue(): Any
}
