/*
 * Shows the card prompt for a payment: a tap or insert image, a prompt text, and the amount with
 * either the OMR symbol or the currency code. On entry, it pushes the transaction's type and
 * amount to the customer display on an IO thread. It also collects the view model's EMV UI flow
 * through AidSelectCollector. That collector receives the AID-list and sheet-visibility state
 * holders and can fill the list and open SelectionBottomSheet. The chosen application's index goes
 * back through importAidSelectResults. A separate flag, set by the optional manual entry button,
 * shows ManualEntryBottomSheet.
 */
package com.zendania.pospresentation.screens

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zendania.pospresentation.R
import com.zendania.pospresentation.entities.enums.TransactionType
import com.zendania.pospresentation.utils.currencyIconBitmap
import com.zendania.pospresentation.viewmodel.TransactionViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val TAG = "PresentCardScreen"

/**
 * Gives the English word for the customer display for each transaction type. The when is an
 * expression over the enum with no else branch, so a new TransactionType constant will not compile
 * until it gets a label here.
 */
private fun TransactionType.toCustomerDisplayLabel(): String = when (this) {
    TransactionType.PURCHASE        -> "Purchase"
    TransactionType.REFUND          -> "Refund"
    TransactionType.VOID            -> "Void"
    TransactionType.REVERSAL        -> "Reversal"
    TransactionType.AUTHORIZATION   -> "Authorization"
    TransactionType.COMPLETION      -> "Completion"
}

/**
 * Fills the screen with the card prompt. amount is a display string that may already contain
 * "OMR", and currencyCode may be a letter code or a numeric code such as "512". allowManual adds
 * the manual entry button, and contactlessOnly switches the image and prompt to tap only.
 */
