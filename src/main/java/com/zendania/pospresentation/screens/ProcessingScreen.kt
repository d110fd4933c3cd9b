/*
 * Shows a full-screen payment-processing view with a looping tinted Lottie animation, a countdown,
 * the "Processing" label with currency and amount, and a verification note. One countdown effect
 * decrements `remainingSeconds` once a second and calls `onTimeout` when it reaches zero. Each
 * change to that state recomposes the on-screen number and restarts a second effect, which mirrors
 * the new value to the customer display. The display manager is looked up and initialised once. If
 * it is unavailable, or any step of obtaining it throws, it is null and mirroring is skipped,
 * while the countdown runs regardless.
 */
package com.zendania.pospresentation.screens

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.airbnb.lottie.compose.rememberLottieDynamicProperties
import com.airbnb.lottie.compose.rememberLottieDynamicProperty
import com.zendania.posfactory.posfactory.PosSdkFactory
import com.zendania.pospresentation.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Processing screen shown while a payment is in progress.
 *
 * Back navigation is disabled. The screen exits only via [onTimeout] when the countdown
 * reaches zero (or when the caller navigates away).
 *
 * The current state, amount and countdown are mirrored on the customer display, if one is available.
 *
 * @param amount                Amount string shown next to the currency.
 * @param currencyCode          Currency code. The OMR symbol is shown for "OMR" or "512",
 *                              otherwise the code itself is shown as text.
 * @param transactionTimeoutSeconds Seconds to wait before calling [onTimeout].
 * @param onTimeout             Called when the countdown reaches zero.
 */
