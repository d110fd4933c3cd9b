package com.zendania.pospresentation.data

import android.content.Context
import android.util.Log

import com.zendania.poscontractor.sdkbinding.tms.entities.KernelConfigs
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.CardScheme
import com.google.gson.Gson

class SharedPrefDataSource(context: Context) {

    private val sharedPref = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)

    private val KEY_CARDSCHEMES = "cardSchemes"
    private val KEY_KERNELCONFIGS = "kernelConfigs"


    /** KernelConfig object **/

    fun setKernelConfigs(kernelConfigs: KernelConfigs) {
        Log.v("SharedPrefDataSource", "setKernelConfigs")
        // An equal value (by ==) skips the prefs write entirely.
        if (cachedKernelConfigs == kernelConfigs) return
        val gson = Gson()
        val kernelConfigsJson = gson.toJson(kernelConfigs)
        // apply() persists asynchronously; the cache is set right after, so reads see the new
        // value before the disk write finishes.
        sharedPref.edit().putString(KEY_KERNELCONFIGS, kernelConfigsJson).apply()
        cachedKernelConfigs = kernelConfigs
    }

    fun getKernelConfigs(): KernelConfigs? {
        // Return in-memory copy to avoid re-parsing the JSON on every call
        cachedKernelConfigs?.let { return it }
        Log.v("SharedPrefDataSource", "getKernelConfigs: parsing from prefs")
        val gson = Gson()
        val kernelConfigsJson = sharedPref.getString(KEY_KERNELCONFIGS, null)
        // Gson returns null for a null string, so a missing key yields null here.
        val result = gson.fromJson(kernelConfigsJson, KernelConfigs::class.java)
        // Null is never cached, so a missing entry is re-read from prefs on each call.
        if (result != null) cachedKernelConfigs = result
        return result
    }

    /** CardSchemes Collection**/

    fun setCardSchemes(cardSchemes: ArrayList<CardScheme>) {
        Log.v("SharedPrefDataSource", "setCardSchemes")
        if (cachedCardSchemes == cardSchemes) return
        val gson = Gson()

        // Convert the ArrayList to a JSON string
        val cardSchemesJson = gson.toJson(cardSchemes)

        sharedPref.edit().putString(KEY_CARDSCHEMES, cardSchemesJson).apply()
        // A copy, so a caller that changes its list later still differs from the cache.
        cachedCardSchemes = ArrayList(cardSchemes)
    }

    fun getCardSchemes(): ArrayList<CardScheme>? {
        // Return a copy of the in-memory list to avoid re-parsing the JSON on every call; a
        // change made to it in place is stored by the next setCardSchemes.
        cachedCardSchemes?.let { return ArrayList(it) }
        Log.v("SharedPrefDataSource", "getCardSchemes: parsing from prefs")
        val gson = Gson()
        val cardSchemesJson = sharedPref.getString(KEY_CARDSCHEMES, null)
        // Parsing to a concrete array type avoids generic erasure, then copies into an ArrayList.
        val result = gson.fromJson(cardSchemesJson, Array<CardScheme>::class.java)?.toCollection(ArrayList())
        if (result != null) cachedCardSchemes = result
        return result
    }

    /**
     * Caches live in the companion object, so every instance shares them regardless of the Context
     * passed in. Volatile gives visibility across threads, not atomic check-then-set.
     */
    private companion object {
        @Volatile var cachedKernelConfigs: KernelConfigs? = null
        @Volatile var cachedCardSchemes: ArrayList<CardScheme>? = null
    }
}
