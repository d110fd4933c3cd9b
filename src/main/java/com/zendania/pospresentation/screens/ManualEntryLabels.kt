/*
 * Holds the field labels of the manual card entry sheet as stored composable lambdas, each drawing
 * Text in the aktivGrotesk font. The card number and CVV labels are read from string resources.
 */
package com.zendania.pospresentation.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zendania.pospresentation.R

internal object ManualEntryLabels {
  internal val cardNumberLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.Card_number), fontFamily = aktivGrotesk)
  }

  /**
   * Unlike the card number and CVV labels, this hint is a literal rather than a localized string
   * resource.
   */
  internal val expiryLabel: @Composable () -> Unit = {
    Text(text = "MM/YY", fontFamily = aktivGrotesk)
  }

  internal val cvvLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.CVV), fontFamily = aktivGrotesk)
  }
}
