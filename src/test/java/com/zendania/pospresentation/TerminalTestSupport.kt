/*
 * Robolectric support for the screen tests: a fixed two-scheme TMS configuration, a Host that
 * plays the paying app around TransactionMain, and waitFor/idle, which advance the main looper
 * while the kernel and IO threads run. A test creates a Host, calls init and then startPay, drives
 * the flow with pressPin, answer or cancel, reads results with await, and calls close in @After.
 * Host configures the global StandInTerminal and subscribes to TransactionMain.events in its
 * constructor, so events emitted before startPay returns are still collected. idle() also waits on
 * composeRule when a Compose test has set it, so both clocks move together.
 */
package com.zendania.pospresentation

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.widget.Button
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.zendania.poscontractor.sdkbinding.tms.entities.KernelConfigs
import com.zendania.posfactory.standin.StandInTerminal
import com.zendania.pospresentation.TransactionMain.ProcessingResult
import com.zendania.pospresentation.entities.OnlineResponseEntity
import com.zendania.pospresentation.entities.PayEntity
import com.zendania.pospresentation.entities.enums.OnlineProcessingResult
import com.zendania.pospresentation.entities.enums.TransactionType
import com.zendania.pospresentation.screens.Screen
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** Two schemes: a Visa-like one (4…) and a local debit scheme (6…) whose cards may not be swiped. */
const val TMS_JSON = """[
  {"cardSchemeLabel": "VISA", "cardSchemeId": {"id": "VISA", "kernelType": 3},
   "cardSchemePermissions": {"allowMagStripe": true, "allowContact": true, "allowContactless": true},
   "panPrefixes": ["4"], "aids": [{"aid": "A0000000031010"}]},
  {"cardSchemeLabel": "MAAL", "cardSchemeId": {"id": "MAAL", "kernelType": 7},
   "cardSchemePermissions": {"allowMagStripe": false, "allowContact": true, "allowContactless": false},
   "panPrefixes": ["6"], "aids": [{"aid": "A0000007771010"}]}
]"""

/**
 * The arguments are, in order, the terminal ID, currency numeric code "512" (OMR, as RulesTest
 * maps it) and exponent "3". All three entry interfaces are allowed.
 */
val KERNEL_CONFIGS = KernelConfigs("TERM0001", "512", "3", allowContact = true, allowContactless = true, allowMSR = true)

/**
 * The host's side of a test: configures the terminal, collects [TransactionMain.events] and runs
 * the payment screen as Android would start it. Call [close] in @After.
 */
class Host {
    val app: Application = ApplicationProvider.getApplicationContext()
    // A copy-on-write list, because the collector adds from an IO thread while await reads on the
    // test thread.
    val events = CopyOnWriteArrayList<ProcessingResult>()
    // SupervisorJob keeps a failing cancel() launch from cancelling the events collector.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var screen: ActivityController<TransactionMain>? = null

    init {
        // Frames follow the looper clock, so the endless loading animation leaves idle() some time.
        ShadowChoreographer.setPaused(true)
        StandInTerminal.serviceAvailable = true
        StandInTerminal.reader.searchTimeoutSeconds = null
        StandInTerminal.reader.pinTimeoutSeconds = 60
        // UNDISPATCHED runs the collector up to its first suspension inside the constructor, so it
        // is already subscribed when the Host is returned.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { TransactionMain.events.collect { events.add(it) } }
    }

    fun init(lang: String = "en") = TransactionMain.init(app, KERNEL_CONFIGS, TMS_JSON, lang, isMock = true)

    /** startPay from a host activity, then the screen it starts, up to an armed card search. */
    fun startPay(pay: PayEntity = PayEntity(TransactionType.PURCHASE, "12500", null, "TX0001", 7)): TransactionMain {
        // startPay needs a real started activity to launch from. Robolectric records the launch
        // instead of performing it.
        val hostActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TransactionMain.startPay(pay, hostActivity)
        val intent = shadowOf(hostActivity).nextStartedActivity
        // The TransactionMain screen is built from the recorded intent, so it receives the extras
        // that startPay put there.
        screen = Robolectric.buildActivity(TransactionMain::class.java, intent).setup()
        val activity = screen!!.get()
        // The card is presented once the present-card screen shows, as a person would.
        waitFor {
            // While the screen is still being set up, reading its nav state may throw, and that
            // counts as not shown yet.
            runCatching { activity.navController.currentDestination?.route == Screen.PresentCard.route }.getOrDefault(false)
        }
        // onResume may start the search once more just after the bind did; wait until it stays armed.
        var armedSince = System.currentTimeMillis()
        waitFor {
            // Any moment unarmed restarts the count, so the wait ends only after 300 ms of
            // continuous arming. For example, a restart by onResume at 100 ms pushes the end to
            // 300 ms after re-arming.
            if (!StandInTerminal.reader.searchArmed) armedSince = System.currentTimeMillis()
            System.currentTimeMillis() - armedSince > 300
        }
        return activity
    }

    // reified lets the type check happen at run time. The first match is returned, and events is
    // never cleared, so a later event of the same type is never seen here.
    inline fun <reified T : ProcessingResult> await(): T {
        waitFor { events.any { it is T } }
        return events.filterIsInstance<T>().first()
    }

    /** The host's answer to RequestOnline. */
    fun answer(result: OnlineProcessingResult, authCode: String?, responseCode: String?) =
        TransactionMain.importOnlineResults(OnlineResponseEntity(result.ordinal, authCode, responseCode))

    /** cancel() as a host calls it, from its own coroutine. */
    fun cancel() = scope.launch { TransactionMain.cancel() }

    /** Presses PIN pad keys ("0".."9", 'C' cancel, 'E' enter) once the kernel has taken the pad. */
    fun pressPin(keys: String) {
        val activity = screen!!.get()
        // The enter key only gets a click listener once the kernel has taken the pad. Pressing
        // earlier would do nothing.
        waitFor { activity.findViewById<Button>(R.id.btn_enter_full)?.hasOnClickListeners() == true }
        for (key in keys) {
            val id = when (key) {
                'C' -> R.id.btn_cancel
                'E' -> R.id.btn_enter_full
                else -> DIGIT_KEYS[key.digitToInt()]
            }
            activity.findViewById<Button>(id).performClick()
            // Idling after every key lets each click be handled before the next one.
            idle()
        }
    }

    fun close() {
        // Teardown can fail if the flow already finished the activity. runCatching keeps that from
        // hiding the test's own result.
        screen?.let { runCatching { it.pause().stop().destroy() } }
        scope.cancel()
        // The LEDs are switched off so that lit LEDs do not carry over into the next test.
        TransactionMain.turnOffAllLeds()
        idle()
    }
}

/**
 * Indexed by digit value, so DIGIT_KEYS[7] is R.id.btn_7.
 */
private val DIGIT_KEYS = listOf(
    R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
    R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9
)

/** Runs the main looper (and its clock) while the kernel and IO threads work, until [done]. */
fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // The limit is checked before each round, so a condition already met never fails, even
        // with a zero timeout.
        if (System.currentTimeMillis() > end) fail("condition not reached in ${timeoutMs}ms")
        idle()
        // Real sleep gives the kernel and IO threads time to run, while idle() moves only the
        // looper clock.
        Thread.sleep(10)
    }
}

fun idle(ms: Long = 20) {
    // Advances the main looper's clock by ms and runs the tasks that fall due, including frames,
    // because the Choreographer is paused.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    composeRule?.waitForIdle()
}

/** Set by tests that drive the screens through Compose, whose frames then follow the rule's clock. */
var composeRule: ComposeTestRule? = null
