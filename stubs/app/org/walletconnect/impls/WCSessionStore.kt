// Stands in for WalletConnect v1's org.walletconnect.impls.WCSessionStore, keeping the v2 sessions the
// adapters approve (in memory, as the in-process SignClient keeps its sessions).
package org.walletconnect.impls

import com.walletconnect.android.Core
import com.walletconnect.sign.client.Sign
import java.util.concurrent.ConcurrentHashMap

/**
 * Has no load(id), unlike WalletConnect v1's WCSessionStore interface, which has one.
 */
class WCSessionStore {
    private val states = ConcurrentHashMap<String, State>()

    fun store(id: String, state: State) {
        states[id] = state
    }

    fun remove(id: String) {
        states.remove(id)
    }

    fun list(): List<State> = states.values.toList()

    /** accounts: the chain ids of the session; addresses: its account addresses. */
    data class State(
        val sessionTopic: String,
        val accounts: List<Long>,
        val addresses: List<String>,
        val metaData: Core.Model.AppMetaData?,
        val namespaces: Map<String, Sign.Model.Namespace.Session>,
        val updateIn: Long,
    )
}
