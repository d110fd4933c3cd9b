/*
 * Runs one contactless purchase end to end in a Robolectric test. A collector on
 * TransactionMain.events answers each online request with an approval and records the Completed
 * result. The test then calls init and startPay and builds the payment activity that startPay
 * launched. It polls StandInTerminal until its reader is armed, presents a card and waits for
 * Completed before printing a masked PAN and a receipt. runUntil pumps the main looper, so work
 * posted to Android's main thread can progress while the test thread waits.
 */
package example

import android.app.Activity
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zendania.poscontractor.sdkbinding.models.CardType
import com.zendania.poscontractor.sdkbinding.tms.entities.KernelConfigs
import com.zendania.posfactory.standin.PresentedCard
import com.zendania.posfactory.standin.StandInTerminal
import com.zendania.pospresentation.TransactionMain
import com.zendania.pospresentation.TransactionMain.ProcessingResult
import com.zendania.pospresentation.entities.OnlineResponseEntity
import com.zendania.pospresentation.entities.PayEntity
import com.zendania.pospresentation.entities.enums.OnlineProcessingResult
import com.zendania.pospresentation.entities.enums.TransactionType
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a contactless payment, with Robolectric as Android and the terminal stand-in
 * as the card terminal. Run it with `mvn -B test -Pexample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * Scheme table handed to TransactionMain.init. Each entry gives a label, an id with a kernel
     * type, PAN prefixes and one AID. The card presented below starts with 4, the prefix listed in
     * the first entry.
     */
    private val tms = """[
      {"cardSchemeLabel": "VISA", "cardSchemeId": {"id": "VISA", "kernelType": 3},
       "panPrefixes": ["4"], "aids": [{"aid": "A0000000031010"}]},
      {"cardSchemeLabel": "MASTERCARD", "cardSchemeId": {"id": "MC", "kernelType": 2},
       "panPrefixes": ["51", "52", "53", "54", "55"], "aids": [{"aid": "A0000000041010"}]}
    ]"""

    @Test
    fun contactlessPayment() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        var completed: ProcessingResult.Completed? = null
        // UNDISPATCHED runs this block on the calling thread up to its first suspension, so
        // collect is already subscribed by the time init and startPay run below.
        CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            TransactionMain.events.collect { event ->
                println("event: $event")
                if (event is ProcessingResult.RequestOnline) {
                    // Every online request gets the same approval, auth code and response code 00,
                    // so the transaction can reach Completed without a real host.
                    TransactionMain.importOnlineResults(
                        OnlineResponseEntity(OnlineProcessingResult.ONLINE_APPROVE.ordinal, "A1B2C3", "00")
                    )
                }
                // Set from the IO coroutine; the runUntil loop on the test thread ends once it is
                // no longer null.
                if (event is ProcessingResult.Completed) completed = event
            }
        }

        TransactionMain.init(app, KernelConfigs("TERM0001", "512", "3"), tms, "en", isMock = true)
        // 12.500 OMR in minor units; the host starts the payment screen from its own activity.
        val pos = Robolectric.buildActivity(Activity::class.java).setup().get()
        TransactionMain.startPay(PayEntity(TransactionType.PURCHASE, "12500", null, "000001", 1), pos)
        // startPay only records an intent on the shadow of pos; this takes that intent and builds
        // TransactionMain from it, so the payment screen actually runs.
        Robolectric.buildActivity(TransactionMain::class.java, shadowOf(pos).nextStartedActivity).setup()

        // The card is presented only after the reader's search is armed.
        runUntil { StandInTerminal.reader.searchArmed }
        StandInTerminal.presentCard(PresentedCard(CardType.RF, "4761739001010010", "2812"))
        runUntil { completed != null }

        val data = completed!!.data
        val pan = data.pan.orEmpty()
        println("Completed: state=${data.transState} authCode=${data.authCode} responseCode=${data.responseCode} " +
            "pan=${pan.take(6)}${"*".repeat(pan.length - 10)}${pan.takeLast(4)}")
        TransactionMain.printReceipt(data, app)
        println("Receipt printed to ${StandInTerminal.printer.lastPrintedFile}")
    }

    /** Lets Android's main thread run while the terminal and the host work. */
    private fun runUntil(done: () -> Boolean) {
        // Deadline of 20 s of wall time. If it passes, check below throws IllegalStateException
        // with the message.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            // Each pass advances the main looper by 20 ms of simulated time, then sleeps 10 ms of
            // real time so background threads can move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        check(done()) { "the payment did not get there in time" }
    }
}
