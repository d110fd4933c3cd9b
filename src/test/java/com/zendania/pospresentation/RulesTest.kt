/*
 * Plain JVM tests that pin the pure rules the payment flow relies on: CVM code lookup,
 * currency-aware amount formatting, entity-to-kernel mapping, card-scheme parsing and matching,
 * and the card-number and expiry input masks. Each test builds its input inline and compares
 * outputs, so no state carries from one test to another. The only shared value is TMS_JSON from
 * TerminalTestSupport, which defines the VISA scheme with prefix "4" and the MAAL scheme with
 * prefix "6".
 */
package com.zendania.pospresentation

import androidx.compose.ui.text.AnnotatedString
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding.TransactionResult
import com.zendania.poscontractor.sdkbinding.models.EntryMode
import com.zendania.poscontractor.sdkbinding.models.CardType
import com.zendania.poscontractor.sdkbinding.models.OnlineResult
import com.zendania.poscontractor.sdkbinding.tms.usecases.ParseCardSchemesUsecase
import com.zendania.poscontractor.sdkbinding.tms.utils.getScheme
import com.zendania.pospresentation.entities.OnlineResponseEntity
import com.zendania.pospresentation.entities.TransactionEntity
import com.zendania.pospresentation.entities.enums.CvmResult
import com.zendania.pospresentation.entities.enums.OnlineProcessingResult
import com.zendania.pospresentation.entities.enums.TransactionType
import com.zendania.pospresentation.entities.toOnlineProcessingResult
import com.zendania.pospresentation.entities.toOnlineResponse
import com.zendania.pospresentation.entities.toTransData
import com.zendania.pospresentation.entities.toTransactionResult
import com.zendania.pospresentation.screens.CardNumberVisualTransformation
import com.zendania.pospresentation.screens.ExpiryVisualTransformation
import com.zendania.pospresentation.utils.AmountFormatter
import java.util.Currency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules the jobs rest on, each without Android. */
class RulesTest {
    @Test
    fun cvmResultFromCodeMatchesExactCodesAndNamesTheUnknownOne() {
        assertEquals(CvmResult.PLAIN_OFFLINE_PIN, CvmResult.fromCode("41"))
        assertEquals(CvmResult.ON_CARDHOLDER_DEVICE, CvmResult.fromCode("0A"))
        // The match is exact and case-sensitive, so lower-case "1e" falls to UNKNOWN, and so does
        // a null code.
        assertEquals(CvmResult.UNKNOWN, CvmResult.fromCode("1e"))
        // An unknown code keeps its raw text in the description, so the log still shows what the
        // card sent.
        assertEquals("Unknown CVM (7F)", CvmResult.fromCode("7F").getDescription())
        assertEquals(CvmResult.UNKNOWN, CvmResult.fromCode(null))
    }

    @Test
    fun job21_amountFormatterUsesTheCurrencyExponentGroupingAndCodes() {
        val formatter = AmountFormatter()
        // Amounts arrive as minor-unit digit strings and are scaled by the currency's exponent:
        // OMR has three decimals, so "12500" becomes "12.500", and USD has two, so "123456789"
        // becomes "1,234,567.89".
        assertEquals("12.500", formatter.formatAmountComma("12500", "OMR"))
        assertEquals("1,234,567.89", formatter.formatAmountComma("123456789", "USD"))
        // formatAmount is the same scaling without the thousands separators.
        assertEquals("1234567.89", formatter.formatAmount("123456789", "USD"))
        // A string that already has a decimal point is read as major units and padded to the
        // exponent, so "12.5" becomes "12.50".
        assertEquals("12.50", formatter.formatAmount("12.5", "USD"))
        // The symbol is taken from java.util.Currency, so the expectation follows the JVM's
        // default locale instead of fixing "$".
        val dollar = Currency.getInstance("USD").symbol
        assertEquals("$dollar 1,234.560", formatter.formatAmountCommaWithCurrency("123456", "USD"))
        // An explicit precision overrides the currency exponent, and the dropped fifth digit
        // rounds up: 1.2345 gives 1.235.
        assertEquals("1.235", formatter.formatAmountCommaWithPrecision("1.2345", "USD", 3))
        // An empty amount formats as zero at the currency's exponent.
        assertEquals("0.000", formatter.formatAmountComma("", "OMR"))
        // Names and ISO 4217 numeric codes convert both ways, and an unknown name gives null.
        assertEquals("512", formatter.currencyNameToNumericCode("OMR"))
        assertEquals("OMR", formatter.numericCodeToCurrencyName("512"))
        assertNull(formatter.currencyNameToNumericCode("XYZ"))
    }

