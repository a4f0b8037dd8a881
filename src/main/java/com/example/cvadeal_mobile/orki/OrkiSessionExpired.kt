/*
 * Exception with a fixed message, marking an expired session.
 */
package com.example.cvadeal_mobile.orki

class OrkiSessionExpired : Exception("Sesión vencida")
