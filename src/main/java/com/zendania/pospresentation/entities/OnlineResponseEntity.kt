package com.zendania.pospresentation.entities

import com.zendania.pospresentation.entities.enums.OnlineProcessingResult

/**
 * Result holds an OnlineProcessingResult ordinal, defaulting to TERMINATED, so reordering that
 * enum changes what stored values mean.
 */
data class OnlineResponseEntity(
    //The result of sending the transaction to online host
    var eOnlineResult: Int = OnlineProcessingResult.TERMINATED.ordinal,

    //The authorization code provided by the card issuer during transaction approval.
    var authCode: String? = null,

    //The authorization response code received from the host.
    var authRespCode: String? = null,

    //EMV data returned by the host.
    var emvResponse: String? = null
)
