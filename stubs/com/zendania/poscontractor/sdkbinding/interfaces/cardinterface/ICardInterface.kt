// Stands in for the terminal SDK's card reader / EMV kernel interface (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.interfaces.cardinterface

import android.content.Context
import android.widget.Button
import com.zendania.poscontractor.sdkbinding.models.OnlineResultData
import com.zendania.poscontractor.sdkbinding.models.TransData
import com.zendania.poscontractor.sdkbinding.tms.entities.KernelConfigs
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.CardScheme

interface ICardInterface {
    fun initTransaction(
        context: Context,
        transData: TransData,
        kernelConfigs: KernelConfigs,
        cardSchemes: ArrayList<CardScheme>,
    )

    fun startSearchCard(
        allowMSR: Boolean,
        allowContact: Boolean,
        allowContactless: Boolean,
        allowFallback: Boolean,
        timeoutSeconds: Int,
        emvBinding: IBaseCardUiBinding,
        magBinding: IMagStripeUiBinding,
    )

    fun cancelSearchCard()
    fun requestUserPin(retries: Int, transData: TransData, isOnline: Boolean, binding: IBaseCardUiBinding)
    fun abortPinEntry()
    fun importAidSelectResult(index: Int, isSuccess: Boolean)
    /** Digits 0..9, then cancel, clear, enter. */
    fun importPinPadLayout(buttons: ArrayList<Button>?)
    fun importOnlineResults(data: OnlineResultData?, isSuccess: Boolean)
    fun getTlv(tag: String): String?
    fun isCardInserted(): Boolean
}
