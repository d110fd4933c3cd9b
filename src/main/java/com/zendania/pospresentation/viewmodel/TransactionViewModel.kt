/*
 * Runs one card-payment transaction on a POS terminal through an SDK chosen by a factory, and
 * exposes its progress to the UI as flows. initSDK has to run first because it creates the
 * shared-preferences source and binds the SDK. initTransaction then loads the stored kernel
 * configs and card schemes, and checkCard starts the event relays and the card search. EMV and
 * magstripe binding events are re-emitted into emvUiFlow and magUiFlow, and PIN length, the
 * online-PIN flag and the fallback state are captured on the way through. Once a card is read,
 * getCardData copies its TLV values into the TransactionEntity, and the
 * checkCardSchemeEntryPermissions overloads compare the entry mode with the matched scheme.
 */
package com.zendania.pospresentation.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import android.widget.Button

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.zendania.poscontractor.sdkbinding.interfaces.ILedManager
import com.zendania.poscontractor.sdkbinding.interfaces.IPosSdkManager
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.ICardInterface
import com.zendania.poscontractor.sdkbinding.models.CardType
import com.zendania.poscontractor.sdkbinding.models.TlvTags
import com.zendania.poscontractor.sdkbinding.tms.entities.KernelConfigs
import com.zendania.poscontractor.sdkbinding.tms.entities.TmsValidationResult
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.CardScheme
import com.zendania.poscontractor.sdkbinding.tms.utils.getScheme
import com.zendania.posfactory.IEmvUiBindingImpl
import com.zendania.posfactory.IEmvUiBindingImpl.EmvUiEvent
import com.zendania.posfactory.IMagStripeUiBindingImpl
import com.zendania.posfactory.IMagStripeUiBindingImpl.MagUiEvent
import com.zendania.posfactory.posfactory.IPosSdkProvider
import com.zendania.posfactory.posfactory.PosSdkFactory
import com.zendania.pospresentation.data.SharedPrefDataSource
import com.zendania.pospresentation.entities.OnlineResponseEntity
import com.zendania.pospresentation.entities.TransactionEntity
import com.zendania.pospresentation.entities.enums.CvmResult
import com.zendania.pospresentation.entities.toOnlineResponse
import com.zendania.pospresentation.entities.toTransData
import com.zendania.pospresentation.utils.Utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

class TransactionViewModel(application: Application) : AndroidViewModel(application) {
    private val TAG = this::class.java.simpleName
    val appContext: Context get() = getApplication()

    /**
     * Stays null until initSDK has run, and every use goes through a safe call, so LED calls made
     * before that do nothing.
     */
    private var sdkManager: IPosSdkManager? = null
    private var posSdkProvider: IPosSdkProvider? = null

    /**
     * Becomes true at once if the SDK is already bound; otherwise the bind callback sets it, and a
     * failed bind leaves it false. Observers read it through isSdkBinded.
     */
    private val _isSdkBinded = MutableStateFlow(false)

    /**
     * Overwritten from the entity on every initTransaction, so a value set earlier with
     * setAllowManual lasts only until the next transaction starts.
     */
    private val _allowManual = MutableStateFlow(false)
    val allowManual: StateFlow<Boolean> = _allowManual

    fun setAllowManual(allow: Boolean) {
        _allowManual.value = allow
    }

    private val _contactlessOnly = MutableStateFlow(false)
    val contactlessOnly: StateFlow<Boolean> = _contactlessOnly

    fun setContactlessOnly(value: Boolean) {
        _contactlessOnly.value = value
    }

    // Transaction timeout in seconds (default 60)
    private val _transactionTimeoutSeconds = MutableStateFlow(60)
    val transactionTimeoutSeconds: StateFlow<Int> = _transactionTimeoutSeconds
    fun setTransactionTimeoutSeconds(seconds: Int) {
        _transactionTimeoutSeconds.value = seconds
    }

