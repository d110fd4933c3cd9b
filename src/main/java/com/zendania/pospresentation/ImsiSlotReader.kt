package com.zendania.pospresentation

import com.zendania.poscontractor.sdkbinding.interfaces.ISystemManager

/** Reads the IMSI at [index] via [ISystemManager.getIMSIExt]. */
private object ImsiSlotReader : (ISystemManager, Int) -> String {
    /**
     * No range check here; index goes straight to getIMSIExt.
     */
    override fun invoke(manager: ISystemManager, index: Int): String = manager.getIMSIExt(index)
}