@Composable
fun PresentCardScreen(
    amount: String,
    currencyCode: String = "OMR",
    viewModel: TransactionViewModel,
    allowManual: Boolean,
    contactlessOnly: Boolean = false,
) {

    // The sheet flag and the AID list stay as MutableState objects, not only delegated vars,
    // because the objects themselves go to AidSelectCollector, and its writes recompose this
    // screen. remember keeps them across recompositions.
    val showBottomSheetState = remember { mutableStateOf(false) }
    var showBottomSheet by showBottomSheetState
    val aidListState = remember { mutableStateOf(emptyList<String>()) }
    val aidList by aidListState
    // Only the manual entry button and the sheet's dismiss callback change this flag.
    var showManualEntrySheet by remember { mutableStateOf(false) }

    // 1. Initialize context FIRST
    val context = LocalContext.current

    // 2. Resolve currency icon once per currency
    val currencyIcon = remember(currencyCode) { currencyIconBitmap(context, currencyCode) }

    // Show the transaction on the customer display
    LaunchedEffect(Unit) {
        // A transaction with no type yet is shown to the customer as a purchase.
        val transType = viewModel.transactionEntity.transType ?: TransactionType.PURCHASE
        val typeLabel = transType.toCustomerDisplayLabel()
        // Strips both "OMR" and a letter code, ignoring case, so "OMR 12.500" with code "OMR"
        // becomes "12.500" and the currency is passed separately. A numeric code such as "512"
        // stays, as its digits may be the amount's.
        val cleanAmount = amount
            .replace("OMR", "", ignoreCase = true)
            .let { if (currencyCode.all { c -> c.isDigit() }) it else it.replace(currencyCode, "", ignoreCase = true) }
            .trim()
        // The display call runs off the main thread. With the key Unit, this effect runs once per
        // entry into composition, so it sends the amount and currency captured then and does not
        // resend if they change later.
        withContext(Dispatchers.IO) {
            showTransactionOnCustomerDisplay(context, typeLabel, cleanAmount, currencyCode, currencyIcon)
        }
    }

    // 3. Collect EMV UI flow
    LaunchedEffect(Unit) {
        // Collection lasts as long as this screen stays in composition. Only RequestAidSelect is
        // handled here, and every other EMV event is ignored by this screen.
        viewModel.emvUiFlow.collect(AidSelectCollector(viewModel, aidListState, showBottomSheetState))
    }

    // screenWidthDp and screenHeightDp from this configuration drive every size computed below.
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current

    // Get screen dimensions dynamically
    val screenWidthDp = configuration.screenWidthDp
    val screenHeightDp = configuration.screenHeightDp

    // Convert to pixels
    val screenWidthPx = with(density) { screenWidthDp.dp.toPx() }
    val screenHeightPx = with(density) { screenHeightDp.dp.toPx() }

    // This sits in the composable body, so it logs again on every recomposition, not only once.
    Log.d(
        "PosDisplay",
        "Screen (dp): ${screenWidthDp}x${screenHeightDp}\n" +
                "Screen (px): ${screenWidthPx.toInt()}x${screenHeightPx.toInt()}"
    )

    // Amount text sizes from dimension resources
    val amountTextSize = dimensionResource(R.dimen.present_card_amount_value_size)
    val labelTextSize = dimensionResource(R.dimen.present_card_amount_label_size)

    // Responsive sizing based on screen dimensions
    val cardImageSizeDp = (screenHeightDp * 0.35f).coerceAtMost(screenWidthDp * 0.6f).dp
    // Each value is a share of the screen height, clamped to a range. At a height of 800dp the top
    // padding is 32dp. At 240dp it is 9.6dp, which rises to 12dp, and at 1200dp it is 48dp, which
    // falls to 40dp. At 800dp the spacers come to 12dp and 20dp.
    val topPaddingDp = (screenHeightDp * 0.04f).coerceIn(12f, 40f).dp
    val spacerSmallDp = (screenHeightDp * 0.015f).coerceIn(8f, 16f).dp
    val spacerLargeDp = (screenHeightDp * 0.025f).coerceIn(12f, 24f).dp

    // The column is pinned to the top and the manual button to the bottom of this box. The two
    // sheets are composed inside it when their flags are set.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(posPrimaryBGColor)
            .padding(2.dp),
        contentAlignment = Alignment.TopCenter
    ) {


        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .padding(top = topPaddingDp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // cardImageSizeDp is the smaller of 35% of the height and 60% of the width. For an
            // 800x480dp screen that is min(280, 288) = 280dp. Padding comes after size in the
            // chain, so the 48dp top padding is taken from inside that square and the drawing gets
            // a shorter area.
            Image(
                painter = if (contactlessOnly) painterResource(R.drawable.tap_card) else painterResource(R.drawable.insert_card),
                contentDescription = "Insert Card Image",
                modifier = Modifier.size(cardImageSizeDp).padding(top = 48.dp)
            )
            // The font is 5.5% of the width, clamped to 16–32sp. A 480dp-wide screen gives 26.4sp
            // and a 240dp one gives 13.2sp, which is raised to 16sp. Line height is 1.35 times the
            // font size.
            val tapCardFontSize = (screenWidthDp * 0.055f).coerceIn(16f, 32f)
            Text(
                text = stringResource(if (contactlessOnly) R.string.Tap_card else R.string.Insert_or_tap_card),
                color = posPrimaryTextColor,
                fontSize = tapCardFontSize.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = aktivGrotesk,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                textAlign = TextAlign.Center,
                lineHeight = (tapCardFontSize * 1.35f).sp
            )
            Spacer(Modifier.height(spacerSmallDp))
            // The Amount label reuses the prompt's font size so that both lines scale together.
            Text(
                stringResource(R.string.Amount),
                color = Color.Black,
                fontSize = tapCardFontSize.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = aktivGrotesk
            )
            Spacer(Modifier.height(spacerLargeDp))

            // The test ignores case for the letter code but compares the numeric code exactly, so
            // "omr", "OMR" and "512" all count as OMR.
            val isOmr = currencyCode.uppercase() == "OMR" || currencyCode == "512"

            // The currency mark and the amount sit side by side, centred. The amount text removes
            // only an exact-case "OMR" before trimming, unlike the case-insensitive cleaning sent
            // to the customer display.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {

                // The symbol's box is sized from the amount text size in dp. A 40dp size gives a
                // 28dp by 56dp box, and the tint forces the drawable to black to match the text.
                if (isOmr) {
                    // ✅ OMR symbol image
                    Image(
                        painter = painterResource(R.drawable.omr_currency_symbol),
                        contentDescription = "OMR",
                        modifier = Modifier
                            .height(amountTextSize * 0.7f)
                            .width(amountTextSize * 1.4f),
                        colorFilter = ColorFilter.tint(Color.Black)
                    )

                    // The spacer gives the image a gap before the amount. In the else branch, the
                    // trailing space in the code text does the same job.
                    Spacer(Modifier.width(6.dp))

                } else {
                    // ✅ Other currencies (SAR, USD etc.)
                    Text(
                        text = "$currencyCode ",
                        color = Color.Black,
                        fontSize = with(density) { amountTextSize.toSp() },
                        fontWeight = FontWeight.Bold,
                        fontFamily = aktivGrotesk
                    )
                }

                // ✅ Amount (ALWAYS shown)
                Text(
                    text = amount.replace("OMR", "").trim(),
                    color = Color.Black,
                    fontSize = with(density) { amountTextSize.toSp() },
                    fontWeight = FontWeight.Bold,
                    fontFamily = aktivGrotesk
                )
            }

        }

        // Bottom section - Manual Entry button
        if (allowManual) {
            // The button sizes scale with the screen and are clamped. On 800x480dp, the height is
            // 64dp, the font 21.6sp clamped to 20sp, the horizontal padding 28.8dp and the
            // vertical padding 32dp.
            val buttonHeight = (screenHeightDp * 0.08f).coerceIn(52f, 72f)
            val buttonFontSize = (screenWidthDp * 0.045f).coerceIn(14f, 20f)
            val buttonPaddingHorizontal = (screenWidthDp * 0.06f).coerceIn(16f, 32f)
            val buttonPaddingVertical = (screenHeightDp * 0.04f).coerceIn(20f, 48f)
            // A click only raises showManualEntrySheet. The sheet itself is composed further down
            // while that flag stays true.
            Button(
                onClick = { showManualEntrySheet = true },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(
                        horizontal = buttonPaddingHorizontal.dp,
                        vertical = buttonPaddingVertical.dp
                    )
                    .fillMaxWidth()
                    .height(buttonHeight.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = posPrimaryBGColor,
                    contentColor = zendaniaPrimary
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
                border = BorderStroke(2.dp, zendaniaPrimary)
            ) {
                // The icon is sized as 1.4 times the font value read as dp, so a 20sp font gives a
                // 28dp icon.
                Icon(
                    Icons.Default.CreditCard,
                    contentDescription = null,
                    modifier = Modifier.size((buttonFontSize * 1.4f).dp),
                    tint = zendaniaPrimary
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.Manual_entry),
                    color = Color.Black,
                    fontSize = buttonFontSize.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = aktivGrotesk
                )
            }
        }


        // BottomSheet for AID selection
        if (showBottomSheet) {
            // The sheet returns the chosen string, and indexOf maps it back to its position in
            // aidList. With duplicate names, the first match wins. A value not in the list gives
            // -1 and nothing is sent. After onItemSelected, the content calls onDismiss, which
            // hides the sheet.
            SelectionBottomSheet(
                items = aidList,
                onItemSelected = { selectedApp ->
                    // Find the index of the selected item in the *provided* list
                    val index = aidList.indexOf(selectedApp)
                    if (index != -1) {
                        viewModel.importAidSelectResults(index, true)
                    }
                },
                onDismiss = { showBottomSheet = false })
        }

        // Manual Entry BottomSheet
        if (showManualEntrySheet) {
            // The sheet gets the raw amount string and the same view model. Its onDismiss clears
            // the flag that composes it.
            ManualEntryBottomSheet(
                amount = amount,
                viewModel = viewModel,
                onDismiss = { showManualEntrySheet = false }
            )
        }
    }
}

