/*
 * Drives the payment screen through Compose semantics under Robolectric. Each test initialises
 * Host, opens a pay screen, then taps or types on nodes found by their text or content
 * description. Hardware steps such as presenting a card go through StandInTerminal. Results are
 * checked either on screen through shown or as ProcessingResult events taken from Host with await.
 */
package com.zendania.pospresentation

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding.TransactionResult
import com.zendania.poscontractor.sdkbinding.models.CardType
import com.zendania.posfactory.standin.CardApplication
import com.zendania.posfactory.standin.PresentedCard
import com.zendania.posfactory.standin.StandInTerminal
import com.zendania.pospresentation.TransactionMain.ProcessingResult
import com.zendania.pospresentation.entities.PayEntity
import com.zendania.pospresentation.entities.enums.OnlineProcessingResult
import com.zendania.pospresentation.entities.enums.TransactionType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** Jobs that need a tap on a Compose control of the payment screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ComposeJobsTest {
    /**
     * An empty rule launches no activity of its own, so it works against whatever screen
     * Host.startPay opens.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Each test instance gets a new Host, and tearDown closes it after every test.
     */
    private val host = Host()

    // The rule runs frames without moving the looper clock, so the choreographer may not wait on it;
    // these jobs never reach the endless loading animation.
    @Before fun useRule() {
        // Publishes the rule through composeRule for the length of the test; tearDown clears it
        // again so nothing keeps a finished rule.
        composeRule = compose
        ShadowChoreographer.setPaused(false)
    }

    @After fun tearDown() {
        composeRule = null
        host.close()
    }

    /**
     * Counts matching nodes instead of asserting that one exists, so it answers false rather than
     * failing when the text is absent or appears twice, which lets waitFor poll on it.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun job02_presentCardScreenShowsTheAmountAndTapCardWhenOnlyContactlessIsAllowed() {
        host.init()
        // Contact and swipe are turned off, leaving only contactless, so the prompt reads Tap
        // card. The amount string 12500 is expected on screen as 12.500, with three digits after
        // the point.
        host.startPay(PayEntity(TransactionType.PURCHASE, "12500", null, "TX0006", 6, allowMSR = false, allowContact = false))
        waitFor { shown("Tap card") }
        assertTrue(shown("12.500"))
    }

    @Test
    fun job05_manualEntryRefusesUnknownCardsAndSendsKnownOnesOnlineAsManual() {
        host.init()
        host.startPay(PayEntity(TransactionType.PURCHASE, "12500", null, "TX0005", 5, allowManual = true))
        compose.onNodeWithText("Manual entry").performClick()
        compose.onNodeWithText("Card number").performTextInput("5413330089010012")
        // Expiry is typed month first as 1228 and must reach the online request as 2812.
        compose.onNodeWithText("MM/YY").performTextInput("1228")
        compose.onNodeWithText("CVV").performTextInput("123")
        compose.onNodeWithText("Submit").performClick()
        // The first number belongs to no configured scheme, so Submit only shows the error and
        // keeps the form, which is why the card field is cleared and refilled next.
        waitFor { shown("Error: Card scheme not supported") }

        compose.onNodeWithText("Card number").performTextClearance()
        compose.onNodeWithText("Card number").performTextInput("4761739001010010")
        compose.onNodeWithText("Submit").performClick()
        // Only the second, known number reaches the online step, flagged with entry mode MAN.
        val online = host.await<ProcessingResult.RequestOnline>()
        assertEquals(CardType.MAN, online.data.entryMode)
        assertEquals("2812", online.data.expDate)
        // Host answers approved, with auth code A1B2C3 and response code 00, and the transaction
        // must then complete as ONLINE_APPROVE.
        host.answer(OnlineProcessingResult.ONLINE_APPROVE, "A1B2C3", "00")
        assertEquals(TransactionResult.ONLINE_APPROVE, host.await<ProcessingResult.Completed>().data.transState)
    }

    @Test
    fun job06_theChosenApplicationGoesToTheKernel() {
        host.init()
        host.startPay()
        // A chip card carrying two applications makes the screen offer a choice; the test waits
        // until the second label is drawn before tapping it.
        StandInTerminal.presentCard(PresentedCard(CardType.IC, "4761739001010010", "2812", applications = listOf(
            CardApplication("A0000000031010", "VISA CREDIT"), CardApplication("A0000000032010", "VISA ELECTRON"))))
        waitFor { shown("VISA ELECTRON") }
        compose.onNodeWithText("VISA ELECTRON").performClick()
        // Select confirms the tapped row, so the online request carries that row's AID and not the
        // first one listed.
        compose.onNodeWithText("Select").performClick()
        assertEquals("A0000000032010", host.await<ProcessingResult.RequestOnline>().data.aid)
    }

    @Test
    fun job06_aMaalApplicationIsChosenWithoutAsking() {
        host.init()
        host.startPay()
        // One of the two applications is labelled Maal Debit and is taken straight away, so the
        // request carries its AID and the Select Application list never appears.
        StandInTerminal.presentCard(PresentedCard(CardType.IC, "6274180000000011", "2812", applications = listOf(
            CardApplication("A0000000031010", "VISA"), CardApplication("A0000007771010", "Maal Debit"))))
        assertEquals("A0000007771010", host.await<ProcessingResult.RequestOnline>().data.aid)
        assertTrue(!shown("Select Application"))
    }

    @Test
    fun job07_topBarCancelStopsTheSearchAndCloses() {
        host.init()
        val screen = host.startPay()
        // The top bar's Back control is the cancel path here; the test waits until the activity is
        // finishing and the reader's card search is no longer armed.
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor { screen.isFinishing && !StandInTerminal.reader.searchArmed }
    }
}
