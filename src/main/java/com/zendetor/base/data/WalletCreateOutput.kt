/*
 * The result of the wallet flow: only the wallets from the returned user info.
 */
package com.zendetor.base.data

import com.zendetor.base.model.Wallet

data class WalletCreateOutput(val wallets: List<Wallet>)
