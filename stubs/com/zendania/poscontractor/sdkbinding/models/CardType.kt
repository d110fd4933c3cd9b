// Stands in for the terminal SDK's card entry types (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.models

enum class CardType { IC, RF, MAG, MAN, FALLBACK }

/** Same constants in the same order as [CardType]: callers map between the two by ordinal. */
enum class EntryMode { IC, RF, MAG, MAN, FALLBACK }
