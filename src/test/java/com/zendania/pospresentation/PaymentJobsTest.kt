/*
 * Runs complete card payments end to end. Each test initialises Host, opens a pay screen, presents
 * a card through StandInTerminal and steps the flow by answering PreAuthCheck, pressing PIN keys
 * and returning an online result. It then checks the ProcessingResult events Host collected, the
 * toasts shown and the terminal's LEDs and displays. Order matters: the PIN pad opens only after
 * the pre-auth check is answered true, and an online answer follows an awaited RequestOnline.
 * Timeouts count as passed when the screen finishes with no Completed event.
 */
package com.zendania.pospresentation

import android.view.View
import com.zendania.poscontractor.sdkbinding.interfaces.ILedManager.LedColor
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding.TransactionResult
import com.zendania.poscontractor.sdkbinding.models.CardType
import com.zendania.posfactory.standin.CardApplication
import com.zendania.posfactory.standin.PresentedCard
import com.zendania.posfactory.standin.StandInTerminal
import com.zendania.pospresentation.TransactionMain.ProcessingResult
import com.zendania.pospresentation.entities.PayEntity
import com.zendania.pospresentation.entities.enums.OnlineProcessingResult
import com.zendania.pospresentation.entities.enums.TransactionType
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentJobsTest {
    private val host = Host()
    /**
     * Both cards share one PAN and expiry; only the interface differs, and the chip card also asks
     * for an online PIN.
     */
    private val visaTap = PresentedCard(CardType.RF, "4761739001010010", "2812")
    private val visaChipWithPin = PresentedCard(CardType.IC, "4761739001010010", "2812", onlinePin = true)

    @After fun tearDown() = host.close()

    /** Inserts the PIN card and lets the host's pre-auth check pass, which opens the PIN pad. */
    private fun insertChipCardAndAllowThePin() {
        StandInTerminal.presentCard(visaChipWithPin)
        host.await<ProcessingResult.PreAuthCheck>()
        TransactionMain.importPreAuthResult(true)
    }

    /**
     * True while Host has recorded no Completed event, which is how timeouts and re-searches must
     * end, since they close or continue without a result.
     */
    private fun noCompleted() = host.events.none { it is ProcessingResult.Completed }

    @Test
    fun job02_contactlessPaymentGoesOnlineAndCompletesApproved() {
        host.init()
        val screen = host.startPay()
        // presentCard answers whether the reader accepted the card, and a contactless card is
        // accepted while the search runs.
        assertTrue(StandInTerminal.presentCard(visaTap))

        val online = host.await<ProcessingResult.RequestOnline>()
        assertEquals("4761739001010010", online.data.pan)
        assertEquals("A0000000031010", online.data.aid)
        assertEquals(CardType.RF, online.data.entryMode)
        // Tag 9F02 with length 06 carries the amount as 12 BCD digits, 000000012500 for the 12500
        // passed to startPay, followed directly by tag 9F03.
        assertTrue(online.data.requestEmvData!!.contains("9F02060000000125009F03"))
        host.answer(OnlineProcessingResult.ONLINE_APPROVE, "A1B2C3", "00")

        val done = host.await<ProcessingResult.Completed>()
        assertEquals(TransactionResult.ONLINE_APPROVE, done.data.transState)
        assertEquals("A1B2C3", done.data.authCode)
        assertEquals("00", done.data.responseCode)
        // Completion also closes the pay screen.
        waitFor { screen.isFinishing }
    }

    @Test
    fun job03_chipCardAsksPreAuthThenPinThenGoesOnline() {
        host.init()
        host.startPay()
        StandInTerminal.presentCard(visaChipWithPin)
        assertEquals("4761739001010010", host.await<ProcessingResult.PreAuthCheck>().data.pan)
        // Allowing the pre-auth is what opens the PIN pad, so the key presses below need it.
        TransactionMain.importPreAuthResult(true)

        host.pressPin("1234")
        // The PIN pad shows the amount with three decimals, 12500 as 12.500.
        assertEquals("12.500", host.screen!!.get().findViewById<TextView>(R.id.txt_amount)!!.text.toString())
        val field4 = host.screen!!.get().findViewById<TextView>(R.id.pin_field_4)!!
        // Waits until the fourth field shows a bullet, so all four digits are registered before E
        // confirms.
        waitFor { field4.text.toString() == "•" }
        host.pressPin("E")
        val online = host.await<ProcessingResult.RequestOnline>()
        // ISO 9564 format 0: 041234FFFFFFFFFF xor 0000173900101001
        assertEquals("041223C6FFEFEFFE", online.data.pinblock)
        // Once the PIN pad leaves the screen, nothing collects the PIN length any more.
        TransactionMain.showProcessingScreen()
        waitFor { host.screen!!.get().viewModel._PinEntry.subscriptionCount.value == 0 }
        // Declined with response code 05, the transaction completes as ONLINE_DECLINE.
        host.answer(OnlineProcessingResult.ONLINE_DECLINE, null, "05")
        assertEquals(TransactionResult.ONLINE_DECLINE, host.await<ProcessingResult.Completed>().data.transState)
    }

    @Test
    fun job03_declinedPreAuthAbortsThePinAndTheKernelEndsTheTransaction() {
        host.init()
        val screen = host.startPay()
        StandInTerminal.presentCard(visaChipWithPin)
        host.await<ProcessingResult.PreAuthCheck>()
        // A refused pre-auth aborts the PIN step, and the kernel then ends the transaction as
        // TERMINATED without any online request.
        TransactionMain.importPreAuthResult(false)

        assertEquals(TransactionResult.TERMINATED, host.await<ProcessingResult.Completed>().data.transState)
        waitFor { screen.isFinishing }
        assertTrue(host.events.none { it is ProcessingResult.RequestOnline })
    }

    @Test
    fun job04_swipeTakesTracksAsksPinByServiceCodeAndGoesOnline() {
        host.init()
        host.startPay()
        // Service code 220 makes this swipe ask for a PIN, entered as 4321 and then E.
        StandInTerminal.presentCard(PresentedCard(CardType.MAG, "4761739001010010", "2812", "JANE DOE", serviceCode = "220"))
        host.pressPin("4321E")

        val online = host.await<ProcessingResult.RequestOnline>()
        // getCardData re-reads track 2 as tag 57, with the 'D' separator
        assertEquals("4761739001010010D2812220", online.data.track2)
        assertEquals("4761739001010010", online.data.pan)
        assertEquals("JANE DOE", online.data.cardHolderName)
        assertEquals(CardType.MAG, online.data.entryMode)
        // onlinePinEntered records that the PIN pad was used for this swipe.
        assertTrue(online.data.onlinePinEntered)
        host.answer(OnlineProcessingResult.ONLINE_APPROVE, "123456", "00")
        assertEquals(TransactionResult.ONLINE_APPROVE, host.await<ProcessingResult.Completed>().data.transState)
    }

    @Test
    fun job04_failedSwipeShowsTheErrorAndSearchesAgain() {
        host.init()
        host.startPay()
        // A failed swipe shows READ_ERROR as a toast and re-arms the card search, producing no
        // result.
        StandInTerminal.presentCard(PresentedCard(CardType.MAG, "4761739001010010", "2812", swipeError = true))
        waitFor { ShadowToast.getTextOfLatestToast() == "Error: READ_ERROR" && StandInTerminal.reader.searchArmed }
        assertTrue(noCompleted())
    }

    @Test
    fun job07_cancelFromTheHostCompletesCanceledAndTurnsTheLedsOff() {
        host.init()
        val screen = host.startPay()
        // A cancel from the host side completes as CANCELED, closes the screen and leaves every
        // LED off.
        host.cancel()
        assertEquals(TransactionResult.CANCELED, host.await<ProcessingResult.Completed>().data.transState)
        waitFor { screen.isFinishing }
        assertEquals(emptySet<LedColor>(), StandInTerminal.leds.ledsOn)
    }

    @Test
    fun job07_cancelOnThePinPadCompletesCanceled() {
        host.init()
        host.startPay()
        insertChipCardAndAllowThePin()
        // Two digits and then C: the cancel key ends the transaction as CANCELED even in the
        // middle of entry.
        host.pressPin("12C")
        assertEquals(TransactionResult.CANCELED, host.await<ProcessingResult.Completed>().data.transState)
    }

    @Test
    fun job07_pinTimeoutClosesTheScreenWithoutAResult() {
        // A one-second PIN timeout is set before init; left alone, the PIN pad closes the screen
        // and no Completed event is sent.
        StandInTerminal.reader.pinTimeoutSeconds = 1
        host.init()
        val screen = host.startPay()
        insertChipCardAndAllowThePin()
        waitFor { screen.isFinishing }
        assertTrue(noCompleted())
    }

    @Test
    fun job08_cardOfNoKnownSchemeIsRefusedAndTerminated() {
        host.init()
        val screen = host.startPay()
        // A chip card whose only application belongs to no configured scheme.
        StandInTerminal.presentCard(
            PresentedCard(CardType.IC, "5413330089010012", "2812", applications = listOf(CardApplication("A0000000041010", "MASTERCARD")))
        )
        assertEquals(TransactionResult.TERMINATED, host.await<ProcessingResult.Completed>().data.transState)
        assertEquals("Error: Card scheme not supported", ShadowToast.getTextOfLatestToast())
        waitFor { screen.isFinishing }
        assertTrue(host.events.none { it is ProcessingResult.RequestOnline })
    }

    @Test
    fun job08_swipeOfASchemeWithoutMagStripeIsRefusedByTheTrack2CheckAndSearchesAgain() {
        host.init()
        host.startPay()
        // This PAN's scheme does not allow the magnetic stripe, so the Track 2 check refuses the
        // swipe, shows the error and searches again instead of ending the transaction.
        StandInTerminal.presentCard(PresentedCard(CardType.MAG, "6274180000000011", "2812", serviceCode = "220"))
        waitFor { ShadowToast.getTextOfLatestToast() == "Error: Magnetic stripe not allowed for this card" && StandInTerminal.reader.searchArmed }
        assertTrue(noCompleted())
    }

    @Test
    fun job08_chipReadErrorFallsBackToASwipeEvenWithoutMsr() {
        host.init()
        host.startPay(PayEntity(TransactionType.PURCHASE, "12500", null, "TX0002", 8, allowMSR = false))
        // With allowMSR false, a swipe is refused at first and presentCard returns false.
        assertFalse(StandInTerminal.presentCard(PresentedCard(CardType.MAG, "4761739001010010", "2812")))
        // A chip read error switches to fallback: the toast appears and the search is re-armed,
        // now accepting a swipe that goes online as FALLBACK.
        StandInTerminal.presentCard(visaChipWithPin.copy(readError = true))
        waitFor { ShadowToast.getTextOfLatestToast() == "Card read error, fallback" && StandInTerminal.reader.searchArmed }

        assertTrue(StandInTerminal.presentCard(PresentedCard(CardType.MAG, "4761739001010010", "2812")))
        assertEquals(CardType.FALLBACK, host.await<ProcessingResult.RequestOnline>().data.entryMode)
    }

    @Test
    fun job08_cardReadTimeoutClosesTheScreen() {
        // A one-second card-search timeout with no card presented closes the screen without a
        // result.
        StandInTerminal.reader.searchTimeoutSeconds = 1
        host.init()
        val screen = host.startPay()
        waitFor { screen.isFinishing }
        assertTrue(noCompleted())
    }

    @Test
    fun job09_job20_processingCountdownShowsOnTheCustomerDisplayAndTimesOut() {
        host.init()
        // A transactionTimeoutSeconds of 3 sets the length of the processing countdown.
        val screen = host.startPay(PayEntity(TransactionType.PURCHASE, "12500", null, "TX0003", 9, transactionTimeoutSeconds = 3))
        // While it waits for a card, the customer display shows the transaction type, the amount
        // with three decimals and OMR.
        waitFor { StandInTerminal.customerDisplay.lines == listOf("Purchase", "12.500", "OMR") }
        StandInTerminal.presentCard(visaTap)
        host.await<ProcessingResult.RequestOnline>()

        TransactionMain.showProcessingScreen()
        // After showProcessingScreen the display adds the remaining seconds, and the test catches
        // it at 2. When the count runs out the screen closes without a Completed event.
        waitFor { StandInTerminal.customerDisplay.lines == listOf("Processing", "12.500", "OMR", "2") }
        waitFor { screen.isFinishing }
        assertTrue(noCompleted())
    }

    @Test
    fun onlineRequestMapsTheHostsManualEntryResultByOrdinal() {
        host.init()
        val screen = host.startPay()
        // Submitting manual entry straight on the view model skips the form; expiry 1228 is given
        // month first.
        screen.viewModel.onManualEntrySubmit("4761739001010010", "1228", "123")
        host.await<ProcessingResult.RequestOnline>()
        // The host's CANCELED answer comes back as TransactionResult.CANCELED, and only the red
        // LED stays on.
        host.answer(OnlineProcessingResult.CANCELED, null, null)
        assertEquals(TransactionResult.CANCELED, host.await<ProcessingResult.Completed>().data.transState)
        assertEquals(setOf(LedColor.RED), StandInTerminal.leds.ledsOn)
    }

    @Test
    fun onlineRequestAsksThePinOnceMoreOnResponse75ThenDeclines() {
        host.init()
        host.startPay()
        insertChipCardAndAllowThePin()
        host.pressPin("1111E")
        host.await<ProcessingResult.RequestOnline>()
        // Response code 75 makes the flow ask for the PIN once more, starting again from a second
        // PreAuthCheck.
        host.answer(OnlineProcessingResult.ONLINE_DECLINE, null, "75")

        waitFor { host.events.count { it is ProcessingResult.PreAuthCheck } == 2 }
        TransactionMain.importPreAuthResult(true)
        host.pressPin("1234E")
        waitFor { host.events.count { it is ProcessingResult.RequestOnline } == 2 }
        // The second attempt's PIN 1234 gives the same block as in job03, since the PAN and PIN
        // are the same.
        assertEquals("041223C6FFEFEFFE", host.events.filterIsInstance<ProcessingResult.RequestOnline>()[1].data.pinblock)
        // A second 75 is not retried: the transaction completes declined, with 75 as its response
        // code.
        host.answer(OnlineProcessingResult.ONLINE_DECLINE, null, "75")
        val done = host.await<ProcessingResult.Completed>()
        assertEquals(TransactionResult.ONLINE_DECLINE, done.data.transState)
        assertEquals("75", done.data.responseCode)
    }

    @Test
    fun contactlessCardOfASchemeThatForbidsItIsTerminated() {
        host.init()
        host.startPay()
        // A contactless tap of an application whose scheme forbids contactless is terminated with
        // its own error toast.
        StandInTerminal.presentCard(PresentedCard(CardType.RF, "6274180000000011", "2812",
            applications = listOf(CardApplication("A0000007771010", "MAAL"))))
        assertEquals(TransactionResult.TERMINATED, host.await<ProcessingResult.Completed>().data.transState)
        assertEquals("Error: Contactless not allowed for this card", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun job18_ledsShowWaitingReadingAndADeclinedResult() {
        host.init()
        host.startPay()
        // Green alone while waiting for a card, every colour lit once the card is read and the
        // request goes online, and red alone after a decline with response code 51.
        assertEquals(setOf(LedColor.GREEN), StandInTerminal.leds.ledsOn)
        StandInTerminal.presentCard(visaTap)
        host.await<ProcessingResult.RequestOnline>()
        assertEquals(LedColor.entries.toSet(), StandInTerminal.leds.ledsOn)

        host.answer(OnlineProcessingResult.ONLINE_DECLINE, null, "51")
        host.await<ProcessingResult.Completed>()
        assertEquals(setOf(LedColor.RED), StandInTerminal.leds.ledsOn)
        // turnOffAllLeds clears whatever the result left lit.
        TransactionMain.turnOffAllLeds()
        assertEquals(emptySet<LedColor>(), StandInTerminal.leds.ledsOn)
    }

    @Test
    fun job19_arabicGivesTheScreenAnArabicRightToLeftLocale() {
        // Initialising with lang ar gives the pay screen an Arabic locale and a right-to-left
        // layout.
        host.init(lang = "ar")
        val screen = host.startPay()
        assertEquals("ar", screen.resources.configuration.locales[0].language)
        assertEquals(View.LAYOUT_DIRECTION_RTL, screen.resources.configuration.layoutDirection)
    }
}
