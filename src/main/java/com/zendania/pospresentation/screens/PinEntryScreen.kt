/*
 * Builds the PIN pad by inflating the fragment_pinpad layout into an AndroidView and driving it
 * from the view model. A coroutine collects the current PIN length from viewModel.pinEntry and
 * redraws the masked fields on each value. It grows the row beyond four fields when needed and
 * shrinks it back to no fewer than four. It then fills dots, briefly highlights the digit just
 * typed and marks the next empty field. After the first layout pass with a real size, the thirteen
 * pad buttons go to importPinPadLayout and the first field is highlighted; this screen handles PIN
 * lengths only, never digits.
 */
package com.zendania.pospresentation.screens

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.zendania.pospresentation.R
import com.zendania.pospresentation.utils.AmountFormatter
import com.zendania.pospresentation.viewmodel.TransactionViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Callers below API 24 are flagged by lint, since the annotation marks this composable as needing
 * Build.VERSION_CODES.N.
 */
@RequiresApi(Build.VERSION_CODES.N)
@Composable
fun PinEntryScreen(viewModel: TransactionViewModel) {
    // Logged on every composition of this function, not only the first.
    Log.d("Zendania", "PinEntryScreen Composable called")
    // Captured during composition and used later inside the collector, where addPinField builds
    // new TextViews with it.
    val context = LocalContext.current

    // keeps init logic from running every recomposition
    val didInit = remember { mutableStateOf(false) }
    // Cancelled when the screen leaves composition, which ends the PIN length collector below.
    val scope = rememberCoroutineScope()

    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {

        // factory runs once, when this AndroidView first enters composition. The layout is
        // inflated and the length collector launched only once per view, not on recomposition.
        AndroidView(
            factory = { ctx ->
                Log.d("Zendania", "Inflating fragment layout directly")

                // Inflate the fragment layout
                val inflater = LayoutInflater.from(ctx)
                val inflatedView = inflater.inflate(R.layout.fragment_pinpad, null, false)

                // Hook amount text from viewModel to the TextView in layout
                val formattedAmount = viewModel.transactionEntity.amount?.let { amt ->
                    val currencyName = AmountFormatter().numericCodeToCurrencyName(viewModel.transactionEntity.currency) ?: "OMR"
                    // A null amount leaves the text empty, and a currency code that cannot be
                    // resolved falls back to "OMR".
                    AmountFormatter().formatAmountCommaWithCurrency(viewModel.transactionEntity.amount ?: "0", currencyName)
                }
                val txtAmount = inflatedView.findViewById<TextView>(R.id.txt_amount)
                txtAmount.text = formattedAmount

                // Find PIN input views from the inflated layout
                val pinFieldsContainer = inflatedView.findViewById<LinearLayout>(R.id.pin_fields_container)

                // Start with only the 4 pre-built PIN fields
                val staticPinFields = mutableListOf(
                    inflatedView.findViewById<TextView>(R.id.pin_field_1),
                    inflatedView.findViewById<TextView>(R.id.pin_field_2),
                    inflatedView.findViewById<TextView>(R.id.pin_field_3),
                    inflatedView.findViewById<TextView>(R.id.pin_field_4)
                )

                val allPinFields = mutableListOf<TextView>()
                allPinFields.addAll(staticPinFields)

                // Index of the field currently highlighted as just entered
                var pendingMaskIndex = -1
                val mainHandler = Handler(Looper.getMainLooper())

                scope.launch(Dispatchers.Main) {
                    // This holds the last length across emissions, and starting at 0 makes the
                    // first nonzero length count as growth.
                    var previousPinLength = 0
                    // Each value is a digit count, and every emission redraws all fields from
                    // scratch. A repeated value therefore draws the same state again:
                    // previousPinLength equals it, so all dots are filled and no new highlight
                    // starts.
                    viewModel.pinEntry.collect { pinLength ->
                        Log.d("Zendania", "PinEntry collected: $pinLength")

                        // Cancel any pending highlight reset on every emission
                        mainHandler.removeCallbacksAndMessages(null)

                        // Add new views if needed (for PINs longer than 4)
                        while (allPinFields.size < pinLength) {
                            // Each call appends one field to both the container and the list, so a
                            // length of 6 adds fields five and six.
                            addPinField(context, pinFieldsContainer, allPinFields)
                        }

                        // Reset and re-apply all fields
                        allPinFields.forEach { field ->
                            field.text = ""
                            // Every background is reset first so only the fields set below end up
                            // highlighted.
                            field.setBackgroundResource(R.drawable.pin_field_bg)
                        }

                        // Clean up excess fields; never go below 4
                        val keepCount = maxOf(4, pinLength)
                        // Fields are removed from the end, so the four static fields always stay.
                        // For example, going from 6 down to 5 removes one added field, and going
                        // from 5 down to 3 leaves four.
                        while (allPinFields.size > keepCount) {
                            // Removing from the list and the container together keeps each index
                            // in allPinFields matching the field at that position on screen.
                            val excess = allPinFields.removeAt(allPinFields.size - 1)
                            pinFieldsContainer.removeView(excess)
                        }

                        // Fill in the masked dots for all filled positions EXCEPT
                        // the last one just typed; that one is handled below
                        val filledCount = if (pinLength > previousPinLength) pinLength - 1 else pinLength

                        // Trace for a length going from 2 to 3: filledCount is 2, so fields 0 and
                        // 1 get plain dots here and field 2 is drawn by the highlight branch
                        // below.
                        for (i in 0 until filledCount) {
                            if (i in allPinFields.indices) {
                                allPinFields[i].text = "•"
                            }
                        }

                        // A new highlight only appears when the length grows. A shrink, such as a
                        // cleared digit, leaves every dot on the plain background.
                        if (pinLength > 0 && pinLength > previousPinLength) {
                            // Going from 2 to 3 gives newIndex 2, so the third field gets its dot
                            // and the active background for 300 ms.
                            val newIndex = pinLength - 1
                            if (newIndex in allPinFields.indices) {
                                allPinFields[newIndex].text = "•"
                                allPinFields[newIndex].setBackgroundResource(R.drawable.pin_field_active_bg)
                                pendingMaskIndex = newIndex
                                val fieldToMask = allPinFields[newIndex]

                                // The reset is bound to the view captured above, not to an index,
                                // so it still targets the right field if the list changes first.
                                // The next emission cancels it through removeCallbacksAndMessages.
                                mainHandler.postDelayed({
                                    // Runs on the main thread 300 ms later unless the next
                                    // emission removed it first. The field keeps its dot and only
                                    // drops the highlight.
                                    fieldToMask.setBackgroundResource(R.drawable.pin_field_bg)
                                    pendingMaskIndex = -1
                                }, 300L)// delay in ms: how long the new field stays highlighted
                            }
                        }

                        // Highlight the next empty field
                        if (pinLength in allPinFields.indices) {
                            // When every field is filled, such as 4 of 4, pinLength equals the
                            // size and no field is highlighted.
                            allPinFields[pinLength].setBackgroundResource(R.drawable.pin_field_active_bg)
                        }

                        // Stored only after drawing, so the next emission compares against the
                        // length now on screen.
                        previousPinLength = pinLength
                    }
                }

                Log.d("Zendania", "Fragment view created")

                inflatedView
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->

                // Initialize once, wait for layout to be measured
                if (!didInit.value) {
                    // Layout is read only once the view has a nonzero size. The listener removes
                    // itself, so the setup runs once, and returning true lets the frame draw.
                    view.viewTreeObserver.addOnPreDrawListener(object : android.view.ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            // Before layout the size is 0 by 0. The listener then does nothing and
                            // stays registered to try again on the next frame.
                            if (view.width > 0 && view.height > 0) {
                                view.viewTreeObserver.removeOnPreDrawListener(this)
                                // Once true, later update calls skip registering a listener.
                                didInit.value = true

                                // Collect all button references from the inflated view
                                val buttonIds = listOf(
                                    R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
                                    R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9,
                                    R.id.btn_cancel, R.id.btn_clear, R.id.btn_enter_full
                                )

                                // Buttons are passed in the order of buttonIds: digits 0 to 9,
                                // then cancel, clear and enter.
                                val pinpadButtons = buttonIds.map { id ->
                                    view.findViewById<android.widget.Button>(id)
                                }

                                // The view model gets a new ArrayList holding the button views,
                                // not the mapped list itself.
                                viewModel.importPinPadLayout(ArrayList(pinpadButtons))
                                // Highlight the first field
                                view.findViewById<TextView>(R.id.pin_field_1)
                                    .setBackgroundResource(R.drawable.pin_field_active_bg)
                                Log.d("Zendania", "PinPad layout initialized with dimensions: ${view.width}x${view.height}")
                            }
                            return true
                        }
                    })
                }
            }
        )
    }
}

/**
 * Creates one extra PIN field, appends it to the end of both the container and fieldsList, and
 * returns it; the collector does not use the returned view. Sizes are given in dp, multiplied by
 * the display density and truncated to whole pixels.
 */
private fun addPinField(context: Context, container: LinearLayout, fieldsList: MutableList<TextView>): TextView {
    val pinField = TextView(context).apply {
        // The width of 0 with a weight of 1 splits the row evenly. At a density of 2.0 the field
        // is 120 px tall with a 20 px start margin.
        layoutParams = LinearLayout.LayoutParams(0, ((60 * context.resources.displayMetrics.density).toInt())).apply {
            weight = 1f
            marginStart = (10 * context.resources.displayMetrics.density).toInt()
        }
        setBackgroundResource(R.drawable.pin_field_bg)
        gravity = android.view.Gravity.CENTER
        // TextView.setTextSize with a bare float uses sp, so this is 24 sp.
        textSize = 24f
        setTextColor(android.graphics.Color.parseColor("#1A1A1A"))
        text = ""
    }
    // Appending to the container and the list in the same call keeps them in step, so the
    // collector's removal from the end takes the same view from both.
    container.addView(pinField)
    fieldsList.add(pinField)
    return pinField
}
