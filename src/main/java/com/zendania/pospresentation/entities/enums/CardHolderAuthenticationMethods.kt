/*
 * Enumerates cardholder authentication methods; CvmResult assigns one of these to each CVM code it
 * recognizes.
 */
package com.zendania.pospresentation.entities.enums

enum class CardHolderAuthenticationMethods {

    NotAuthenticated,

    PIN,

    ElectronicSignatureOrOtp,

    Biometrics,

    Biography,

    ManualSignature,

    OtherManualVerification,

    CDCVM,

}
