package com.zendania.pospresentation

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.ConditionVariable
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.annotation.RequiresApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.zendania.poscontractor.sdkbinding.interfaces.ILedManager
import com.zendania.poscontractor.sdkbinding.interfaces.IPosSdkManager
import com.zendania.poscontractor.sdkbinding.interfaces.ISystemManager
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.models.PrinterConstant
import com.zendania.poscontractor.sdkbinding.tms.entities.KernelConfigs
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.CardScheme
import com.zendania.poscontractor.sdkbinding.tms.usecases.ParseCardSchemesUsecase
import com.zendania.posfactory.posfactory.PosSdkFactory
import com.zendania.pospresentation.data.SharedPrefDataSource
import com.zendania.pospresentation.entities.DeviceLocation
import com.zendania.pospresentation.entities.OnlineResponseEntity
import com.zendania.pospresentation.entities.PayEntity
import com.zendania.pospresentation.entities.ReportSummary
import com.zendania.pospresentation.entities.TransactionEntity
import com.zendania.pospresentation.entities.enums.TransactionType
import com.zendania.pospresentation.screens.AppNavigator
import com.zendania.pospresentation.screens.Screen
import com.zendania.pospresentation.utils.Utils
import com.zendania.pospresentation.viewmodel.TransactionViewModel
import com.zendania.pospresentation.viewmodel.TransactionViewmodelFactory
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow


/**
 * These strings are the keys themselves, so changing a value changes which entry is written or
 * read.
 */
internal const val AMOUNT = "amount"
internal const val OTHER_AMOUNT = "otherAmount"
internal const val TRANSACTION_TYPE = "transactionType"
internal const val TRANSACTION_ID = "transactionID"
internal const val ENABLE_CONTACT = "Contact"
internal const val ENABLE_CONTACTLESS = "Contactless"
internal const val ENABLE_MSR = "MSR"
internal const val ALLOW_MANUAL = "allowManual"
internal const val STAN = "stan"
// Per-transaction timeout override, in seconds.
internal const val TRANSACTION_TIMEOUT_SECONDS = "transactionTimeoutSeconds"

/**
 * Language codes, kept as the two-letter ISO 639-1 forms.
 */
const val ARABIC = "ar"
const val ENGLISH = "en"


class TransactionMain : ComponentActivity() {

    lateinit var viewModel: TransactionViewModel

    internal var transactionData: TransactionEntity = TransactionEntity()
    internal lateinit var navController: NavHostController
    internal var idleBlinkJob: Job? = null
    internal var progressiveBlinkJob: Job? = null

    internal var isContactlessTransaction = false

    // Set when the transaction screen times out; read from other threads.
    @Volatile internal var isTimedOut = false

    // Read and written from other threads.
    @Volatile internal var isPinRetried: Boolean = false

    // When true, cancelAndFinish reports the transaction as CANCELED; read from other threads.
    @Volatile internal var isCanceled: Boolean = false

    override fun onResume() {
        super.onResume()

        // Re-arm card detection when returning while still waiting for a card.
        if (!isFinishing && viewModel.isWaitingForCard) {
            lifecycleScope.launch(Dispatchers.IO) {
                viewModel.checkCard()
                startIdleBlink()
            }
        }
    }

