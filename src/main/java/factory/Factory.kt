/*
 * Holds one integer type value and nothing else.
 */
package factory

class Factory(val type: Int)
