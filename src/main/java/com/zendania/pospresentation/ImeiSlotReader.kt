package com.zendania.pospresentation

import com.zendania.poscontractor.sdkbinding.interfaces.ISystemManager

/** Reads the IMEI at [index] via [ISystemManager.getIMEIExt]. */
private object ImeiSlotReader : (ISystemManager, Int) -> String {
    /**
     * No range check here; index goes straight to getIMEIExt.
     */
    override fun invoke(manager: ISystemManager, index: Int): String = manager.getIMEIExt(index)
}
