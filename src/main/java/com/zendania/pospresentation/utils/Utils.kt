/*
 * Collects helpers for the payment flow: date and time stamps, a locale-switched Context, the EMV
 * tag list and TLV encoding for the online request, and rendering of sale and settlement receipts
 * as bitmaps. Both receipt functions feed a private ReceiptBuilder, which measures and wraps text
 * as lines are added and keeps them as Line records. render sizes a white 384-pixel-wide bitmap to
 * the sum of the line heights, then draws each line from top to bottom. Null or blank values drop
 * their row, so missing data shortens the receipt instead of printing empty labels.
 */
package com.zendania.pospresentation.utils

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.pospresentation.entities.ReceiptHeader
import com.zendania.pospresentation.entities.ReportSummary
import com.zendania.pospresentation.entities.TransactionEntity
import com.zendania.pospresentation.entities.enums.CvmResult

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utils {

    // 58 mm thermal printer line width
    private const val RECEIPT_WIDTH = 384
    /**
     * Left and right margin in pixels, so text has 384 − 16 = 368 pixels of width.
     */
    private const val MARGIN = 8f
    private const val TEXT_SIZE = 22f
    /**
     * Size used for titles, the merchant name and the result line.
     */
    private const val LARGE_SIZE = 28f
    /**
     * Height of a separator band in pixels; its rule is drawn 6 px down, at the middle.
     */
    private const val SEPARATOR_HEIGHT = 12

    // EMV tags sent online in field 55, in this order
    private val EMV_REQUEST_TAGS = listOf(
        "82", "84", "95", "9A", "9C", "5F2A", "5F34", "9F02", "9F03",
        "9F10", "9F1A", "9F26", "9F27", "9F33", "9F34", "9F35", "9F36", "9F37"
    )

    // Today as "yyyyMMdd"
    fun getDate(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    // Now as "HHmmss"
    fun getTime(): String = SimpleDateFormat("HHmmss", Locale.US).format(Date())

    // Context configured with the language's locale and layout direction ("ar" is right-to-left)
    fun setLocale(context: Context, language: String): Context {
        // A blank language returns the given context itself, with no locale forced.
        if (language.isBlank()) return context
        // An ill-formed tag does not throw; forLanguageTag returns the undetermined locale
        // instead.
        val locale = Locale.forLanguageTag(language)
        // Works on a copy of the configuration, so only locale and direction change and the
        // caller's context is left as it was.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        // Returns a new Context whose resources resolve strings for the chosen locale. Contexts
        // the caller already holds keep their own configuration.
        return context.createConfigurationContext(config)
    }

    fun getEmvRequestTags(): List<String> = EMV_REQUEST_TAGS

    // tag + BER length + value, upper-case hex; value is hex, so 2 characters per byte
    fun encodeTLVAsHexString(tag: String, value: String): String {
        // Byte count from the hex length, rounding down: 12 hex characters give 6 bytes, and 5
        // characters give 2.
        val len = value.length / 2
        val lenHex = when {
            // Short form covers up to 127 bytes in one length byte. Tag 9F02 with 6 bytes of value
            // gives 9F0206 followed by the value.
            len < 0x80 -> hexByte(len)
            // From 128 to 255 bytes the length is 81 plus one byte, so 200 bytes gives 81C8.
            // Larger lengths use 82 and two bytes, so 300 bytes gives 82012C.
            len <= 0xFF -> "81" + hexByte(len)
            else -> "82" + hexByte(len shr 8) + hexByte(len)
        }
        // Upper-casing applies to tag, length and value alike. Locale.US keeps it free of
        // locale-specific case rules.
        return (tag + lenHex + value).uppercase(Locale.US)
    }

    /**
     * Keeps only the low byte and pads to two digits, so 12 becomes 0c; the caller upper-cases it
     * to 0C.
     */
    private fun hexByte(b: Int): String = (b and 0xFF).toString(16).padStart(2, '0')

    /**
     * Builds the sale receipt in a fixed order: merchant header, date and time, transaction type,
     * card details, amount, result, host codes, CVM line and copy label.
     */
    fun createReceiptImage(transactionEntity: TransactionEntity, context: Context): Bitmap {
        val t = transactionEntity
        val r = ReceiptBuilder()
        header(r, t.receiptHeader)
        // formatDate accepts both MMdd and yyyyMMdd; any other length is printed unchanged.
        r.row("DATE", t.date?.let { formatDate(it) })
        r.row("TIME", t.time?.let { formatTime(it) })
        r.separator()
        if (t.isReprint) r.text("REPRINT", Paint.Align.CENTER, bold = true)
        // Prefers the display name and falls back to the enum name of transType. When both are
        // null no title line is drawn.
        r.text(t.transactionTypeDisplayName ?: t.transType?.name, Paint.Align.CENTER, true, LARGE_SIZE)
        r.row("CARD", t.pan?.let { maskPan(it) })
        r.row("ENTRY", t.entryMode?.name)
        r.row("AID", t.aid)
        r.row("APP", t.emvAppLabel)
        r.separator()
        r.row("AMOUNT", t.amount?.let { formatAmount(it, t.currency) }, bold = true)
        r.separator()
        // Online approve and decline map to fixed words, any other result prints its toString, and
        // a null state prints no result line.
        val result = when (val state = t.transState) {
            null -> null
            IBaseCardUiBinding.TransactionResult.ONLINE_APPROVE -> "APPROVED"
            IBaseCardUiBinding.TransactionResult.ONLINE_DECLINE -> "DECLINED"
            else -> state.toString()
        }
        r.text(result, Paint.Align.CENTER, true, LARGE_SIZE)
        r.row("AUTH CODE", t.authCode)
        r.row("RESP CODE", t.responseCode)
        r.row("RRN", t.rrn)
        r.row("STAN", t.stan.toString().padStart(6, '0'))
        r.separator()
        // cvmText turns the CVM result into one centered phrase.
        r.text(cvmText(t.cvmResult), Paint.Align.CENTER)
        // The copy label appears only when a header exists, and isCustomerCopying picks the
        // wording.
        t.receiptHeader?.let {
            r.text(if (it.isCustomerCopying) "CUSTOMER COPY" else "MERCHANT COPY", Paint.Align.CENTER, true)
        }
        return r.render()
    }

    /**
     * Builds the report receipt: merchant header, report title, batch and times, one row per
     * transaction type with its count and total, the totals, then optional per-transaction lines
     * and a footer.
     */
    fun createSettlementReceiptImage(reportSummary: ReportSummary, context: Context): Bitmap {
        val s = reportSummary
        val r = ReceiptBuilder()
        header(r, s.receiptHeader)
        // The title is the report type's enum name upper-cased, followed by " REPORT".
        r.text(s.reportType.name.uppercase(Locale.US) + " REPORT", Paint.Align.CENTER, true, LARGE_SIZE)
        r.row("BATCH", s.batchId)
        r.row("START", s.startTime)
        r.row("END", s.endTime)
        r.row("SETTLED", s.settlementTime)
        r.separator()
        for ((type, summary) in s.transactionSummaries) {
            // The count goes in the label, so a type with 3 transactions shows as that type
            // followed by (3), with its summed amount on the right.
            r.row("$type (${summary.count})", formatAmount(summary.amount.toString(), s.currency))
        }
        // A separator follows only when summary rows were printed, so an empty batch gets no
        // double rule.
        if (s.transactionSummaries.isNotEmpty()) r.separator()
        r.row("TOTAL TXNS", s.totalTransactions.toString())
        r.row("NET", formatAmount(s.netAmount.toString(), s.currency), bold = true)
        r.row("CREDIT", s.creditAmount?.let { formatAmount(it.toString(), s.currency) })
        r.row("DEBIT", s.debitAmount?.let { formatAmount(it.toString(), s.currency) })
        val items = s.transactionItems
        if (!items.isNullOrEmpty()) {
            r.separator()
            for (item in items) {
                // An item's own currency wins; without one the report currency is used.
                val amount = item.amount?.let { formatAmount(it, item.currency ?: s.currency) }
                // showBlank keeps the STAN and type line even when the item's amount is null.
                r.row("${item.stan} ${item.type}", amount, showBlank = true)
                r.text(maskPan(item.cardNumber))
            }
        }
        // Checked here so a blank footer adds no separator either; text() alone would skip only
        // the text.
        if (!s.footerMessage.isNullOrBlank()) {
            r.separator()
            r.text(s.footerMessage, Paint.Align.CENTER)
        }
        return r.render()
    }

    // Merchant name, address, phone, terminal and merchant IDs
    private fun header(r: ReceiptBuilder, h: ReceiptHeader?) {
        // A missing header means no merchant block and no TID or MID rows.
        if (h == null) return
        r.text(h.merchantName, Paint.Align.CENTER, true, LARGE_SIZE)
        r.text(h.addressLine1, Paint.Align.CENTER)
        r.text(h.addressLine2, Paint.Align.CENTER)
        // The TEL: prefix is added only to a non-blank phone; otherwise text() gets null and skips
        // the line.
        r.text(h.merchantPhone?.takeIf { it.isNotBlank() }?.let { "TEL: $it" }, Paint.Align.CENTER)
        r.separator()
        r.row("TID", h.terminalId)
        r.row("MID", h.merchantId)
    }

    /**
     * PIN results print PIN VERIFIED, but a PIN combined with a signature prints SIGNATURE
     * REQUIRED.
     */
    private fun cvmText(cvm: CvmResult): String = when (cvm) {
        CvmResult.ONLINE_PIN, CvmResult.PLAIN_OFFLINE_PIN, CvmResult.ENCIPHERED_OFFLINE_PIN -> "PIN VERIFIED"
        CvmResult.SIGNATURE_REQUIRED, CvmResult.PLAIN_OFFLINE_PIN_SIGNATURE,
        CvmResult.ENCIPHERED_OFFLINE_PIN_SIGNATURE -> "SIGNATURE REQUIRED"
        CvmResult.NO_CVM_REQUIRED -> "NO CVM REQUIRED"
        else -> cvm.getDescription().uppercase(Locale.US)
    }

    // Numeric ISO 4217 code to its alphabetic name, OMR when unknown
    private fun formatAmount(amount: String, numericCurrency: String): String {
        val name = AmountFormatter().numericCodeToCurrencyName(numericCurrency) ?: "OMR"
        return AmountFormatter().formatAmountCommaWithCurrency(amount, name)
    }

    // First 6 and last 4 digits kept, the rest '*'
    private fun maskPan(pan: String): String = when {
        // For a 16-digit PAN this keeps 6 + 4 digits with 6 stars in between.
        pan.length > 10 -> pan.take(6) + "*".repeat(pan.length - 10) + pan.takeLast(4)
        // PANs of 5 to 10 characters keep only the last four, so 12345678 prints as ****5678. Four
        // characters or fewer are printed as they are.
        pan.length > 4 -> "*".repeat(pan.length - 4) + pan.takeLast(4)
        else -> pan
    }

    // "MMdd" -> "MM/dd", "yyyyMMdd" -> "yyyy/MM/dd"
    private fun formatDate(d: String): String = when (d.length) {
        // A 4-character date is split after its first two characters; a 6-character date is
        // printed unchanged.
        4 -> d.substring(0, 2) + "/" + d.substring(2)
        8 -> d.substring(0, 4) + "/" + d.substring(4, 6) + "/" + d.substring(6)
        else -> d
    }

    // "HHmmss" -> "HH:mm:ss"
    private fun formatTime(t: String): String =
        if (t.length == 6) t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4) else t

    // One receipt line: text, optional right-aligned value, or a separator rule
    private class Line(
        val text: String, val align: Paint.Align = Paint.Align.LEFT, val bold: Boolean = false,
        val size: Float = TEXT_SIZE, val right: String? = null, val separator: Boolean = false
    ) {
        /**
         * Text lines are 1.3 times the font size, truncated: size 22 gives 28 px and size 28 gives
         * 36 px.
         */
        val height: Int get() = if (separator) SEPARATOR_HEIGHT else (size * 1.3f).toInt()
    }

    // Collects receipt lines, then draws them on a white bitmap
    private class ReceiptBuilder {
        private val lines = mutableListOf<Line>()
        /**
         * One Paint is shared by measuring and drawing. Its typeface and size are whatever setFont
         * last set, so each path sets the font before using it.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        private val contentWidth = RECEIPT_WIDTH - 2 * MARGIN

        fun text(text: String?, align: Paint.Align = Paint.Align.LEFT, bold: Boolean = false, size: Float = TEXT_SIZE) {
            // Null or blank text adds no line at all.
            if (text.isNullOrBlank()) return
            // The font is set first so that wrap measures with this line's own size and weight.
            setFont(bold, size)
            for (part in wrap(text)) lines += Line(part, align, bold, size)
        }

        // Label on the left, value on the right; value on its own line when both don't fit
        fun row(label: String, value: String?, bold: Boolean = false, showBlank: Boolean = false) {
            // A blank value drops the whole row unless showBlank is set, in which case the label
            // is printed on its own.
            if (value.isNullOrBlank()) {
                if (showBlank) text(label, bold = bold)
                return
            }
            setFont(bold, TEXT_SIZE)
            // Label, value and an 8 px gap must fit in 368 px to share one line. Otherwise the
            // label takes one line and the value is right-aligned on the next.
            if (paint.measureText(label) + paint.measureText(value) + MARGIN <= contentWidth) {
                lines += Line(label, bold = bold, right = value)
            } else {
                text(label, bold = bold)
                text(value, Paint.Align.RIGHT, bold)
            }
        }

        /**
         * Separators carry no text and take 12 px.
         */
        fun separator() = lines.add(Line("", separator = true))

        fun render(): Bitmap {
            // Both margins plus every line's height, so the bitmap fits the content exactly. For
            // example, 10 normal lines and 2 separators give 16 + 280 + 24 = 320 px.
            val height = (2 * MARGIN).toInt() + lines.sumOf { it.height }
            val bitmap = Bitmap.createBitmap(RECEIPT_WIDTH, height, Bitmap.Config.ARGB_8888)
            // A new ARGB_8888 bitmap starts fully transparent; erasing it gives the printed image
            // a white background.
            bitmap.eraseColor(Color.WHITE)
            val canvas = Canvas(bitmap)
            var top = MARGIN
            for (line in lines) {
                if (line.separator) {
                    // The rule runs through the vertical middle of its band.
                    val y = top + line.height / 2f
                    paint.strokeWidth = 2f
                    canvas.drawLine(MARGIN, y, RECEIPT_WIDTH - MARGIN, y, paint)
                } else {
                    setFont(line.bold, line.size)
                    // The baseline sits one font size below the line top, leaving the remaining 30
                    // percent of the line below it.
                    val baseline = top + line.size
                    // The alignment makes x the text's left edge, centre or right edge, matching
                    // the x chosen below.
                    paint.textAlign = line.align
                    val x = when (line.align) {
                        Paint.Align.CENTER -> RECEIPT_WIDTH / 2f
                        Paint.Align.RIGHT -> RECEIPT_WIDTH - MARGIN
                        else -> MARGIN
                    }
                    canvas.drawText(line.text, x, baseline, paint)
                    // The right-hand value is drawn right-aligned at the right margin on the same
                    // baseline as the label.
                    if (line.right != null) {
                        paint.textAlign = Paint.Align.RIGHT
                        canvas.drawText(line.right, RECEIPT_WIDTH - MARGIN, baseline, paint)
                    }
                }
                top += line.height
            }
            return bitmap
        }

        private fun setFont(bold: Boolean, size: Float) {
            // Regular text is monospace; bold text uses the default bold face.
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.MONOSPACE
            paint.textSize = size
        }

        // Splits text into pieces that fit the content width
        private fun wrap(text: String): List<String> {
            val out = mutableListOf<String>()
            // Leading and trailing spaces are removed so they take up no width.
            var rest = text.trim()
            while (rest.isNotEmpty()) {
                var n = rest.length
                // Shrinks the piece one character at a time until it fits. It stops at one
                // character, so a glyph wider than the line still advances and the loop ends.
                while (n > 1 && paint.measureText(rest, 0, n) > contentWidth) n--
                out += rest.substring(0, n)
                // Pieces can break mid-word, since no word boundary is searched for. trimStart
                // drops the space at a break so the next piece does not start with one.
                rest = rest.substring(n).trimStart()
            }
            return out
        }
    }
}
