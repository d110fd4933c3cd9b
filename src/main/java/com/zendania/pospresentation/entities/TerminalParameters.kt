/*
 * Holds one set of terminal settings as a mutable value object, with codes and amounts kept as
 * strings and feature switches as booleans. Because every field is a constructor property, the
 * generated equals, hashCode, copy and toString cover all of them.
 */
package com.zendania.pospresentation.entities

/**
 * Every parameter has a default, so a no-argument instance is valid. Numeric fields start as "0",
 * identifiers and codes as empty strings, and each allow flag as false. All properties are var, so
 * a shared instance changes for every holder; use copy for an independent one.
 */
data class TerminalParameters(
    var terminalFloorLimit:String = "0",
    var thresholdValue:String = "0",
    var terminalID:String = "",
    var IFDSerialNumber:String = "",
    var terminalCountryCode:String = "",
    var merchantID:String = "",
    var merchantCategoryCode:String = "",
    var merchantNameLocation:String = "",
    var transactionCurrencyCode:String = "",
    var transCurrencyExp:String = "0",
    var transactionRefCurrencyCode:String = "",
    var transRefCurrencyExp:String = "0",
    var terminalEntryMode:String = "0",
    var terminalAcquireID:String = "",
    var appVersion:String = "",
    var defaultDDOL:String = "",
    var defaultTDOL:String = "",
    var TACDenial:String = "",
    var TACOnline:String = "",
    var TACDefault:String = "",
    var terminalType:String = "0",
    var terminalCapabilities:String = "",
    var addtionalTerminalCapabilities:String = "",
    var targetPercentage:String = "0",
    var maxTargetPercentage:String = "0",
    var accountType:String = "0",
    var issuerCodeTableIndex:String = "0",
    var RFU:String = "",
    var allowPSE:Boolean = false,
    var allowCardHolderConfirm:Boolean = false,
    var allowBypassPINEntry:Boolean = false,
    var allowFloorLimitCheck:Boolean = false,
    var allowVelocityCheck:Boolean = false,
    var allowTerminalActionCode:Boolean = false,
    var allowCDAMethod:Boolean = false,
    var allowForcedOnline:Boolean = false
)
