/*
 * Robolectric tests for TransactionViewModel's scheme-permission checks and cancel, and for
 * SharedPrefDataSource storage. Each test builds its own objects over the test Application. The
 * storage test reads the raw "MyPrefs" entries back with Gson, so the stored format is pinned as
 * well as the round trip. The cancel test captures uncaught exceptions on the main thread, because
 * a crash posted to the looper would otherwise not fail the test.
 */
package com.zendania.pospresentation

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.zendania.poscontractor.sdkbinding.tms.entities.KernelConfigs
import com.zendania.poscontractor.sdkbinding.tms.entities.TmsValidationResult
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.CardScheme
import com.zendania.poscontractor.sdkbinding.tms.usecases.ParseCardSchemesUsecase
import com.zendania.pospresentation.data.SharedPrefDataSource
import com.zendania.pospresentation.viewmodel.TransactionViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Robolectric runner supplies the Application, SharedPreferences and the main looper these
 * tests use.
 */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun track2CheckTakesThePanBeforeTheSeparatorAndTheMagStripePermission() {
        // The scheme list is assigned directly, so the check runs without any TMS initialisation.
        val vm = TransactionViewModel(app).apply { cardSchemeList = ParseCardSchemesUsecase()(TMS_JSON) }
        // The PAN is the text before the first '=' or 'D' separator.
        assertEquals(TmsValidationResult.PASSED, vm.checkCardSchemeEntryPermissions("4761739001010010=28122011234?"))
        // Surrounding spaces are trimmed, and a 12-digit PAN is accepted.
        assertEquals(TmsValidationResult.PASSED, vm.checkCardSchemeEntryPermissions(" 476173900101D2812 "))
        // MAAL is found, but its allowMagStripe is false, so the result names the permission
        // instead of a missing scheme.
        assertEquals(TmsValidationResult.MAGNETIC_NOT_ALLOWED, vm.checkCardSchemeEntryPermissions("6274180000000011D2812201"))
        // 11 and 20 digits before the separator are no PAN
        assertEquals(TmsValidationResult.SCHEME_NOT_FOUND, vm.checkCardSchemeEntryPermissions("47617390010=2812"))
        assertEquals(TmsValidationResult.SCHEME_NOT_FOUND, vm.checkCardSchemeEntryPermissions("47617390010100101234=2812"))
        // Track 2 with no separator yields no PAN, even when its digits would match.
        assertEquals(TmsValidationResult.SCHEME_NOT_FOUND, vm.checkCardSchemeEntryPermissions("4761739001010010"))
        // Manual entry is matched by PAN prefix alone, and "5…" matches neither scheme.
        assertEquals(TmsValidationResult.SCHEME_NOT_FOUND, vm.checkManualEntryCardScheme("5413330089010012"))
    }

    @Test
    fun storedSchemesAndKernelConfigsAreGsonJsonThatReadsBack() {
        val schemes = ParseCardSchemesUsecase()(TMS_JSON)
        // allowContact is false so that a non-default Boolean is shown to survive storage.
        val configs = KernelConfigs("TERM0009", "840", "2", allowContact = false)
        SharedPrefDataSource(app).apply {
            setCardSchemes(schemes)
            setKernelConfigs(configs)
        }
        val prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        // Schemes are stored under "cardSchemes" as a JSON array that Gson reads back as
        // CardScheme elements.
        assertEquals(schemes, Gson().fromJson(prefs.getString("cardSchemes", null), Array<CardScheme>::class.java).toList())
        assertEquals(configs, Gson().fromJson(prefs.getString("kernelConfigs", null), KernelConfigs::class.java))
        assertEquals(configs, SharedPrefDataSource(app).getKernelConfigs())
        // A list read back, changed in place and stored again is written.
        val stored = SharedPrefDataSource(app).getCardSchemes()!!.apply { removeAt(1) }
        SharedPrefDataSource(app).setCardSchemes(stored)
        assertEquals(stored, Gson().fromJson(prefs.getString("cardSchemes", null), Array<CardScheme>::class.java).toList())
    }

    @Test
    fun cancelBeforeAnyCardSearchHasNoSearchToStop() {
        // On a device an exception that reaches the main thread's handler ends the app.
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val deviceHandler = thread.uncaughtExceptionHandler
        // Collects instead of ending the process, so a failure in work posted by cancel appears in
        // the assertion.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes += e }
        try {
            TransactionViewModel(app).cancel()
            // Runs what cancel posted to the main looper, so any exception it throws reaches the
            // handler before the check.
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            // Restored in finally, so later tests on this thread keep the usual handler.
            thread.uncaughtExceptionHandler = deviceHandler
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