    /**
     * Must run before initTransaction, because sharedPrefDataSource is lateinit and reading it
     * earlier throws. Binding may finish later through the callback. If the factory gives no
     * provider or manager, both branches do nothing and the bound flag stays false.
     */
    fun initSDK(sdk: PosSdkFactory.SdkName, context: Context) {

        sharedPrefDataSource = SharedPrefDataSource(context)
        posSdkProvider = PosSdkFactory.getPosSdk(sdk)
        sdkManager = posSdkProvider?.getSdkManager()
        if (sdkManager?.isSdkBind() == true) {
            _isSdkBinded.value = true
        } else {
            sdkManager?.bindToSdk(context, object : IPosSdkManager.SdkBindStatus {
                override fun onSuccess() {
                    _isSdkBinded.value = true
                }

                override fun onFail() {
                    _isSdkBinded.value = false
                }
            })
        }
    }

    /**
     * Replaced by initTransaction, then changed in place by getCardData and onManualEntrySubmit
     * instead of being copied.
     */
    var transactionData: TransactionEntity = TransactionEntity()
    var cardSchemeList: ArrayList<CardScheme> = ArrayList()
    private var kernelConfigs: KernelConfigs = KernelConfigs()
    /**
     * Assigned only inside checkCard's main-thread block. requestUserPin, importAidSelectResults,
     * importPinPadLayout, importOnlineResults and getCardData use it without an isInitialized
     * check, so they throw if called before the first search.
     */
    lateinit var cardInterface: ICardInterface
    /**
     * Takes the isOnline value of the latest RequestUserPin event from either binding and keeps it
     * until the next one. getCardData copies it into onlinePinEntered.
     */
    var isOnlinePinEntered: Boolean = false
    private var emvUiBindingJob: Job? = null
    private var magUiBindingJob: Job? = null
    private var searchCardJob: Job? = null
    /**
     * Set when the EMV binding reports FALLBACK. It is passed to the next startSearchCard and
     * cleared right after that call, so one fallback report enables exactly one fallback search.
     */
    var allowFallback: Boolean = false

    /**
     * Stored configs and schemes replace the in-memory ones only when present, so a missing entry
     * keeps the default KernelConfigs or whatever an earlier call loaded.
     */
    fun initTransaction(transactionEntity: TransactionEntity) {
        transactionData = transactionEntity
        _allowManual.value = transactionEntity.allowManual
        sharedPrefDataSource.getKernelConfigs()?.let { kernelConfigs = it }
        sharedPrefDataSource.getCardSchemes()?.let { cardSchemeList = it }

        Log.d(TAG, "KernelConfigs: $kernelConfigs")
        Log.d(TAG, "CardSchemes: $cardSchemeList")
    }

    val transactionEntity: TransactionEntity
        get() = transactionData

    val isSdkBinded: Flow<Boolean> = _isSdkBinded

    /**
     * A single instance shared by every search and by requestUserPin. Its events are collected
     * again by each checkCard, so PIN events requested later still pass through the relay.
     */
    val uiBinding = IEmvUiBindingImpl()

    /**
     * No replay and no buffer: emit suspends until every current subscriber has taken the event,
     * and an event emitted while nobody subscribes is dropped.
     */
    val _emvUiFlow = MutableSharedFlow<EmvUiEvent>()
    val _magUiFlow = MutableSharedFlow<MagUiEvent>()
    lateinit var sharedPrefDataSource: SharedPrefDataSource


    val emvUiFlow: SharedFlow<EmvUiEvent> = _emvUiFlow
    val magUiFlow: SharedFlow<MagUiEvent> = _magUiFlow


    /**
     * Holds the latest PIN length from either binding or from emitPinLength. As a StateFlow it
     * does not notify again when the same length is set twice in a row.
     */
    val _PinEntry = MutableStateFlow(0)
    val pinEntry: StateFlow<Int> = _PinEntry

    fun emitPinLength(length: Int) {
        _PinEntry.value = length
    }

    // Flag to indicate we're waiting for card (async operation)
    @Volatile
    var isWaitingForCard: Boolean = false
        private set

    /**
     * isWaitingForCard is set only by checkCard and is cleared here and in onManualEntrySubmit. It
     * is volatile because it is written from coroutines as well as from UI calls.
     */
    fun onTransactionProgressed() {
        isWaitingForCard = false
    }

