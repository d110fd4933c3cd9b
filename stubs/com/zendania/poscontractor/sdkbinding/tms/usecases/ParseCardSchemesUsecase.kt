// Stands in for the terminal SDK's TMS card scheme parser (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.tms.usecases

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.CardScheme

/**
 * Parses a JSON array of schemes, or an object holding them under "cardSchemes".
 * Malformed JSON throws Gson's JsonParseException; any other JSON gives an empty list.
 */
class ParseCardSchemesUsecase {
    operator fun invoke(json: String): ArrayList<CardScheme> {
        val root = JsonParser.parseString(json)
        val array = when {
            root.isJsonArray -> root.asJsonArray
            root.isJsonObject && root.asJsonObject.get("cardSchemes")?.isJsonArray == true ->
                root.asJsonObject.getAsJsonArray("cardSchemes")
            else -> return ArrayList()
        }
        return Gson().fromJson(array, Array<CardScheme>::class.java).toCollection(ArrayList())
    }
}
