/*
 * Supplies an SdkBindStatus for the card-presence check whose callbacks do nothing, so no bind
 * outcome is signalled from here.
 */
package com.zendania.pospresentation

import com.zendania.poscontractor.sdkbinding.interfaces.IPosSdkManager

/** Bind callback for the card insertion check; results are ignored. */
class IsCardInsertedBindStatus : IPosSdkManager.SdkBindStatus {
    /**
     * Both outcomes are no-ops; this callback only satisfies the bind interface.
     */
    override fun onSuccess() = Unit
    override fun onFail() = Unit
}
