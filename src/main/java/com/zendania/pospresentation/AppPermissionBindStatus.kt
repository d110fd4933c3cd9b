/*
 * SDK bind callback that takes no action on either outcome, for callers that need no bind result.
 */
package com.zendania.pospresentation

import com.zendania.poscontractor.sdkbinding.interfaces.IPosSdkManager

/** Bind callback whose results are ignored. */
class AppPermissionBindStatus : IPosSdkManager.SdkBindStatus {
    /**
     * Both outcomes are no-ops, so a failed bind goes unreported here.
     */
    override fun onSuccess() = Unit
    override fun onFail() = Unit
}
