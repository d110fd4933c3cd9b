/*
 * Attaches a type9c byte, an mti string and a pcode string to each transaction type. Several types
 * share values, so none of the three fields identifies a type on its own; PURCHASE, REFUND and
 * VOID all use mti "1200".
 */
package com.zendania.pospresentation.entities.enums

enum class TransactionType(
    val type9c: Byte,
    val mti: String,
    val pcode: String
) {

    AUTHORIZATION(
        type9c = 0x00,
        mti = "1100",
        pcode = "000000"
    ),

    PURCHASE(
        type9c = 0x00,
        mti = "1200",
        pcode = "000000"
    ),

    COMPLETION(
        type9c = 0x00,
        mti = "1220",
        pcode = "000000"
    ),

    REFUND(
        type9c = 0x20,
        mti = "1200",
        pcode = "200000"
    ),

    REVERSAL(
        type9c = 0x00,
        mti = "1420",
        pcode = "000000"
    ),

    /**
     * Differs from PURCHASE only in type9c, 0x02 against 0x00.
     */
    VOID(
        type9c = 0x02,
        mti = "1200",
        pcode = "000000"
    ),

}
