/*
 * Builds the payment screen shell: a fixed-height top bar with a back button and a centered logo,
 * above a navigation host that switches between card presentation, PIN entry and processing
 * destinations. The manual-entry flag, contactless flag and timeout are collected from the view
 * model as Compose state, so changes recompose the screens that use them. Amount and currency are
 * read from the transaction entity whenever a destination composes. The back button cancels the
 * transaction and closes the hosting activity, and it is hidden while processing.
 */
package com.zendania.pospresentation.screens

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import com.zendania.pospresentation.R
import com.zendania.pospresentation.utils.AmountFormatter
import com.zendania.pospresentation.viewmodel.TransactionViewModel

/**
 * The caller's onTimeout is passed only to the processing destination; the other screens never
 * receive it.
 */
@Composable
fun AppNavigator(
    navController: NavHostController,
    viewModel: TransactionViewModel,
    onTimeout: () -> Unit
) {
    val context = LocalContext.current
    // The cast gives null when the context is not an Activity; the back button then still turns
    // off LEDs and cancels, but skips finishing.
    val activity = context as? Activity

    // Observe current route
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    // These values are collected above the NavHost, so a change to either flag recomposes the
    // present-card destination with the new value.
    val allowManual by viewModel.allowManual.collectAsState()
    val contactlessOnly by viewModel.contactlessOnly.collectAsState()

    val transactionTimeoutSeconds by viewModel.transactionTimeoutSeconds.collectAsState()

    // With all insets zero, the Scaffold pads the content only for the top bar and not for system
    // bars.
    val insets = WindowInsets(0, 0, 0, 0)  // left, top, right, bottom

    // Using Scaffold to provide the top bar to the screens
    Scaffold(
        topBar = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .background(posAppbarColor)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // The if has no braces, so it controls only the IconButton; the logo below is
                // always drawn. On the processing route the back action is not offered.
                if (currentRoute != Screen.Processing.route)

                    // The order runs LEDs off, then cancel, then finish, so the hardware and the
                    // transaction are stopped before the activity closes.
                    IconButton(
                        onClick = {
                            viewModel.turnOffAllLeds()
                            viewModel.cancel()
                            activity?.finish()
                        },
                        modifier = Modifier.align(Alignment.CenterStart),
                        content = AppNavigatorIcons.backIcon
                    )

                // Centered Logo
                Image(
                    painter = painterResource(id = R.drawable.zendania_logo_landscape),
                    contentDescription = "Brand Logo",
                    modifier = Modifier
                        .height(34.dp)
                        .align(Alignment.Center)
                )
            }
        },
        // No system insets are applied to the content
        contentWindowInsets = insets
    ) { innerPadding ->


        NavHost(
            navController = navController,
            startDestination = Screen.PresentCard.route,
            modifier = Modifier
                .padding(innerPadding)
        ) {
            composable(Screen.PresentCard.route) {
                // A null amount becomes "0". A currency code with no known name falls back to
                // "OMR", and that name is used both for formatting and for the displayed code.
                val amount = viewModel.transactionEntity.amount ?: "0"
                val currency = viewModel.transactionEntity.currency
                val currencyName = AmountFormatter().numericCodeToCurrencyName(currency) ?: "OMR"
                val formattedAmount = AmountFormatter().formatAmountComma(amount, currencyName)

                PresentCardScreen(
                    amount = formattedAmount,
                    currencyCode = currencyName,
                    viewModel = viewModel,
                    allowManual = allowManual,
                    contactlessOnly = contactlessOnly
                )
            }
            composable(Screen.EnterPin.route) {
                // The PIN screen gets only the view model and is not given the formatted amount.
                PinEntryScreen(viewModel)
            }
            composable(Screen.Processing.route) {
                // This repeats the present-card derivation, including the same fallbacks; any
                // change there must be mirrored here.
                val amount = viewModel.transactionEntity.amount ?: "0"
                val currency = viewModel.transactionEntity.currency
                val currencyName = AmountFormatter().numericCodeToCurrencyName(currency) ?: "OMR"
                val formattedAmount = AmountFormatter().formatAmountComma(amount, currencyName)

                // The timeout is the collected state value, so the processing screen recomposes if
                // the view model updates it.
                ProcessingScreen(
                    amount = formattedAmount,
                    currencyCode = currencyName,
                    transactionTimeoutSeconds = transactionTimeoutSeconds,
                    onTimeout = onTimeout
                )
            }
        }
    }
}
