/*
 * Transaction action kinds whose names are already lowercase, so toString returns the same text as
 * name.
 */
package com.zendetor.base.model

enum class TxAction {
    normal, speedup, cancel;

    override fun toString(): String {
        return super.toString().lowercase()
    }
}
