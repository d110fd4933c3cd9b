/*
 * Enumerates four card types named CT, CTL, MAG and MAN, with no attached data.
 */
package com.zendania.pospresentation.entities.enums

enum class CartType {

    CT,

    CTL,

    MAG,

    MAN

}
