/*
 * Sealed singleton objects give each screen one fixed route string for navigation.
 */
package com.zendania.pospresentation.screens

// Navigation destinations

sealed class Screen(val route: String) {
    object EnterPin : Screen("pin")
    object PresentCard : Screen("card")
    object Processing : Screen("processing")
}
