/*
 * Enumerates four cardholder authentication capabilities: none, PIN, signature or OTP, and CDCVM.
 */
package com.zendania.pospresentation.entities.enums

enum class CardHolderAuthenticationCapabilities {

    NoAuthentication,

    PIN,

    SignatureOrOtp,

    CDCVM,
}
