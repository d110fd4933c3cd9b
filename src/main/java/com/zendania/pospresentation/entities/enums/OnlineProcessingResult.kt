/*
 * Enumerates online processing outcomes, each with an upper-case text in result, for example
 * REENTER_PIN carries "RE-ENTER PIN".
 */
package com.zendania.pospresentation.entities.enums

enum class OnlineProcessingResult(val result: String) {

    ONLINE_APPROVE("ONLINE APPROVE"),

    ONLINE_DECLINE("ONLINE DECLINE"),

    TERMINATED("TERMINATED"),

    CANCELED("CANCELED"),

    REENTER_PIN("RE-ENTER PIN")

}
