/*
 * Lists four plan values: none, run read, run confirmed, ask user.
 */
package com.example.cvadeal_mobile.orki

internal enum class OrkiActionPlan { NONE, RUN_READ, RUN_CONFIRMED, ASK_USER }
