/*
 * Maps a CVM result code string to an entry holding its authentication method, authenticating
 * entity and readable message. fromCode scans the entries in declaration order for the first whose
 * code set contains the input, and falls back to UNKNOWN. getDescription returns the entry's
 * message, except that fromCode rewrites UNKNOWN's description on every unmatched lookup, so that
 * value reflects the latest such call anywhere in the program.
 */
package com.zendania.pospresentation.entities.enums

import com.zendania.pospresentation.entities.enums.CardHolderAuthenticationMethods.CDCVM
import com.zendania.pospresentation.entities.enums.CardHolderAuthenticationMethods.ManualSignature
import com.zendania.pospresentation.entities.enums.CardHolderAuthenticationMethods.NotAuthenticated
import com.zendania.pospresentation.entities.enums.CardHolderAuthenticationMethods.PIN
import com.zendania.pospresentation.entities.enums.CardholderAuthEntity.ICC
import com.zendania.pospresentation.entities.enums.CardholderAuthEntity.ISSUER_OR_SCHEME
import com.zendania.pospresentation.entities.enums.CardholderAuthEntity.MERCHANT
import com.zendania.pospresentation.entities.enums.CardholderAuthEntity.NOT_AUTHENTICATED
import com.zendania.pospresentation.entities.enums.CardholderAuthEntity.OTHER

/**
 * CVM (Cardholder Verification Method) result values.
 */
enum class CvmResult(
    private val codes: Set<String>,
    private val cardholderAuthenticationMethod: CardHolderAuthenticationMethods,
    private val cardholderAuthEntity: CardholderAuthEntity,
    private val message: String,
) {
    /**
     * No two entries share a code, so the order of entries does not affect which one fromCode
     * returns.
     */
    FAIL(
        codes = setOf("00"),
        cardholderAuthenticationMethod = NotAuthenticated,
        cardholderAuthEntity = NOT_AUTHENTICATED,
        message = "Fail CVM processing",
    ),

    /**
     * Both codes resolve to the same entry: "01" and "41" each yield PLAIN_OFFLINE_PIN.
     */
    PLAIN_OFFLINE_PIN(
        codes = setOf("01", "41"),
        cardholderAuthenticationMethod = PIN,
        cardholderAuthEntity = ICC,
        message = "Plain Offline PIN",
    ),

    ONLINE_PIN(
        codes = setOf("02", "42"),
        cardholderAuthenticationMethod = PIN,
        cardholderAuthEntity = ISSUER_OR_SCHEME,
        message = "Online PIN",
    ),

    PLAIN_OFFLINE_PIN_SIGNATURE(
        codes = setOf("03", "43"),
        cardholderAuthenticationMethod = PIN,
        cardholderAuthEntity = ICC,
        message = "Plain Offline PIN+Signature",
    ),

    ENCIPHERED_OFFLINE_PIN(
        codes = setOf("04", "44"),
        cardholderAuthenticationMethod = PIN,
        cardholderAuthEntity = ICC,
        message = "Enciphered Offline PIN",
    ),

    ENCIPHERED_OFFLINE_PIN_SIGNATURE(
        codes = setOf("05", "45"),
        cardholderAuthenticationMethod = PIN,
        cardholderAuthEntity = ICC,
        message = "Enciphered Offline PIN+Signature",
    ),

    /**
     * Matching is exact and case-sensitive: "1E" resolves here, but "1e" resolves to UNKNOWN.
     */
    SIGNATURE_REQUIRED(
        codes = setOf("1E"),
        cardholderAuthenticationMethod = ManualSignature,
        cardholderAuthEntity = MERCHANT,
        message = "Signature Required",
    ),

    NO_CVM_REQUIRED(
        codes = setOf("1F", "3F"),
        cardholderAuthenticationMethod = NotAuthenticated,
        cardholderAuthEntity = NOT_AUTHENTICATED,
        message = "No CVM required",
    ),

    ON_CARDHOLDER_DEVICE(
        codes = setOf("10", "06", "08", "0A", "0C", "0E"),
        cardholderAuthenticationMethod = CDCVM,
        cardholderAuthEntity = OTHER,
        message = "On Cardholder's Device",
    ),

    /**
     * Its empty code set means no lookup ever matches it, so fromCode returns it only as the
     * fallback.
     */
    UNKNOWN(
        codes = emptySet(),
        cardholderAuthenticationMethod = NotAuthenticated,
        cardholderAuthEntity = OTHER,
        message = "Unknown CVM",
    );

    /**
     * Starts equal to message; fromCode reassigns it only on UNKNOWN.
     */
    private var description: String = message

    fun getDescription(): String = description

    companion object {
        /**
         * A null code is in no set, so it yields UNKNOWN with the description "Unknown CVM
         * (null)".
         */
        fun fromCode(code: String?): CvmResult {
            CvmResult
                .entries
                .firstOrNull { code in it.codes }
                ?.let {
                    return it
                }
                ?: run {
                    // Overwrites the single shared UNKNOWN instance before returning it; for
                    // example, code "7A" sets "Unknown CVM (7A)", which stays until the next
                    // unmatched lookup.
                    UNKNOWN.description = UNKNOWN.message + " ("+code+")"
                    return UNKNOWN
                }
        }
    }
}
