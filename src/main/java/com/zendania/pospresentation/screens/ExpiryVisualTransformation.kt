package com.zendania.pospresentation.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Visual/logical transformation for expiry "MMYY" input.
 * - Shows a slash after the first two characters
 * - Keeps original string unchanged
 * - Maps offsets between original and transformed text to avoid cursor jumps
 */
class ExpiryVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Characters past the fourth are hidden, not removed. The underlying text keeps them, so
        // the offset mapping below clamps to the shown lengths.
        val trimmed = if (text.text.length > 4) text.text.substring(0, 4) else text.text
        // The slash appears only once a third character exists: "12" shows as "12", and "1225"
        // shows as "12/25".
        val formatted = if (trimmed.length >= 3) {
            // MM y y -> MM/yy
            trimmed.substring(0, 2) + "/" + trimmed.substring(2)
        } else trimmed

        val offsetMapping = object : OffsetMapping {
            // Original offsets 0–2 map unchanged, and later ones shift past the slash. For "1225",
            // offset 3 maps to 4, and offset 4 maps to 5, which is capped at "12/25".length.
            override fun originalToTransformed(offset: Int): Int {
                return when {
                    // Before inserting slash, offsets are the same for the first 2 chars
                    offset <= 2 -> offset
                    // After inserting slash, shift by 1 (bounded to transformed length)
                    else -> (offset + 1).coerceAtMost(formatted.length)
                }
            }

            // A caret just after the slash (transformed 3) maps back to original 2. The result is
            // capped at the trimmed length, so it never points into hidden characters.
            override fun transformedToOriginal(offset: Int): Int {
                return when {
                    // If caret lands before slash position, identity mapping
                    offset <= 2 -> offset
                    // If caret is after slash, subtract the inserted slash
                    else -> (offset - 1).coerceAtMost(trimmed.length)
                }
            }
        }

        return TransformedText(AnnotatedString(formatted), offsetMapping)
    }
}
