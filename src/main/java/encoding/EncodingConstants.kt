/*
 * Holds the 64 symbols of the standard Base64 alphabet, in their usual order.
 */
package encoding

object EncodingConstants {
    const val value = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
}
