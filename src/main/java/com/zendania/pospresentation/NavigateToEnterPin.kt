/*
 * Suspend callable that moves the transaction's navigation controller to the PIN entry route.
 */
package com.zendania.pospresentation

import com.zendania.pospresentation.screens.Screen

class NavigateToEnterPin(private val main: TransactionMain) {
    suspend operator fun invoke() {
        main.navController.navigate(Screen.EnterPin.route)
    }
}
