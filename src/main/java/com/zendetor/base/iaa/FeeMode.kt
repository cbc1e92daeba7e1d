package com.zendetor.base.iaa

/**
 * How an AA transaction pays its gas: FeeModeNative, FeeModeGasless or FeeModeToken.
 */
interface FeeMode
