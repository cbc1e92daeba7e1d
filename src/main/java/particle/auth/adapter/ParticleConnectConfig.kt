/*
 * Login settings a connect call can carry as its ConnectConfig. The defaults ask for email login
 * with no preset account, SupportAuthType.ALL.value as the allowed auth types, and no prompt.
 */
package particle.auth.adapter

import com.alvalix.common.ConnectConfig
import com.zendetor.base.model.LoginPrompt
import com.zendetor.base.model.LoginType
import com.zendetor.base.model.SupportAuthType

data class ParticleConnectConfig(
    val loginType: LoginType = LoginType.EMAIL,
    val phoneOrEmailAccount: String = "",
    val supportAuthTypeValues: Int = SupportAuthType.ALL.value,
    val prompt: LoginPrompt? = null,
) : ConnectConfig