@Composable
fun ProcessingScreen(
    amount: String = "",
    currencyCode: String = "OMR",
    transactionTimeoutSeconds: Int = 60,
    onTimeout: () -> Unit,
) {
    // Back navigation is disabled on this screen.
    // onTimeout fires via LaunchedEffect (no manual navigation from this screen).
    BackHandler(onBack = {})

    // Keyed on `transactionTimeoutSeconds`, so a new timeout from the caller resets the counter in
    // the same composition. The countdown effect at the matching key then restarts from that fresh
    // value.
    var remainingSeconds by remember(transactionTimeoutSeconds) { mutableIntStateOf(transactionTimeoutSeconds) }
    val context = LocalContext.current
    val processingText = stringResource(R.string.Processing)

    // Not keyed, so lookup and `init` happen once while the screen stays composed. `runCatching`
    // turns a throw from the factory or `init` into null, and any null in the `?.` chain also
    // yields null.
    val customerDisplay = remember {
        runCatching {
            PosSdkFactory.getPosSdk(PosSdkFactory.SdkName.Topwise)
                ?.getSdkManager()?.getCustomerDisplayManager()
                ?.also { it.init(context) }
        }.getOrNull()
    }
    // Recomputed only when `currencyCode` changes, not on every countdown tick.
    val currencyIconBitmap = remember(currencyCode) {
        com.zendania.pospresentation.utils.currencyIconBitmap(context, currencyCode)
    }

    // Keyed on `remainingSeconds`, so every tick starts a new push carrying that tick's number. A
    // push still running when the next tick arrives is cancelled.
    LaunchedEffect(remainingSeconds) {
        // Without a display the effect ends here; the countdown effect is independent and keeps
        // running.
        customerDisplay ?: return@LaunchedEffect
        // Strips any casing of "OMR" and of a letter currency code, e.g. "omr 1.500" becomes
        // "1.500"; a numeric code such as "512" stays, as its digits may be the amount's. The
        // display gets the currency separately.
        val cleanAmt = amount.replace("OMR", "", ignoreCase = true)
            .let { if (currencyCode.all { c -> c.isDigit() }) it else it.replace(currencyCode, "", ignoreCase = true) }.trim()
        // The display call runs on the IO dispatcher, off the main thread. `runCatching` swallows
        // any failure so a display error does not propagate out of the effect.
        withContext(Dispatchers.IO) {
            runCatching {
                customerDisplay.showProcessing(
                    displayText   = processingText,
                    amount        = cleanAmt,
                    currencyCode  = currencyCode,
                    currencyIcon  = currencyIconBitmap,
                    countdownText = remainingSeconds.toString(),
                )
            }
        }
    }

    // With 60 the loop waits 60 times, showing 60, 59 … 0, then calls `onTimeout` once. With 0 or
    // a negative value, `onTimeout` is called immediately without any delay.
    LaunchedEffect(transactionTimeoutSeconds) {
        while (remainingSeconds > 0) {
            delay(1000L)
            remainingSeconds--
        }
        // If the screen leaves composition before zero, `delay` is cancelled and this line is
        // never reached.
        onTimeout()
    }

    // Converted to an ARGB `Int` because the Lottie `COLOR` and `STROKE_COLOR` properties below
    // are given this `Int`.
    val purpleColor = zendaniaPrimary.toArgb()
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.loading_lottie))
    // Loops indefinitely. The value is read inside the `progress` lambda at the animation call, so
    // each frame does not recompose this whole screen.
    val progress by animateLottieCompositionAsState(composition, iterations = LottieConstants.IterateForever)
    // The key path `"**"` matches every layer, so all fills and strokes in the animation take the
    // primary colour.
    val dynamicProperties = rememberLottieDynamicProperties(
        rememberLottieDynamicProperty(
            property = LottieProperty.COLOR,
            value    = purpleColor,
            keyPath  = arrayOf("**")
        ),
        rememberLottieDynamicProperty(
            property = LottieProperty.STROKE_COLOR,
            value    = purpleColor,
            keyPath  = arrayOf("**")
        )
    )

    // Padding comes after `background`, so the colour fills the screen edge to edge while the
    // content is inset 24dp at the sides.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(posPrimaryBGColor)
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement   = Arrangement.Center,
            horizontalAlignment   = Alignment.CenterHorizontally
        ) {
            BoxWithConstraints(modifier = Modifier.size(120.dp), contentAlignment = Alignment.Center) {
                // The box asks for 120dp, but a tighter parent can shrink it. At 120dp the scale
                // is 1 and the number is 36sp. At 60dp the scale is 0.5, giving 18sp. At 20dp,
                // 0.17 is clamped to 0.3, giving 10.8sp.
                val itemDimension = minOf(maxWidth, maxHeight)
                // Scale the countdown text relative to the nominal 120dp size
                val screenScale = (itemDimension.value / 120f).coerceIn(0.3f, 1.0f)
                LottieAnimation(
                    composition       = composition,
                    progress          = { progress },
                    modifier          = Modifier.size(itemDimension),
                    dynamicProperties = dynamicProperties
                )
                // Declared after the animation, so it draws on top, centred by the box's
                // alignment.
                Text(
                    text          = remainingSeconds.toString(),
                    color         = zendaniaPrimary,
                    fontSize      = (36f * screenScale).sp,
                    fontWeight    = FontWeight.Bold,
                    fontFamily    = aktivGrotesk
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                Text(
                    text          = stringResource(R.string.Processing),
                    color         = Color(0xFF1A1A2E),
                    fontSize      = 24.sp,
                    fontWeight    = FontWeight.Bold,
                    fontFamily    = aktivGrotesk
                )
                // With a blank amount only "Processing" is shown, with no currency symbol or code.
                if (amount.isNotBlank()) {
                    Spacer(modifier = Modifier.width(8.dp))
                    // Letters match in any case, so "omr" also shows the symbol; "512" must match
                    // exactly. For example, "USD" falls to the text branch.
                    val isOmr = currencyCode.uppercase() == "OMR" || currencyCode == "512"
                    if (isOmr) {
                        Image(
                            painter            = painterResource(R.drawable.omr_currency_symbol),
                            contentDescription = "OMR",
                            modifier           = Modifier.height(18.dp).width(36.dp),
                            colorFilter        = ColorFilter.tint(Color(0xFF1A1A2E))
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                    } else {
                        // The trailing space in the text separates the code from the amount, since
                        // this branch adds no `Spacer`.
                        Text(
                            text       = "$currencyCode ",
                            color      = Color(0xFF1A1A2E),
                            fontSize   = 24.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = aktivGrotesk
                        )
                    }
                    // Unlike the display text, this strip is case-sensitive. "OMR 1.500" becomes
                    // "1.500", but "omr 1.500" and "USD 2.00" are shown unchanged.
                    Text(
                        text       = amount.replace("OMR", "", ignoreCase = false).trim(),
                        color      = Color(0xFF1A1A2E),
                        fontSize   = 24.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = aktivGrotesk
                    )
                }
            }

            // Together with the next spacer this gives a 24dp gap above the verification note.
            Spacer(modifier = Modifier.height(16.dp))

            Spacer(modifier = Modifier.height(8.dp))

            // Payment being verified
            Text(
                text       = stringResource(R.string.payment_being_verified),
                color      = Color(0xFF6B7280),
                fontSize   = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = aktivGrotesk
            )
        }
    }
}
