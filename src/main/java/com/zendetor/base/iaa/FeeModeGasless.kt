/*
 * Gasless fee mode, optionally carrying gasless verifying paymaster data.
 */
package com.zendetor.base.iaa

import androidx.annotation.Keep
import com.zendetor.base.data.VerifyingPaymasterGasless

@Keep
data class FeeModeGasless(
    val verifyingPaymasterGasless: VerifyingPaymasterGasless? = null
): FeeMode
