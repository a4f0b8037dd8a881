/*
 * Exception that carries the failing microphone read code in its message.
 */
package com.example.cvadeal_mobile.orki

class OrkiMicrophoneFailure(val readCode: Int) : Exception("Microphone read failed: $readCode")
