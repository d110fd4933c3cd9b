// Stand-in for the terminal device's card reader, EMV kernel and PIN pad. A card is read only
// when presented through presentCard; the kernel then runs on its own thread and raises the
// binding callbacks in a reader's order, blocking where a kernel waits for the app.
package com.zendania.posfactory.standin

import android.content.Context
import android.widget.Button
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding.PinResult
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding.TransactionResult
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.ICardInterface
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IMagStripeUiBinding
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IMagStripeUiBinding.SwipeResult
import com.zendania.poscontractor.sdkbinding.models.CardType
import com.zendania.poscontractor.sdkbinding.models.MagCardData
import com.zendania.poscontractor.sdkbinding.models.OnlineResult
import com.zendania.poscontractor.sdkbinding.models.OnlineResultData
import com.zendania.poscontractor.sdkbinding.models.TransData
import com.zendania.poscontractor.sdkbinding.tms.entities.KernelConfigs
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.CardScheme
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.time.YearMonth
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class StandInCardReader : ICardInterface {
    /** Seconds a PIN entry may take before it ends with TIME_OUT. */
    @Volatile var pinTimeoutSeconds: Long = 60

    /** When set, replaces the card-search timeout the app passes to startSearchCard. */
    @Volatile var searchTimeoutSeconds: Int? = null

    /** Whether a search is armed, i.e. presentCard would be taken. */
    val searchArmed: Boolean get() = synchronized(lock) { search != null }

    private class Search(
        val msr: Boolean, val contact: Boolean, val contactless: Boolean, val fallback: Boolean,
        val emv: IBaseCardUiBinding, val mag: IMagStripeUiBinding,
    )

    private enum class PinOutcome { SUCCESS, CANCEL, ABORTED, TIMEOUT }

    private class PinEntry(
        val pan: String,
        val onInput: (Int) -> Unit,
        val onResult: (PinResult, String?) -> Unit,
    ) {
        val digits = StringBuilder()
        val outcome = LinkedBlockingQueue<PinOutcome>()
        var open = true // guarded by this

        fun close(o: PinOutcome) { open = false; outcome.offer(o) }
    }

    private val lock = Any()
    private var transData: TransData? = null
    private var kernelConfigs = KernelConfigs()
    private var cardSchemes: List<CardScheme> = emptyList()
    private var search: Search? = null
    private var searchTimer: ScheduledFuture<*>? = null
    private var session: Session? = null
    @Volatile private var read: Session? = null
    @Volatile private var pinEntry: PinEntry? = null
    @Volatile private var cardInSlot = false
    private val atc = AtomicInteger()
    private val random = SecureRandom()
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stand-in-reader-timer").apply { isDaemon = true } }

    // ---- the stand-in's own calls ----

    /** Presents a card to the armed search; false when none is armed or its interface is not allowed. */
    fun presentCard(card: PresentedCard): Boolean {
        val s = synchronized(lock) {
            val armed = search ?: return false
            val allowed = when (card.kind) {
                CardType.IC -> armed.contact
                CardType.RF -> armed.contactless
                CardType.MAG -> armed.msr || armed.fallback
                else -> false
            }
            if (!allowed) return false
            search = null
            searchTimer?.cancel(false)
            session?.end()
            Session(card, armed, transData, kernelConfigs).also {
                session = it
                read = it
                if (card.kind == CardType.IC) cardInSlot = true
            }
        }
        s.thread.start()
        return true
    }

    /** Takes an inserted card out of the slot. */
    fun removeCard() { cardInSlot = false }

    // ---- ICardInterface ----

    override fun initTransaction(
        context: Context,
        transData: TransData,
        kernelConfigs: KernelConfigs,
        cardSchemes: ArrayList<CardScheme>,
    ) {
        synchronized(lock) {
            disarmLocked()
            session?.end()
            this.transData = transData
            this.kernelConfigs = kernelConfigs
            this.cardSchemes = ArrayList(cardSchemes)
        }
    }

    override fun startSearchCard(
        allowMSR: Boolean,
        allowContact: Boolean,
        allowContactless: Boolean,
        allowFallback: Boolean,
        timeoutSeconds: Int,
        emvBinding: IBaseCardUiBinding,
        magBinding: IMagStripeUiBinding,
    ) {
        synchronized(lock) {
            disarmLocked()
            session?.end()
            val s = Search(allowMSR, allowContact, allowContactless, allowFallback, emvBinding, magBinding)
            search = s
            val seconds = searchTimeoutSeconds ?: timeoutSeconds
            if (seconds > 0) searchTimer = timer.schedule(Runnable { searchTimedOut(s) }, seconds.toLong(), TimeUnit.SECONDS)
        }
    }

    /** Disarms the search and ends a running card transaction, without any callback. */
    override fun cancelSearchCard() {
        synchronized(lock) {
            disarmLocked()
            session?.end()
        }
    }

    override fun requestUserPin(retries: Int, transData: TransData, isOnline: Boolean, binding: IBaseCardUiBinding) {
        synchronized(lock) { session }?.pinRequests?.offer(binding to isOnline)
    }

    override fun abortPinEntry() {
        val p = pinEntry ?: return
        synchronized(p) { if (p.open) p.close(PinOutcome.ABORTED) }
    }

    override fun importAidSelectResult(index: Int, isSuccess: Boolean) {
        synchronized(lock) { session }?.aidChoice?.offer(if (isSuccess) index else -1)
    }

    override fun importPinPadLayout(buttons: ArrayList<Button>?) {
        buttons?.forEachIndexed { key, button -> button.setOnClickListener { onKey(key) } }
    }

    override fun importOnlineResults(data: OnlineResultData?, isSuccess: Boolean) {
        synchronized(lock) { session }?.online?.offer(data to isSuccess)
    }

    override fun getTlv(tag: String): String? = read?.tlv(tag.uppercase(Locale.US))

    override fun isCardInserted(): Boolean = cardInSlot

    // ---- internals ----

    private fun disarmLocked() {
        search = null
        searchTimer?.cancel(false)
        searchTimer = null
    }

    private fun searchTimedOut(s: Search) {
        synchronized(lock) {
            if (search !== s) return
            search = null
        }
        s.emv.onTransactionComplete(TransactionResult.READ_CARD_TIMEOUT)
    }

    /** PIN pad keys: 0..9 digits, 10 cancel, 11 clear, 12 enter (clicks come on the main thread). */
    private fun onKey(key: Int) {
        val p = pinEntry ?: return
        synchronized(p) {
            if (!p.open) return
            when (key) {
                in 0..9 -> if (p.digits.length < 12) {
                    p.digits.append(key)
                    p.onInput(p.digits.length)
                }
                10 -> {
                    p.onResult(PinResult.CANCEL, null)
                    p.close(PinOutcome.CANCEL)
                }
                11 -> {
                    p.digits.setLength(0)
                    p.onInput(0)
                }
                12 -> if (p.digits.length >= 4) {
                    val block = pinBlock(p.digits.toString(), p.pan)
                    p.digits.setLength(0)
                    p.onResult(PinResult.SUCCESS, block)
                    p.close(PinOutcome.SUCCESS)
                }
            }
        }
    }

    /** One card transaction: the kernel's thread and what it read. */
    private inner class Session(
        val card: PresentedCard,
        val search: Search,
        val trans: TransData?,
        val configs: KernelConfigs,
    ) {
        @Volatile var alive = true
        @Volatile var app: CardApplication? = null
        @Volatile var onlinePin = false
        @Volatile var atcHex: String? = null
        @Volatile var cryptogram: String? = null
        val swipe = card.kind == CardType.MAG
        val unpredictable = ByteArray(4).also { random.nextBytes(it) }.toHex()
        val date: String = SimpleDateFormat("yyMMdd", Locale.US).format(Date())
        val aidChoice = LinkedBlockingQueue<Int>()
        val online = LinkedBlockingQueue<Pair<OnlineResultData?, Boolean>>()
        val pinRequests = LinkedBlockingQueue<Pair<IBaseCardUiBinding, Boolean>>()
        val thread = Thread({ run() }, "stand-in-kernel").apply { isDaemon = true }

        private fun run() {
            try {
                if (swipe) readStripe() else readChip()
            } catch (_: InterruptedException) {
                // ended from outside
            }
        }

        /** Ends the transaction quietly (idempotent). */
        fun end() {
            synchronized(lock) {
                if (!alive) return
                alive = false
                if (session === this) session = null
                if (card.kind == CardType.IC) cardInSlot = false
                pinEntry?.let { p -> synchronized(p) { p.open = false } }
                pinEntry = null
            }
            if (Thread.currentThread() !== thread) thread.interrupt()
        }

        private inline fun raise(callback: () -> Unit) { if (alive) callback() }

        private fun complete(result: TransactionResult) {
            raise { search.emv.onTransactionComplete(result) }
            end()
        }

        private fun readChip() {
            val emv = search.emv
            raise { emv.onCardDetected(card.kind == CardType.RF) }
            if (card.kind == CardType.IC && card.readError) return complete(TransactionResult.FALLBACK)
            val apps = card.applications
            if (apps.size > 1) raise { emv.onRequestAidSelect(apps.map { it.label }) }
            val chosen = (if (apps.size > 1) apps.getOrNull(aidChoice.take()) else apps.firstOrNull())
                ?: return complete(TransactionResult.TERMINATED)
            app = chosen
            raise { emv.onShowFinalAidSelect(chosen.label) }
            if (card.onlinePin && !enterPin(true, emv::onRequestUserPin, emv::onPinInput, emv::onPinResult)) return
            goOnline(emv::onRequestOnline)
        }

        private fun readStripe() {
            val mag = search.mag
            val failure = when {
                card.swipeError -> SwipeResult.READ_ERROR
                card.pan.isBlank() -> SwipeResult.NO_TRACK2
                else -> null
            }
            if (failure != null) {
                raise { mag.onCardSwiped(failure, MagCardData(null, null, null, null, null, search.fallback)) }
                return end()
            }
            val track1 = "B${card.pan}^${card.cardholderName}^${card.expiry}${card.serviceCode}"
            val track2 = "${card.pan}=${card.expiry}${card.serviceCode}"
            raise { mag.onCardSwiped(SwipeResult.SUCCESS, MagCardData(track1, track2, null, card.pan, card.expiry, search.fallback)) }
            val pinRequired = card.serviceCode.getOrNull(2) in setOf('0', '3', '5', '6')
            if (pinRequired && !enterPin(true, mag::onRequestUserPin, mag::onPinInput, mag::onPinResult)) return
            goOnline(mag::onRequestOnline)
        }

        /** Runs the PIN pad; true when a PIN was entered, otherwise the transaction has ended. */
        private fun enterPin(
            isOnline: Boolean,
            request: (Boolean) -> Unit,
            input: (Int) -> Unit,
            result: (PinResult, String?) -> Unit,
        ): Boolean {
            val p = PinEntry(card.pan, { n -> raise { input(n) } }, { r, b -> raise { result(r, b) } })
            synchronized(lock) {
                if (!alive) return false
                pinEntry = p
            }
            raise { request(isOnline) }
            val outcome = p.outcome.poll(pinTimeoutSeconds, TimeUnit.SECONDS)
                ?: synchronized(p) { p.outcome.poll() ?: PinOutcome.TIMEOUT.also { p.open = false } }
            synchronized(lock) { if (pinEntry === p) pinEntry = null }
            when (outcome) {
                PinOutcome.SUCCESS -> { onlinePin = true; return true }
                PinOutcome.TIMEOUT -> { raise { result(PinResult.TIME_OUT, null) }; end() }
                PinOutcome.CANCEL -> end()
                PinOutcome.ABORTED -> complete(TransactionResult.TERMINATED)
            }
            return false
        }

        /** Asks to go online and completes from the host's answer; "75" asks for the PIN again. */
        private fun goOnline(requestOnline: () -> Unit) {
            if (!swipe) generateAc()
            while (true) {
                raise(requestOnline)
                val (data, isSuccess) = online.take()
                val responseCode = data?.authRespCode?.toString(Charsets.US_ASCII)
                if (responseCode == "75") {
                    val (binding, isOnline) = pinRequests.take()
                    if (!enterPin(isOnline, binding::onRequestUserPin, binding::onPinInput, binding::onPinResult)) return
                    continue
                }
                val approved = isSuccess && data?.onlineResult == OnlineResult.ONLINE_APPROVE && responseCode == "00"
                return complete(if (approved) TransactionResult.ONLINE_APPROVE else TransactionResult.ONLINE_DECLINE)
            }
        }

        private fun generateAc() {
            // The counter here belongs to the reader and is shared by every card it is shown,
            // starting at 0001 for each new StandInCardReader, and a swipe never advances it;
            // under EMV the ATC is kept by each card.
            val counter = "%04X".format(atc.incrementAndGet() and 0xFFFF)
            val input = "${card.pan}|${amount(trans?.amount)}|$date|$unpredictable|$counter"
            atcHex = counter
            // The cryptogram is only the first 8 bytes of a SHA-256 over PAN, amount, date,
            // unpredictable number and counter, with no card key, unlike EMV, where the card
            // computes the application cryptogram with a key of its own.
            cryptogram = MessageDigest.getInstance("SHA-256").digest(input.toByteArray()).copyOf(8).toHex()
        }

        fun tlv(tag: String): String? {
            val common = when (tag) {
                "5A" -> card.pan
                "57" -> "${card.pan}D${card.expiry}${card.serviceCode}".let { if (it.length % 2 == 1) it + "F" else it }
                "5F20" -> card.cardholderName
                "5F24" -> expiryDate(card.expiry)
                "9F39" -> when {
                    swipe && search.fallback -> "80"
                    swipe -> "02"
                    card.kind == CardType.RF -> "07"
                    else -> "05"
                }
                "9F02" -> amount(trans?.amount)
                "9F03" -> amount(trans?.amountOther)
                "5F2A" -> configs.transactionCurrencyCode.takeIf { it.isNotBlank() }?.padStart(4, '0')
                "9A" -> date
                "9C" -> trans?.let { "%02X".format(it.transType) }
                "9F34" -> when {
                    onlinePin -> "420300"
                    swipe -> "5E0300"
                    else -> "1F0302"
                }
                else -> null
            }
            if (common != null || swipe) return common?.takeIf { it.isNotEmpty() }
            return when (tag) {
                "4F", "84" -> app?.aid
                "50", "9F12" -> app?.label
                "5F34" -> card.panSequenceNumber
                "9F24" -> card.par
                "9F37" -> unpredictable
                "9F36" -> atcHex
                "9F26" -> cryptogram
                "9F27" -> cryptogram?.let { "80" }
                // TVR byte 3 bit 3: online PIN entered.
                "95" -> if (onlinePin) "0000040000" else "0000000000"
                // TSI: card and terminal risk management performed, plus cardholder verification.
                "9B" -> "%02X00".format(0x28 or (if (onlinePin) 0x40 else 0))
                else -> null
            }?.takeIf { it.isNotEmpty() }
        }
    }

    private companion object {
        fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it) }

        fun amount(value: String?): String? =
            value?.filter { it.isDigit() }?.takeIf { it.isNotEmpty() }?.padStart(12, '0')

        /** "YYMM" -> "YYMMDD" with the month's last day. */
        fun expiryDate(yymm: String): String? = runCatching {
            val last = YearMonth.of(2000 + yymm.substring(0, 2).toInt(), yymm.substring(2, 4).toInt()).lengthOfMonth()
            yymm.substring(0, 4) + "%02d".format(last)
        }.getOrNull()

        /** ISO 9564 format-0 PIN block, upper-case hex. */
        fun pinBlock(pin: String, pan: String): String {
            val pinField = ("0" + pin.length.toString(16) + pin).padEnd(16, 'F')
            val digits = pan.filter { it.isDigit() }
            val panField = "0000" + digits.dropLast(1).takeLast(12).padStart(12, '0')
            return (0 until 16).joinToString("") { i ->
                (pinField[i].digitToInt(16) xor panField[i].digitToInt(16)).toString(16)
            }.uppercase(Locale.US)
        }
    }
}