    override fun finish() {
        // Restore the preferred navbar visibility on every close path.
        setNavBarVisibility(navBarVisiblePreference)
        super.finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Replaced on every creation, so showProcessingScreen always targets the newest instance.
        instanceRef = WeakReference(this@TransactionMain)

        // Hide the navigation bar while the transaction screen is shown.
         setNavBarVisibility(show = false)

        // Cleared on every launch so a response from a previous transaction is never read by this
        // one.
        onlineResultData = null
        isTimedOut = false
        isCanceled = false

        setContent {
            MaterialTheme {
                navController = rememberNavController()
                // Keyed on the activity, so recomposition keeps the same callback. The timeout
                // work runs in a standalone IO scope and is not cancelled with the activity.
                val onTimeout: () -> Unit = remember(this@TransactionMain) {
                    {
                        isTimedOut = true
                        CoroutineScope(Dispatchers.IO).launch { CancelAndFinishAction(this@TransactionMain)() }
                        Unit
                    }
                }
                AppNavigator(
                    navController,
                    viewModel,
                    onTimeout
                )
            }
        }

        val factory = TransactionViewmodelFactory(application)
        viewModel = ViewModelProvider(this, factory)[TransactionViewModel::class.java]

        val amountStr = intent.getStringExtra(AMOUNT)
        // toIntOrNull gives null for a missing extra, a decimal string or a value beyond Int
        // range, so each of these becomes 0.
        val amount = amountStr?.toIntOrNull() ?: 0
        transactionData.amount = amount.toString()

        // to know if there is cash amount or cashback
        val cashAmountStr = intent.getStringExtra(OTHER_AMOUNT)
        val cashAmount = cashAmountStr?.toIntOrNull() ?: 0
        transactionData.amountOther = cashAmount.toString()

        // Total amount is amount plus otherAmount, each parsed as Int, with 0 for a missing or
        // non-numeric value. For example "1000" and "200" become "1200", and "abc" and "200"
        // become "200".
        transactionData.amount =
            ((transactionData.amount?.toIntOrNull() ?: 0) + (transactionData.amountOther?.toIntOrNull() ?: 0)).toString()

        //assign trans-data.
        val transTypeOrd = intent.getIntExtra(TRANSACTION_TYPE, TransactionType.PURCHASE.ordinal)

        // The intent carries the enum ordinal, so an out-of-range value falls back to PURCHASE
        // instead of throwing.
        val obtainedTransType =
            runCatching { TransactionType.entries[transTypeOrd] }.getOrDefault(TransactionType.PURCHASE)

        transactionData.transType = obtainedTransType
        Log.d(TAG, "onCreate: Transaction typ " + transactionData.transType)

        transactionData.rrn = intent.getStringExtra(TRANSACTION_ID)
        transactionData.stan = intent.getIntExtra(STAN, 1 /*default 1*/)
        // Keeps the date string from index 4 onward. getDate must return at least four characters
        // or substring throws.
        transactionData.date = Utils.getDate().substring(4)
        transactionData.time = Utils.getTime()
        transactionData.allowContact = intent.getBooleanExtra(ENABLE_CONTACT, true /* default true*/)
        transactionData.allowContactless = intent.getBooleanExtra(ENABLE_CONTACTLESS, true /* default true*/)
        transactionData.allowMSR = intent.getBooleanExtra(ENABLE_MSR,true /* default true if not sent from host*/)

        // Manual card-entry flag; defaults to false when the extra is absent.
        transactionData.allowManual = intent.getBooleanExtra(ALLOW_MANUAL, false)
        Log.d(TAG, "[allowManual] intent extra ALLOW_MANUAL=${transactionData.allowManual}")
        viewModel.setAllowManual(transactionData.allowManual)

        // Contactless-only mode: only contactless is allowed. Set on the view model
        // before initSDK, like allowManual above.
        val contactlessOnly = transactionData.allowContactless &&
                !transactionData.allowContact &&
                !transactionData.allowMSR &&
                !transactionData.allowManual
        Log.d(TAG, "[contactlessOnly] derived=$contactlessOnly")
        viewModel.setContactlessOnly(contactlessOnly)

        // Pass timeout to viewModel
        val timeoutSeconds = intent.getIntExtra(TRANSACTION_TIMEOUT_SECONDS, 60)
        viewModel.setTransactionTimeoutSeconds(timeoutSeconds)


        // Launched before initSDK on the next line. Both run after every view-model setter above
        // has been applied.
        lifecycleScope.launch(Dispatchers.IO) { ObserveSdkBinding(this@TransactionMain)() }

        viewModel.initSDK(sdk, this@TransactionMain)

        // Set fixed green on-solid while CheckCard is listening.
        sdkManager?.getLedManager()?.setLedOn(ILedManager.LedColor.GREEN)


        // Log Device Resolution
        val displayMetrics = Resources.getSystem().displayMetrics
        val widthPixels = displayMetrics.widthPixels
        val heightPixels = displayMetrics.heightPixels

        Log.d("Resolution", "Device resolution = ${widthPixels}x$heightPixels")

    }

    /**
     * Only the framework call runs here. Extras of a new intent are not read, and transactionData
     * keeps the values set in onCreate.
     */
    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    /**
     * Order matters here. The SDK-side cancel runs on IO first, then the CANCELED result is
     * emitted, then the online gate is opened, and the screen finishes on Main last.
     */
    internal suspend fun cancelAndFinish() {
        viewModel.let {
            withContext(Dispatchers.IO) { cancelAndFinishInner(it) }
            // Completed is emitted from here only when isCanceled is set; otherwise the screen
            // finishes without an event from this method.
            if (isCanceled) {
                transactionData.transState = IBaseCardUiBinding.TransactionResult.CANCELED
                idleBlinkJob?.cancel(); idleBlinkJob = null
                progressiveBlinkJob?.cancel(); progressiveBlinkJob = null
                turnOffAllLeds()
                // _events has no buffer, so emit suspends until every current collector has taken
                // the value. With no collector, the event is dropped.
                _events.emit(ProcessingResult.Completed(transactionData))
            }
            // Releases any thread still blocked in lock() so it does not wait out the full
            // lockTimeoutMs after the screen is gone.
            unlock()
            delay(100)
        }
        withContext(Dispatchers.Main) { finish() }
    }

    internal fun listenToCardEvents() {
        Log.d(TAG, "checkCard()")
        // cancellationFlow has no buffer or replay, so a cancel() made while no collector is
        // running is lost. Each call adds collectors that live until the activity is destroyed.
        lifecycleScope.launch {cancellationFlow.collect(CancellationCollector(this@TransactionMain))}//receiving the cancellation event from POS
        lifecycleScope.launch { viewModel.emvUiFlow.collect(CardEventCollector(this@TransactionMain))}
        lifecycleScope.launch { viewModel.magUiFlow.collect(MagUiEventCollector(this@TransactionMain))}
    }

