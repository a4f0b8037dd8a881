/*
 * An exception with a fixed message saying the QA offer acknowledgement is unavailable.
 */
package com.example.cvadeal_mobile.orki

class OrkiQaAdoptionOfferFailed : Exception("QA offer acknowledgement unavailable")
