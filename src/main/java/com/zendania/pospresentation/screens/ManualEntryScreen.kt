/*
 * Shows a bottom sheet in which the merchant keys a card number, expiry and CVV for the given
 * amount. Each field keeps only digits up to a cap, and Submit is enabled only once all three
 * lengths are plausible. On Submit the card number is checked through checkManualEntryCardScheme.
 * PASSED hands the three values to onManualEntrySubmit and dismisses the sheet; any other result
 * shows its text under the fields and keeps the sheet open.
 */
package com.zendania.pospresentation.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zendania.poscontractor.sdkbinding.tms.entities.TmsValidationResult
import com.zendania.pospresentation.R
import com.zendania.pospresentation.viewmodel.TransactionViewModel

/**
 * Card number, MM/YY and CVV typed by the merchant. A card number of no known scheme is refused
 * here; a known one goes online through the view model and the sheet closes.
 */
@Composable
fun ManualEntryBottomSheet(
    amount: String,
    viewModel: TransactionViewModel,
    onDismiss: () -> Unit
) {
    // Digits only; the visual transformations add the spaces and the slash.
    var cardNumber by remember { mutableStateOf("") }
    // Holds up to four digits, MMYY, so typing 12/28 stores 1228.
    var expiry by remember { mutableStateOf("") }
    var cvv by remember { mutableStateOf("") }
    // Text of the last failed scheme check. Null hides the error line, and editing the card number
    // sets it back to null.
    var error by remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The amount is shown exactly as passed in, two spaces after the localized title.
            Text(
                "${stringResource(R.string.Manual_entry)}  $amount",
                color = Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = aktivGrotesk
            )
            OutlinedTextField(
                value = cardNumber,
                onValueChange = { cardNumber = it.filter(Char::isDigit).take(19); error = null },
                label = ManualEntryLabels.cardNumberLabel,
                visualTransformation = CardNumberVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = expiry,
                    onValueChange = { expiry = it.filter(Char::isDigit).take(4) },
                    label = ManualEntryLabels.expiryLabel,
                    visualTransformation = ExpiryVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                OutlinedTextField(
                    value = cvv,
                    onValueChange = { cvv = it.filter(Char::isDigit).take(4) },
                    label = ManualEntryLabels.cvvLabel,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
            }
            // Only card number edits clear this line; changing the expiry or CVV leaves an old
            // message showing.
            error?.let { Text("Error: $it", color = Color(0xFFB00020), fontFamily = aktivGrotesk) }
            Spacer(Modifier.height(4.dp))
            Button(
                onClick = {
                    val result = viewModel.checkManualEntryCardScheme(cardNumber)
                    if (result == TmsValidationResult.PASSED) {
                        viewModel.onManualEntrySubmit(cardNumber, expiry, cvv)
                        // Dismissed only after the submit call returns. On failure the sheet stays
                        // open with its input intact.
                        onDismiss()
                    } else {
                        // result.result supplies the message for the error line.
                        error = result.result
                    }
                },
                enabled = cardNumber.length >= 12 && expiry.length == 4 && cvv.length >= 3,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = zendaniaPrimary,
                    disabledContainerColor = zendaniaSecondary2
                )
            ) {
                Text("Submit", fontSize = 16.sp, color = Color.White, fontFamily = aktivGrotesk)
            }
        }
    }
}
