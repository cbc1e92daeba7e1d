/*
 * App-wide coroutine scope on the main thread; its SupervisorJob keeps one child's failure from
 * cancelling its siblings.
 */
package com.alvalix.common.utils

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ConnectScope: CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main
}
