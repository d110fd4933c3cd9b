/*
 * Shows a short toast naming the result of a card swipe event.
 */
package com.zendania.pospresentation

import android.widget.Toast

import com.zendania.posfactory.IMagStripeUiBindingImpl

/** Error toast with the result of a card swipe. */
class MagSwipeErrorToast(
    private val main: TransactionMain,
    private val event: IMagStripeUiBindingImpl.MagUiEvent,
) {

    fun show() {
        // The event must be a CardSwiped; the cast throws ClassCastException for any other
        // MagUiEvent.
        Toast.makeText(
            main,
            "Error: ${(event as IMagStripeUiBindingImpl.MagUiEvent.CardSwiped).result.name}",
            Toast.LENGTH_SHORT).show()
    }
}
