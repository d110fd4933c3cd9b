package com.zendania.pospresentation.entities

/**
 * Represents a device location
 *
 * @param latitude Latitude coordinate
 * @param longitude Longitude coordinate
 * @param accuracy Location accuracy
 * @param provider Location provider name
 * @param timestamp Location timestamp
 */
data class DeviceLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val provider: String,
    val timestamp: Long
)
