/*
 * Enumerates which party authenticated the cardholder; CvmResult pairs each CVM code with one of
 * these.
 */
package com.zendania.pospresentation.entities.enums

enum class CardholderAuthEntity {

    NOT_AUTHENTICATED,

    ICC,

    CARD_ACCEPTOR_TERMINAL_RFU,

    ISSUER_OR_SCHEME,

    MERCHANT,

    OTHER
}
