/*
 * Provides the back arrow as one stored composable lambda. It draws a 24 dp auto-mirrored arrow
 * tinted with posPrimaryTextColor and gives it the content description "Back" for accessibility
 * services.
 */
package com.zendania.pospresentation.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds one lambda instance so every caller reuses the same back icon. AutoMirrored flips the
 * arrow in right-to-left layouts.
 */
internal object AppNavigatorIcons {
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector
        = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Back",
      modifier = Modifier.size(24.dp),
      tint = posPrimaryTextColor
    )
  }
}
