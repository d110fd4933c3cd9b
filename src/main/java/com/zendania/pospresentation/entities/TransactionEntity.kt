/*
 * Holds the state of one card transaction as a single mutable record. It carries the request
 * inputs (type, amounts, currency, STAN), the card data read for the transaction, the host's
 * response codes and EMV tags, and receipt, batch and debug text. Every property is a var with a
 * default, so an instance can be created empty and then filled in step by step.
 */
package com.zendania.pospresentation.entities

import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.models.CardType
import com.zendania.pospresentation.entities.enums.CvmResult
import com.zendania.pospresentation.entities.enums.TransactionType

/**
 * Because this is a data class, equals, hashCode, copy and toString use every constructor
 * property. Changing any var therefore changes the hash, so an instance should not be mutated
 * while it is a key in a hash-based collection. By default the MSR, contact and contactless entry
 * flags are on and manual entry is off. The CVM result starts as NO_CVM_REQUIRED, and the amounts
 * are nullable strings.
 */
data class TransactionEntity(
    var transType: TransactionType? = null,
    var cvmResult: CvmResult = CvmResult.NO_CVM_REQUIRED,
    var amount: String? = null,
    var amountOther: String? = null,
    var currency: String = "512",
    var tipAmount: String? = null,
    var stan: Int = 0,
    var transState: IBaseCardUiBinding.TransactionResult? = null,
    var startTime: String? = null,
    var endTime: String? = null,
    var datetime: String? = null,
    var time: String? = null,
    var date: String? = null,

    // transaction result:
    var pan: String? = null,
    var expDate: String? = null,
    var track1: String? = null,
    var track2: String? = null,
    var track3: String? = null,
    var entryMode: CardType? = null,
    var isOnlineTrans: Boolean = false,
    var onlinePinEntered: Boolean = false,
    var issuerResp: String? = null,
    var centerResp: String? = null,
    var responseCode: String? = null,
    var responseMsg: String? = null,
    var rrn: String? = null,
    var authCode: String? = null,
    var tvr: String? = null,
    var tsi: String? = null,
    var cvmr: String? = null,
    var par: String? = null,
    var aid: String? = null,
    var emvAppLabel: String? = null,
    var emvAppName: String? = null,

    //Additional fields:
    var pinKsn: String? = null,
    var dataKsn: String? = null,
    var field52: String? = null,
    var field58: String? = null,
    var field22: String? = null,
    var cardHolderName: String? = null,
    var pinblock:String? = null,
    var requestEmvData: String? = null,
    var responseEmvData: String? = null,
    var tag71: String? = null,
    var tag72: String? = null,
    var tag8A: String? = null,
    var tag91: String? = null,
    var cryptogram: String? = null,
    var cid: String? = null,
    var panSeqNum: String? = null,
    var receiptHeader: ReceiptHeader? = null,
    var allowMSR: Boolean = true,
    var allowContact: Boolean = true,
    var allowContactless: Boolean = true,
    var batchId:String? = null,
    var isReprint: Boolean = false,
    var allowManual: Boolean = false,
    var cvv: String? = null,
    var transactionTypeDisplayName: String? = null,
    var debugRequestsText: String? = null,
    var debugResponsesText: String? = null

    )
