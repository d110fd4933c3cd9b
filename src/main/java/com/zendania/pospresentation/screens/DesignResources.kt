package com.zendania.pospresentation.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.zendania.pospresentation.R

val zendaniaPrimary = Color(0xFF7F22FF)
val zendaniaSecondary2 = Color(0XFF969996)
val zendaniaSecondary = Color(0XFF848484)
val posAppbarColor = Color(0XFFF5F5F5)
val posPrimaryBGColor = Color(0XFFF5F5F5)
val posPrimaryTextColor = Color(0XFF31333E)
val posPrimaryStartColor = Color(0XFFE92CD5)
val posPrimaryEndColor = Color(0XFF8220FD)
// AID selection rows: radio ring and dot, selected row, unselected row.
val zendaniaSecondary3 = Color(0XFF7F22FF)
val zendaniaSecondary4 = Color(0XFFEDE3FF)
val posNeutralBGColor = Color(0XFFF5F5F5)

/**
 * The aktivgrotesk font files. SemiBold reuses the medium file, so SemiBold and Medium text render
 * the same.
 */
val aktivGrotesk = FontFamily(
    Font(R.font.aktivgrotesk_regular, FontWeight.Normal),
    Font(R.font.aktivgrotesk_medium, FontWeight.Medium),
    Font(R.font.aktivgrotesk_medium, FontWeight.SemiBold),
    Font(R.font.aktivgrotesk_bold, FontWeight.Bold),

)
