/*
 * Converts the presentation layer's transaction and host-response entities into the SDK binding's
 * models. It also translates result codes both ways between OnlineProcessingResult and
 * TransactionResult. The reverse lookup is built from the forward map, so both directions stay in
 * step. Only the four listed results can be translated, and any other value throws.
 */
package com.zendania.pospresentation.entities

import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.models.EntryMode
import com.zendania.poscontractor.sdkbinding.models.OnlineResult
import com.zendania.poscontractor.sdkbinding.models.OnlineResultData
import com.zendania.poscontractor.sdkbinding.models.TransData
import com.zendania.posfactory.utils.toHexStringWithZeroPadding
import com.zendania.pospresentation.entities.enums.OnlineProcessingResult

private val onlineToTransactionMap = mapOf(
    OnlineProcessingResult.ONLINE_APPROVE to IBaseCardUiBinding.TransactionResult.ONLINE_APPROVE,
    OnlineProcessingResult.ONLINE_DECLINE to IBaseCardUiBinding.TransactionResult.ONLINE_DECLINE,
    OnlineProcessingResult.TERMINATED to IBaseCardUiBinding.TransactionResult.TERMINATED,
    OnlineProcessingResult.CANCELED to IBaseCardUiBinding.TransactionResult.CANCELED
)

// Reverse of onlineToTransactionMap
private val transactionToOnlineMap = onlineToTransactionMap.entries.associate { (k, v) -> v to k }

fun TransactionEntity.toTransData(): TransData {
    // entryMode is matched to EntryMode by ordinal, so both enums must list their modes in the
    // same order. A null entryMode becomes the first EntryMode entry. A null transType is sent as
    // 0x00.
    return TransData(
        amount = amount,
        amountOther = amountOther,
        tipAmount = tipAmount,
        stan = stan,
        transType = transType?.type9c ?: 0x00,
        transState = transState?.result,
        track1 = track1,
        track2 = track2,
        track3 = track3,
        dateTime = datetime,
        time = time,
        date = date,
        pan = pan,
        expDate = expDate,
        entryMode = EntryMode.entries[entryMode?.ordinal ?: 0],
        issuerResp = issuerResp,
        respCode = responseCode,
        rrn = rrn,
        authCode = authCode,
        tvr = tvr,
        aid = aid,
        emvAppLabel = emvAppLabel,
        emvAppName = emvAppName,
        tsi = tsi,
        pinKsn = pinKsn,
        datakSN = dataKsn,
        field52 = field52,
        field62 = field22,
        holderName = cardHolderName,
        pinBlock = pinblock,
        requestEmvData = requestEmvData
    )
}

fun OnlineResponseEntity.toOnlineResponse(): OnlineResultData {
    // Only an eOnlineResult of exactly 0 counts as approval; any other value becomes
    // ONLINE_FAILED.
    return OnlineResultData(
        onlineResult = if (this.eOnlineResult == 0) OnlineResult.ONLINE_APPROVE else OnlineResult.ONLINE_FAILED,
        authCode = toHexStringWithZeroPadding(this.authCode),
        authRespCode = authRespCode?.toIntOrNull()?.takeIf { it < 100 }?.let {
            // A numeric code below 100 is left-padded to two ASCII digits, so "5" is sent as the
            // bytes of "05". A non-numeric code, or one of 100 or more, is sent as its raw ASCII
            // bytes. A null code stays null.
            it.toString().padStart(2, '0').toByteArray(Charsets.US_ASCII)
        } ?: authRespCode?.toByteArray(Charsets.US_ASCII),
        receiveField55 = this.emvResponse
    )
}

/**
 * Extension function to get TransactionResult from OnlineProcessingResult
 */
fun OnlineProcessingResult.toTransactionResult(): IBaseCardUiBinding.TransactionResult {
    // A result with no mapping throws an IllegalStateException instead of returning a default.
    return onlineToTransactionMap[this]
        ?: error("No mapping for OnlineResult: $this")
}

/**
 * Extension function to get OnlineProcessingResult from TransactionResult
 */
fun IBaseCardUiBinding.TransactionResult.toOnlineProcessingResult(): OnlineProcessingResult {
    // The same applies here: a TransactionResult outside the four mapped values throws rather than
    // returning a default.
    return transactionToOnlineMap[this]
        ?: error("No mapping for TransactionResult: $this")
}