    fun navigateToProcessing() {
        runOnUiThread {
            try {
                // navController is assigned during the first composition, so a call before that
                // does nothing.
                if (::navController.isInitialized) {

                    val currentRoute =
                        navController.currentBackStackEntry?.destination?.route

                    // Navigate only if not already on processing
                    if (currentRoute != Screen.Processing.route) {
                        navController.navigate(Screen.Processing.route)
                    }
                }
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "navigateToProcessing error: ${e.message}"
                )
            }
        }
    }


    internal fun startIdleBlink() {
        Log.d(TAG, "LED: GREEN on solid (waiting for card)")
        // Solid green, not a blinking job; this only stops any job left from an earlier call.
        idleBlinkJob?.cancel()
        idleBlinkJob = null
        sdkManager?.getLedManager()?.setLedOn(ILedManager.LedColor.GREEN)
    }

    internal fun stopIdleBlink() {
        idleBlinkJob?.cancel()
        idleBlinkJob = null
        sdkManager?.getLedManager()?.setLedOff(ILedManager.LedColor.GREEN)
    }

    internal fun startProgressiveBlink() {
        stopIdleBlink()
        progressiveBlinkJob?.cancel()
        Log.d(TAG, "LED: progressive sequence started")
        // Tied to lifecycleScope, so the sequence stops when the activity is destroyed.
        progressiveBlinkJob = lifecycleScope.launch(Dispatchers.IO) {
            this.startProgressiveBlink()
        }
    }

    /**
     * Called when a card (EMV or Mag) has been successfully read.
     * Cancels the progressive blink and turns all LEDs on to signal "reading complete".
     */
    internal fun stopProgressiveBlink() {
        progressiveBlinkJob?.cancel()
        progressiveBlinkJob = null
        Log.d(TAG, "LED: all on (card read complete)")
        sdkManager?.getLedManager()?.setAllLedsOn()
    }

    private fun flashApproved() {
        val ledManager = sdkManager?.getLedManager()
        ledManager?.setAllLedsOff()
        Log.d(TAG, "LED: GREEN on (approved)")
        ledManager?.setLedOn(ILedManager.LedColor.GREEN)

        // Replace (not stack with) any prior result-LED job so a quick
        // declined→approved transition does not leave the red worker
        // scheduled to fire a few seconds later and turn off the green
        // we just set.
        resultLedJob?.cancel()
        resultLedJob = appScope.launch {
            // MediaPlayer.create may return null, hence the null-safe start and release.
            val player = MediaPlayer.create(getApplicationContext(), R.raw.success_sound)
            player?.start()
            try {
                delay(3000L)
                ledManager?.setAllLedsOff()
            } finally {
                player?.release()
            }
        }
    }

    internal fun flashDeclined() {
        val ledManager = sdkManager?.getLedManager()
        ledManager?.setAllLedsOff()

        Log.d(TAG, "LED: RED on (declined)")
        ledManager?.setLedOn(ILedManager.LedColor.RED)
        resultLedJob?.cancel()
        resultLedJob = appScope.launch { flashDeclinedSequence(ledManager) }
    }

    internal fun flashTransactionResult(result: IBaseCardUiBinding.TransactionResult) {
        // Every result other than ONLINE_APPROVE, including a cancel, shows the declined flash.
        if (result == IBaseCardUiBinding.TransactionResult.ONLINE_APPROVE){
            flashApproved()
        } else {
            flashDeclined()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Apply the configured UI language to the activity context.
        val context = if (language != null) Utils.setLocale(newBase, language) else newBase
        super.attachBaseContext(context)
    }


    sealed class ProcessingResult{
        data class Completed(val data: TransactionEntity) : ProcessingResult()
        data class PreAuthCheck(val data: TransactionEntity) : ProcessingResult()
        data class ManualEntry(val data: TransactionEntity) : ProcessingResult()
        data class RequestOnline(val data: TransactionEntity) : ProcessingResult()
        data object SDK_BINDS_SUCCESS: ProcessingResult()
        data object SDK_BIND_FAILED: ProcessingResult()
    }

    companion object {
        internal val TAG: String = TransactionMain::class.java.simpleName
        // UI language applied in attachBaseContext; set by init.
        private var language: String = "en"
        /**
         * Application-scoped coroutine scope that survives Activity lifecycle events. Used for
         * deferred LED-reset work like the 3-second "green/red on, then off" sequences in
         * [flashApproved] / [flashDeclined] — those delays must keep ticking even after the
         * Activity has finished, so we cannot tie them to the Activity's lifecycleScope.
         */
        private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * Handle to the in-flight result-LED worker (success/failure 3-second on, then off).
         * Each new flash* call cancels the prior worker so a quick declined→approved (or
         * any back-to-back result transition) doesn't leave the previous worker scheduled
         * to fire later and turn off the brand-new color mid-display.
         */
        private var resultLedJob: Job? = null


        /**
         * Events this lib emits to the host during the transaction lifecycle.
         * On cancel, [ProcessingResult.Completed] is emitted with `transState = CANCELED`.
         */
        internal val _events = MutableSharedFlow<ProcessingResult>()
        /**
         * Public read-only view of _events for the host.
         */
        val events: SharedFlow<ProcessingResult> = _events

        /**
         * A ConditionVariable stays open after open() until it is closed, so armOnlineGate swaps
         * in a fresh one. Without that, an open() from an earlier transaction would let the next
         * lock() return at once.
         */
        private var conditionVariable = ConditionVariable()
        private var preAuthConditionVariable = ConditionVariable()
        /**
         * null means no answer has arrived yet, for example when lockPreAuth returned on timeout.
         */
        @Volatile internal var preAuthAllowed: Boolean? = null
        internal var onlineResultData: OnlineResponseEntity? = null

        // Current activity instance, held weakly so it is not leaked; used by showProcessingScreen.
        @Volatile
        private var instanceRef: WeakReference<TransactionMain>? = null

        // Application Context remembered from the latest public entry point; used for location reads.
        @Volatile
        private var appContext: Context? = null

        // SDK implementation selected by init / isCardInserted.
        private var sdk: PosSdkFactory.SdkName = PosSdkFactory.SdkName.Topwise

        /**
         * Replaced by init, isCardInserted and appPermissionEnabled, each using the current sdk
         * selection.
         */
        internal var sdkManager: IPosSdkManager? = null

        // Cancellation requests emitted by cancel(); collected in listenToCardEvents().
        private val cancellationFlow = MutableSharedFlow<Boolean>()
    
    // Maximum wait in lock()/lockPreAuth(); startPay sets it to the transaction timeout plus 5 s.
    private var lockTimeoutMs: Long = 75_000L

    /**
     * Call this before the online request is sent. A thread already blocked on the replaced
     * instance is not released by a later unlock().
     */
    internal fun armOnlineGate() {
        conditionVariable = ConditionVariable()
    }

    /**
     * Blocks the calling thread until importOnlineResults or cancelAndFinish opens the gate, or
     * until lockTimeoutMs passes. A timeout looks the same to the caller as a release, so the
     * caller must check onlineResultData.
     */
    internal fun lock() {
        try {
            conditionVariable.block(lockTimeoutMs)
            Log.d(TAG, "lock() released (timeout=${lockTimeoutMs}ms)")
        } catch (e: Exception) {
            Log.e(TAG, "lock() error: ${e.message}")
            e.printStackTrace()
        }
    }
    private fun unlock() {
        try {
            conditionVariable.open()
            Log.d(TAG, "unlock() called")
        } catch (e: Exception) {
            Log.e(TAG, "unlock() error: ${e.message}")
            e.printStackTrace()
        }
    }

    internal fun armPreAuthGate() {
        preAuthConditionVariable = ConditionVariable()
    }

    internal fun lockPreAuth() {
        try {
            preAuthConditionVariable.block(lockTimeoutMs)
            Log.d(TAG, "lockPreAuth() released (allowed=$preAuthAllowed)")
        } catch (e: Exception) {
            Log.e(TAG, "lockPreAuth() error: ${e.message}")
            e.printStackTrace()
        }
    }

    private fun unlockPreAuth() {
        try {
            preAuthConditionVariable.open()
            Log.d(TAG, "unlockPreAuth() called")
        } catch (e: Exception) {
            Log.e(TAG, "unlockPreAuth() error: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * The value is stored before the gate opens, so the thread released from lockPreAuth reads
     * this answer.
     */
    fun importPreAuthResult(allowed: Boolean) {
        preAuthAllowed = allowed
        Log.d(TAG, "importPreAuthResult(allowed=$allowed)")
        unlockPreAuth()
    }

        /**
         * Cancels any pending result-LED job and turns all LEDs off.
         */
        fun turnOffAllLeds() {
            resultLedJob?.cancel()
            resultLedJob = null
            sdkManager?.getLedManager()?.setAllLedsOff()
            Log.d(TAG, "turnOffAllLeds(): all LEDs off (idle screen)")
        }


    /**
     * PosSdkFactory must return a provider for the selected sdk; a null one makes the !! below
     * throw NullPointerException.
     */
    fun init(context: Context,kernelConfigs: KernelConfigs,cardSchemeList: ArrayList<CardScheme>, lang: String = "en", isMock: Boolean = false, ) {
        language = lang

        rememberContext(context)

        sdk = if (isMock) PosSdkFactory.SdkName.MOCK else PosSdkFactory.SdkName.Topwise

        // Schemes and kernel configs are stored before the bind starts.
        SharedPrefDataSource(context).also {
            it.setCardSchemes(cardSchemeList)
            it.setKernelConfigs(kernelConfigs)
        }

        sdkManager = PosSdkFactory.getPosSdk(sdk)?.getSdkManager()
        sdkManager!!.bindToSdk(context, InitBindStatus())
    }


    fun startPay(payEntity: PayEntity,context: Context) {
        rememberContext(context)
        // For example, transactionTimeoutSeconds = 30 gives 35,000 ms.
        lockTimeoutMs = payEntity.transactionTimeoutSeconds * 1_000L + 5_000L
        Log.d(TAG, "startPay lockTimeoutMs=$lockTimeoutMs")

        Log.d(TAG, "startPay AMOUNT: ${payEntity.amount}")
        Log.d(TAG, "startPay OTHER AMOUNT: ${payEntity.otherAmount}")
        Log.d(TAG, "startPay TRANSACTION_TYPE: ${payEntity.transactionType}")
        Log.d(TAG, "startPay STAN: ${payEntity.stan}")
        Log.d(TAG, "startPay TRANSACTION_ID: ${payEntity.transactionID}")
        Log.d(TAG, "startPay ENABLE_CONTACT: ${payEntity.allowContact}")
        Log.d(TAG, "startPay ENABLE_CONTACTLESS: ${payEntity.allowContactless}")
        Log.d(TAG, "startPay ENABLE_MSR: ${payEntity.allowMSR}")

        val intent = Intent(context, TransactionMain::class.java).apply {
            putExtra(AMOUNT, payEntity.amount)
            // Left out when null, so onCreate reads no extra and uses 0.
            if (payEntity.otherAmount != null) {
                putExtra(OTHER_AMOUNT, payEntity.otherAmount)
            }
            // Sent as an ordinal and mapped back in onCreate; both sides must use the same
            // TransactionType order.
            putExtra(TRANSACTION_TYPE, payEntity.transactionType.ordinal)
            putExtra(STAN, payEntity.stan)
            putExtra(TRANSACTION_ID, payEntity.transactionID)

            putExtra(ENABLE_CONTACT, payEntity.allowContact)
            putExtra(ENABLE_CONTACTLESS, payEntity.allowContactless)
            putExtra(ENABLE_MSR, payEntity.allowMSR)
            putExtra(ALLOW_MANUAL, payEntity.allowManual)

            putExtra(TRANSACTION_TIMEOUT_SECONDS, payEntity.transactionTimeoutSeconds)
        }

        context.startActivity(intent)

        if (context is Activity) {
            context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Imports the online (host) response and releases the thread waiting in [lock].
     */
    fun importOnlineResults( onlineResult: OnlineResponseEntity) {
        onlineResultData = onlineResult
        Log.d(TAG, "importOnlineResults: $onlineResult")
        unlock() //Release the thread waiting in lock()
    }

    /**
     * Query the current printer state via the SDK; 3 when no SDK manager is available.
     * Use [PrinterConstant.PrinterState.getMessage] for a human-readable label.
     */
    fun getPrinterState(): Int {
        // Returns 3 when there is no SDK manager.
        val state = sdkManager?.getPrinterManager()?.getState() ?: 3
        Log.d(TAG, "getPrinterState called = $state (${PrinterConstant.PrinterState.getMessage(state)})")
        return state
    }


    /**
     * Renders a transaction receipt bitmap and prints it through the SDK's
     * printer manager. If the SDK is not yet bound the bitmap is still
     * created and returned but nothing is printed.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    @JvmStatic
    fun printReceipt(transactionEntity: TransactionEntity, context: Context): Bitmap? {
        rememberContext(context)
        val gson = com.google.gson.Gson()
        val jsonString = gson.toJson(transactionEntity)
        Log.d(TAG, "printReceipt: $jsonString")

        val bm = Utils.createReceiptImage(transactionEntity, context)
        // Not bound: the freshly made bitmap is returned without printing or copying.
        if (!isSdkBinded()) return bm

        // Return a copy so the caller's bitmap is independent of the one handed to the printer.
        val forCaller = bm.copy(bm.config ?: Bitmap.Config.ARGB_8888, false)
        sdkManager?.getPrinterManager()?.setGrayLevel(4)
        sdkManager?.getPrinterManager()?.printBitmap(context, bm)
        return forCaller
    }

    /**
     * Runs a one-shot card-presence query via the SDK. Returns `true` iff a
     * card is currently inserted, binding the SDK first if needed.
     *
     * Returns `false` if the SDK is not bound.
     */
    fun isCardInserted(context: Context, isMock: Boolean): Boolean {
        rememberContext(context)

        // This also changes the sdk used by later init-free calls such as appPermissionEnabled.
        sdk = if (isMock) PosSdkFactory.SdkName.MOCK else PosSdkFactory.SdkName.Topwise

        if (isSdkBinded()) return sdkManager?.getCardInterface()?.isCardInserted() ?: false

        sdkManager = PosSdkFactory.getPosSdk(sdk)?.getSdkManager()
        sdkManager!!.bindToSdk(context, IsCardInsertedBindStatus())

        // Checked right after bindToSdk returns; if binding has not finished by then, the result
        // is false.
        if (isSdkBinded()) return sdkManager?.getCardInterface()?.isCardInserted() ?: false

        return false
    }


    /**
     * Renders a settlement-report receipt bitmap and, when the SDK is bound,
     * prints it through the SDK's printer manager.
     */
    @JvmStatic
    fun printSettlementReceipt(transactionEntity: ReportSummary, context: Context): Bitmap?  {
        rememberContext(context)
        val gson = com.google.gson.Gson()
        val jsonString = gson.toJson(transactionEntity)
        Log.d(TAG, "printSettlementReceipt: $jsonString")

        val bm = Utils.createSettlementReceiptImage(transactionEntity, context)
        if (isSdkBinded()) {
            sdkManager?.getPrinterManager()?.printBitmap(context, bm)
        }
        return bm
    }


    fun injectTMK(tmk: ByteArray, chkval: ByteArray?): Boolean {
        if (!isSdkBinded()) {
            return false
        }

        // Returns false when the factory has no provider for the selected sdk, even if a manager
        // is bound.
        PosSdkFactory.getPosSdk(sdk) ?: return false

        val result = sdkManager?.getPinPadManager()?.injectTMK(tmk, chkval) ?: false
        Log.d(TAG, "injectTMK: $result")

        return result
    }


    fun injectTPK(tpk: ByteArray, chkval: ByteArray?): Boolean {
        if (!isSdkBinded()) {
            return false
        }

        PosSdkFactory.getPosSdk(sdk) ?: return false

        val result = sdkManager?.getPinPadManager()?.injectTPK(tpk, chkval) ?: false
        Log.d(TAG, "injectTPK: $result")

        return result
    }

    private fun rememberContext(context: Context) {
        // Only the application Context is kept, so no Activity is held past its life.
        appContext = context.applicationContext
    }

    private fun isSdkBinded(): Boolean {
       return sdkManager?.isSdkBind() ?: false
    }

    /** Requests cancellation of the running transaction. */
    suspend fun cancel() {
        // Suspends until current collectors have the value; with none active, the request is
        // dropped.
        cancellationFlow.emit(true)
    }

    fun showProcessingScreen() {
        // Does nothing when no activity exists or it has been collected.
        instanceRef?.get()?.navigateToProcessing()
    }



    fun getSerialNumber(): String {
        Log.d("SERIAL_INIT", "getSerialNumber() called, sdkManager=${sdkManager != null}")
        // Empty string when there is no SDK manager or no serial value.
        val serial = sdkManager
            ?.getSystemManager()
            ?.getSystemInfo(ISystemManager.Info.SERIAL_NUMBER)
            .orEmpty()

        Log.d("SERIAL_INIT", "getSerialNumber() result: \"$serial\"")
        return serial
    }


    private const val SYSTEM_INFO_TAG = "SystemInfo"
    private const val DUAL_SLOT_SEPARATOR = ","
    /**
     * Reads slots 0 and 1 and joins them with a comma. For example "A" and "B" give "A,B", two
     * empty slots give ",", and no system manager gives "".
     */
    private fun getDualSlotSystemValue(
        label: String,
        valueGetter: (ISystemManager, Int) -> String
    ): String {
        Log.d(SYSTEM_INFO_TAG, "$label() called, sdkManager=${sdkManager != null}")

        val systemManager = sdkManager?.getSystemManager() ?: return ""
        val result = (0..1).joinToString(DUAL_SLOT_SEPARATOR) { slot ->
            val value = valueGetter(systemManager, slot)
            Log.d(SYSTEM_INFO_TAG, "$label() slot[$slot]: \"$value\"")
            value
        }

        Log.d(SYSTEM_INFO_TAG, "$label() result: \"$result\"")
        return result
    }

    fun getIMEI(): String = getDualSlotSystemValue("getIMEI", ISystemManager::getIMEIExt)

    fun getIMSI(): String = getDualSlotSystemValue("getIMSI", ISystemManager::getIMSIExt)

    fun updateSystemTime(time: String): Boolean =
        sdkManager?.getSystemManager()?.updateSystemTime(time) ?: false

    private const val LOCATION_FIX_TIMEOUT_MS = 15_000L
    private const val LOCATION_MAX_AGE_MS = 120_000L

    @JvmStatic
    @JvmOverloads
    fun getDeviceLocation(
        context: Context,
        timeoutMs: Long = LOCATION_FIX_TIMEOUT_MS,
        onLocation: (DeviceLocation?) -> Unit
    ) {
        rememberContext(context)
        // onLocation is always called once, on the main thread, with null when no fix can be had.
        readDeviceLocation(context.applicationContext, timeoutMs, onLocation)
    }

    @JvmStatic
    @JvmOverloads
    fun appPermissionEnabled(
        context: Context,
        packageName: String,
        enabled: Boolean,
        timeoutMs: Long = LOCATION_FIX_TIMEOUT_MS,
        onLocation: (DeviceLocation?) -> Unit = {}
    ) {
        rememberContext(context)
        // Binds with whatever sdk was last selected by init or isCardInserted.
        if (!isSdkBinded()) {
            sdkManager = PosSdkFactory.getPosSdk(sdk)?.getSdkManager()
            sdkManager?.bindToSdk(context, AppPermissionBindStatus())
        }

        val systemManager = sdkManager?.getSystemManager() ?: run {
            Log.w(SYSTEM_INFO_TAG, "appPermissionEnabled() skipped: SDK is not bound")
            deliverOnMain(onLocation, null)
            return
        }
        // The return inside ifBlank leaves appPermissionEnabled itself, after reporting null.
        val resolvedPackageName = packageName.ifBlank {
            Log.w(SYSTEM_INFO_TAG, "appPermissionEnabled() skipped: packageName is blank")
            deliverOnMain(onLocation, null)
            return
        }

        Log.d(SYSTEM_INFO_TAG, "appPermissionEnabled() called, packageName=$resolvedPackageName, enabled=$enabled")
        systemManager.appPermissionEnabled(resolvedPackageName, enabled)
        Log.d(SYSTEM_INFO_TAG, "appPermissionEnabled() result: packageName=$resolvedPackageName, enabled=$enabled")
        // Location is toggled in both directions, before any read.
        locationEnable(enabled)

        if (!enabled) {
            deliverOnMain(onLocation, null)
            return
        }

        // appContext was set by rememberContext above, so the read has a Context.
        readDeviceLocation(appContext, timeoutMs, onLocation)
    }

    fun locationEnable(enabled: Boolean) {
        Log.d(SYSTEM_INFO_TAG, "locationEnable() called, enabled=$enabled")
        sdkManager?.getSystemManager()?.locationEnable(enabled)
        Log.d(SYSTEM_INFO_TAG, "locationEnable() result: enabled=$enabled")
    }

    private fun readDeviceLocation(
        context: Context?,
        timeoutMs: Long,
        onLocation: (DeviceLocation?) -> Unit
    ) {
        if (context == null) {
            Log.w(SYSTEM_INFO_TAG, "readDeviceLocation(): no Context; using SDK cached fix")
            deliverOnMain(onLocation, sdkCachedLocation())
            return
        }
        if (!hasLocationPermission(context)) {
            Log.w(SYSTEM_INFO_TAG, "readDeviceLocation() skipped: location permission denied")
            deliverOnMain(onLocation, null)
            return
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (locationManager == null) {
            Log.w(SYSTEM_INFO_TAG, "readDeviceLocation() skipped: no LocationManager")
            deliverOnMain(onLocation, null)
            return
        }

        // GPS is listed first, then network, and only those the device reports are kept.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { it in locationManager.allProviders }
        if (providers.isEmpty()) {
            Log.w(SYSTEM_INFO_TAG, "readDeviceLocation(): device has no usable provider")
            deliverOnMain(onLocation, null)
            return
        }

        // Fast path: use a cached fix that is recent enough.
        lastKnownLocation(locationManager, providers)?.takeIf {
            // A cached fix is used when it is at most 120 s old. A fix 90 s old is returned at
            // once, while one 130 s old leads to a fresh request.
            System.currentTimeMillis() - it.time <= LOCATION_MAX_AGE_MS
        }?.let {
            val fix = toDeviceLocation(it)
            Log.d(SYSTEM_INFO_TAG, "readDeviceLocation() cached: $fix")
            deliverOnMain(onLocation, fix)
            return
        }

        val handler = Handler(Looper.getMainLooper())
        // Both the listener and the timeout can call deliver; this flag lets only the first one
        // through.
        val delivered = AtomicBoolean(false)
        // Holders shared with the listener, so deliver can stop the timeout and the updates.
        val timeoutRunnable = Ref.ObjectRef<Runnable?>()
        val listener = Ref.ObjectRef<LocationListener?>()
        listener.element = DeviceLocationListener(
            delivered, timeoutRunnable, locationManager, listener, handler, onLocation
        )
        timeoutRunnable.element = Runnable {
            Log.w(SYSTEM_INFO_TAG, "readDeviceLocation(): no fix within ${timeoutMs}ms")
            // On timeout, the newest last-known fix is used whatever its age, and it may be null.
            readDeviceLocationDeliver(
                delivered, timeoutRunnable, locationManager, listener, handler, onLocation,
                lastKnownLocation(locationManager, providers)
            )
        }

        // Subscribe to every usable provider; a provider that is missing or denied
        // does not abort the whole read.
        val requested = providers.count { provider ->
            try {
                // Zero minimum time and distance, so the first update from any provider completes
                // the read.
                locationManager.requestLocationUpdates(provider, 0L, 0f, listener.element!!, Looper.getMainLooper())
                true
            } catch (e: SecurityException) {
                Log.w(SYSTEM_INFO_TAG, "readDeviceLocation(): $provider denied", e)
                false
            } catch (e: IllegalArgumentException) {
                Log.w(SYSTEM_INFO_TAG, "readDeviceLocation(): $provider unavailable", e)
                false
            }
        }
        // With no subscription there is nothing to wait for, so the fallback is delivered at once
        // and no timeout is posted.
        if (requested == 0) {
            Log.w(SYSTEM_INFO_TAG, "readDeviceLocation(): no provider could be subscribed")
            readDeviceLocationDeliver(
                delivered, timeoutRunnable, locationManager, listener, handler, onLocation,
                lastKnownLocation(locationManager, providers)
            )
            return
        }
        // Posted only after at least one provider is subscribed.
        handler.postDelayed(timeoutRunnable.element!!, timeoutMs)
    }

    // Delivers the result only once: stops the timeout and the updates, then posts to the main thread.
    internal fun readDeviceLocationDeliver(
        delivered: AtomicBoolean,
        timeoutRunnable: Ref.ObjectRef<Runnable?>,
        locationManager: LocationManager,
        listener: Ref.ObjectRef<LocationListener?>,
        handler: Handler,
        onLocation: (DeviceLocation?) -> Unit,
        location: Location?
    ) {
        if (!delivered.compareAndSet(false, true)) return
        timeoutRunnable.element?.let { handler.removeCallbacks(it) }
        try {
            listener.element?.let { locationManager.removeUpdates(it) }
        } catch (e: SecurityException) {
            Log.w(SYSTEM_INFO_TAG, "readDeviceLocation(): removeUpdates denied", e)
        }
        val fix = location?.let { toDeviceLocation(it) }
        Log.d(SYSTEM_INFO_TAG, "readDeviceLocation() result: $fix")
        // Posted even when already on the main looper, so the callback never runs inside the
        // listener call.
        handler.post { onLocation(fix) }
    }

    /**
     * Best-effort location from the SDK's own cached system info, used only when no
     * Context is available. Returns null when the SDK has no cached fix.
     */
    private fun sdkCachedLocation(): DeviceLocation? {
        val systemManager = sdkManager?.getSystemManager() ?: return null
        val lat = systemManager.getSystemInfo(ISystemManager.Info.LOCATION_LAT)?.toDoubleOrNull() ?: return null
        val lon = systemManager.getSystemInfo(ISystemManager.Info.LOCATION_LONG)?.toDoubleOrNull() ?: return null
        // Accuracy 0, time 0 and the "sdk-cache" label mark this as a value not taken from a live
        // fix.
        return DeviceLocation(
            lat,
            lon,
            0f,
            "sdk-cache",
            0L
        )
    }

    /**
     * Either fine or coarse permission is enough.
     */
    private fun hasLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun lastKnownLocation(locationManager: LocationManager, providers: List<String>): Location? {
        return providers
            .mapNotNull { provider ->
                try {
                    locationManager.getLastKnownLocation(provider)
                } catch (e: SecurityException) {
                    null
                }
            }
            .maxByOrNull { it.time }
    }

    private fun toDeviceLocation(location: Location): DeviceLocation {
        return DeviceLocation(
            location.latitude,
            location.longitude,
            location.accuracy,
            location.provider.orEmpty(),
            location.time
        )
    }

    /**
     * Always posts, even from the main thread, so every path reports asynchronously.
     */
    private fun deliverOnMain(onLocation: (DeviceLocation?) -> Unit, location: DeviceLocation?) {
        Handler(Looper.getMainLooper()).post { onLocation(location) }
    }

        /**
         * Shows or hides the system navigation bar. Showing is applied by a deferred
         * job on [appScope]; hiding is applied immediately.
         */
    fun setNavBarVisibility(show: Boolean) {
        // Cancel any pending restore and apply the new request.
        navBarRestoreJob?.cancel()
        // Cancelling the pending restore first keeps an earlier show request from undoing a later
        // hide.
        navBarRestoreJob = null
        if (show) {
            navBarRestoreJob = appScope.launch { navBarRestoreSequence() }
        } else {
            applyNavBarVisibility(show = false)
        }
    }

    internal fun applyNavBarVisibility(show: Boolean) {
        // Skip sending the same value to the system twice in a row.
        if (lastNavBarStateSent == show) return
        lastNavBarStateSent = show
        sdkManager?.getSystemManager()?.setNavBarVisibility(show)
    }


        /** Navbar visibility restored when the transaction screen finishes; default is visible. */
    @Volatile
    var navBarVisiblePreference: Boolean = true

        /**
         * Pending job that shows the navbar; cancelled by the next visibility request.
         */
    private var navBarRestoreJob: Job? = null

        /**
         * Last visibility actually sent to the system. Used to avoid repeating the same
         * visibility value during activity/lifecycle transitions.
         */
    @Volatile
    private var lastNavBarStateSent: Boolean? = null

    /**
     * Splits long text into chunks of chunkSize, which must be positive. For example, 4500
     * characters with the default size log as 2000, 2000 and 500.
     */
    fun logLong(tag: String, message: String, chunkSize: Int = 2000) {
        if (message.length <= chunkSize) {
            Log.d(tag, message)
            return
        }

        var index = 0
        while (index < message.length) {
            val end = minOf(index + chunkSize, message.length)
            Log.d(tag, message.substring(index, end))
            index = end
        }
    }


    /** Overload of [init] that takes the card schemes as a raw JSON string;
     *  the schemes are parsed and enriched with the kernel configs first. */
    fun init(context: Context, kernelConfigs: KernelConfigs, cardSchemeList: String, lang: String = "en", isMock: Boolean = false) {
        logLong(TAG,"init: KernelConfigs = $kernelConfigs , CardSchemeList = $cardSchemeList ")
        val finalCardSchemes =  parseAndEnrichCardSchemes(kernelConfigs, cardSchemeList)

        init(context, kernelConfigs, finalCardSchemes, lang, isMock)
    }

    /**
     * Each AID's terminal IDs, currency, currency exponent and kernel type are overwritten with
     * the kernel configs and its scheme's kernel type.
     */
    private fun parseAndEnrichCardSchemes(kernelConfigs: KernelConfigs, cardSchemeList: String): ArrayList<CardScheme> {
        val cardSchemes = ParseCardSchemesUsecase().invoke(cardSchemeList)
        cardSchemes.forEach { card ->
            Log.d(TAG, "parseAndEnrichCardSchemes: cardSchemes = $card ")

        }
        cardSchemes.forEach { scheme ->
            scheme.aids.forEach { aid ->
                aid.aucTermID = kernelConfigs.terminalID
                aid.terminalId = kernelConfigs.terminalID
                aid.refCurrencyCode = kernelConfigs.transactionCurrencyCode
                aid.refCurrencyExp = kernelConfigs.transCurrencyExp
                aid.kernType = scheme.cardSchemeId.kernelType
            }
        }

        return cardSchemes
    }

    /**
     * Persists a TMS configuration (card schemes + kernel configs).
     *
     * @param context            Any Android Context (Activity, Application, etc).
     * @param kernelConfigs      TMS kernel configuration model
     * @param cardSchemeList     Raw JSON snapshot of all card schemes.
     *
     * No SDK bind, no sdkManager touch, no general initialization — pure data persistence.
     * Later transactions read the stored schemes and configs.
     */
    fun persistTmsConfiguration(context: Context, kernelConfigs: KernelConfigs, cardSchemeList: String) {
        logLong(TAG,"persistTmsConfiguration: KernelConfigs = $kernelConfigs , CardSchemeList = $cardSchemeList ")
        val finalCardSchemes = parseAndEnrichCardSchemes(kernelConfigs, cardSchemeList)
        val sharedPref = SharedPrefDataSource(context)
        sharedPref.setCardSchemes(finalCardSchemes)
        sharedPref.setKernelConfigs(kernelConfigs)
        Log.d(TAG, "persistTmsConfiguration: stored ${finalCardSchemes.size} card scheme(s) — will apply on next transaction")
    }

}
}
