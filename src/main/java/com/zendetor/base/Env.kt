/*
 * Deployment environments whose toString gives lowercase names, e.g. PRODUCTION prints production.
 */
package com.zendetor.base

import java.util.Locale

enum class Env {
    DEV, STAGING, PRODUCTION;

    override fun toString(): String {
        return super.toString().lowercase(Locale.ROOT)
    }
}
