package com.zendania.pospresentation.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas

import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap

import com.zendania.pospresentation.R

/**
 * ARGB int equal to 0xFF7F22FF, the same colour as zendaniaPrimary.
 */
private const val ACCENT_PURPLE = 0xFF7F22FF.toInt()

fun currencyIconBitmap(context: Context, currencyCode: String, tint: Int = ACCENT_PURPLE): Bitmap? {
	return when {
		// Matches the alphabetic code or its ISO 4217 numeric form. Every other currency gets
		// null, so callers must handle having no icon.
		currencyCode.equals("OMR", ignoreCase = true) || currencyCode == "512" -> {
			// Render the OMR symbol drawable into a bitmap of its intrinsic size (64px fallback)
			val drawable = ContextCompat.getDrawable(context, R.drawable.omr_currency_symbol) ?: return null
			// Drawables without an intrinsic size report -1, so 64 px is used instead.
			val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 64
			val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 64
			val bmp = createBitmap(w, h)
			val canvas = Canvas(bmp)
			drawable.setBounds(0, 0, w, h)

			drawable.setTint(tint)
			drawable.draw(canvas)
			bmp
		}

		else -> null
	}
}
