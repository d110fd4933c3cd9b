/*
 * Displays a card number cut to 19 characters with a space after every four, so "1234567890"
 * appears as "1234 5678 90". It also maps cursor offsets between the raw and the spaced text.
 */
package com.zendania.pospresentation.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class CardNumberVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Characters past the 19th are not shown, and offsets that point into them are clamped
        // below.
        val trimmed =
            if (text.text.length >= 19) text.text.substring(0, 19) else text.text

        var out = ""

        trimmed.forEachIndexed { index, char ->
            if (index > 0 && index % 4 == 0) {
                out += " "
            }
            out += char
        }

        val newOffsetTranslator = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // Each completed group of four before the offset adds one space. For 12 digits,
                // out is 14 long, so offset 12 gives 12 + 3 = 15, which is capped to 14.
                return (offset + (offset / 4)).coerceAtMost(out.length)
            }

            override fun transformedToOriginal(offset: Int): Int {
                // just dividing the offset
                // by 5 for non-space characters.
                return (offset - (offset / 5)).coerceAtMost(trimmed.length)
            }
        }

        return TransformedText(AnnotatedString(out), newOffsetTranslator)
    }
}