/**
 * Wraps the selection content in a modal sheet capped at 60% of the height. A swipe-down or a tap
 * outside calls onDismiss without any selection.
 */
@Composable
fun SelectionBottomSheet(
    items: List<String>,
    onItemSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.fillMaxHeight(0.6f),
        containerColor = Color.White
    ) {
        SelectionBottomSheetContent(items, onItemSelected, onDismiss)
    }
}

@Composable
fun SelectionBottomSheetContent(
    items: List<String>,
    onItemSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The selection is kept as the item's string and compared by equality. If two entries have the
    // same name, both rows show as selected.
    var currentSelectedItem by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Select Application",
            modifier = Modifier.padding(bottom = 16.dp),
            color = Color.Black,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = aktivGrotesk
        )

        // weight with fill = false lets a short list shrink to its content. A long list takes only
        // the leftover height and scrolls, so the Select button stays visible.
        LazyColumn(
            modifier = Modifier.weight(1f, fill = false) // Allow it to take available space or shrink to fit content
        ) {
            items(items) { app ->
                val isSelected = currentSelectedItem == app
                val backgroundColor = if (isSelected) zendaniaSecondary4 else posNeutralBGColor

                // Modifier order matters here. The first vertical padding spaces the rows outside
                // their background, and the clickable area covers the background plus the inner
                // padding. A click only marks the row; nothing is reported until Select is
                // pressed.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .background(backgroundColor)
                        .clickable {
                            currentSelectedItem = app
                        }
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Circular radio indicator
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .border(
                                1.dp,
                                if (isSelected) zendaniaSecondary3 else Color.Gray,
                                CircleShape
                            )
                            .background(Color.Transparent, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The filled 14dp dot inside the 24dp ring is the selected mark of the
                        // radio-style indicator.
                        if (isSelected) {
                            Box(
                                modifier = Modifier
                                    .size(14.dp)
                                    .background(zendaniaSecondary3, CircleShape)
                            )
                        }
                    }

                    Spacer(Modifier.width(16.dp))

                    Text(
                        text = app,
                        color = Color.Black,
                        fontWeight = FontWeight.Normal,
                        fontSize = 16.sp,
                        fontFamily = aktivGrotesk
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // The button stays disabled until a row is picked. When pressed, it reports the pick and
        // then dismisses the sheet, in that order.
        Button(
            onClick = {
                currentSelectedItem?.let { onItemSelected(it) }
                onDismiss()
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            enabled = currentSelectedItem != null,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = zendaniaPrimary,
                disabledContainerColor = zendaniaSecondary2
            )
        ) {
            Text(
                "Select",
                fontSize = 16.sp,
                color = Color.White,
                fontFamily = aktivGrotesk
            )
        }

        Spacer(Modifier.height(16.dp))
    }
}


// Preview
@Preview(showBackground = true)
@Composable
fun SelectionBottomSheetPreview() {
    // Sample application names, used only to fill the preview list.
    val dummyAids = listOf("Maal", "Maal Debit", "Visa", "Mastercard")

    // The preview draws the content directly, without ModalBottomSheet, so the list and button can
    // be seen in the design view without opening a sheet.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    ) {
        // Preview the sheet content directly
        SelectionBottomSheetContent(
            items = dummyAids,
            onItemSelected = {},
            onDismiss = {}
        )
    }
}
