package com.zendania.pospresentation.utils

import android.os.Build

import androidx.annotation.RequiresApi

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Currency
import java.util.Locale

class AmountFormatter {

    private fun format(
        amount: String,
        currencyCode: String,
        currencySymbol: Boolean,
        groupDigits: Boolean,
        minFractionDigits: Int? = null
    ): String {
        // Determine currency exponent (minor unit digits). E.g., USD/EUR=2, OMR=3
        val currency: Currency? = try {
            Currency.getInstance(currencyCode)
        } catch (e: Exception) {
            null
        }
        val exponent = currency?.defaultFractionDigits ?: 2 // fallback to 2 if unknown

        // Interpret incoming amount string
        val valueInMajor = try {
            // Digits-only input is minor units: "12345" is 12.345 for OMR and 123.45 for USD.
            // "12.5" or "-100" is read as major units. An empty string passes this test, but
            // toBigInteger then throws, so it formats as zero.
            if (amount.contains('.').not() && amount.all { it.isDigit() }) {
                // Treat as minor units (no explicit decimal point): convert by exponent
                val minor = amount.toBigInteger() // whole string may be long; use BigInteger
                BigDecimal(minor).movePointLeft(exponent)
            } else {
                // Treat as already in major units (has a decimal point or non-digit characters)
                BigDecimal(amount)
            }
        } catch (e: Exception) {
            // Unparsable input formats as zero instead of throwing.
            BigDecimal.ZERO
        }

        // Decide display fraction digits: use maximum of exponent and optional requested precision
        val targetFraction = when {
            // The requested precision can only raise the digit count. It never goes below the
            // currency exponent.
            minFractionDigits != null -> maxOf(exponent, minFractionDigits)
            else -> exponent
        }

        // Build a NumberFormat:
        // - Use '.' as decimal separator and ',' as grouping separator
        // - Rounding: HALF_UP
        // - Fraction digits: exponent by default, optionally higher
        val dfs = DecimalFormatSymbols(Locale.US)
        // Locale.US fixes '.' and ',' whatever the device locale is.
        val formatter = (DecimalFormat.getInstance(Locale.US) as DecimalFormat).apply {
            decimalFormatSymbols = dfs
            isGroupingUsed = groupDigits
            roundingMode = RoundingMode.HALF_UP
            // Equal min and max give exactly targetFraction digits: 1.2345 at 3 digits shows as
            // 1.235 (HALF_UP), and 1 shows as 1.000.
            minimumFractionDigits = targetFraction
            maximumFractionDigits = targetFraction
        }

        val formattedNumber = formatter.format(valueInMajor)

        return if (currencySymbol) {
            val symbol = currency?.symbol ?: ""
            // Prefix only a real symbol (not empty and not the bare code), followed by a space.
            if (symbol.isNotEmpty() && symbol != currencyCode) {
                "$symbol $formattedNumber"
            } else {
                formattedNumber
            }
        } else {
            formattedNumber
        }
    }

    fun formatAmountComma(amount: String, currencyCode: String): String {
        return format(amount, currencyCode, currencySymbol = false, groupDigits = true)
    }

    fun formatAmountCommaWithCurrency(amount: String, currencyCode: String): String {
        // Shows at least 3 decimal places: max(exponent, 3)
        return format(amount, currencyCode, currencySymbol = true, groupDigits = true, minFractionDigits = 3)
    }

    fun formatAmountWithCurrency(amount: String, currencyCode: String): String {
        // Uses currency symbol and no grouping separators
        return format(amount, currencyCode, currencySymbol = true, groupDigits = false)
    }

    fun formatAmount(amount: String, currencyCode: String): String {
        // No currency symbol and no grouping separators
        return format(amount, currencyCode, currencySymbol = false, groupDigits = false)
    }

    fun formatAmountCommaWithPrecision(amount: String, currencyCode: String, minFractionDigits: Int): String {
        // Grouped, no currency symbol, but allow increased fraction digits for explicit precision
        return format(amount, currencyCode, currencySymbol = false, groupDigits = true, minFractionDigits = minFractionDigits)
    }

    /**
     * Currency.numericCode and getAvailableCurrencies need API 24.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun currencyNameToNumericCode(currencyCode: String): String? {
        return try {
            val currency = Currency.getInstance(currencyCode)
            // numericCode is an Int; the leading zeros are put back, so 8 becomes "008".
            currency.numericCode.toString().padStart(3, '0')
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    fun numericCodeToCurrencyName(numericCode: String): String? {
        val currency = Currency.getAvailableCurrencies().find {
            // Compares as numbers, so "008" and "8" both match.
            it.numericCode == numericCode.toIntOrNull()
        }
        return currency?.currencyCode
    }
}
