/*
 * An exception that carries a numeric status next to its message.
 */
package com.example.cvadeal_mobile.orki

internal class OrkiApiError(val status: Int, message: String) : Exception(message)