    /**
     * The old relays and search are cancelled before new ones start, so events are never
     * re-emitted twice. If initSDK gave no provider, the method returns early and isWaitingForCard
     * stays true.
     */
    fun checkCard() {
        Log.d(TAG, "checkCard()")

        // Set flag to indicate we're waiting for card
        isWaitingForCard = true

        // Cancel previous EMV/MAG event subscriptions and card search
        emvUiBindingJob?.cancel()
        magUiBindingJob?.cancel()
        searchCardJob?.cancel()

        if (posSdkProvider == null) {
            return
        }
        Log.d(TAG, "posSdkProvider is not null")

        // Unlike uiBinding, a new magstripe binding is made for each search, and only this call's
        // relay listens to it.
        val magUiBinding = IMagStripeUiBindingImpl()

        // Collect events from uiBinding
        emvUiBindingJob = viewModelScope.launch {
            // Side effects run before the event is re-emitted, so a UI that reacts to the event
            // already sees the updated PIN length, online flag or fallback flag.
            uiBinding.events.collect { event ->
                when (event) {
                    is EmvUiEvent.PinInput -> {
                        Log.d("Zendania", "EMV PinInput received: ${event.length}")
                        _PinEntry.value = event.length
                    }

                    is EmvUiEvent.RequestUserPin -> {
                        Log.d("Zendania", "EMV RequestUserPin received: $event")
                        isOnlinePinEntered = event.isOnline
                    }

                    is EmvUiEvent.TransactionComplete -> {
                        if (event.result == IBaseCardUiBinding.TransactionResult.FALLBACK) {
                            Log.d("ZENDANIA", "Open Fallback")
                            allowFallback = true
                        }
                    }


                    else -> {
                        // Other events pass through
                    }
                }
                _emvUiFlow.emit(event)
            }
        }
        // The magstripe relay runs on the IO dispatcher, while the EMV relay runs on
        // viewModelScope's default dispatcher.
        magUiBindingJob = viewModelScope.launch(Dispatchers.IO) {
            magUiBinding.events.collect { event ->
                when (event) {
                    is MagUiEvent.PinInput -> {
                        Log.d("Zendania", "MAG PinInput received: ${event.length}")
                        _PinEntry.value = event.length
                    }

                    is MagUiEvent.RequestUserPin -> {
                        isOnlinePinEntered = event.isOnline
                    }

                    else -> {
                        // Other events pass through
                    }
                }
                _magUiFlow.emit(event)
            }
        }
        searchCardJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Stops any search still running on the previous interface before the new one
                // starts. A failure here is only printed, so the new search still goes ahead.
                if (::cardInterface.isInitialized) {
                    cardInterface.cancelSearchCard()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val sdkProvider = posSdkProvider ?: return@launch
            
            // Each entry method is on only if both the stored terminal config and the transaction
            // allow it. For example, kernel allowMSR true with transaction allowMSR false gives a
            // search with MSR off.
            val transactionKernelConfigs = kernelConfigs.copy(
                allowContact = kernelConfigs.allowContact && transactionData.allowContact,
                allowContactless = kernelConfigs.allowContactless && transactionData.allowContactless,
                allowMSR = kernelConfigs.allowMSR && transactionData.allowMSR
            )
            val SEARCH_CARD_TIME = 60

            Log.d("ZENDANIA", "cardInterface.startSearchCard fallback: $allowFallback")
            // SDK calls are made on the main thread. The card interface is fetched again for every
            // search and stored so the later calls reach the interface that is reading the card.
            withContext(Dispatchers.Main) {
                val activeCardInterface = sdkProvider.getSdkManager().getCardInterface()
                cardInterface = activeCardInterface
                activeCardInterface.initTransaction(
                    appContext,
                    transactionData.toTransData(),
                    transactionKernelConfigs,
                    cardSchemeList
                )
                activeCardInterface.startSearchCard(
                    transactionKernelConfigs.allowMSR,
                    transactionKernelConfigs.allowContact,
                    transactionKernelConfigs.allowContactless,
                    allowFallback,
                    SEARCH_CARD_TIME,
                    uiBinding,
                    magUiBinding
                )
            }
            // Cleared after startSearchCard returns, so the fallback permission applies to this
            // search only.
            allowFallback = false
        }
    }

    fun requestUserPin() {
        // Passes the shared uiBinding, so the resulting PIN events reach emvUiFlow through the
        // relay started by checkCard.
        cardInterface.requestUserPin(
            3, transactionData.toTransData(), true, uiBinding
        )
    }

