/*
 * Checks the device-facing calls of TransactionMain against StandInTerminal and Robolectric
 * shadows. These cover configuration persistence after init, receipt and settlement printing,
 * printer state, card presence, key injection, device identifiers, system time, location, the
 * navigation bar and long logging. Most tests start with host.init, and the unbind helper forces a
 * failed bind so a test can compare bound and unbound behaviour. tearDown restores the printer
 * state that job12 changes before closing Host.
 */
package com.zendania.pospresentation

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.telephony.TelephonyManager
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding.TransactionResult
import com.zendania.poscontractor.sdkbinding.models.CardType
import com.zendania.poscontractor.sdkbinding.models.PrinterConstant
import com.zendania.posfactory.standin.PresentedCard
import com.zendania.posfactory.standin.StandInTerminal
import com.zendania.pospresentation.TransactionMain.ProcessingResult
import com.zendania.pospresentation.data.SharedPrefDataSource
import com.zendania.pospresentation.entities.DeviceLocation
import com.zendania.pospresentation.entities.ReportSummary
import com.zendania.pospresentation.entities.TransactionEntity
import com.zendania.pospresentation.entities.TransactionTypeSummary
import com.zendania.pospresentation.entities.enums.TransactionType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private val host = Host()
    /**
     * A fixed approved purchase that both print checks of job10 format into a receipt.
     */
    private val receipt = TransactionEntity(
        transType = TransactionType.PURCHASE, amount = "12500", pan = "4761739001010010",
        transState = TransactionResult.ONLINE_APPROVE, authCode = "A1B2C3", responseCode = "00"
    )

    @After fun tearDown() {
        StandInTerminal.printer.printerState = 0
        host.close()
    }

    private fun unbind() {
        // With the service marked unavailable, the next init must fail to bind. Waiting for
        // SDK_BIND_FAILED keeps the following calls from racing that result. serviceAvailable
        // stays false afterwards until a test sets it back, as job14 does.
        StandInTerminal.serviceAvailable = false
        host.init()
        host.await<ProcessingResult.SDK_BIND_FAILED>()
    }

    @Test
    fun job01_initParsesTheJsonEnrichesEachAidStoresAndBinds() {
        host.init()
        // Waiting for SDK_BINDS_SUCCESS first means init has run to its end before the stored data
        // is read.
        host.await<ProcessingResult.SDK_BINDS_SUCCESS>()
        val prefs = SharedPrefDataSource(host.app)
        // The !! and the indexes assume at least two schemes were stored and that the second has
        // an AID; an empty store fails here with an exception rather than an assertion.
        val aid = prefs.getCardSchemes()!![1].aids[0]
        assertEquals(listOf("TERM0001", "TERM0001", "512", "3"), listOf(aid.aucTermID, aid.terminalId, aid.refCurrencyCode, aid.refCurrencyExp))
        assertEquals(7, aid.kernType)
        assertEquals(KERNEL_CONFIGS, prefs.getKernelConfigs())
        unbind()
    }

    @Test
    fun job01_persistedConfigurationIsReadByTheNextTransaction() {
        host.init()
        // Keeps everything up to the brace that closes the first object and appends a bracket, so
        // text shaped like [{A},\n  {B}] becomes [{A}]. This relies on the JSON separating objects
        // with a newline and two spaces.
        val visaOnly = TMS_JSON.substring(0, TMS_JSON.indexOf("},\n  {") + 1) + "]"
        // Persisting this one-scheme JSON with terminal ID TERM0002 must replace what init stored,
        // since the next pay screen's view model lists just VISA with that terminal ID.
        TransactionMain.persistTmsConfiguration(host.app, KERNEL_CONFIGS.copy(terminalID = "TERM0002"), visaOnly)
        val screen = host.startPay()
        assertEquals(listOf("VISA"), screen.viewModel.cardSchemeList.map { it.cardSchemeLabel })
        assertEquals("TERM0002", screen.viewModel.cardSchemeList[0].aids[0].terminalId)
    }

    @Test
    fun job10_printReceiptPrintsOnTheTerminalOrOnlyReturnsTheBitmap() {
        host.init()
        // While bound, the 384-pixel-wide bitmap is also sent to the printer, which records a
        // non-empty file at gray level 4.
        val bitmap = TransactionMain.printReceipt(receipt, host.app)!!
        assertEquals(384, bitmap.width)
        assertTrue(StandInTerminal.printer.lastPrintedFile!!.length() > 0)
        assertEquals(4, StandInTerminal.printer.grayLevel)

        unbind()
        // Keeps the last file so the unbound call can be shown to print nothing: the bitmap still
        // comes back, but lastPrintedFile stays the very same object.
        val printed = StandInTerminal.printer.lastPrintedFile
        assertEquals(384, TransactionMain.printReceipt(receipt, host.app)!!.width)
        assertSame(printed, StandInTerminal.printer.lastPrintedFile)
    }

    @Test
    fun job11_printSettlementReceiptPrintsOnTheTerminalOrOnlyReturnsTheBitmap() {
        host.init()
        // Two purchases totalling 25.5, grouped under the PURCHASE key.
        val report = ReportSummary("B001", netAmount = 25.5, totalTransactions = 2,
            transactionSummaries = mapOf("PURCHASE" to TransactionTypeSummary(2, 25.5)))
        val bitmap = TransactionMain.printSettlementReceipt(report, host.app)!!
        val file = StandInTerminal.printer.lastPrintedFile!!
        assertEquals(384, bitmap.width)

        // Unbound, the settlement call still runs but must leave lastPrintedFile untouched.
        unbind()
        TransactionMain.printSettlementReceipt(report, host.app)
        assertSame(file, StandInTerminal.printer.lastPrintedFile)
    }

    @Test
    fun job12_printerStateComesFromTheTerminalAndIsThreeWithoutOne() {
        host.init()
        // The reported state follows the terminal's printer. Once sdkManager is null there is no
        // terminal to ask and 3 comes back, whose message is Printer not available.
        StandInTerminal.printer.printerState = 1
        assertEquals(1, TransactionMain.getPrinterState())
        TransactionMain.sdkManager = null
        assertEquals(3, TransactionMain.getPrinterState())
        assertEquals("Printer not available", PrinterConstant.PrinterState.getMessage(3))
    }

    @Test
    fun job13_cardPresenceFollowsTheChipInTheSlot() {
        host.init()
        host.startPay()
        // Before any card the slot reads empty; presenting a chip card fills it and removeCard
        // empties it again.
        assertFalse(TransactionMain.isCardInserted(host.app, true))
        StandInTerminal.presentCard(PresentedCard(CardType.IC, "4761739001010010", "2812"))
        assertTrue(TransactionMain.isCardInserted(host.app, true))
        StandInTerminal.removeCard()
        assertFalse(TransactionMain.isCardInserted(host.app, true))
    }

    @Test
    fun job14_keysAreInjectedOnlyWhenBoundAndChecked() {
        // A 16-byte key built from 32 hex characters; the second argument of each inject call is a
        // 3-byte value that injection checks.
        val tmk = hex("0123456789ABCDEFFEDCBA9876543210")
        unbind()
        // Unbound, injection is refused even with the value that succeeds once bound.
        assertFalse(TransactionMain.injectTMK(tmk, hex("08D7B4")))
        StandInTerminal.serviceAvailable = true
        // Re-enables the service that unbind switched off, before binding again.
        host.init()
        assertFalse(TransactionMain.injectTMK(tmk, hex("000000")))
        assertTrue(TransactionMain.injectTMK(tmk, hex("08D7B4")))
        // A TPK with no check value passes, and one with 000000 is refused, like the TMK above.
        assertTrue(TransactionMain.injectTPK(hex("00112233445566778899AABBCCDDEEFF"), null))
        assertFalse(TransactionMain.injectTPK(hex("00112233445566778899AABBCCDDEEFF"), hex("000000")))
    }

    @Test
    fun job15_deviceInformationComesFromThePlatform() {
        // Identifiers come from Robolectric's Build and TelephonyManager shadows and are set
        // before init.
        ShadowBuild.setSerial("SN-0001")
        val telephony = shadowOf(host.app.getSystemService(TelephonyManager::class.java))
        telephony.setImei(0, "356938035643809")
        telephony.setImei(1, "356938035643817")
        telephony.setSubscriberId("422031234567890")
        host.init()
        assertEquals("SN-0001", TransactionMain.getSerialNumber())
        // The IMEIs of slots 0 and 1 are joined with a comma. Only one subscriber ID is set, so
        // getIMSI returns it followed by a comma and an empty second entry.
        assertEquals("356938035643809,356938035643817", TransactionMain.getIMEI())
        assertEquals("422031234567890,", TransactionMain.getIMSI())
        // A 14-digit compact timestamp is accepted, while the same day written in dashed form is
        // refused.
        assertTrue(TransactionMain.updateSystemTime("20261216101500"))
        assertFalse(TransactionMain.updateSystemTime("2026-12-16"))
    }

    /**
     * Builds a fix of the given provider and latitude with a fixed longitude of 58.4, timestamped
     * ageMs before now so tests can make it fresh or stale.
     */
    private fun fix(provider: String, lat: Double, ageMs: Long) = Location(provider).apply {
        latitude = lat; longitude = 58.4; time = System.currentTimeMillis() - ageMs
    }

    /**
     * Asks TransactionMain for a location and blocks until the callback fires, returning what it
     * was given. then runs after the request has started and before waiting, so a test can feed a
     * new fix while the request is pending. called is needed because the callback may legitimately
     * deliver null.
     */
    private fun locate(timeoutMs: Long = 1_000, then: () -> Unit = {}): DeviceLocation? {
        var result: DeviceLocation? = null
        var called = false
        TransactionMain.getDeviceLocation(host.app, timeoutMs) { result = it; called = true }
        then()
        waitFor { called }
        return result
    }

    @Test
    fun job16_locationTakesARecentFixElseAFreshOneElseTheNewestAtTheTimeout() {
        host.init()
        // Without a location permission the callback receives null.
        assertNull(locate())
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(host.app.getSystemService(LocationManager::class.java))
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 23.5, 90_000))
        // A GPS fix 90 seconds old counts as recent and is returned at once.
        assertEquals(23.5, locate()!!.latitude, 0.0)

        // At 130 seconds the last fix is too old, so the request waits and takes the fresh fix
        // simulated through then, 23.7.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 23.6, 130_000))
        assertEquals(23.7, locate(60_000) { locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 23.7, 0)) }!!.latitude, 0.0)
        // With the same stale fix, a 500 ms timeout and no fresh fix, the newest known fix, 23.6,
        // is returned at the timeout instead of null.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 23.6, 130_000))
        assertEquals(23.6, locate(500)!!.latitude, 0.0)
    }

    @Test
    fun job16_appPermissionIsSetOnTheTerminalAndSwitchesLocation() {
        host.init()
        var called = false
        var result: DeviceLocation? = DeviceLocation(0.0, 0.0, 0f, "", 0)
        // A blank package name yields null through the callback; result starts non-null so the
        // assertion proves the callback overwrote it.
        TransactionMain.appPermissionEnabled(host.app, " ", true) { result = it; called = true }
        waitFor { called }
        assertNull(result)

        // Without a callback the call only records the app's permission on the terminal and
        // switches terminal location off.
        TransactionMain.appPermissionEnabled(host.app, "com.example.pos", false)
        assertEquals(false, StandInTerminal.system.appPermissions["com.example.pos"])
        assertEquals(false, StandInTerminal.system.locationEnabled)

        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // A network fix one second old under coarse permission is enough for the enabling call to
        // deliver a location.
        shadowOf(host.app.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 23.8, 1_000))
        called = false
        TransactionMain.appPermissionEnabled(host.app, "com.example.pos", true) { result = it; called = true }
        waitFor { called }
        assertEquals(23.8, result!!.latitude, 0.0)
        assertEquals(true, StandInTerminal.system.appPermissions["com.example.pos"])
        assertEquals(true, StandInTerminal.system.locationEnabled)
        // locationEnable on its own switches the terminal setting back off.
        TransactionMain.locationEnable(false)
        assertEquals(false, StandInTerminal.system.locationEnabled)
    }

    @Test
    fun job17_navigationBarIsHiddenDuringPaymentAndRestoredAfter() {
        host.init()
        host.startPay()
        // Opening the pay screen hides the navigation bar right away. After a cancel completes,
        // the bar comes back, and this is checked by polling.
        assertEquals(false, StandInTerminal.system.navBarVisible)
        host.cancel()
        host.await<ProcessingResult.Completed>()
        waitFor { StandInTerminal.system.navBarVisible == true }
        // The bar can also be set directly, outside any payment.
        TransactionMain.setNavBarVisibility(false)
        assertEquals(false, StandInTerminal.system.navBarVisible)
    }

    @Test
    fun job21_logLongSplitsLongMessagesIntoChunks() {
        // 4500 characters are logged as 2000, 2000 and the remaining 500, each chunk under the
        // same tag.
        TransactionMain.logLong("LongTag", "x".repeat(4500))
        assertEquals(listOf(2000, 2000, 500), ShadowLog.getLogsForTag("LongTag").map { it.msg.length })
    }

    /**
     * Two hex characters make one byte, so 08D7B4 gives 3 bytes, 0x08, 0xD7 and 0xB4. D7 is 215,
     * which toByte stores as -41, and an odd trailing character is dropped.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
