/*
 * Keeps the Select button's label as one stored composable lambda, drawing bold white 16 sp text
 * in aktivGrotesk. Storing it in an object gives every use the same lambda instance.
 */
package com.zendania.pospresentation.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object PresentCardLabels {
  /**
   * The RowScope receiver lets this be passed as button content; its text is a literal, not a
   * string resource.
   */
  internal val selectButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Select",
      color = Color.White,
      fontSize = 16.sp,
      fontWeight = FontWeight.Bold,
      fontFamily = aktivGrotesk
    )
  }
}