    /**
     * Guarded so that calling it before the first search does nothing instead of throwing.
     */
    fun abortPinEntry() {
        if (::cardInterface.isInitialized) {
            cardInterface.abortPinEntry()
        }
    }

    /**
     * Emits RequestOnline into the same flow as reader events, so the UI handles online requests
     * from the reader, manual entry and this call in one place.
     */
    fun requestOnlineProcessing() {
        viewModelScope.launch {
            _emvUiFlow.emit(EmvUiEvent.RequestOnline)
        }
    }


    fun importAidSelectResults(aidIndex: Int, isSuccess: Boolean) {
        cardInterface.importAidSelectResult(
            aidIndex, isSuccess
        )
    }


    fun importPinPadLayout(buttonList: ArrayList<Button>?) {
        Log.d(TAG, "importPinPadLayout()")
        cardInterface.importPinPadLayout(buttonList)

    }

    /**
     * A null response is passed on as null, together with the success flag, without conversion.
     */
    fun importOnlineResults(
        onlineResultData: OnlineResponseEntity?,
        isSuccess: Boolean
    ) {
        cardInterface.importOnlineResults(
            onlineResultData?.toOnlineResponse(), isSuccess
        )
    }

    /**
     * Writes into the object passed in and returns that same object. Each field is read from the
     * card interface by TLV tag, and every 'F' is removed from track 2 before it is used as the
     * source for a missing PAN.
     */
    fun getCardData(transactionData: TransactionEntity): TransactionEntity {
        transactionData.pan = cardInterface.getTlv(TlvTags.PAN.tag)
        transactionData.aid = cardInterface.getTlv(TlvTags.AID.tag)
        transactionData.track1 = cardInterface.getTlv(TlvTags.TRACK1_DISCRETIONARY_DATA.tag)
        transactionData.track2 = cardInterface.getTlv(TlvTags.TRACK2_EQUIVALENT_DATA.tag)?.replace("F", "")
        if (transactionData.pan.isNullOrEmpty()) {
            transactionData.pan = extractPanFromTrack2(transactionData.track2 ?: "")
        }
        transactionData.cardHolderName = cardInterface.getTlv(TlvTags.CARDHOLDER_NAME.tag)
        transactionData.expDate = cardInterface.getTlv(TlvTags.EXPIRATION_DATE.tag)
        transactionData.tvr = cardInterface.getTlv(TlvTags.TERMINAL_VERIFICATION_RESULTS.tag)
        transactionData.tsi = cardInterface.getTlv(TlvTags.TRANSACTION_STATUS_INFORMATION.tag)
        transactionData.cvmr = cardInterface.getTlv(TlvTags.CVM_RESULTS.tag)
        transactionData.par = cardInterface.getTlv(TlvTags.PAYMENT_ACCOUNT_REF.tag)
        transactionData.cryptogram =
            cardInterface.getTlv(TlvTags.APPLICATION_CRYPTOGRAM.tag)
        transactionData.cid =
            cardInterface.getTlv(TlvTags.CRYPTOGRAM_INFORMATION_DATA.tag)
        transactionData.emvAppLabel = cardInterface.getTlv(TlvTags.APPLICATION_LABEL.tag)
        transactionData.emvAppName =
            cardInterface.getTlv(TlvTags.APPLICATION_PREFERRED_NAME.tag)
        transactionData.panSeqNum = cardInterface.getTlv(TlvTags.CARD_SEQUENCE_NUMBER.tag)
        // Set panSeqNum to null if it's empty
        if (transactionData.panSeqNum.isNullOrEmpty()) {
            transactionData.panSeqNum = null

        }

        // Only the four listed codes set entryMode. Any other code, or a missing tag, leaves the
        // value already there unchanged.
        cardInterface.getTlv(TlvTags.CARD_ENTRY_MODE.tag)?.let {
            when (it) {
                "05" -> {
                    transactionData.entryMode = CardType.IC

                }

                "07" -> {
                    transactionData.entryMode = CardType.RF
                }

                "02" -> {
                    transactionData.entryMode = CardType.MAG
                }

                "01" -> {
                    transactionData.entryMode = CardType.MAN
                }
            }
        }

        transactionData.onlinePinEntered = isOnlinePinEntered

        // Appends one hex-encoded TLV for each request tag whose value is present and non-empty,
        // and skips the others, so the result can be empty when the card gives none of them.
        var tlvString = ""
        for (i in Utils.getEmvRequestTags().indices) {
            val tlvValue = cardInterface.getTlv(Utils.getEmvRequestTags()[i])
            if (tlvValue != null && tlvValue.isNotEmpty()) {
                tlvString += Utils.encodeTLVAsHexString(Utils.getEmvRequestTags()[i], tlvValue)
            }
        }
        transactionData.requestEmvData = tlvString


        // Set CVM result based on entry mode and card data
        if (transactionData.entryMode == CardType.RF || transactionData.entryMode == CardType.IC) {
            try {
                // If PAR is present and non-empty, verification happened on the cardholder device
                val par = transactionData.par
                if (!par.isNullOrEmpty()) {
                    transactionData.cvmResult = CvmResult.ON_CARDHOLDER_DEVICE
                } else {
                    val cvmrHex = transactionData.cvmr
                    val cvmCode =
                        if (!cvmrHex.isNullOrEmpty() && cvmrHex.length >= 2) cvmrHex.substring(
                            0,
                            2
                        ).uppercase() else null
                    transactionData.cvmResult = CvmResult.fromCode(cvmCode)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (transactionData.entryMode == CardType.MAG) {
            // For magstripe, online pin or signature
            transactionData.cvmResult =
                if (transactionData.onlinePinEntered) CvmResult.ONLINE_PIN else CvmResult.SIGNATURE_REQUIRED
        }

        return transactionData
    }

    /**
     * Handle manual entry submission
     * Captures card data (PAN, expiry, CVV) and triggers online processing
     */
    fun onManualEntrySubmit(pan: String, expiryDate: String, cvv: String) {
        // Clear waiting flag since card data is captured
        isWaitingForCard = false

        // Cancel event subscriptions
        emvUiBindingJob?.cancel()
        magUiBindingJob?.cancel()
        searchCardJob?.cancel()

        // Cancel card reader
        if (::cardInterface.isInitialized) {
            cardInterface.cancelSearchCard()
        }

        // Turn off green LED
        sdkManager?.getLedManager()?.setLedOff(ILedManager.LedColor.GREEN)

        // Set manual entry data
        transactionData.pan = pan
        // A 4-digit expiry has its two halves swapped
        transactionData.expDate =
            if (expiryDate.length == 4) expiryDate.substring(2) + expiryDate.substring(0, 2) else expiryDate
        transactionData.cvv = cvv
        transactionData.entryMode = CardType.MAN  // Manual entry
        // Marks the manual read as successful, so later handling treats it like a finished card
        // read.
        transactionData.transState = IBaseCardUiBinding.TransactionResult.SUCCESS

        // Trigger online processing
        viewModelScope.launch {
            // Cancelling the relay jobs above stopped only the forwarding from the bindings. The
            // UI's own subscription to emvUiFlow still receives this event.
            _emvUiFlow.emit(EmvUiEvent.RequestOnline)
        }
    }

    fun cancel() {
        // Soft cancel: stop searching only
        viewModelScope.launch {
            // Soft cancel leaves the event collectors running, so later reader events still reach
            // emvUiFlow and magUiFlow. Before the first search there is no interface to stop.
            if (::cardInterface.isInitialized) {
                // Runs in a coroutine, so cancel returns before the reader search has stopped.
                cardInterface.cancelSearchCard()
            }
        }
    }

    /**
     * The relays are cancelled before the reader is stopped, so no events from the shutdown reach
     * the UI. An exception from the reader is printed, and the LEDs are still turned off
     * afterwards.
     */
    fun forceCancel() {
        // Hard cancel: stop searching AND cancel all flow subscriptions
        searchCardJob?.cancel()
        emvUiBindingJob?.cancel()
        magUiBindingJob?.cancel()

        // Also cancel the card reader search
        try {
            if (::cardInterface.isInitialized) {
                cardInterface.cancelSearchCard()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        sdkManager?.getLedManager()?.setAllLedsOff()
    }

    fun turnOffAllLeds() {
        try {
            // Errors from the LED manager are only printed, so callers never see them.
            sdkManager?.getLedManager()?.setAllLedsOff()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Used for magstripe reads. It checks only that a scheme matches and that the scheme allows
     * magstripe. The PAN may be null when track 2 has no usable separator, and getScheme then gets
     * null.
     */
    fun checkCardSchemeEntryPermissions(track2: String): TmsValidationResult {
        Log.d(TAG, "checkCardSchemeEntryPermissions: track2 present=${track2.isNotEmpty()}")
        val pan = extractPanFromTrack2(track2)
        val scheme = getScheme(cardSchemeList, pan)
        if (scheme == null) {
            Log.d(TAG, "checkCardSchemeEntryPermissions: Scheme not found")
            return TmsValidationResult.SCHEME_NOT_FOUND
        }

        if (!scheme.cardSchemePermissions.allowMagStripe) {
            Log.d(TAG, "checkCardSchemeEntryPermissions: MagStripe not allowed")
            return TmsValidationResult.MAGNETIC_NOT_ALLOWED
        }

        Log.d(TAG, "checkCardSchemeEntryPermissions: Passed")
        return TmsValidationResult.PASSED
    }

    /**
     * Calls getCardData first, which also rewrites transactionData. Only contactless and contact
     * entry are checked against the scheme, so MAG or MAN entry passes once any scheme matches.
     */
    fun checkCardSchemeEntryPermissions(): TmsValidationResult {
        Log.d(TAG, "checkCardSchemeEntryPermissions()")
        val cardData = getCardData(transactionData)
        val scheme = getScheme(cardSchemeList, cardData.pan, cardData.aid)
        if (scheme == null) {
            Log.d(TAG, "checkCardSchemeEntryPermissions: Scheme not found")
            return TmsValidationResult.SCHEME_NOT_FOUND
        }

        if (cardData.entryMode == CardType.RF && !scheme.cardSchemePermissions.allowContactless) {
            Log.d(TAG, "checkCardSchemeEntryPermissions: Contactless not allowed")
            return TmsValidationResult.CONTACTLESS_NOT_ALLOWED
        }

        if (cardData.entryMode == CardType.IC && !scheme.cardSchemePermissions.allowContact) {
            Log.d(TAG, "checkCardSchemeEntryPermissions: Contact not allowed")
            return TmsValidationResult.CONTACT_NOT_ALLOWED
        }

        Log.d(TAG, "checkCardSchemeEntryPermissions: Passed")
        return TmsValidationResult.PASSED
    }

    /**
     * Checks if a manual-entry PAN belongs to a known card scheme.
     * Returns SCHEME_NOT_FOUND when no scheme matches the PAN, PASSED otherwise.
     */
    fun checkManualEntryCardScheme(pan: String?): TmsValidationResult {
        Log.d(TAG, "checkManualEntryCardScheme: pan present=${!pan.isNullOrEmpty()}")
        // The PAN is passed unchanged, with no trimming or digit checks, so the match depends only
        // on getScheme.
        val scheme = getScheme(cardSchemeList, pan)
        return if (scheme == null) {
            Log.d(TAG, "checkManualEntryCardScheme: Scheme not found (blocked)")
            TmsValidationResult.SCHEME_NOT_FOUND
        } else {
            Log.d(TAG, "checkManualEntryCardScheme: Passed (${scheme.cardSchemeLabel})")
            TmsValidationResult.PASSED
        }
    }

    /**
     * Prefers '=' and uses 'D' only when there is no '='. For example, " 1234567890123456=2512?"
     * is trimmed to start with the digits, '=' is found at index 16, and the 16 characters before
     * it are returned.
     */
    private fun extractPanFromTrack2(track2: String): String? {
        // Track2 format: [PAN][Field Separator][...]

        // remove surrounding whitespace and trailing '?'
        val trimmed = track2.trim().trimEnd('?')

        // Find the field separator (can be '=' or 'D')
        val separatorIndex = trimmed.indexOf('=').takeIf { it != -1 }
            ?: trimmed.indexOf('D').takeIf { it != -1 }
            ?: return null

        // The separator index equals the PAN length, so only PANs of 12 to 19 characters are
        // returned. Track 2 with no separator, or a shorter or longer prefix, gives null.
        return if (separatorIndex in 12..19) {
            trimmed.substring(0, separatorIndex)
        } else {
            null
        }
    }

}
