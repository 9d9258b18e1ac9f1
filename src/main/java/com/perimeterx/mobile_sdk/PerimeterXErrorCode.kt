/*
 * Lists SDK error codes; message() gives, for example, "Error: INVALID_APP_ID".
 */
package com.perimeterx.mobile_sdk

enum class PerimeterXErrorCode {
    INVALID_APP_ID, INTERNAL_ERROR;

    fun message() = "Error: $name"
}
