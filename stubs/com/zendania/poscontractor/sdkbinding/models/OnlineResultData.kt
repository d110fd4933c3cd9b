// Stands in for the terminal SDK's online (host) result model (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.models

enum class OnlineResult { ONLINE_APPROVE, ONLINE_FAILED }

/** [authRespCode] holds the ASCII bytes of the host's response code, e.g. "00". */
data class OnlineResultData(
    val onlineResult: OnlineResult,
    val authCode: String?,
    val authRespCode: ByteArray?,
    val receiveField55: String?,
)