    @Test
    fun dataMapperConvertsForTheKernel() {
        val data = TransactionEntity(transType = TransactionType.REFUND, entryMode = CardType.FALLBACK,
            transState = TransactionResult.ONLINE_DECLINE, field22 = "F22").toTransData()
        // REFUND becomes the kernel's byte 0x20, CardType.FALLBACK becomes EntryMode.FALLBACK, and
        // the state becomes TransactionResult's Int.
        assertEquals(0x20.toByte(), data.transType)
        assertEquals(EntryMode.FALLBACK, data.entryMode)
        assertEquals(TransactionResult.ONLINE_DECLINE.result, data.transState)
        // A default TransactionEntity maps to chip entry.
        assertEquals(EntryMode.IC, TransactionEntity().toTransData().entryMode)

        // The first argument is an OnlineProcessingResult ordinal, so 0 means approved. A
        // one-character response code is left-padded to "05" and sent as ASCII bytes.
        val approved = OnlineResponseEntity(0, "A1", "5").toOnlineResponse()
        assertEquals(OnlineResult.ONLINE_APPROVE, approved.onlineResult)
        assertEquals("05", String(approved.authRespCode!!, Charsets.US_ASCII))
        // A declined host answer reaches the kernel as ONLINE_FAILED, and its two-character code
        // passes through unchanged.
        val declined = OnlineResponseEntity(OnlineProcessingResult.ONLINE_DECLINE.ordinal, null, "Z3").toOnlineResponse()
        assertEquals(OnlineResult.ONLINE_FAILED, declined.onlineResult)
        assertEquals("Z3", String(declined.authRespCode!!, Charsets.US_ASCII))
        // A code longer than two characters is not cut.
        assertEquals("123", String(OnlineResponseEntity(0, null, "123").toOnlineResponse().authRespCode!!, Charsets.US_ASCII))

        assertEquals(TransactionResult.CANCELED, OnlineProcessingResult.CANCELED.toTransactionResult())
        assertEquals(OnlineProcessingResult.TERMINATED, TransactionResult.TERMINATED.toOnlineProcessingResult())
        // REENTER_PIN has no TransactionResult counterpart, so the conversion throws instead of
        // guessing one.
        assertThrows(IllegalStateException::class.java) { OnlineProcessingResult.REENTER_PIN.toTransactionResult() }
    }

    @Test
    fun cardSchemesParseFromJsonAndMatchByPanPrefixOrAid() {
        val schemes = ParseCardSchemesUsecase()(TMS_JSON)
        assertEquals(listOf("VISA", "MAAL"), schemes.map { it.cardSchemeLabel })
        assertEquals(false, schemes[1].cardSchemePermissions.allowContactless)
        assertEquals(schemes, ParseCardSchemesUsecase()("{\"cardSchemes\": $TMS_JSON}"))

        // Without an AID the scheme is chosen by PAN prefix: "6274…" matches MAAL, "5413…" matches
        // nothing, and a null PAN gives null.
        assertEquals("MAAL", getScheme(schemes, "6274180000000011")?.cardSchemeLabel)
        assertNull(getScheme(schemes, "5413330089010012"))
        assertNull(getScheme(schemes, null))
        // A matching AID prefix wins even when the PAN matches no scheme. Here "A000000777101001"
        // starts with MAAL's "A0000007771010".
        assertEquals("MAAL", getScheme(schemes, "5413330089010012", "A000000777101001")?.cardSchemeLabel)
        // An AID that matches no scheme falls back to the PAN prefix, which gives VISA.
        assertEquals("VISA", getScheme(schemes, "4761739001010010", "A0000000041010")?.cardSchemeLabel)
        val longer = ParseCardSchemesUsecase()(TMS_JSON.replaceFirst("\"panPrefixes\": [\"6\"]", "\"panPrefixes\": [\"47\"]"))
        // With MAAL's prefix changed to "47", the PAN "4761…" matches both "4" and "47". The
        // longer prefix wins, not the earlier scheme in the list.
        assertEquals("MAAL", getScheme(longer, "4761739001010010")?.cardSchemeLabel)
    }

    @Test
    fun cardNumberTransformationGroupsByFourAndMapsOffsets() {
        val out = CardNumberVisualTransformation().filter(AnnotatedString("41111111111111112222"))
        // Input is cut to 19 digits and grouped by four: 20 digits give four full groups and
        // "222".
        assertEquals("4111 1111 1111 1111 222", out.text.text)
        // Offset 8 is after the second group. Both separating spaces come before it, so the cursor
        // lands at 10, and 10 maps back to 8.
        assertEquals(10, out.offsetMapping.originalToTransformed(8))
        assertEquals(8, out.offsetMapping.transformedToOriginal(10))
        // Exactly four digits get no trailing space, so the end offset stays at 4.
        assertEquals(4, CardNumberVisualTransformation().filter(AnnotatedString("4111")).offsetMapping.originalToTransformed(4))
    }

    @Test
    fun expiryTransformationAddsTheSlashAfterTheMonth() {
        val out = ExpiryVisualTransformation().filter(AnnotatedString("12256"))
        // Input is cut to four digits, with the slash placed after the month: "12256" gives
        // "12/25".
        assertEquals("12/25", out.text.text)
        // Offsets past the month shift by one for the slash. An original offset beyond the kept
        // digits, such as 5, is clamped to the transformed length 5.
        assertEquals(4, out.offsetMapping.originalToTransformed(3))
        assertEquals(5, out.offsetMapping.originalToTransformed(5))
        // Transformed offset 3, just after the slash, maps back to 2.
        assertEquals(2, out.offsetMapping.transformedToOriginal(3))
        // With only the month typed, no slash is shown.
        assertEquals("12", ExpiryVisualTransformation().filter(AnnotatedString("12")).text.text)
    }
}
